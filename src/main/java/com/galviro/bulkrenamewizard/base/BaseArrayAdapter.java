/*
 * Base list adapter over BaseGridItemModel items. It inflates rows with the grid layout unless
 * given another, reports each item's enabled state to the list view, and fills itself from a list
 * in one call. After the superclass notifies observers of a data change, an optional Callbacks
 * listener is told as well, and any exception the listener throws is caught so the change still
 * completes. setData clears, adds each item and then lets subclasses reorder through sortData.
 */
package com.galviro.bulkrenamewizard.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;

import com.galviro.bulkrenamewizard.R;
import com.galviro.bulkrenamewizard.util.C;

import java.util.List;

public abstract class BaseArrayAdapter<T extends BaseGridItemModel> extends ArrayAdapter<T> {
    
    /**
     * Receives a call after every notifyDataSetChanged on this adapter.
     */
    public static interface Callbacks {
        public abstract void onDataSetChangedListener();
    }
    
    /**
     * Obtained once from the context's system service and handed to subclasses through
     * getLayoutInflater.
     */
    private final LayoutInflater mInflater;
    private Callbacks mCallbacksListener = null;
    
    public BaseArrayAdapter(final Context context) {
        super(context, R.layout.view_grid);
        
        mInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }
    
    public BaseArrayAdapter(final Context context, final int resource) {
        super(context, resource);
        
        mInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }
    
    @Override
    public void notifyDataSetChanged() {
        
        super.notifyDataSetChanged();
        
        if(getCallbacksListener() != null) {
            
            try {
                
                getCallbacksListener().onDataSetChangedListener();
                
            } catch(Exception ex) {
                C.log(ex);
            }
        }
    }
    
    @Override
    public boolean isEnabled(final int position) {
        
        // Items whose model is disabled are reported as not enabled, so the list view does not
        // treat them as clickable.
        return getItem(position).isEnabled();
    }
    
    public void setData(final List<T> data, final boolean sortData) {
        
        // Null data leaves the adapter empty, and sorting runs only when a list was given. With
        // ArrayAdapter's default notify-on-change, clear and each add call notifyDataSetChanged,
        // and so the listener.
        clear();
        
        if(data != null) {

            for(final T i : data) {
                add(i);
            }
            
            if(sortData) sortData();
        }
    }
    
    protected LayoutInflater getLayoutInflater() {
        
        return mInflater;
    }
    
    /**
     * Does nothing here, so passing sortData true to setData has no effect unless a subclass
     * overrides this.
     */
    public void sortData() {
        
        // Override method to sort data
    }
    
    public void setCallbacksListener(final Callbacks listener) {
        
        mCallbacksListener = listener;
    }
    
    public Callbacks getCallbacksListener() {
        
        return mCallbacksListener;
    }
}
