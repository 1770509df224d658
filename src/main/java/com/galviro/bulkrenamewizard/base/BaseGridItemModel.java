/*
 * Holds per-item flags that the adapters consult: enabled and checkable default to true, checked
 * to false. The multi-select adapter changes the checked state only when an item is both enabled
 * and checkable, while the single-select one checks only checkable.
 */
package com.galviro.bulkrenamewizard.base;

public abstract class BaseGridItemModel {
    
    private boolean mIsEnabled = true;
    private boolean mIsCheckable = true;
    private boolean mIsChecked = false;
    
    public boolean isEnabled() {
        
        return mIsEnabled;
    }
    
    public void setEnabled(final boolean isEnabled) {
        
        mIsEnabled = isEnabled;
    }
    
    public boolean isCheckable() {
        
        return mIsCheckable;
    }
    
    public void setCheckable(final boolean isCheckable) {
        
        mIsCheckable = isCheckable;
    }
    
    public boolean isChecked() {
        
        return mIsChecked;
    }
    
    public void setChecked(final boolean isChecked) {
        
        mIsChecked = isChecked;
    }
    
}
