package com.galviro.bulkrenamewizard.util;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * In-memory cache of decoded bitmaps keyed by file path, sized in kilobytes by
 * C.getMemoryCacheSize.
 */
public class BitmapCache {
    
    private final LruCache<String, Bitmap> mMemoryCache;
    
    public BitmapCache() {
        
        mMemoryCache = new LruCache<String, Bitmap>(C.getMemoryCacheSize()) {
            @Override
            protected int sizeOf(final String key, final Bitmap bitmap) {
                // Kilobytes, as the cache size is; at least one so each entry counts.
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }
    
    public Bitmap getBitmapFromCache(final String key) {
        
        return mMemoryCache.get(key);
    }
    
    public void addBitmapToCache(final String key, final Bitmap bitmap) {
        
        mMemoryCache.put(key, bitmap);
    }
}
