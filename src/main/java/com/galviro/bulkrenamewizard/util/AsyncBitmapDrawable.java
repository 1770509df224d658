/*
 * A bitmap drawable that also keeps a weak link to the BitmapWorker loading into the view it is
 * set on, so the view's drawable shows which load is pending.
 */
package com.galviro.bulkrenamewizard.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

public class AsyncBitmapDrawable extends BitmapDrawable {
    
    private final WeakReference<BitmapWorker> mBitmapWorkerTaskRef;

    public AsyncBitmapDrawable(Resources res, Bitmap bitmap,
            BitmapWorker bitmapWorkerTask) {
        
        super(res, bitmap);
    mBitmapWorkerTaskRef = 
                new WeakReference<BitmapWorker>(bitmapWorkerTask);
    }

    public BitmapWorker getBitmapWorkerTask() {                
        // Returns null once the worker has been garbage collected.
        return mBitmapWorkerTaskRef.get();
    }
}
