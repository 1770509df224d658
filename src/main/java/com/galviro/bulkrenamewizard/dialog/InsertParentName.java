package com.galviro.bulkrenamewizard.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.galviro.bulkrenamewizard.R;
import com.galviro.bulkrenamewizard.base.BaseDialog;
import com.galviro.bulkrenamewizard.util.InsertAtHelper;

/**
 * This extends BaseDialog which provides some basic methods to implement a dialog
 * for inserting the parent name; the insert position is collected by InsertAtHelper.
 * This class implements OnShowListener
 *
 * @see     BaseDialog
 * @see     DialogInterface.OnShowListener
 */
public class InsertParentName extends BaseDialog 
						      implements DialogInterface.OnShowListener {

    /**
     * Built by initView, so it exists once the dialog exists. It reads the insert-position
     * controls and writes its results into the same args bundle.
     */
    private InsertAtHelper mInsertAtHelper;
    
    /**
     * The given bundle becomes the fragment arguments, and the OK click later fills it with the
     * helper's results.
     */
    public static InsertParentName newInstance(Bundle args) {
        InsertParentName fragment = new InsertParentName();
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);

        // The dialog is built only once. Later calls return the same instance, so the view and
        // helper are not rebuilt.
        if (dialog == null) {
            // Get the activity reference
            Activity activity = getActivitySupport();

            // Setup the necessary elements for alert dialog builder
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.Insert_parent_name)
                .setView(initView(activity))
                .setPositiveButton(R.string.OK, null)
                .setNegativeButton(R.string.Cancel, null);
            
            // Create the alert dialog object
            dialog = builder.create();
            
            // Add OnShowListener to the alert dialog 
            dialog.setOnShowListener(this);
        }
        
        return dialog;
    }

    /**
     * The buttons were added with null listeners, and AlertDialog closes on any button click by
     * default. Replacing the button listeners here, after the buttons exist, lets OK keep the
     * dialog open when the input is invalid.
     */
    @Override
    public void onShow(DialogInterface d) {
        // Get the positive button of the alert dialog
        Button buttonPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        // Add click listener to the positive button
        buttonPositive.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View view) {
                // Any failure only shows its message as a Toast. The dialog stays open and no
                // callback fires.
                try {
                    // Check other form errors using an instance of helper class
                    if (mInsertAtHelper.hasError()) {
                        // Error found, so show the error message
                        throw new Exception(mInsertAtHelper.getErrorMessage());
                    } else {
                        // No error found, get results
                        mInsertAtHelper.getResults(args);
                        
                        // Execute callback
                        dialogResponse(AlertDialog.BUTTON_POSITIVE, args);

                        // Dismiss the alert dialog 
                        dismiss();
                    }
                } catch (Exception e) {
                    // Show Toast message
                    Toast.makeText(getActivitySupport(), e.getMessage(), 
                                   Toast.LENGTH_LONG).show();
                }           
            }
        });

        // Get the negative button of the alert dialog 
        Button buttonNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

        // Add click listener to the negative button
        buttonNegative.setOnClickListener(new View.OnClickListener() {
            // Cancel reports no bundle, so the caller receives null rather than partial results.
            @Override
			public void onClick(View v) {
                // Execute callback
                dialogResponse(AlertDialog.BUTTON_NEGATIVE, null); 

                // Dismiss the alert dialog 
                dismiss();                
            }
        });
    }
    
    /**
     * Helper method inflate the resource file to create a view 
     * 
     * @param   activity      a reference of Activity for hosting
     *                        the dialog, should not be {@code null}.   
     *                
     * @return  a newly created view containing the view hierarchy
     *          of the dialog of InsertAt
     *          
     * @see     Activity
     * @see     com.galviro.bulkrenamewizard.util.InsertAtHelper
     */
    private View initView(Activity activity) {
        // Inflate the resource into a view 
        View view = LayoutInflater
                    .from(new ContextThemeWrapper(activity, R.style.DialogTheme))
                    .inflate(R.layout.dialog_insert_at, null, false);
        
        // Initialize InsertAtHelper
        mInsertAtHelper = new InsertAtHelper(activity, view, args);
        
        return view;
    }
}
