package com.galviro.bulkrenamewizard.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.galviro.bulkrenamewizard.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

/**
 * Class <code>BitmapWorker</code> which can  be used to asynchronously load
 * bitmaps.
 * 
 * <p>It also supports disk caching, which can be enabled passing in the
 * directory path, it will then use the MD5 of the file path as the file name
 * in the cache directory. In the case the cached file exists, it will be
 * loaded instead of the original file.</p>
 * 
 * <p><b>Note:</b> The error bitmap must be passed in or the error bitmap will not
 * be displayed in the case of bitmaps cannot be read.</p>
 */
public class BitmapWorker extends AsyncTask<String, Void, Bitmap> {
    
    // Callback interface ------------------------------------------------------------------------------------------
    
    /**
     * The interface <code>OnBitmapLoadedListener</code> used as callback
     * interface to get notified when a bitmap was loaded.
     */
    public interface OnBitmapLoadedListener {
        /**
         * Is called in the case the bitmap was loaded.
         * 
         * @param   gridItemPosition    the position where the grid item
         *                              is in the adapter's list
         * @param   filePath            the file path of the bitmap
         * @param   bitmap              the loaded bitmap, which can be null
         */
        public void onBitmapLoaded(int gridItemPosition,
                String filePath, Bitmap bitmap);
    }
    
    // Variables ---------------------------------------------------------------------------------------------------
    
    private final WeakReference<ImageView>  mImageViewRef;
    
    // The listener which can be set to get notified
    private OnBitmapLoadedListener          mOnBitmapLoadedListener = 
                                                                null;
    
    /**
     * Used only to load the fade-in animation in onPostExecute.
     */
    private Context                         mContext;
    
    /**
     * Set only when doInBackground starts, so it stays null while the task is still queued.
     */
    private String                          mFilePath;
    
    // The bitmap will be displayed when the other one cannot be found
    private Bitmap                          mErrorBitmap;
    
    // The size where the iamge will be scaled to
    private int                             mWidth;
    /**
     * Both are zero unless loadBitmap sets them on the new task.
     */
    private int                             mHeight;
    
    // True when the bitmap was not taken from the cache; triggers the
    // fade-in animation
    private boolean                         mIsInit;
    
    // The grid's item position in the model at the corresponding
    // item position in the adapter list
    private int                             mGridItemPosition;
    
    // The folder where the scaled bitmaps are cached
    private String                          mCacheFolderPath;
    
    // Constructor -------------------------------------------------------------------------------------------------
    
    /**
     * Constructor of the class, which is used't to create an object of
     * <code>BitmapWorker</code>.
     * 
     * @param context               the context of the calling class
     * @param imageView             the image view where the bitmap should be
     *                              set
     * @param cacheFolderPath       the cache folder path where the bitmap
     *                              should be saved to make it better
     *                              performancewise 
     */
    public BitmapWorker(Context context, ImageView imageView,
            String cacheFolderPath) {
        
        super();
        
        mContext = context;
        
        mCacheFolderPath = cacheFolderPath;
        mImageViewRef = new WeakReference<ImageView>(imageView);
    }
    
    /**
     * The fourth argument is not stored; this behaves like the three-argument constructor.
     */
    public BitmapWorker(Context context, ImageView imageView, String cacheFolderPath, String internalTmpFolderPath) {
        
        super();
        
        mContext = context;
        
        mCacheFolderPath = cacheFolderPath;
        mImageViewRef = new WeakReference<ImageView>(imageView);        
    }
    
    // Methods from AsyncTask --------------------------------------------------------------------------------------
    
    /**
     * Override the doInBackground from <code>AsyncTask</code> used to decode
     * the bitmap.
     * 
     * @param   filePath    the file path param of the bitmap to decode
     */
    @Override
    protected Bitmap doInBackground(String... filePath) {
        
        // Any exception during decoding or caching ends in a null result, which onPostExecute
        // turns into the error bitmap.
        try {                 
            mFilePath = filePath[0];
            
            File cacheFolder = null;
            Bitmap bitmap = null;
            
            // An empty or null cache path, or a folder that cannot be created, disables disk
            // caching and decodes straight from the source file.
            if (!TextUtils.isEmpty(mCacheFolderPath)) {
                cacheFolder = new File(mCacheFolderPath);

                if (!cacheFolder.exists() && !cacheFolder.mkdirs()) {
                    cacheFolder = null;
                }
            }
            
            if (cacheFolder != null) {
                // The cache file name is the MD5 of the source path, so each source file maps to
                // one cache entry whatever its name.
                String tmpFileName = EncryptHelper.getMD5String(mFilePath);
                File tmpFile = new File(cacheFolder, tmpFileName);
                
                if (tmpFile.exists()) {
                    // A cached thumbnail is decoded with the same target size as the source would
                    // be.
                    bitmap = BitmapHelper.getThumbnailBitmap(
                                    tmpFile.getAbsolutePath(), mWidth, mHeight);
                    
                    // A cache hit skips the fade-in animation.
                    mIsInit = false;
                } else {
                    bitmap = BitmapHelper.getThumbnailBitmap(
                                    filePath[0], mWidth, mHeight);

                    // Only a decoded bitmap is written, so a file that failed to decode never
                    // leaves a cache entry.
                    if (bitmap != null) {
                        FileOutputStream fos = null;

                        try {
                            fos = new FileOutputStream(tmpFile);
                            // Quality comes from C.SIZE_COMPRESSED_BITMAP (75 on the 0-100 JPEG
                            // scale). A write that fails partway leaves no cache file behind.
                            if (!bitmap.compress(Bitmap.CompressFormat.JPEG,
                                            C.SIZE_COMPRESSED_BITMAP, fos)) {
                                tmpFile.delete();
                            }
                        } catch (Exception e) {
                            // A failed cache write is dropped; the decoded bitmap is still
                            // returned.
                            C.log(e);
                            tmpFile.delete();
                        } finally {
                            // Closed separately so a failure in close does not hide the bitmap
                            // from the caller.
                            try {
                                if (fos != null) {
                                    fos.close();
                                }
                            } catch (Exception e) {
                                C.log(e);
                            }
                        }
                    }
                    
                    mIsInit = true;
                }
            } else {
                bitmap = BitmapHelper.getThumbnailBitmap(
                                filePath[0], mWidth, mHeight);
                
                mIsInit = true;
            }
            
            return bitmap;
        } catch (Exception e) {
            C.log(e);
        }
        
        return null;
    }
    
    /**
     * Override the onPostExecute from <code>AsyncTask</code> used to
     * handle the bitmap finished decoding.
     * 
     * <p>In the case the bitmap provided is null, the error bitmap will be
     * displayed so it make sure an error icon will be displayed.</p>
     * 
     * @param bitmap    the bitmap to display
     */
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        
        // Cancelled tasks must not touch the view, because a newer task may already own it.
        super.onPostExecute(bitmap);        
        
        if (isCancelled() || (mImageViewRef == null)) {
            return;
        }
        
        // The view may have been collected, or recycled for another item, since the task started.
        ImageView imageView = mImageViewRef.get();
        BitmapWorker bitmapWorkerTask = 
                        getBitmapWorkerTask(imageView);
        
        // Only the task the view's current AsyncBitmapDrawable points at may set the bitmap; this
        // keeps results from stale tasks out of recycled views.
        if ((this == bitmapWorkerTask) && (imageView != null)) {
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else if (getErrorBitmap() != null) {
                // The error bitmap is centred at its own size rather than scaled like a thumbnail.
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                imageView.setImageBitmap(getErrorBitmap());
            }
            
            // Notify the listener about the loaded bitmap
            if (this.getOnBitmapLoadedListener() != null) {
                // Listener failures are caught so the fade-in below still runs.
                try {
                    this.getOnBitmapLoadedListener().onBitmapLoaded(
                        mGridItemPosition, this.getFilePath(), bitmap);
                } catch (Exception e) {
                    C.log(e);
                }
            }
            
            // Fades in only freshly decoded bitmaps, not ones read from the disk cache.
            if (mIsInit) {
                imageView.startAnimation(AnimationUtils.loadAnimation(
                                mContext, R.anim.fade_in));
            }
        }
    }
    
    // Methods -------------------------------------------
    
    /**
     * Call this method to set the error bitmap, which will be used as
     * bitmap when the original one cannot be loaded.
     * 
     * @param bitmap    the error bitmap to set
     */
    public void setErrorBitmap(Bitmap bitmap) {
        mErrorBitmap = bitmap;
    }
    
    /**
     * Call this to get the previously set error.
     * 
     * @return  will return the previously set error bitmap
     */
    public Bitmap getErrorBitmap() {
        return mErrorBitmap;
    }
    
    /**
     * The loadBitmap can be used to load to a image view.
     * 
     * @param   resources   the resources to set to draw bitmap to
     * @param   gridItemModelPosition
     *                      the consistent item id the grid item has in
     *                      the adapter
     * @param   imageView   the image view where the bitmap should be set
     * @param   filePath    the file path of the bitmap
     * @param   bitmapSize  the size in pixel where the appropriate grid view
     *                      view would also have the same size
     */
    public void loadBitmap(Resources resources, int gridItemModelPosition,
            ImageView imageView, String filePath, int bitmapSize) {
        
        // Square target: one size is used for both height and width.
        loadBitmap(resources, gridItemModelPosition,
                imageView, filePath, bitmapSize, bitmapSize);        
    }
    
    /**
     * The loadBitmap can be used to load to a image view.
     * 
     * @param   resources   the resources to set to draw bitmap to
     * @param   gridItemModelPosition
     *                      the consistent item id the grid item has in
     *                      the adapter
     * @param   imageView   the image view where the bitmap should be set
     * @param   filePath    the file path of the bitmap
     * @param   height      the size in pixel of the height
     * @param   width       the size in pixel of the width
     */
    public void loadBitmap(Resources resources, int gridItemModelPosition,
            ImageView imageView, String filePath, int height, int width) {
        
        // An AsyncTask runs only once, so every load needs a new worker; this instance only
        // supplies the shared settings.
        if (cancelPotentialWorkerTask(imageView, filePath)) {
            BitmapWorker task = new BitmapWorker(
                                    mContext, imageView, mCacheFolderPath);
            
            // The placeholder has no bitmap and only links the view to its pending task.
            AsyncBitmapDrawable asyncDrawable = 
                                    new AsyncBitmapDrawable(
                                            resources, null, task);
            
            // Copy the data also from the initializing Worker class
            // and apply it to the new created Worker class
            task.mGridItemPosition = gridItemModelPosition;
            // Size, position, listener and error bitmap are copied before execute, because
            // doInBackground and onPostExecute read them.
            task.mHeight = height;
            task.mWidth = width;
            task.mOnBitmapLoadedListener = this.getOnBitmapLoadedListener();
            task.setErrorBitmap(this.getErrorBitmap());
            
            // Must happen before execute so the identity check in onPostExecute finds this task on
            // the view.
            imageView.setImageDrawable(asyncDrawable);
            
            task.execute(filePath);
        }
    }
    
    /**
     * The cancelPotentialWorkerTask can be used to make sure that no tasks
     * are in the working queue which would load the same bitmaps.
     * 
     * @param   imageView   the image view to which the bitmap should be set
     *                      to
     * @param   filePath    the file path of the task
     */
    public boolean cancelPotentialWorkerTask(ImageView imageView,
            String filePath) {
        
        // Returns true when the caller should start a new task; false means a task for the same
        // path is already bound to the view.
        boolean doContinue = true;
        BitmapWorker bitmapWorkerTask = 
                getBitmapWorkerTask(imageView);
        
        if (bitmapWorkerTask != null) {
            // A task still waiting in the queue has no path yet, so it is cancelled and replaced
            // even for the same file.
            String bitmapData = bitmapWorkerTask.getFilePath();
            
            if (!TextUtils.isEmpty(bitmapData) && (bitmapData.equals(filePath))) {
                // The same work is already in progress
                doContinue = false;
            } else {
                // Cancel previous task
                bitmapWorkerTask.cancel(true);           
            }
        }
        
        return doContinue;
    }
    
    /**
     * The getBitmapWorkerTask can be used to get the bitmap worker task
     * of the corresponding image view.
     * 
     * @param imageView the image view of which the bitmap worker task
     *                  should be returned
     */
    private BitmapWorker getBitmapWorkerTask(
            ImageView imageView) {        
        
        // A null view or a view showing a plain drawable has no pending task.
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            
            if (drawable instanceof AsyncBitmapDrawable) {
                AsyncBitmapDrawable asyncDrawable = 
                    (AsyncBitmapDrawable) drawable;
                
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        
        return null;
    }            
    
    /**
     * The getFilePath can be used to get the file path of the task
     * 
     * @return  the file path of the task
     */
    public String getFilePath() {
        return mFilePath;
    }
    
    /**
     * The setOnBitmapLoadedListener can be used to set a callback
     * interface via this method.
     * 
     * @param   listener    the listener for callback actions
     */
    public void setOnBitmapLoadedListener(
            OnBitmapLoadedListener listener) {
        
        mOnBitmapLoadedListener = listener;
    }
    
    /**
     * Returns the listener set via <code>setOnBitmapLoadedListener</code>.
     * 
     * @return      the set listener, or null, if the listener has not been
     *              set yet
     */
    public OnBitmapLoadedListener getOnBitmapLoadedListener() {
        return mOnBitmapLoadedListener;
    }
}
