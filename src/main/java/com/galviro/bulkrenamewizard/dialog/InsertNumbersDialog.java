/*
 * Collects a number to insert, an optional auto-numbering mode (increment or decrement by a step
 * of at least 1) and an insert position, and returns them in the args Bundle. onCreate fills in
 * missing defaults, initView restores the previous input from args, and onShow replaces the button
 * handlers so that invalid input keeps the dialog open. On OK the number, its typed length, the
 * auto-number type and the step are written back into args and passed to dialogResponse; Cancel
 * passes null.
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.galviro.bulkrenamewizard.R;
import com.galviro.bulkrenamewizard.base.BaseDialog;
import com.galviro.bulkrenamewizard.util.C;
import com.galviro.bulkrenamewizard.util.InsertAtHelper;

import java.util.Locale;

public class InsertNumbersDialog extends BaseDialog implements DialogInterface.OnShowListener {

	// UI Reference
	private EditText     mEditTextNumbers, mEditTextAutoOffset;
	/**
	 * Shows or hides the radio group and the step field; its checked state decides whether a type
	 * and a step are stored.
	 */
	private CheckBox     mCheckBoxAutoNumber;
	private RadioGroup   mRadioGroupAutoNumber;
	// Helpers
	private InsertAtHelper mInsertAtHelper;

	public static InsertNumbersDialog newInstance(Bundle args) {
		InsertNumbersDialog insertNumbersDialog = new InsertNumbersDialog();
		insertNumbersDialog.setArguments(args);

		return insertNumbersDialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance is retained; the built dialog is dropped with the view
		// (BaseDialog.onDestroyView) and built again on the new activity.
		setRetainInstance(true);
		// Set default values if needed
        if (args.getInt("arg_int_input_numbers", -1) == -1)
            args.putInt("arg_int_input_numbers", -1);
        // With no stored length, the length becomes the digit count of the stored number, so the
        // -1 default gives String.valueOf(-1).length() = 2.
        if (args.getInt("arg_int_input_length",  -1) < 0)
            args.putInt("arg_int_input_length",  String.valueOf(args.getInt("arg_int_input_numbers")).length());
        if (args.getInt("arg_int_auto_number_type", -1) == -1)
            args.putInt("arg_int_auto_number_type",   -1);
        if (args.getInt("arg_int_auto_number_offset", -1) == -1)
            args.putInt("arg_int_auto_number_offset", -1);
        if (args.getInt("arg_int_insert_type", -1) == -1)
			args.putInt("arg_int_insert_type",     C.INSERT_AT_END);
        if (args.getInt("arg_int_insert_position", -1) <  0)
            args.putInt("arg_int_insert_position", -1);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);
		// Built once per view, as in the date/time dialog; initView is called only here.
		if (dialog == null) {
			Activity activity = getActivitySupport();
			// Create dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(R.string.Insert_numbers)
				.setView(initView(activity))
				.setPositiveButton(R.string.OK, null)
				.setNegativeButton(R.string.Cancel, null);
			dialog = builder.create();
			dialog.setOnShowListener(this);
		}
		return dialog;
	}

	/**
	 * These handlers dismiss only after the input passes its checks, so a thrown Exception becomes
	 * a Toast and the dialog stays open.
	 */
	@Override
	public void onShow(DialogInterface d) {
		// Get the button from the dialog and override
		dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					
					String numbersString = mEditTextNumbers.getText().toString();
					// The typed length is kept separate from the parsed value so that leading
					// zeros survive: "007" parses to 7 with length 3, and initView formats it back
					// as "007".
					int    numbersLength = numbersString.length();
					int    numbersInt;

					// 2040 = increment, 2041 = decrement
					int autoNumberType;
					if (mRadioGroupAutoNumber.getCheckedRadioButtonId() == R.id.radio_Decrement) {
						autoNumberType = C.AUTO_DECREMENT;
					} else {
						autoNumberType = C.AUTO_INCREMENT;
					}

					// Stays -1 unless auto numbering is on and the step passes its checks.
					int autoNumberOffset = -1;
					// Some checking
					if (numbersLength < 1) {
						mEditTextNumbers.requestFocus();
						throw new Exception(getString(R.string.Numbers_cannot_be_empty));
					}

					try {
						// Integer.parseInt rejects decimals, spaces and values outside the int
						// range, but accepts a leading minus sign.
						numbersInt = Integer.parseInt(numbersString);
					} catch (Exception ex) {
						if (mEditTextNumbers.requestFocus())
							mEditTextNumbers.selectAll();
						throw new Exception(getString(R.string.Invalid_format_must_be_numeric));
					}

					if (mCheckBoxAutoNumber.isChecked()) {
						if (autoNumberType == C.AUTO_INCREMENT || autoNumberType == C.AUTO_DECREMENT) {
							String increaseOrDecreaseBy = mEditTextAutoOffset.getText().toString();
							if (TextUtils.isEmpty(increaseOrDecreaseBy)) {
								mEditTextAutoOffset.requestFocus();
								throw new Exception(getString(R.string.Input_cannot_be_empty));
							}

							try {
								autoNumberOffset = Integer.parseInt(increaseOrDecreaseBy);
							} catch (Exception e) {
								if (mEditTextAutoOffset.requestFocus())
									mEditTextAutoOffset.selectAll();
								throw new Exception(getString(R.string.Invalid_format_must_be_numeric));
							}

							// A step of 0 or below is rejected: "0" fails and "3" passes.
							if (autoNumberOffset < 1) {
								if (mEditTextAutoOffset.requestFocus())
									mEditTextAutoOffset.selectAll();
								throw new Exception(getString(R.string.Number_must_be_1_and_above));
							}
						}
					} else {
						// No auto numbering
						autoNumberType = -1;
						// Both values are -1 when auto numbering is off, and initView reads that
						// back as an unchecked box with an empty step field.
						autoNumberOffset = -1;
					}
					// Check for error and throw if have
					if (mInsertAtHelper.hasError())
						throw new Exception(mInsertAtHelper.getErrorMessage());

					// Reached only after every check has passed, so a rejected submit leaves the
					// dialog's own keys in args unchanged.
					mInsertAtHelper.getResults(args);
					// Store user input
                    args.putInt("arg_int_input_numbers", numbersInt);
                    args.putInt("arg_int_input_length",  numbersLength);
                    args.putInt("arg_int_auto_number_type",   autoNumberType);
                    args.putInt("arg_int_auto_number_offset", autoNumberOffset);
					// Send response and dismiss
					dialogResponse(Dialog.BUTTON_POSITIVE, args);
					// Dismiss dialog
					dismiss();

				} catch (Exception e) {
					Toast.makeText(getActivitySupport(), e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});
		// Get the button from the dialog and override
		dialog.getButton(Dialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Send response and dismiss
				dialogResponse(Dialog.BUTTON_NEGATIVE, null);
				// Dismiss dialog
				dismiss();
			}
		});
	}

	/**
	 * Restores the number, the auto-number type, the step and the checkbox state from args, then
	 * wires the listeners; the helper is created last on the same root view and args.
	 */
	private View initView(Activity activity) {
		// Create root view
		View rootView = LayoutInflater.from(new ContextThemeWrapper(activity, R.style.DialogTheme))
			.inflate(R.layout.dialog_insert_numbers, null, false);
		// Initialize UI elements
        mEditTextNumbers     = rootView.findViewById(R.id.editText_Numbers);
        mEditTextAutoOffset  = rootView.findViewById(R.id.editText_AutoOffset);
        mCheckBoxAutoNumber  = rootView.findViewById(R.id.checkBox_AutoNumber);
        mRadioGroupAutoNumber = rootView.findViewById(R.id.radioGroup_AutoNumber);
		// Get default input values
        int    tempInt;
        tempInt          = args.getInt("arg_int_input_numbers");
        // Negative values, including the -1 default, leave the field empty.
        if (tempInt > -1) {
			int length = args.getInt("arg_int_input_length");
			if (length <= -1)
				length = 0;
			// Pads with zeros to the saved length: the number 7 with length 3 gives the format
			// "%03d", which prints "007".
			mEditTextNumbers.setText(String.format(Locale.US, "%0" + length + "d", tempInt));
        }

        // The hint is set by hand here because the group's listener is attached only further down,
        // so this check() does not update it.
        if (args.getInt("arg_int_auto_number_type") == C.AUTO_DECREMENT) {
			mRadioGroupAutoNumber.check(R.id.radio_Decrement);
			mEditTextAutoOffset.setHint(R.string.Decrease_by);
		} else {
			mRadioGroupAutoNumber.check(R.id.radio_Increment);
			mEditTextAutoOffset.setHint(R.string.Increase_by);
		}
        tempInt = args.getInt("arg_int_auto_number_offset");
		// The -1 stored when auto numbering is off leaves the step field empty.
		if (tempInt > -1)
			mEditTextAutoOffset.setText(String.valueOf(tempInt));
		// Setup listener
		mCheckBoxAutoNumber.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mRadioGroupAutoNumber.setVisibility(View.VISIBLE);
					mEditTextAutoOffset.setVisibility(View.VISIBLE);
					mEditTextAutoOffset.requestFocus();
				} else {
					mRadioGroupAutoNumber.setVisibility(View.GONE);
					mEditTextAutoOffset.setVisibility(View.GONE);
				}
			}
		});
		mRadioGroupAutoNumber.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.radio_Decrement) {
					mEditTextAutoOffset.setHint(R.string.Decrease_by);
				} else {
					mEditTextAutoOffset.setHint(R.string.Increase_by);
				}
			}
		});
        // Do the selection
        switch (args.getInt("arg_int_auto_number_type")) {
		// This runs after the checkbox listener is set, so a change of state here shows or hides
		// the radio group and step field. Only a stored increment or decrement turns auto
		// numbering on.
		case C.AUTO_DECREMENT:
		case C.AUTO_INCREMENT:
            mCheckBoxAutoNumber.setChecked(true);
			break;
		default:
            mCheckBoxAutoNumber.setChecked(false);
		}
		// Helpers
		mInsertAtHelper = new InsertAtHelper(activity, rootView, args);

		return rootView;
	}

}
