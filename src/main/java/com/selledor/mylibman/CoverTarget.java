package com.selledor.mylibman;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Glide target for a downloaded cover: shows it in the view and writes it to the cache file as
 * PNG, so the next bind finds it there.
 */
class CoverTarget extends SimpleTarget<Bitmap> {

    private File file;
    private ImageView view;

    CoverTarget(File file, ImageView view) {
        this.file = file;
        this.view = view;
    }

    @Override
    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
        view.setImageBitmap(bitmap);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException ignored) {
        }
    }
}
