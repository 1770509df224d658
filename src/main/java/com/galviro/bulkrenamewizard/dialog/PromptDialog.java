/*
 * Shows a message dialog with a single positive button and, when an option key is supplied, a
 * checkbox whose state is saved to the default shared preferences. onCreateDialog reads the icon,
 * title, message and button text from args, and calls initView only when an option key is present.
 * onClick records the checkbox and then hands the button id and args to dialogResponse. The view
 * is built before the message is set, so the message goes into the inflated TextView instead of
 * the builder's own message area.
 */
package com.galviro.bulkrenamewizard.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galviro.bulkrenamewizard.R;
import com.galviro.bulkrenamewizard.base.BaseDialog;

public class PromptDialog extends BaseDialog implements DialogInterface.OnClickListener {
	
	private TextView mTextViewMessage;
	private CheckBox mCheckBoxOpt;
	
	//-----------------------------------------------------------------------------
	
	public static PromptDialog newInstance(Bundle args) {
		PromptDialog fragment = new PromptDialog();
		fragment.setArguments(args);
		return fragment;
	}

	//-----------------------------------------------------------------------------
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// The dialog is built once per view and the same instance is returned on later calls.
		if (dialog == null) {
			
			Activity activity = getActivitySupport();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			String tempString = "";
			int tempInt = -1;
			
			
			// With no option key the custom view is never inflated, so both widget fields stay
			// null: the message falls back to builder.setMessage and onClick skips the preference
			// write.
			if (! TextUtils.isEmpty(args.getString("arg_str_opt_key"))) {
				builder.setView(initView(activity));
			}
			
			
			// getInt returns 0 for a missing key, so the icon is set only for a positive resource
			// id.
			tempInt = args.getInt("arg_int_icon");
			if (tempInt > 0)
				builder.setIcon(tempInt);
			
			
			tempString = args.getString("arg_str_title");
			if (! TextUtils.isEmpty(tempString))
				builder.setTitle(tempString);
			
			tempString = args.getString("arg_str_message");
			if (! TextUtils.isEmpty(tempString)) {
				// This field is non-null only if initView ran above, which is why the view is
				// built before the message is read.
				if (mTextViewMessage != null) {
					mTextViewMessage.setText(tempString);
				} else
					builder.setMessage(tempString);
			}
			
			tempString = args.getString("arg_str_positive_text");
			if (! TextUtils.isEmpty(tempString)) {
				builder.setPositiveButton(tempString, this);
			} else {
				tempString = getString(R.string.OK);
				builder.setPositiveButton(tempString, this);
				// The default label is written back into args, so the receiver of dialogResponse
				// sees the text that was actually shown.
				args.putString("arg_str_positive_text", tempString);
			}
			
			
			dialog = builder.create();
		}
		
		return dialog;
	}

	//-----------------------------------------------------------------------------
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		String optKey = args.getString("arg_str_opt_key");
		
		
		// When the box exists, the inverse of its checked state is stored under optKey, and the
		// checked state goes into args.
		if (!TextUtils.isEmpty(optKey) && mCheckBoxOpt != null) {
			// commit() writes synchronously, so the preference already holds the new value when
			// dialogResponse runs below.
			PreferenceManager.getDefaultSharedPreferences(getActivitySupport())
				.edit()
				.putBoolean(optKey, ! mCheckBoxOpt.isChecked())
				.commit();
			args.putBoolean("arg_bool_opt_checked", mCheckBoxOpt.isChecked());
		}
		
		
		// Only a positive button is set, so which is BUTTON_POSITIVE here; closing with back or an
		// outside touch does not call this method.
		dialogResponse(which, args);
	}

	//-----------------------------------------------------------------------------
	
	private View initView(final Activity activity) {
		// The themed wrapper makes the inflated widgets use DialogTheme rather than the activity's
		// theme, and no parent is passed because the AlertDialog hosts the view.
		final LayoutInflater layoutInflater = LayoutInflater.from(new ContextThemeWrapper(activity, R.style.DialogTheme));
		final View view = layoutInflater.inflate(R.layout.dialog_opt, null, false);
		String tempString = "";
		
		
		mTextViewMessage = (TextView) view.findViewById(R.id.textView_Message);
		mCheckBoxOpt = (CheckBox) view.findViewById(R.id.checkBox_Opt);
		
		
		tempString = args.getString("arg_str_opt_text");
		// With no label the box is hidden but still exists, so onClick still stores its state.
		if (!TextUtils.isEmpty(tempString)) {
			mCheckBoxOpt.setText(tempString);
			mCheckBoxOpt.setChecked(args.getBoolean("arg_bool_opt_checked"));
		} else {
			mCheckBoxOpt.setVisibility(View.GONE);
		}
		
		
		return view;
	}
	
}
