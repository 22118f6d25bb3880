/*
 * Loads a bitmap for a URL off the UI thread and keeps a copy in the app cache directory, filed
 * under a hash of the URL. The constructor starts the work at once through BackgroundWorker. Its
 * first runnable tries the cache file and falls back to a download. Its second writes newly
 * downloaded images to the cache and hands the bitmap, or null on failure, to the listener set
 * with setOnLoadingFinished. The context must be an Activity, because it is cast for the worker.
 */
package com.welnovo.cammeo.ActivityMapPckg.ActiveService.Stories;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.welnovo.cammeo.AppClasses.BackgroundWorker;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ThumbnailLoader {

    private Bitmap bmp;
    /**
     * Stays true unless the bitmap came from the network, so cache hits are not written again.
     */
    private boolean cached = true;
    private OnLoadingFinished mOnLoadingFinished = null;
    private File cache_dir;
    private String cache_filename;

    public ThumbnailLoader(Context context, final String url) {

        cache_dir = context.getCacheDir();
        // The hex MD5 of the URL is the cache file name, so the same URL always maps to the same
        // file.
        cache_filename = md5(url);

        new BackgroundWorker(new Runnable() {
            @Override
            public void run() {
                try {
                    // decodeFile returns null when the file is absent or cannot be decoded, which
                    // sends the work on to the network.
                    bmp = getFromCache();
                    if (bmp == null) {
                        URLConnection con = new URL(url).openConnection();
                        InputStream is = con.getInputStream();
                        // decodeStream returns null for data that is not an image, so bmp stays
                        // null and nothing is cached.
                        bmp = BitmapFactory.decodeStream(is);
                        cached = false;
                    }
                } catch (Exception e) {
                    Log.e("Cammeo", "ThumbnailLoader error: " + e.getMessage());
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                // On failure bmp stays null and the listener gets null.
                if (bmp != null) {
                    // Newly downloaded bitmaps are saved before the listener runs.
                    if (!cached) storeToCache(bmp);
                }
                LoadingFinished(bmp);
                // Cleared after delivery so the loader holds no reference to the bitmap.
                bmp = null;
            }
        }, (Activity) context);
    }

    public interface OnLoadingFinished {
        void onLoadingFinished (Bitmap bmp);
    }

    public void setOnLoadingFinished(OnLoadingFinished mOnLoadingFinished) {
        this.mOnLoadingFinished = mOnLoadingFinished;
    }

    public void LoadingFinished(Bitmap bmp) {
        // With no listener set, the result is dropped.
        if (mOnLoadingFinished != null) mOnLoadingFinished.onLoadingFinished(bmp);
    }

    private Bitmap getFromCache() {
        try {
            return BitmapFactory.decodeFile(new File(cache_dir, cache_filename) .getAbsolutePath());
        } catch (Exception e) {
            Log.e("Cammeo", "E1 " + e.getMessage());
            return null;
        }
    }

    private void storeToCache(Bitmap bitmap) {
        try {
            File outFile = new File(cache_dir, cache_filename);
            OutputStream outStream = new BufferedOutputStream(new FileOutputStream(outFile));
            // Saved as JPEG at quality 100 whatever the source format; the name has no extension,
            // and BitmapFactory reads the file by its content.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            outStream.close();
        } catch (Exception e) {
            Log.e("Cammeo", "E2 " + e.getMessage());
        }
    }

    public String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++)
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            Log.e("Cammeo", "E3 " + e.getMessage());
            e.printStackTrace();
        }
        // Reached only when the MD5 algorithm is unavailable.
        return null;
    }
}
