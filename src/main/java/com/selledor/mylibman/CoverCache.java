package com.selledor.mylibman;

import android.content.Context;

import java.io.File;

/**
 * Cover images in one folder of the app's own storage. A key is "<id>_<name>"; its file is named
 * "<id>_" + name.hashCode(), the form of BookDatabase.getBookKeys and getWishlistKeys.
 */
class CoverCache {

    private File cacheDir;

    CoverCache(Context context) {
        cacheDir = new File(context.getFilesDir(), "covers");
        cacheDir.mkdirs();
    }

    File getCoverFile(String key) {
        int split = key.indexOf('_');
        return new File(cacheDir, key.substring(0, split + 1) + key.substring(split + 1).hashCode());
    }

    String getCachePath() {
        return cacheDir.getAbsolutePath();
    }

    void clearCache() {
        for (File file : cacheDir.listFiles()) {
            file.delete();
        }
    }
}
