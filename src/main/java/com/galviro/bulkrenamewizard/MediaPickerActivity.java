/*
 * Shows MediaPickerFragment as the whole screen, created without arguments. On first creation it
 * is added under the tag "tag_file_picker_fragment" and after recreation it is found again by that
 * same tag. Back presses go to the fragment first, and Up finishes the activity.
 */
package com.galviro.bulkrenamewizard;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.galviro.bulkrenamewizard.fragment.MediaPickerFragment;

/*
 * Activity whose content is a single MediaPickerFragment.
 * This activity will delegate back press event to fragment.
 */
public class MediaPickerActivity extends ActionBarActivity
{
    // Key constants
    public static final String ARG_RESULT_DATA = "arg_result_data";
    
    // Mode Constants
    public static final int MODE_SELECT_SINGLE_DIR   = 100;
    /**
     * Mode values 100 to 104, the same numbers as in FilePickerActivity. This class never reads
     * them.
     */
    public static final int MODE_SELECT_SINGLE_FILE  = 101;
    public static final int MODE_SELECT_MULTI_DIR    = 102;
    public static final int MODE_SELECT_MULTI_FILE   = 103;
    public static final int MODE_SELECT_MULTI_ALL    = 104;
    
    // Fragment
    private MediaPickerFragment mFragment;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // The fragment is built only on first creation; after recreation the fragment manager
        // restores it, and the else branch re-reads the field.
        if (savedInstanceState == null) {
            
            FragmentManager fManager = getSupportFragmentManager();
            mFragment = (MediaPickerFragment) fManager.findFragmentByTag("tag_file_picker_fragment");
            
            if (mFragment == null) {
                mFragment = MediaPickerFragment.newInstance();
                // The fragment fills android.R.id.content, so no layout is set here.
                fManager.beginTransaction().replace(android.R.id.content, mFragment, "tag_file_picker_fragment")
                .commit();
            }
        } else {
            // Re-attach to the fragment restored by the fragment manager
            mFragment = (MediaPickerFragment) getSupportFragmentManager().findFragmentByTag("tag_file_picker_fragment");
        }
    }
    
    @Override
    public void onBackPressed()
    {
        // The default back action, which finishes the activity, runs only when the fragment's
        // onBackPressed returns true.
        if (mFragment.onBackPressed()) super.onBackPressed();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        
        switch (item.getItemId()) {
            case android.R.id.home :
                // Up ends this screen and goes back to whichever activity launched it; other items
                // go to the superclass.
                finish();
                break;
            default :
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
