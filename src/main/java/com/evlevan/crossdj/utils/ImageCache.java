/*
 * Keeps decoded bitmaps in a least-recently-used cache whose limit is counted in kilobytes.
 * getInstance finds or adds a retained fragment without a view under a tag built from the params'
 * name and keeps the cache in that fragment. Each name therefore has one cache per fragment
 * manager, which ImageResizer reads and fills through get and put.
 */
package com.evlevan.crossdj.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;

/**
 * A memory cache of decoded images. It is kept in a retained fragment, so it survives the
 * re-creation of its activity.
 */
public class ImageCache {

    public static class ImageCacheParams {
        final String uniqueName;
        /**
         * The default limit of 1024 KB, used when no percentage is set.
         */
        int memCacheSizeKb = 1024;

        public ImageCacheParams(Context context, String uniqueName) {
            this.uniqueName = uniqueName;
        }

        /**
         * Sizes the cache as a share of the largest heap that the app may use, e.g. 0.25f.
         */
        public void setMemCacheSizePercent(float percent) {
            // For example, 0.25f with a heap limit of 256 MB gives 65536 KB.
            memCacheSizeKb = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    public static class RetainFragment extends Fragment {
        ImageCache imageCache;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }

    private final LruCache<String, Bitmap> memoryCache;

    private ImageCache(ImageCacheParams params) {
        memoryCache = new LruCache<String, Bitmap>(params.memCacheSizeKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Sizes are counted in kilobytes to match the limit's unit, and the minimum of 1
                // keeps bitmaps under 1 KB from counting as free.
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    /**
     * Returns the cache kept under the params' name, creating it and its retained fragment the
     * first time.
     */
    static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams params) {
        String tag = "ImageCache_" + params.uniqueName;
        RetainFragment retainFragment = (RetainFragment) fragmentManager.findFragmentByTag(tag);
        if (retainFragment == null) {
            retainFragment = new RetainFragment();
            // Allowing state loss lets the fragment be added even after the activity has saved its
            // state.
            fragmentManager.beginTransaction().add(retainFragment, tag).commitAllowingStateLoss();
        }
        if (retainFragment.imageCache == null) {
            retainFragment.imageCache = new ImageCache(params);
        }
        return retainFragment.imageCache;
    }

    Bitmap get(String key) {
        return memoryCache.get(key);
    }

    void put(String key, Bitmap bitmap) {
        memoryCache.put(key, bitmap);
    }
}
