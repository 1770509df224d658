/*
 * Shows FilePickerFragment as the whole screen and passes it the Bundle that the caller put in the
 * launching intent under ARG. On first creation, if hidden files are allowed but the caller made
 * no show-hidden choice, the stored preference fills that choice in. The fragment is then added
 * under a fixed tag, and on recreation it is only found again by that tag. Back presses go to the
 * fragment first, and the Up button finishes the activity.
 */
package com.galviro.bulkrenamewizard;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.galviro.bulkrenamewizard.fragment.FilePickerFragment;
import com.galviro.bulkrenamewizard.util.PreferenceHelper;

/*
 * Activity whose content is a single FilePickerFragment.
 * This activity will delegate back press event to fragment.
 */
public class FilePickerActivity extends ActionBarActivity
{
    // Key constants
    public static final String ARG_ACTIVITY_TITLE          = "arg_activity_title";
    /**
     * Keys inside the ARG bundle. Only ARG_ALLOW_HIDDEN and ARG_SHOW_HIDDEN are read here; the
     * others are just handed on with the bundle to the fragment.
     */
    public static final String ARG_CURRENT_PATH            = "arg_current_path";
    public static final String ARG_ROOT_PATH               = "arg_root_path";
    public static final String ARG_FILE_EXTENSION_FILTER   = "arg_file_extension_filter";
    public static final String ARG_PICKER_MODE             = "arg_picker_mode";
    public static final String ARG_BLOCKED_PATH            = "arg_blocked_path";
    public static final String ARG_CONFIRM_BUTTON_TEXT     = "arg_confirm_button_text";
    public static final String ARG_EMPTY_TEXT              = "arg_empty_text";
    public static final String ARG_ALLOW_ADD_DIR           = "arg_allow_add_dir";
    public static final String ARG_ALLOW_HIDDEN            = "arg_allow_hidden";          // boolean
    public static final String ARG_SHOW_HIDDEN             = "arg_show_hidden";           // boolean
    public static final String ARG_ENFORCE_SHOW_FILE       = "arg_enforce_show_file";
    public static final String ARG_RESULT_DATA             = "arg_result_data";
    
    /**
     * Intent extra key whose value is the Bundle of ARG_* settings. onCreate throws
     * IllegalStateException when it is absent.
     */
    public static final String ARG                         = "arg";
    
    // PICKER MODE
    public static final int MODE_SELECT_SINGLE_DIR   = 100;
    /**
     * Picker mode values, numbered 100 to 104.
     */
    public static final int MODE_SELECT_SINGLE_FILE  = 101;
    public static final int MODE_SELECT_MULTI_DIR    = 102;
    public static final int MODE_SELECT_MULTI_FILE   = 103;
    public static final int MODE_SELECT_MULTI_ALL    = 104;
    
    // Fragment
    private FilePickerFragment mFragment;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // The intent bundle is read and the fragment built only on first creation; after
        // recreation the fragment manager brings back the existing fragment.
        if (savedInstanceState == null) {
                
            Bundle bundle = getIntent().getBundleExtra(ARG);
            
            if (bundle == null)
                throw new IllegalStateException("No argument (bundle) found for fragment.");
            
            // For example, with allow-hidden true and no show-hidden key, the preference value is
            // stored. If the caller put show-hidden false, it stays false. If allow-hidden is
            // missing, getBoolean gives false and the preference is never read.
            if (bundle.getBoolean(ARG_ALLOW_HIDDEN) && ! bundle.containsKey(ARG_SHOW_HIDDEN)) {
                PreferenceHelper settings = PreferenceHelper.newInstance(this);
                bundle.putBoolean(ARG_SHOW_HIDDEN, settings.isShowHiddenFileEnabled());
            }
            
            FragmentManager fManager = getSupportFragmentManager();
                    
            // Looking the tag up first keeps a fragment that is already attached from being
            // replaced by a new one.
            mFragment = (FilePickerFragment) fManager.findFragmentByTag("tag_file_picker_fragment");
            
            if (mFragment == null) {
                mFragment = FilePickerFragment.newInstance(bundle);
                
                // The fragment goes straight into android.R.id.content, so no layout is set for
                // this activity.
                fManager.beginTransaction().replace(android.R.id.content
                        , mFragment
                        , "tag_file_picker_fragment"
                ).commit();
            }
        } else {
            // Re-attach to the fragment restored by the fragment manager
            mFragment = (FilePickerFragment) getSupportFragmentManager().findFragmentByTag("tag_file_picker_fragment");
        }
    }
    
    @Override
    public void onBackPressed()
    {
        // The default back action runs only when the fragment returns true; false means the
        // fragment used the press itself.
        if (mFragment.onBackPressed()) super.onBackPressed();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        
        switch (item.getItemId()) {
            case android.R.id.home :
                // Up finishes the activity and returns to whichever activity launched it, rather
                // than to a fixed parent.
                finish();
                break;
            default :
                // Any other item goes to the superclass; the home item always reports handled.
                result = super.onOptionsItemSelected(item);
                break;
        }
        
        return result;
    }
}
