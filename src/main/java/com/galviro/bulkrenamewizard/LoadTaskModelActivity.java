/*
 * Shows LoadTaskModelFragment as the whole screen, created without arguments. It is added under a
 * fixed tag on first creation and found again by that tag after recreation. Back presses are
 * offered to the fragment first, and the Up button finishes the activity.
 */
package com.galviro.bulkrenamewizard;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.galviro.bulkrenamewizard.fragment.LoadTaskModelFragment;

/*
 * Activity whose content is a single LoadTaskModelFragment.
 * This activity will delegate back press event to fragment.
 */
public class LoadTaskModelActivity extends ActionBarActivity
{
    // Key constants
    public static final String ARG_RESULT_DATA = "arg_result_data";
    
    /**
     * Assigned in both branches of onCreate, because onBackPressed calls into it.
     */
    private LoadTaskModelFragment mFragment;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // The fragment is built only on first creation; after recreation the fragment manager has
        // already restored it.
        if (savedInstanceState == null) {
    
            FragmentManager fManager = getSupportFragmentManager();
                    
            mFragment = (LoadTaskModelFragment) fManager.findFragmentByTag("tag_load_task_model_fragment");
            
            if (mFragment == null) {
                mFragment = LoadTaskModelFragment.newInstance();
                
                // The fragment is placed directly into android.R.id.content, so this activity sets
                // no layout of its own.
                fManager.beginTransaction().replace(android.R.id.content
                        , mFragment
                        , "tag_load_task_model_fragment"
                ).commit();
            }
        } else {
            // Re-attach to the fragment restored by the fragment manager
            mFragment = (LoadTaskModelFragment) getSupportFragmentManager().findFragmentByTag("tag_load_task_model_fragment");
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        
        switch (item.getItemId()) {
            case android.R.id.home :
                // Up ends this screen and goes back to its launcher.
                finish();
                break;
            default :
                result = super.onOptionsItemSelected(item);
                break;
        }
        
        return result;
    }
    
    @Override
    public void onBackPressed()
    {
        // The default back action happens only when the fragment's onBackPressed returns true.
        if (mFragment.onBackPressed()) super.onBackPressed();
    }
    
}
