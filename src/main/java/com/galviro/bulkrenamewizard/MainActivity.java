/*
 * Entry screen. Its three buttons each open RenameWizardActivity with a different wizard type, and
 * send intents from other apps are redirected to the wizard with the from-intent type, after which
 * this screen finishes. Each resume runs C.hasCert in a background task until mIsAdLoaded is set.
 * A false result creates and initializes a PlayHelper; a true result sets the flag and hides the
 * ad-free menu item. Once a PlayHelper exists, it is resumed, paused and destroyed along with the
 * activity. The menu also offers rating or sharing the app, or opening a purchase dialog.
 */
package com.galviro.bulkrenamewizard;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.galviro.bulkrenamewizard.base.BaseDialog;
import com.galviro.bulkrenamewizard.dialog.ConfirmDialog;
import com.galviro.bulkrenamewizard.util.C;
import com.galviro.bulkrenamewizard.util.PlayHelper;
import com.galviro.bulkrenamewizard.util.PlayHelper.PlayHelperListener;

public class MainActivity extends ActionBarActivity
{
    /**
     * Created in checkCert only when C.hasCert returns false, and it may never exist; that is why
     * every lifecycle call checks it for null.
     */
    private PlayHelper mPlayHelper;
    /**
     * Drives the visibility of the ad-free menu item in onPrepareOptionsMenu. It is cleared only
     * when C.hasCert returns true.
     */
    private boolean mShowGetKeyMenu = true;
    /**
     * Once true, onResume no longer runs checkCert and only resumes the helper. It is set either
     * by the listener's onLoaded or when C.hasCert returns true.
     */
    private boolean mIsAdLoaded = false;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        setContentView(R.layout.activity_main);
        
        Button button;
        
        button = (Button) findViewById(R.id.button_Rename);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Each button passes its own wizard type; startRenameWizardActivity also marks the
                // launch as coming from this screen.
                startRenameWizardActivity(RenameWizardActivity.WIZARD_TYPE_RENAME);
            }
        });
        
        button = (Button) findViewById(R.id.button_CreateTask);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                startRenameWizardActivity(RenameWizardActivity.WIZARD_TYPE_CREATE_TASK);
            }
        });
        
        button = (Button) findViewById(R.id.button_EditTask);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                startRenameWizardActivity(RenameWizardActivity.WIZARD_TYPE_EDIT_TASK);
            }
        });
        
        Intent intent = getIntent();
        String action = intent.getAction();
        
        // Forward files shared from other apps to the rename wizard
        if (action != null) {
            // The received intent is reused, so its action, type and extras reach the wizard; only
            // the target class and the wizard type change. Finishing keeps this screen out of the
            // back stack on that path.
            if ((action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_SEND_MULTIPLE))) {

                intent.setClass(this, RenameWizardActivity.class);
                intent.putExtra("extra_wizard_type", RenameWizardActivity.WIZARD_TYPE_FROM_INTENT);
                
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        
        // For example, on the first resume the flag is false, so checkCert runs. If C.hasCert
        // returns false and onLoaded never fires, each later resume runs checkCert again. It
        // reuses the existing PlayHelper but sets its listener and calls init again.
        if (mIsAdLoaded) {
            if (mPlayHelper != null) mPlayHelper.resume();
        } else checkCert();
    }
    
    @Override
    protected void onPause()
    {
        // The helper is paused before the superclass call, and in onDestroy it is destroyed before
        // the superclass call, the reverse order of onResume.
        if (mPlayHelper != null) mPlayHelper.pause();
        
        super.onPause();
    }
    
    @Override
    protected void onDestroy()
    {
        if (mPlayHelper != null) mPlayHelper.destroy();
        
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_main, menu);
        
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        
        // Read every time the menu is prepared. After checkCert changes the flag,
        // supportInvalidateOptionsMenu forces this to run again.
        menu.findItem(R.id.action_ad_free).setVisible(mShowGetKeyMenu);
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        
        switch (item.getItemId()) {
            case R.id.action_rate :
                rateThisApp();
                break;
            case R.id.action_share :
                shareThisApp();
                break;
            case R.id.action_ad_free :
                showBuyKeyDialog();
                break;
            default :
                result = super.onOptionsItemSelected(item);
                break;
        }
        
        return result;
    }
    
    private void checkCert()
    {
        // C.hasCert runs in doInBackground, off the main thread; onPostExecute runs on the main
        // thread, where fields and the menu may be changed.
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params)
            {
                return C.hasCert(MainActivity.this);
            }
            
            @Override
            protected void onPostExecute(Boolean result)
            {
                super.onPostExecute(result);
                // Any exception from helper setup or the menu refresh is passed to C.log instead
                // of ending the activity.
                try {
                    if (! result) {
                        if (mPlayHelper == null)
                            mPlayHelper = new PlayHelper(MainActivity.this);
                        
                        mPlayHelper.setPlayHelperListener(mPlayHelperListener);
                        mPlayHelper.init();
                    } else {
                        mIsAdLoaded = true;
                        mShowGetKeyMenu = false;
                        supportInvalidateOptionsMenu();
                    }
                } catch (Exception e) {C.log(e);}
            }
            
        }.execute();
    }
    
    /**
     * The only callback here. It sets the flag so that later resumes call resume instead of
     * checkCert.
     */
    private final PlayHelperListener mPlayHelperListener = new PlayHelperListener() {
        
        @Override
        public void onLoaded()
        {
            mIsAdLoaded = true;
        }
    };
    
    
    private void startRenameWizardActivity(int actionType)
    {
        Intent intent = new Intent(this, RenameWizardActivity.class);
        intent.putExtra("extra_wizard_type", actionType);
        // This extra is set only for button launches; the forwarded share intent is sent without
        // it.
        intent.putExtra("extra_is_call_from_parent", true);
        startActivity(intent);
    }
    
    private void rateThisApp()
    {
        Intent intent = new Intent(Intent.ACTION_VIEW
                , Uri.parse("market://details?id=com.galviro.bulkrenamewizard"));
        
        // If the C.isIntentSafe check fails, a toast is shown instead of starting the market view.
        if (C.isIntentSafe(this, intent))
            startActivity(intent);
        else Toast.makeText(this, R.string.Market_app_not_found, Toast.LENGTH_SHORT).show();
    }
    
    private void shareThisApp()
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The app's store page is shared as plain text through a chooser, with a toast when the
        // check fails.
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.galviro.bulkrenamewizard");
        
        if (C.isIntentSafe(this, intent))
            startActivity(Intent.createChooser(intent, getString(R.string.Share_via)));
        else Toast.makeText(this, R.string.No_app_available_to_share_with, Toast.LENGTH_SHORT).show();
    }
    
    private void showBuyKeyDialog()
    {
        // Title, message and positive-button text go to ConfirmDialog.newInstance as a property
        // bundle.
        final Bundle propBundle = new Bundle();
        propBundle.putString("arg_str_title", getString(R.string.Ad_free_version));
        propBundle.putString("arg_str_message", getString(R.string.Ad_free_version_message));
        propBundle.putString("arg_str_positive_text", getString(R.string.Play_Store));
        ConfirmDialog.newInstance(propBundle)
        .setDialogCallbacks(new BaseDialog.Callbacks() {
            @Override
            public void onDialogResponse(int which, int buttonId, Bundle extraData)
            {
                // Only the positive button acts, opening the market page of the companion package
                // id that ends in ".cert". Any other response does nothing.
                if (buttonId == Dialog.BUTTON_POSITIVE) {
                    Intent intent = new Intent(Intent.ACTION_VIEW
                            , Uri.parse("market://details?id=com.galviro.bulkrenamewizard.cert"));
                    
                    if (C.isIntentSafe(MainActivity.this, intent))
                        startActivity(intent);
                    else Toast.makeText(MainActivity.this, R.string.Market_app_not_found, Toast.LENGTH_SHORT).show();
                }
            }
        }).show(MainActivity.this, 0);
    }
}
