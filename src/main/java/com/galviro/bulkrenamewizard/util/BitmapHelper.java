package com.galviro.bulkrenamewizard.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes image files down to thumbnail size.
 */
public class BitmapHelper {
    
    /**
     * Decodes the image at filePath with the largest power-of-two sample size that keeps it at
     * least width by height.
     * 
     * @return  the bitmap, or null when the file is no readable image
     */
    public static Bitmap getThumbnailBitmap(final String filePath, final int width, final int height) {
        
        final BitmapFactory.Options options = new BitmapFactory.Options();
        
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        
        if(options.outWidth <= 0 || options.outHeight <= 0) return null;
        
        int sampleSize = 1;
        
        while(options.outWidth / (sampleSize * 2) >= width
                && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        
        return BitmapFactory.decodeFile(filePath, options);
    }
}
