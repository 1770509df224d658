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
 * resulted value returned from this dialog is to get the random characters,
 * this class also implemented OnShowListener
 * 
 * @see     BaseDialog
 * @see     DialogInterface.OnShowListener
 */
public class InsertRandomDialog extends BaseDialog 
    						    implements DialogInterface.OnShowListener {
    
    /**
     * All three controls are bound in initView and read only when OK is clicked.
     */
    private Spinner mSpinnerRandom;
	private EditText mEditTextLength;
    private CheckBox mCheckBoxRandomForEach;

    private InsertAtHelper mInsertAtHelper;
    
    public static InsertRandomDialog newInstance(Bundle args) {
        InsertRandomDialog fragment = new InsertRandomDialog();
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
                .setTitle(R.string.Insert_random)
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
                    // never sees an unset length.
                    int inputLength;
                    String inputLengthString = mEditTextLength
                                               .getText().toString();

                    // This inner block puts the focus on the length field for any input error. It
                    // turns a parse failure into a readable message and rethrows everything else
                    // unchanged.
                    try {
                        if (TextUtils.isEmpty(inputLengthString)) {
                            throw new Exception(
                                      getString(
                                          R.string.Input_cannot_be_empty
                                      )
                                  );
                        } else {
                            // Input not empty, so parse as integer
                            inputLength = Integer.parseInt(inputLengthString);
                        
                            // Check integer range for input length
                            if (inputLength < 1 || inputLength > 99) {
    	                    	// Length must be 1-99 inclusive. For example, "0" and "100" both
    	                    	// end here.
    	                    	throw new Exception(
    	                    		getString(R.string.Input_must_between_x, 
    	                    				  "1-99")
    	                    	);
                            }
                        }
                    } catch (Exception e) {
                    	// The text is selected only if the field actually took focus, so the user
                    	// can retype directly.
                    	if (mEditTextLength.requestFocus())
                    		mEditTextLength.selectAll();
                            
                        // Non-digits such as "abc" and values too large for an int such as
                        // "9999999999" both reach here.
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
                        // Save value of random type to the bundle
                        args.putInt("arg_int_random_type", 
                                    mSpinnerRandom.getSelectedItemPosition());
                        
                        // Save input value of length to the bundle
                        args.putInt("arg_int_input_length", inputLength);
                        
                        // Save state of the 'random for each' checkbox 
                        args.putBoolean("arg_bool_random_for_each", 
                                        mCheckBoxRandomForEach.isChecked());
                        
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
     *          of the dialog of InsertRandomDialog
     * 
     * @see     Activity
     * @see     com.galviro.bulkrenamewizard.util.InsertAtHelper
     */
    private View initView(Activity activity) {
        // Inflate the resource into a view 
        View view = LayoutInflater
                    .from(new ContextThemeWrapper(activity, R.style.DialogTheme))
                    .inflate(R.layout.dialog_insert_random, null, false);
        
        // Initialize the views of the view
        mSpinnerRandom = (Spinner) view.findViewById(R.id.spinner_Random);
    	mEditTextLength = (EditText) view.findViewById(R.id.editText_Input1);
        mCheckBoxRandomForEach = (CheckBox) view
        						 .findViewById(R.id.checkBox_RandomForEach);
        
        // Update the UI for the view
        int tempInt = args.getInt("arg_int_random_type", 0);
        
        // Only saved positions up to 3 are restored. Larger values fall back to the first entry.
        if (tempInt <= 3) { // selection in spinner starts from zero
        	mSpinnerRandom.setSelection(tempInt);
        } else {
        	mSpinnerRandom.setSelection(0);
        }
        
        // -1 marks "nothing saved". Only a positive length is prefilled, so the field starts empty
        // otherwise.
        tempInt = args.getInt("arg_int_input_length", -1);
        
    	if (tempInt > 0) {
    		mEditTextLength.setText(String.valueOf(tempInt));
    	}
    	
        // With no saved state the checkbox starts checked.
        mCheckBoxRandomForEach.setChecked(
            args.getBoolean("arg_bool_random_for_each", true)
        );
       
        // Initialize InsertAtHelper
        mInsertAtHelper = new InsertAtHelper(activity, view, args);

        return view;
    }
}
