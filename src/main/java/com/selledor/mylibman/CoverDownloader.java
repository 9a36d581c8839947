package com.selledor.mylibman;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a book cover into the cover cache. It blocks, so it is called on background threads
 * (the sample loader of the splash screen, ServiceClassCoverDownload). The source is the one set
 * in prefAsyncCoverSource, with the same URLs and keys as the adapters: "1" Open Library, "0" a
 * Google Books lookup and then its thumbnail, any other value LibraryThing.
 */
class CoverDownloader {

    private Context context;
    private String coverSource;
    private String googleApiKey;
    private String libraryThingApiKey;

    CoverDownloader(Context context) {
        this.context = context;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        coverSource = prefs.getString("prefAsyncCoverSource", "1");
        // A blank personal key falls back to the built-in key, as in the adapters.
        googleApiKey = prefs.getString("prefGoogleApiKeyPersonal", "");
        if (googleApiKey.trim().equals("")) {
            googleApiKey = context.getResources().getString(R.string.googleApiKey);
        }
        libraryThingApiKey = prefs.getString("prefLibraryThingApiKeyPersonal", "");
        if (libraryThingApiKey.trim().equals("")) {
            libraryThingApiKey = context.getResources().getString(R.string.libraryThingApiKey);
        }
    }

    /**
     * Writes the cover of the isbn to CoverCache.getCoverFile(key) before returning. Without an
     * isbn nothing is fetched; a cover the source does not have, or a failed download, leaves no
     * file.
     */
    void downloadCover(String isbn, String key) {
        if (isbn == null || isbn.equals("")) {
            return;
        }
        File coverFile = new CoverCache(context).getCoverFile(key);
        try {
            String coverUrl;
            switch (coverSource) {
                case "1":
                    coverUrl = "http://covers.openlibrary.org/b/isbn/" + isbn + ".jpg?default=false";
                    break;
                case "0":
                    // Uses the thumbnail of the first volume in the lookup's reply.
                    String lookup = new String(fetch("https://www.googleapis.com/books/v1/volumes?q=isbn:"
                            + isbn + "&key=" + googleApiKey), "UTF-8");
                    coverUrl = new JSONObject(lookup).getJSONArray("items").getJSONObject(0)
                            .getJSONObject("volumeInfo").getJSONObject("imageLinks").getString("thumbnail");
                    break;
                default:
                    coverUrl = "http://covers.librarything.com/devkey/" + libraryThingApiKey + "/medium/isbn/" + isbn;
                    break;
            }
            byte[] cover = fetch(coverUrl);
            OutputStream out = new FileOutputStream(coverFile);
            try {
                out.write(cover);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            // No cover from this source: nothing is cached.
        }
    }

    /**
     * The body of a GET reply; any status but 200 throws.
     */
    private byte[] fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            in.close();
            return body.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
