package com.torleno.commonandroid.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

/**
 * Decodes drawables into image views, keeping the decoded bitmaps in a memory cache keyed by
 * resource id.
 */
public class DecodeBitmapManager {

    private LruCache<String, Bitmap> mMemoryCache;

    /**
     * The cache takes an eighth of the memory available to the app, counted in kilobytes.
     */
    public void initCache() {

        final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };

    }

    public void loadBitmap(Context context, int resId, ImageView imageView) {

        final String key = String.valueOf(resId);
        Bitmap bitmap = mMemoryCache.get(key);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
            if (bitmap == null) {
                // not a bitmap drawable
                imageView.setImageResource(resId);
                return;
            }
            mMemoryCache.put(key, bitmap);
        }
        imageView.setImageBitmap(bitmap);

    }

    public LruCache<String, Bitmap> getmMemoryCache() {
        return mMemoryCache;
    }

    public void setmMemoryCache(LruCache<String, Bitmap> mMemoryCache) {
        this.mMemoryCache = mMemoryCache;
    }
}
