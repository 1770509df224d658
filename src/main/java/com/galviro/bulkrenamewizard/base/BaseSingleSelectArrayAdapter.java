/*
 * Adapter in which at most one item is checked through setItemChecked, tracked by the position of
 * the last checked item. Checking an item unchecks the remembered one, and clearing, loading or
 * sorting the data forgets the remembered position. As in the multi-select adapter, CheckBox
 * clicks map back to positions through a view tag.
 */
package com.galviro.bulkrenamewizard.base;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.galviro.bulkrenamewizard.R;

import java.util.List;

public abstract class BaseSingleSelectArrayAdapter<T extends BaseGridItemModel> extends
        BaseArrayAdapter<T> implements View.OnClickListener {
    
    /**
     * -1 when no item is remembered as checked.
     */
    private int mLastItemSelectedPosition = -1;
    
    public BaseSingleSelectArrayAdapter(final Context context) {
        super(context);
    }
    
    @Override
    public void setData(final List<T> data, final boolean sortData) {
        
        super.setData(data, sortData);
        
        if(!sortData) resetLastItemSelectedPosition();
    }
    
    @Override
    public void clear() {
        
        super.clear();
        
        resetLastItemSelectedPosition();
    }
    
    @Override
    public void sortData() {
        
        // Reordering moves items to new positions, so the remembered index could point at another
        // item; it is dropped rather than followed.
        resetLastItemSelectedPosition();
    }
    
    @Override
    public void onClick(final View view) {
        
        if(view instanceof CheckBox) {
            
            final Object objTag = view.getTag(R.id.gridItem_Selector);
            
            if(objTag != null) {
                setItemChecked(Integer.valueOf(objTag.toString()),
                        ((CheckBox) view).isChecked(), true);
            }
        }
    }
    
    protected void resetLastItemSelectedPosition() {
        
        mLastItemSelectedPosition = -1;
    }
    
    public int getLastItemSelectedPosition() {
        
        return mLastItemSelectedPosition;
    }
    
    public void setItemChecked(final int position, final boolean isChecked,
            final boolean notifyChanges) {
        
        // -1 is ignored, so the value of getLastItemSelectedPosition can be passed in unchanged
        // when nothing is selected.
        if(position == -1) return;
        
        // Unlike in the multi-select adapter, the enabled flag is not checked here. Non-checkable
        // items are left alone and cause no notification.
        if(getItem(position).isCheckable()) {
            
            if(isChecked) {
                
                // Example: with item 2 remembered, checking item 5 unchecks 2, checks 5 and
                // remembers 5.
                if(mLastItemSelectedPosition != -1) {
                    getItem(mLastItemSelectedPosition).setChecked(false);
                }
                
                getItem(position).setChecked(true);
                mLastItemSelectedPosition = position;
                
            } else {
                
                getItem(position).setChecked(false);
                // Only unchecking the selected item clears the remembered position.
                if(position == mLastItemSelectedPosition) resetLastItemSelectedPosition();
            }
            
            if(notifyChanges) super.notifyDataSetChanged();
        }
    }
    
    public void toggleItemChecked(final int position, final boolean notifyChanges) {
        
        // Reads the model's checked flag, so toggling the selected item unchecks it and forgets
        // its position.
        setItemChecked(position, !getItem(position).isChecked(), notifyChanges);
    }
}
