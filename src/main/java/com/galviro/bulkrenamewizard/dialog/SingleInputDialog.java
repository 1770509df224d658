/*
 * Collects one line of text with an optional checkbox and validates it before reporting it.
 * onCreate supplies a default empty-input message. onCreateDialog builds the dialog using the
 * title and button labels from args, falling back to OK and Cancel. onShow installs a positive
 * handler that checks for empty input, optional trimming and filename safety, writes the input and
 * checkbox state into args, then calls dialogResponse and dismiss(). Any failed check shows a
 * Toast and leaves the dialog open. The widget fields and initView are protected, so a subclass
 * can override how the view is built.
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
import android.widget.Toast;

import com.galviro.bulkrenamewizard.R;
import com.galviro.bulkrenamewizard.base.BaseDialog;
import com.galviro.bulkrenamewizard.util.C;

public class SingleInputDialog extends BaseDialog
	implements DialogInterface.OnShowListener {
	
	protected EditText mEditTextInput1;
	protected CheckBox mCheckBoxOpt;
	
	//-----------------------------------------------------------------------------
	
	public static SingleInputDialog newInstance(Bundle args) {
		SingleInputDialog fragment = new SingleInputDialog();
		fragment.setArguments(args);
		return fragment;
	}

	//-----------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// Guarantees that the empty-input exception thrown in onShow always has a message to show
		// in its Toast.
		if (TextUtils.isEmpty(args.getString("arg_str_empty_error_text_1")))
			args.putString("arg_str_empty_error_text_1", getString(R.string.Input_cannot_be_empty));
	}

	//-----------------------------------------------------------------------------
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);
		
		
		if (dialog == null) {
			Activity activity = getActivitySupport();
			View view = initView(activity);
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			String tempString = "";
			
			
			builder.setView(view);
			
			
			tempString = args.getString("arg_str_title");
			if (! TextUtils.isEmpty(tempString))
				builder.setTitle(tempString);
			
			
			tempString = args.getString("arg_str_positive_text");
			if (! TextUtils.isEmpty(tempString))
				builder.setPositiveButton(tempString, null);
			else
				builder.setPositiveButton(getString(R.string.OK), null);
			
			
			tempString = args.getString("arg_str_negative_text");
			if (! TextUtils.isEmpty(tempString))
				builder.setNegativeButton(tempString, null);
			else
				builder.setNegativeButton(getString(R.string.Cancel), null);
			
			
			dialog = builder.create();
			// Button handlers are attached in onShow because getButton returns null before the
			// dialog is shown, and null builder listeners stop the default dismiss-on-click.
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
				
					String input1 = mEditTextInput1.getText().toString();
					String tmp = "";
					
					
					// getBoolean defaults to false, so empty input is rejected unless allow_empty
					// is set explicitly; "  " fails when trim_check is set and passes when it is
					// not.
					if (! args.getBoolean("arg_bool_allow_empty_1")) {
						tmp = input1;
						
						if (args.getBoolean("arg_bool_trim_check_1"))
							tmp = tmp.trim();
					
						if (TextUtils.isEmpty(tmp)) {
							mEditTextInput1.requestFocus();
							throw new Exception(args.getString("arg_str_empty_error_text_1"));
						}
					}
					
					// The safety check runs on the untrimmed text, before any trim_1 trimming.
					if (args.getBoolean("arg_bool_check_safe_string_1") && !C.isFilenameSafe(input1)) {
						// The text is selected only if the focus request succeeds, so the user can
						// retype it at once.
						if(mEditTextInput1.requestFocus())
							mEditTextInput1.selectAll();
						throw new Exception(getString(R.string.unaccepted_chars_found));
					}
					
					// This trim is separate from the emptiness check: with trim_1 set but not
					// trim_check, "  " passes validation and is stored as "".
					if (args.getBoolean("arg_bool_trim_1"))
						input1 = input1.trim();
					
					
					
					args.putString("arg_str_input_1", input1);
					// The checkbox state is stored even when the box is hidden because no label
					// was given.
					args.putBoolean("arg_bool_opt_checked", mCheckBoxOpt.isChecked());
						
					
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
				dialogResponse(DialogInterface.BUTTON_NEGATIVE, null);
				dismiss();
			}
		});
	}

	//-----------------------------------------------------------------------------
	
	protected View initView(Activity activity) {
		LayoutInflater layoutInflater = LayoutInflater.from(new ContextThemeWrapper(activity, R.style.DialogTheme));
		View view = layoutInflater.inflate(R.layout.dialog_multi_inputs, null, false);
		String tempString = "";
		
		
		// The layout is shared with a two-field dialog, so the second field is hidden here.
		EditText editTextInput2 = (EditText) view.findViewById(R.id.editText_Input2);
		editTextInput2.setVisibility(View.GONE);
		
		mEditTextInput1 = (EditText) view.findViewById(R.id.editText_Input1);
		mEditTextInput1.setHint(args.getString("arg_str_hint_1"));
		mEditTextInput1.setText(args.getString("arg_str_input_1"));
		
		mCheckBoxOpt = (CheckBox) view.findViewById(R.id.checkBox_Opt);
		tempString = args.getString("arg_str_opt_text");
		if (!TextUtils.isEmpty(tempString)) {
			mCheckBoxOpt.setText(tempString);
			mCheckBoxOpt.setChecked(args.getBoolean("arg_bool_opt_checked"));
		} else {
			mCheckBoxOpt.setVisibility(View.GONE);
		}
		
		
		return view;
	}
}
