/*
 * Adapter in which any number of items can be checked, driven by CheckBox clicks whose view
 * carries the item position as a tag. Check state lives in each BaseGridItemModel, so reading the
 * checked positions or items walks the whole list. Each change can notify observers, which in turn
 * reaches the BaseArrayAdapter listener.
 */
package com.galviro.bulkrenamewizard.base;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.galviro.bulkrenamewizard.R;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseMultiSelectArrayAdapter<T extends BaseGridItemModel> extends
        BaseArrayAdapter<T> implements View.OnClickListener {
    
    public BaseMultiSelectArrayAdapter(final Context context) {
        super(context);
    }
    
    @Override
    public void onClick(final View view) {
        
        if(view instanceof CheckBox) {
            
            final Object objTag = view.getTag(R.id.gridItem_Selector);
            
            if(objTag != null) {
                // The tag is the position set on the CheckBox when the row was bound. The CheckBox
                // has already toggled when onClick runs, so its current state is the new one.
                setItemChecked(Integer.valueOf(objTag.toString()),
                        ((CheckBox) view).isChecked(), true);
            }
        }
    }
    
    public void setItemChecked(final int position, final boolean isChecked,
            final boolean notifyChanges) {
        
        final T item = getItem(position);
        
        // Disabled or non-checkable items keep their state and cause no notification.
        if(item.isEnabled() && item.isCheckable()) {
            item.setChecked(isChecked);
            if(notifyChanges) notifyDataSetChanged();
        }
    }
    
    public boolean isItemChecked(final int position) {
        
        return getItem(position).isChecked();
    }
    
    public void toggleItemChecked(final int position, final boolean notifyChanges) {
        
        setItemChecked(position, !isItemChecked(position), notifyChanges);
    }
    
    public void setAllItemsChecked(final boolean isChecked, final boolean notifyChanges) {
        
        final int count = getCount();
        
        for(int i = 0; i < count; i++) {
            // Items are updated without notifying, then one notification is sent at the end, so 50
            // items give one call instead of 50. Disabled or non-checkable items are skipped.
            setItemChecked(i, isChecked, false);
        }
        
        if(notifyChanges) notifyDataSetChanged();
    }
    
    /**
     * Positions come back in ascending order, or as an empty list when nothing is checked.
     */
    public List<Integer> getCheckedItemPositions() {
        
        final List<Integer> list = new ArrayList<Integer>();
        
        final int count = getCount();
        for(int i = 0; i < count; i++) {
            
            if(getItem(i).isChecked()) {
                list.add(i);
            }
        }
        
        return list;
    }
    
    public List<T> getCheckedItems() {
        
        final List<T> list = new ArrayList<T>();
        
        final int count = getCount();
        for(int i = 0; i < count; i++) {
            
            final T item = getItem(i);
            if(item.isChecked()) list.add(item);
        }
        
        return list;
    }
    
}
