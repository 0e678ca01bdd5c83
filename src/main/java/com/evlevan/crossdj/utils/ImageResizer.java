/*
 * Shows image files in ImageViews at a given pixel size. loadImage first looks in the optional
 * ImageCache. On a miss it shows the loading image and queues a decode on one background thread
 * that all instances share. The result is posted back to the main thread, stored in the cache and
 * set only if the view still asks for that path, and decodeSampledBitmap does the reading and
 * scaling.
 */
package com.evlevan.crossdj.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads image files into ImageViews. Files are decoded off the main thread, scaled down to the
 * image size, and kept in the memory cache when one is added. The loading image shows until then.
 */
public class ImageResizer {

    /**
     * Static and single-threaded, so the decodes of every loader run one at a time, in the order
     * they were submitted.
     */
    private static final ExecutorService DECODER = Executors.newSingleThreadExecutor();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile int mImageSize;
    private int mLoadingImageId = 0;
    private ImageCache mImageCache = null;

    public ImageResizer(Context context, int imageSize) {
        mImageSize = imageSize;
    }

    public void setLoadingImage(int resId) {
        mLoadingImageId = resId;
    }

    /**
     * Applies to later loads only, because a load that is already queued keeps the size it
     * captured.
     */
    public void setImageSize(int imageSize) {
        mImageSize = imageSize;
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        mImageCache = ImageCache.getInstance(fragmentManager, cacheParams);
    }

    /**
     * A null path shows the loading image. The view is tagged with its path, so a view that was
     * given another path meanwhile does not get this bitmap.
     */
    public void loadImage(final String path, final ImageView imageView) {
        imageView.setTag(path);
        // The size is part of the key, so the same file loaded at two sizes gives two separate
        // cache entries.
        final String key = path + "@" + mImageSize;
        Bitmap cached = mImageCache == null || path == null ? null : mImageCache.get(key);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        imageView.setImageResource(mLoadingImageId);
        if (path == null) {
            return;
        }
        // Captured here so that the decoded bitmap matches its key even if the size changes before
        // the task runs.
        final int size = mImageSize;
        DECODER.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decodeSampledBitmap(path, size);
                // A file that cannot be decoded leaves the loading image in place.
                if (bitmap == null) {
                    return;
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cache writes and view updates happen on the main thread, like the cache
                        // reads in loadImage.
                        if (mImageCache != null) {
                            mImageCache.put(key, bitmap);
                        }
                        if (path.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    /**
     * Decodes the file with the largest power-of-two sampling that keeps both sides at least the
     * size, then scales it so that its longer side is the size.
     */
    static Bitmap decodeSampledBitmap(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Bounds of zero or less mean the file could not be read as an image, so nothing is
        // decoded.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = 1;
        // For a 1000x800 file and a size of 200, the sample grows from 1 to 2 to 4 and stops
        // because 1000/8 is 125. The file is then read at 250x200, and a scale of 0.8 gives
        // 200x160.
        while (options.outWidth / (options.inSampleSize * 2) >= size && options.outHeight / (options.inSampleSize * 2) >= size) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap sampled = BitmapFactory.decodeFile(path, options);
        if (sampled == null) {
            return null;
        }
        float scale = size / (float) Math.max(sampled.getWidth(), sampled.getHeight());
        // An image that is already no larger than the size is returned as read, so images are
        // never scaled up.
        if (scale >= 1) {
            return sampled;
        }
        return Bitmap.createScaledBitmap(sampled, Math.max(1, Math.round(sampled.getWidth() * scale)), Math.max(1, Math.round(sampled.getHeight() * scale)), true);
    }
}
