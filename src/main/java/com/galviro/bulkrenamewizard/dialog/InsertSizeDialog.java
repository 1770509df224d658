package com.galviro.bulkrenamewizard.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.galviro.bulkrenamewizard.R;
import com.galviro.bulkrenamewizard.base.BaseDialog;
import com.galviro.bulkrenamewizard.util.InsertAtHelper;

/**
 * This extends BaseDialog which provides some basic methods to implement a dialog,
 * resulted value returned from this dialog is to get the size of the file, this class
 * also implemented OnShowListener
 * 
 * @see     BaseDialog
 * @see     DialogInterface.OnShowListener
 */
public class InsertSizeDialog extends BaseDialog 
							  implements DialogInterface.OnShowListener {

	/**
	 * All three controls are bound in initView and read only when OK is clicked.
	 */
	private Spinner mSpinnerSizeFormat;
	private EditText mEditTextDecimalPlaces;
	private CheckBox mCheckBoxShowUnit;
    
	private InsertAtHelper mInsertAtHelper;
	
    public static InsertSizeDialog newInstance(Bundle args) {
        InsertSizeDialog fragment = new InsertSizeDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        
        if (dialog == null) {
            // Get the activity reference
            Activity activity = getActivitySupport();

            // Setup the necessary elements for alert dialog builder
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.Insert_file_size)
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
    
    @Override
    public void onShow(DialogInterface d) {
        // Get the positive button of the alert dialog
        Button buttonPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        // Add click listener to the positive button
        buttonPositive.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View view) {
				try {
				    // Assigned only on the valid path. Every failure below throws, so later code
				    // never sees an unset value.
				    int decimalPlaces;
				    String decimalPlacesString = mEditTextDecimalPlaces
				    						     .getText().toString();
				    
                    // This inner block puts the focus on the decimal field for any input error. It
                    // turns a parse failure into a readable message and rethrows everything else
                    // unchanged.
                    try {
                        if (TextUtils.isEmpty(decimalPlacesString)) {
                            throw new Exception(
                                      getString(
                                          R.string.Input_cannot_be_empty
                                      )
                                  );
                        } else { 
                            // Not empty, parse as integer
                    		decimalPlaces = Integer.parseInt(decimalPlacesString);
                            
                            // Check integer range of decimal places
                            if (decimalPlaces < 0 || decimalPlaces > 6) {
                                // Decimal places must be 0-6 inclusive. For example, "-1" and "7"
                                // both end here.
                                throw new Exception(
                                    getString(
                                        R.string.Input_must_between_x, "0-6"
                                    )
                                );
                            }
                        }
                    } catch (Exception e) {
                    	// The text is selected only if the field actually took focus, so the user
                    	// can retype directly.
                    	if (mEditTextDecimalPlaces.requestFocus()) {
                    		mEditTextDecimalPlaces.selectAll();
                    	}
                    		
                        // Non-digits such as "1.5" and values too large for an int both reach
                        // here.
                        if (e instanceof NumberFormatException) {
                            throw new Exception(
                                      getString(
                                          R.string.
                                          Invalid_format_must_be_numeric
                                      )
                                  );
                        } else {
                            throw e;
                        }
                    }
                    
                    // Check other form errors using an instance of helper class
                    if (mInsertAtHelper.hasError()) {
                        // Error found, so show the error message
                        throw new Exception(mInsertAtHelper.getErrorMessage());
                    } else {
                    	// No errors found, save other inputs to the bundle
                        args.putInt("arg_int_size_unit", 
                    	    		mSpinnerSizeFormat.getSelectedItemPosition());
                        // The form values go into args before getResults, and the helper writes
                        // into the same bundle.
                        args.putInt("arg_int_decimal_places", 
                                    decimalPlaces);
                        args.putBoolean("arg_bool_show_unit", 
                                        mCheckBoxShowUnit.isChecked());
                        
                        // Put results in the bundle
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
     *          of the dialog of InsertSizeDialog
     *          
     * @see     Activity
     * @see     View
     * @see     com.galviro.bulkrenamewizard.util.InsertAtHelper
     */
    private View initView(Activity activity) {
        // Inflate the resource into a view 
        View view = LayoutInflater
                    .from(new ContextThemeWrapper(activity, R.style.DialogTheme))
                    .inflate(R.layout.dialog_insert_size, null, false);

        // Initialize the views of the view
        mSpinnerSizeFormat = (Spinner) view.findViewById(R.id.spinner_SizeFormet);
        mEditTextDecimalPlaces = (EditText) view.findViewById(
        					    R.id.editText_DecimalPlaces);
        mCheckBoxShowUnit = (CheckBox) view.findViewById(R.id.checkBox_ShowUnit);
        
        // Update UI for the view
        int tempInt = args.getInt("arg_int_size_unit", 0);
        
        // Only saved positions up to 4 are restored. Larger values fall back to the first entry.
        if (tempInt <= 4) {
        	mSpinnerSizeFormat.setSelection(tempInt);
        } else {
        	mSpinnerSizeFormat.setSelection(0);
        }
        
        // -1 marks "nothing saved", so the field starts empty unless a value of 0 or more was
        // stored.
        tempInt = args.getInt("arg_int_decimal_places", -1);
        
        // Zero decimal places is a valid saved value
    	if (tempInt >= 0) {
    		mEditTextDecimalPlaces.setText(String.valueOf(tempInt));
    	}
    	
    	// With no saved state the checkbox starts checked.
    	mCheckBoxShowUnit.setChecked(
    	    args.getBoolean("arg_bool_show_unit", true)
    	);
    	
        // Initialize InsertAtHelper
        mInsertAtHelper = new InsertAtHelper(activity, view, args);
    	
    	return view;
    }
}
