/*
 * Base for secondary screens that shows the action bar's Up arrow and decides how Up navigates.
 * Whether the screen was opened from its parent comes from the launching intent on first creation
 * and from the saved state afterwards, so it survives recreation.
 */
package com.galviro.bulkrenamewizard.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.galviro.bulkrenamewizard.util.C;

public abstract class BaseSubActivity extends ActionBarActivity {
    
    /**
     * Bundle key for the flag written in onSaveInstanceState.
     */
    private final String STATE_IS_CALL_FROM_PARENT = "state_is_call_from_parent";
    private boolean mIsCallFromParent = false;
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        if(savedInstanceState == null) {
            
            mIsCallFromParent = C.isCallFromParent(getIntent());
            
        } else {
            mIsCallFromParent = savedInstanceState.getBoolean(STATE_IS_CALL_FROM_PARENT, false);
        }
    }
    
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        
        super.onSaveInstanceState(outState);
        
        outState.putBoolean(STATE_IS_CALL_FROM_PARENT, mIsCallFromParent);
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        
        boolean handled = false;
        
        switch(item.getItemId()) {
            case android.R.id.home:
                
                // When the flag is set, finishing goes back to the activity underneath. Otherwise
                // the parent named in the manifest is started with a rebuilt back stack, and
                // CLEAR_TOP reuses a parent instance already in the task.
                if(mIsCallFromParent) {
                    finish();
                } else {
                    final Intent upIntent = NavUtils.getParentActivityIntent(this);
                    upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent)
                            .startActivities();
                }
                
                handled = true;
                break;
            
        }
        
        // Home is consumed here; every other item goes to the superclass.
        return handled ? handled : super.onOptionsItemSelected(item);
    }
}
