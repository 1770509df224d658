package com.galviro.bulkrenamewizard.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.galviro.bulkrenamewizard.R;
import com.galviro.bulkrenamewizard.util.C;

import java.util.regex.Pattern;

/**
 * This extends SingleInputDialog class to get another user input of same type, this 
 * class also implemented Interface OnShowListener 
 * 
 * <p>Resulted value will return with input value 1 and 2, it also return
 * state of the checkbox
 * 
 * @see     SingleInputDialog
 * @see     DialogInterface.OnShowListener
 */
public class MultiInputDialog extends SingleInputDialog 
							  implements DialogInterface.OnShowListener {

    /**
     * Input 2 {@link EditText}
     */
    private EditText mEditTextInput2;
    
    /**
     * Static constructor
     *
     * @param    args          a bundle to store information 
     *                         required to customize behaviour
     *                         of components
     * @return   a new instance of this class
     *           
     * @see      Bundle
     */
    public static MultiInputDialog newInstance(Bundle args) {
        // The given bundle becomes the fragment arguments, and the OK click later stores both
        // inputs and the checkbox state in it.
        MultiInputDialog fragment = new MultiInputDialog();
        fragment.setArguments(args);
        return fragment;
    }	
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Input 2's empty message is set only when the caller gave none, so a caller's custom text
        // is kept.
        super.onCreate(savedInstanceState);

        // Set a value as the error message for empty input
        String tempString = args.getString("arg_str_empty_error_text_2");

        if (TextUtils.isEmpty(tempString)) {
            args.putString("arg_str_empty_error_text_2", 
                           getString(R.string.Input_cannot_be_empty));
        }
    }

    @Override
    public void onShow(DialogInterface d) {
        // Get the positive button of the alert dialog
        Button buttonPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        // Add click listener to the positive button
        buttonPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in a fixed order: empty 1, empty 2, safe-chars 1, safe-chars 2, regex
                // 1, regex 2. The first failure wins, and only its message is shown.
                try { 
                    String input1 = mEditTextInput1.getText().toString();
                    String input2 = mEditTextInput2.getText().toString();
                    
                    // Check input 1 for empty string
                    if (!args.getBoolean("arg_bool_allow_empty_1")) {
                        // The trim here affects only the emptiness test. With trim-check on, "   "
                        // counts as empty; with it off, "   " passes.
                        String tmp = input1;
                        
                        // Ignore surrounding whitespace if requested
                        if (args.getBoolean("arg_bool_trim_check_1")) {
                            tmp = tmp.trim();
                        }
                        
                        if (TextUtils.isEmpty(tmp)) {
                            // Input is empty, so set focus and show error
                        	mEditTextInput1.requestFocus();
                        	throw new Exception(
                        		args.getString("arg_str_empty_error_text_1")
                        	);
                        }
                    }
                    
                    // Check input 2 for empty string
                    if (!args.getBoolean("arg_bool_allow_empty_2")) {
                        String tmp = input2;
                        
                        // Ignore surrounding whitespace if requested
                        if (args.getBoolean("arg_bool_trim_check_2")) {
                            tmp = tmp.trim();
                        }
                        
                        if (TextUtils.isEmpty(tmp)) {
                            // Input is empty, so set focus and show error
                        	mEditTextInput2.requestFocus();
                        	throw new Exception(
                        		args.getString("arg_str_empty_error_text_2")
                        	);
                        }
                    }
                    
                    // The safe-character and regex checks see the untrimmed text. Trimming for
                    // storage happens only afterwards.
                    if (args.getBoolean("arg_bool_check_safe_string_1") &&
                        !C.isFilenameSafe(input1)) {
                        if (mEditTextInput1.requestFocus()) {
                            mEditTextInput1.selectAll();
                        }
                        
                        throw new Exception(
                            getString(R.string.unaccepted_chars_found)
                        );
                    }
                    
                    if (args.getBoolean("arg_bool_check_safe_string_2") &&
                        !C.isFilenameSafe(input2)) {
                        if (mEditTextInput2.requestFocus()) {
                            mEditTextInput2.selectAll();
                        }
                        
                        throw new Exception(
                            getString(R.string.unaccepted_chars_found)
                        );
                    } 
                    
                    if (args.getBoolean("arg_bool_check_regex_pattern_1")) {
                        try { // try, to get the pattern
                            // The compiled pattern is thrown away; this only tests that the input
                            // is a valid regular expression.
                            Pattern.compile(input1); 
                        } catch (Exception e) { 
                            if (mEditTextInput1.requestFocus()) {
                                mEditTextInput1.selectAll();
                            }
                            
                            throw new Exception(
                                getString(R.string.Invalid_regular_expression)
                            );
                        }
                    }
                    
                    if (args.getBoolean("arg_bool_check_regex_pattern_2")) {
                        try { // try, to get the pattern
                            Pattern.compile(input2); 
                        } catch (Exception e) { 
                            if (mEditTextInput2.requestFocus()) {
                                mEditTextInput2.selectAll();
                            }

                            throw new Exception(
                                getString(R.string.Invalid_regular_expression)
                            );
                        }
                    }
                    
                    // Check if trim input 1 is enabled
                    if (args.getBoolean("arg_bool_trim_1")) {
                        // Storage trimming is separate from the trim-check flags above, so a value
                        // can be checked trimmed but stored as typed.
                        input1 = input1.trim(); 
                    }

                    // Check if trim input 2 is enabled
                    if (args.getBoolean("arg_bool_trim_2")) {
                        input2 = input2.trim(); 
                    } 
                    
                    // Store inputs to tha bundle
                    args.putString("arg_str_input_1", input1);
                    // These are the same keys initView prefills from, so a reused bundle reopens
                    // with the last accepted values.
                    args.putString("arg_str_input_2", input2);

                    // Store state of the optional checkbox to the bundle
                    args.putBoolean("arg_bool_opt_checked", 
                                    mCheckBoxOpt.isChecked());
                    
                    // Execute callback
                    dialogResponse(AlertDialog.BUTTON_POSITIVE, args);
                    
                    // Dismiss the alert dialog 
                    dismiss();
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
     * This replaces the parent's layout. It must assign the inherited mEditTextInput1 and
     * mCheckBoxOpt, because onShow reads both.
     */
    @Override
    protected View initView(Activity activity) {
        // Inflate the resource into a view 
        View view = LayoutInflater
            		.from(new ContextThemeWrapper(activity, R.style.DialogTheme))
            		.inflate(R.layout.dialog_multi_inputs, null, false);
        
        // Initialize the views of the view
        mEditTextInput1 = (EditText) view.findViewById(R.id.editText_Input1);
        mEditTextInput1.setHint(args.getString("arg_str_hint_1"));
        mEditTextInput1.setText(args.getString("arg_str_input_1"));
        
        mEditTextInput2 = (EditText) view.findViewById(R.id.editText_Input2);
        mEditTextInput2.setHint(args.getString("arg_str_hint_2"));
        mEditTextInput2.setText(args.getString("arg_str_input_2"));

        mCheckBoxOpt = (CheckBox) view.findViewById(R.id.checkBox_Opt);

        String tempString = args.getString("arg_str_opt_text");

        if (!TextUtils.isEmpty(tempString)) {
            mCheckBoxOpt.setText(tempString);
            // The saved state is applied only when the checkbox is shown. A hidden checkbox's
            // state is still stored when OK is clicked.
            mCheckBoxOpt.setChecked(args.getBoolean("arg_bool_opt_checked"));
        } else {
            mCheckBoxOpt.setVisibility(View.GONE);
        }
        
        return view;
    }
}
