/*
 * Lets the user pick either the all option or a custom string of characters to remove, and returns
 * the choice through dialogResponse. initView inflates a radio group, a text field and a checkbox
 * and restores their states from args. onCreateDialog builds the dialog with null button listeners
 * and registers itself as the show listener. onShow then installs the real button handlers, so an
 * empty custom input keeps the dialog open. The remove type, input text and checkbox state are
 * written back into args, which also serves as the result bundle.
 */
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.galviro.bulkrenamewizard.R;
import com.galviro.bulkrenamewizard.base.BaseDialog;
import com.galviro.bulkrenamewizard.util.C;

public class RemoveCharsDialog extends BaseDialog
	implements DialogInterface.OnShowListener {

	private RadioGroup mRadioGroupRemoveChars;
	private EditText mEditTextInput1;
	protected CheckBox mCheckBoxOpt;

	//-----------------------------------------------------------------------------
	
	public static RemoveCharsDialog newInstance(Bundle args) {
		RemoveCharsDialog fragment = new RemoveCharsDialog();
		fragment.setArguments(args);
		return fragment;
	}

	//-----------------------------------------------------------------------------
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);
		
		
		if (dialog == null) {
			
			Activity activity = getActivitySupport();
			// Null listeners are used because AlertDialog's own button handling dismisses on every
			// click; the handlers installed in onShow decide when to dismiss.
			AlertDialog.Builder builder =  new AlertDialog.Builder(activity)
				.setTitle(R.string.Remove_chars)
				.setView(initView(activity))
				.setPositiveButton(R.string.OK, null)
				.setNegativeButton(R.string.Cancel, null);
				
			
			dialog = builder.create();
			// getButton returns null until the dialog is shown, so the button handlers can only be
			// attached in onShow.
			dialog.setOnShowListener(this);
		}
		
		
		return dialog;
	}

	//-----------------------------------------------------------------------------
	
	@Override
	public void onShow(DialogInterface d) {
		
		dialog.getButton(Dialog.BUTTON_POSITIVE)
			.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					try {
						if (mRadioGroupRemoveChars.getCheckedRadioButtonId() == R.id.radio_Custom) {
							
							String input1 = mEditTextInput1.getText().toString();
							
							
							if (TextUtils.isEmpty(input1)) {
								mEditTextInput1.requestFocus();
								// Throwing skips dismiss(), and the catch below shows the message
								// as a Toast, so the dialog stays open for correction.
								throw new Exception(getString(R.string.Input_cannot_be_empty));
							}
							
							
							args.putString("arg_str_input_1", input1);
							args.putBoolean("arg_bool_opt_checked", mCheckBoxOpt.isChecked());
							args.putInt("arg_int_remove_type", C.CUSTOM);
						} else {
							// The all option ignores the text field and checkbox: the input is
							// always empty and the flag is always true.
							args.putString("arg_str_input_1", "");
							args.putBoolean("arg_bool_opt_checked", true);
							args.putInt("arg_int_remove_type", C.ALL);
						}
						
						
						dialogResponse(DialogInterface.BUTTON_POSITIVE, args);
						dismiss();
					} catch (Exception e) {
						Toast.makeText(getActivitySupport(), e.getMessage(), Toast.LENGTH_LONG).show();
					}
				}
			});
		
		dialog.getButton(Dialog.BUTTON_NEGATIVE)
			.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Cancel passes null instead of args, so the receiver gets no input values.
					dialogResponse(DialogInterface.BUTTON_NEGATIVE, null);
					dismiss();
				}
			});
	}

	//-----------------------------------------------------------------------------
	
	protected View initView(Activity activity) {
		LayoutInflater layoutInflater = LayoutInflater.from(new ContextThemeWrapper(activity, R.style.DialogTheme));
		View view = layoutInflater.inflate(R.layout.dialog_remove_chars, null, false);
		
		
		mRadioGroupRemoveChars = (RadioGroup) view.findViewById(R.id.radioGroup_RemoveChars);
		mEditTextInput1 = (EditText) view.findViewById(R.id.editText_Input1);
		mEditTextInput1.setText(args.getString("arg_str_input_1"));
		mCheckBoxOpt = (CheckBox) view.findViewById(R.id.checkBox_Opt);
		// Defaults to checked when args has no stored flag.
		mCheckBoxOpt.setChecked(args.getBoolean("arg_bool_opt_checked", true));
		
		
		// Registered before the check() call below, so the initial selection can set field
		// visibility through this listener.
		mRadioGroupRemoveChars.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.radio_Custom) {
					mCheckBoxOpt.setVisibility(View.VISIBLE);
					mEditTextInput1.setVisibility(View.VISIBLE);
					mEditTextInput1.requestFocus();
				} else {
					mCheckBoxOpt.setVisibility(View.GONE);
					mEditTextInput1.setVisibility(View.GONE);
				}
			}
		});
		
		// The default of -1 means that a missing type, or any type other than C.ALL, opens with
		// the custom option selected.
		if (args.getInt("arg_int_remove_type", -1) == C.ALL) {
			mRadioGroupRemoveChars.check(R.id.radio_All);
		} else {
			mRadioGroupRemoveChars.check(R.id.radio_Custom);
		}
		
		
		return view;
	}
	
}
