/*
 * Loads images bundled under the assets "images/" folder, matched by the last path segment of a
 * URL, and shows them in ImageViews. loadImage shows the launcher icon as a placeholder and
 * decodes on the executor from FacebookUtils. ImageStreamer then posts the Bitmap through a
 * Handler, so ImageSetter runs on that Handler's thread. getInstance builds a new loader on each
 * call.
 */
package com.welvabex.tebak.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import com.welvabex.tebak.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.concurrent.ExecutorService;

public class LocalImageLoader {
    private AssetManager mAssetManager;
    private ExecutorService mExecutorService;
    private Handler mHandler;

    /**
     * new Handler() binds to the calling thread's Looper. getInstance must therefore be called on
     * a thread with a Looper, normally the main thread, so that posted results can touch the view.
     */
    public static LocalImageLoader getInstance(final Context context) {
        LocalImageLoader imageLoader = new LocalImageLoader();
        imageLoader.mAssetManager = context.getAssets();
        imageLoader.mExecutorService = FacebookUtils.getExecutorService();
        imageLoader.mHandler = new Handler();

        return imageLoader;
    }

    /**
     * The placeholder stays if decoding fails, because ImageSetter falls back to the same icon for
     * a null Bitmap.
     */
    public void loadImage(String imageUrl, ImageView imageView) {
        imageView.setImageResource(R.drawable.ic_launcher);
        mExecutorService.execute(new ImageStreamer(imageUrl, imageView));
    }


    /**
     * Returns raw bytes instead of a Bitmap. It decodes the URL before removing spaces, so
     * "my%20pic.png" becomes "mypic.png". Returns null if decoding or reading fails.
     */
    public byte[] getStreamImage(final String url) {

        try {
            String fileName = URLDecoder.decode(url, "utf-8");
            fileName = fileName.replace(" ", "");
            fileName = TextUtils.getFileNameFromUrl(fileName);

            InputStream is = mAssetManager.open("images/" + fileName);
            /* get data */
            byte[] data = new byte[is.available()];
            is.read(data, 0, data.length);
            is.close();
            return data;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Removes spaces before URL-decoding, so "my%20pic.png" becomes "my pic.png". Returns null if
     * the asset is missing or BitmapFactory cannot decode it.
     */
    public Bitmap getImage(final String url) {
        Bitmap bmp = null;
        try {
            String fileName = URLDecoder.decode(url.replace(" ", ""), "utf-8");
            fileName = TextUtils.getFileNameFromUrl(fileName);

            InputStream is = mAssetManager.open("images/" + fileName);
            /* get data */
            byte[] data = new byte[is.available()];
            is.read(data, 0, data.length);
            is.close();

            bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bmp;
    }


    private void setImage(Bitmap bmp, ImageView imageView) {
        mHandler.post(new ImageSetter(bmp, imageView));
    }


    /**
     * Runs on the Handler's thread, which is the thread that created the loader.
     */
    private class ImageSetter implements Runnable {
        private Bitmap bmp;
        private ImageView imageView;

        public ImageSetter(Bitmap bitmap, ImageView view) {
            this.bmp = bitmap;
            this.imageView = view;
        }

        @Override
        public void run() {
            if (bmp != null) {
                imageView.setImageBitmap(bmp);
            } else {
                imageView.setImageResource(R.drawable.ic_launcher);
            }
        }
    }

    private class ImageStreamer implements Runnable {
        private String url;
        private ImageView imageView;

        public ImageStreamer(String imageUrl, ImageView view) {
            this.url = imageUrl;
            this.imageView = view;
        }

        @Override
        public void run() {

            // Reading and decoding happen on the executor thread, and only the view update is
            // posted back.
            Bitmap bmp = getImage(url);
            setImage(bmp, imageView);
        }
    }
}
