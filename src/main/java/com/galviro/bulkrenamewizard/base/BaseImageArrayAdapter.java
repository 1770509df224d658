/*
 * Multi-select adapter for items that show images. It owns a BitmapCache that setData can replace
 * to drop earlier bitmaps, and a thumbnail size read lazily from a dimension resource. Rows store
 * their position on the CheckBox with setPositionTag, and onClick reads it back to check or
 * uncheck that item and notify.
 */
package com.galviro.bulkrenamewizard.base;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.galviro.bulkrenamewizard.R;
import com.galviro.bulkrenamewizard.util.BitmapCache;

import java.util.List;

public abstract class BaseImageArrayAdapter<T extends BaseGridItemModel> extends
        BaseMultiSelectArrayAdapter<T> implements View.OnClickListener {
    
    private BitmapCache      mBitmapCache;
    /**
     * -1 means not yet read. Any value of zero or less makes getThumbnailSize load the resource
     * again, so setThumbnailSize(0) returns to the default.
     */
    private int              mThumbnailSize = -1;
    /**
     * The same view tag id that setPositionTag and onClick use.
     */
    protected final int      TAG_KEY_POSITION = R.id.gridItem_Selector;
    
    public BaseImageArrayAdapter(final Context context) {
        super(context);
        
        initCache();
    }
    
    @Override
    public void onClick(final View view) {
        
        if(view instanceof CheckBox) {
            
            final Object objTag = view.getTag(R.id.gridItem_Selector);
            
            if(objTag != null) {
                // The tag holds the Integer boxed by setPositionTag; toString and then valueOf
                // turn it back into the position.
                setItemChecked(Integer.valueOf(objTag.toString()),
                        ((CheckBox) view).isChecked(), true);
            }
        }
    }
    
    public void setData(final List<T> data, final boolean sortData, final boolean resetCache) {
        
        super.setData(data, sortData);
        
        if(resetCache) initCache();
    }
    
    public void initCache() {
        
        mBitmapCache = new BitmapCache();
    }
    
    protected BitmapCache getBitmapCache() {
        
        return mBitmapCache;
    }
    
    protected int getThumbnailSize() {
        
        if(mThumbnailSize <= 0) {
            
            mThumbnailSize = getContext().getResources().getDimensionPixelSize(
                    R.dimen.thumbnail_list_size);
        }
        
        return mThumbnailSize;
    }
    
    protected void setThumbnailSize(final int thumbnailSize) {
        
        mThumbnailSize = thumbnailSize;
    }
    
    protected void setPositionTag(final View view, final int position) {
        
        view.setTag(R.id.gridItem_Selector, position);
    }
}
