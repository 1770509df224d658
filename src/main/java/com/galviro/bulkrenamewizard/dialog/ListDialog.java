package com.galviro.bulkrenamewizard.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import com.galviro.bulkrenamewizard.base.BaseDialog;

/**
 * This extends BaseDialog which provides some basic methods to implement a dialog, 
 * this class also implements OnClickListener. It shows a list of items and returns
 * the index of the clicked item through the callback
 * 
 * @see     BaseDialog
 * @see     DialogInterface.OnClickListener
 */
public class ListDialog extends BaseDialog implements DialogInterface.OnClickListener {
    
    public static ListDialog newInstance(Bundle args) {
        ListDialog fragment = new ListDialog();
        fragment.setArguments(args);
        return fragment;
    }
    
    /**
     * The items array is required. A missing array fails here, when the fragment is created,
     * before any dialog is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// Check for mandatory argument
    	if (args.getStringArray("arg_ar_str_items_array") == null) {
            throw new IllegalArgumentException("Required arguments not set.");
    	}
    }
    
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (dialog == null) {
            // Get the activity reference
            Activity activity = getActivitySupport();
            
            // Setup the necessary elements for alert dialog builder
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // This class is the item listener, so a click delivers the item index.
            builder.setItems(args.getStringArray("arg_ar_str_items_array"), this);
            
            // Get value set for icon
            int tempInt = args.getInt("arg_int_icon");
            
            // Apply icon for the dialog
            if (tempInt > 0) {
                // A missing icon reads as 0, so the icon is set only for a positive resource id.
                builder.setIcon(tempInt);
            }
            
            // Get value set for title
            String tempString = args.getString("arg_str_title");
            
            // Apply title for the dialog
            if (!TextUtils.isEmpty(tempString)) {
                // A missing or empty title leaves the dialog without one.
                builder.setTitle(tempString);
            }

            // Create the alert dialog object
            dialog = builder.create();
        }
        
        return dialog;
    }
    
    /**
     * `which` is the clicked item's index (0 or more), so it cannot collide with BUTTON_POSITIVE
     * (-1) or BUTTON_NEGATIVE (-2). No bundle is returned.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
    	// Execute callback
        dialogResponse(which, null); 
        
        // Dismiss the alert dialog 
        dismiss();                
    }
}
