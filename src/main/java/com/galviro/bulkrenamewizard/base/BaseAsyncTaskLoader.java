package com.galviro.bulkrenamewizard.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loader that keeps its arguments and its last result, delivering it again on a restart.
 */
public abstract class BaseAsyncTaskLoader<D> extends AsyncTaskLoader<D> {
    
    private final Bundle mArgs;
    private D mData;
    
    public BaseAsyncTaskLoader(final Context context, final Bundle args) {
        super(context);
        
        // Null arguments become an empty bundle, so callers may add to them.
        mArgs = (args != null) ? args : new Bundle();
    }
    
    public Bundle getArgs() {
        
        return mArgs;
    }
    
    @Override
    public void deliverResult(final D data) {
        
        if(isReset()) return;
        
        mData = data;
        
        if(isStarted()) super.deliverResult(data);
    }
    
    @Override
    protected void onStartLoading() {
        
        if(mData != null) deliverResult(mData);
        
        if(takeContentChanged() || mData == null) forceLoad();
    }
    
    @Override
    protected void onStopLoading() {
        
        cancelLoad();
    }
    
    @Override
    protected void onReset() {
        
        super.onReset();
        
        onStopLoading();
        
        mData = null;
    }
}
