/*
 * Drives a form that chooses where inserted text goes: at the end, at the beginning, or at a
 * custom position, optionally counting backward. prepareArguments fills the views from a Bundle,
 * hasError reads and checks them into fields, and getResults writes those fields back under the
 * same three keys. So getResults reflects current input only after hasError has returned false.
 * The radio listener shows the custom-position box only while the custom choice is checked.
 */
package com.galviro.bulkrenamewizard.util;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.galviro.bulkrenamewizard.R;

public class InsertAtHelper {

	private boolean mInsertBackward;

	private int mInsertType;

	/**
	 * Holds the parsed custom position, or -1 when another insert type is chosen, as set by the
	 * last hasError call.
	 */
	private int mInsertPosition;

	private Context mContext;

	/**
	 * Set by hasError from the failing check's message; a later successful check does not clear
	 * it.
	 */
	private String mErrorMessage;

	private LinearLayout mLinearLayoutInsertAtCustom;

	private EditText mEditTextInsertPosition;

	private CheckBox mCheckBoxBackward;

	private RadioGroup mRadioGroupInsertType;

	public InsertAtHelper(Context context, View view) {
		mContext = context;
		prepareViews(view);
	}

	public InsertAtHelper(Context context, View view, Bundle arguments) {
		mContext = context;
		prepareViews(view);
		// Views must be prepared first, because restoring values writes into them and checking a
		// radio button fires the visibility listener.
		prepareArguments(arguments);
	}

	private void prepareViews(View view) {

		// @formatter:off
		mLinearLayoutInsertAtCustom = (LinearLayout) view.findViewById(R.id.linearLayout_InsertAtCustom);
		mEditTextInsertPosition     = (EditText) view.findViewById(R.id.editText_InsertAtCustom);
		mCheckBoxBackward           = (CheckBox) view.findViewById(R.id.checkBox_Backward);
		mRadioGroupInsertType       = (RadioGroup) view.findViewById(R.id.radioGroup_InsertAt);
		// @formatter:on

		mRadioGroupInsertType
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if (checkedId == R.id.radio_InsertAtCustom) {
							mLinearLayoutInsertAtCustom.setVisibility(View.VISIBLE);
							mEditTextInsertPosition.requestFocus();
						} else {
							mLinearLayoutInsertAtCustom.setVisibility(View.GONE);
						}
					}
				});
	}

	public void prepareArguments(Bundle arguments) {

		// Restore edit box value
		// @formatter:off
		int tempInt = arguments.getInt("arg_int_insert_position", -1);

		// Any stored value below zero leaves the box as it is, including the -1 default for a
		// missing key.
		if (tempInt > -1)
			mEditTextInsertPosition.setText(String.valueOf(tempInt));
		// @formatter:on

		// @formatter:off
		mCheckBoxBackward.setChecked(arguments.getBoolean("arg_bool_insert_backward", false));
		// @formatter:on

		// Restore last selected radio button
		// @formatter:off
		tempInt = arguments.getInt("arg_int_insert_type", -1);

		// An unknown or missing type selects the end, matching the fallback in hasError.
		switch (tempInt) {
			case C.INSERT_AT_END:
				mRadioGroupInsertType.check(R.id.radio_InsertAtEnd);
				break;

			case C.INSERT_AT_BEGIN:
				mRadioGroupInsertType.check(R.id.radio_InsertAtBegin);
				break;

			case C.INSERT_AT_CUSTOM:
				mRadioGroupInsertType.check(R.id.radio_InsertAtCustom);
				break;

			default:
				mRadioGroupInsertType.check(R.id.radio_InsertAtEnd);
				break;
		}
		// @formatter:on
	}

	/**
	 * Returns the container of the custom-position field, which the radio listener shows and
	 * hides.
	 */
	public LinearLayout getLinearLayoutRoot() {

		return mLinearLayoutInsertAtCustom;
	}

	public RadioGroup getRadioGroupInsertType() {

		return mRadioGroupInsertType;
	}

	public CheckBox getCheckBoxBackward() {

		return mCheckBoxBackward;
	}

	public EditText getEditTextInsertPosition() {

		return mEditTextInsertPosition;
	}

	public void getResults(Bundle arguments) {

		// @formatter:off
		arguments.putInt("arg_int_insert_type", mInsertType);
		arguments.putInt("arg_int_insert_position", mInsertPosition);
		arguments.putBoolean("arg_bool_insert_backward", mInsertBackward);
		// @formatter:on
	}

	/**
	 * Returns true when the input is invalid and stores the message for getErrorMessage. Each
	 * check throws, and the one catch turns that into the result. For a custom position, "" fails
	 * as empty, "abc" or a number beyond int range fails as not numeric, "-3" fails as negative,
	 * and "5" is kept as 5.
	 */
	public boolean hasError() {

		try {
			// @formatter:off
			String tempString = mEditTextInsertPosition.getText().toString();
			mInsertBackward = mCheckBoxBackward.isChecked();
			// @formatter:on

			switch (mRadioGroupInsertType.getCheckedRadioButtonId()) {
				case R.id.radio_InsertAtEnd:
					mInsertType = C.INSERT_AT_END;
					break;

				case R.id.radio_InsertAtBegin:
					mInsertType = C.INSERT_AT_BEGIN;
					break;

				case R.id.radio_InsertAtCustom:
					mInsertType = C.INSERT_AT_CUSTOM;
					break;

				default:
					mInsertType = C.INSERT_AT_END;
					break;
			}

			if (mInsertType == C.INSERT_AT_CUSTOM) {
				tempString = mEditTextInsertPosition.getText().toString();

				if (TextUtils.isEmpty(tempString)) {
					mEditTextInsertPosition.requestFocus();
					throw new Exception(getString(R.string.Position_of_insertion_cannot_be_empty));
				} else {
					try {
						mInsertPosition = Integer.parseInt(tempString);
					} catch (Exception e) {
						// The text is selected only when focus actually moved to the field, so the
						// bad value can be retyped at once.
						if (mEditTextInsertPosition.requestFocus()) {
							mEditTextInsertPosition.selectAll();
						}
						throw new Exception(getString(R.string.Invalid_format_must_be_numeric));
					}

					if (mInsertPosition < 0) {
						if (mEditTextInsertPosition.requestFocus()) {
							mEditTextInsertPosition.selectAll();
						}
						throw new Exception(
								getString(R.string.Position_of_insertion_must_be_0_and_above));
					}
				}
			} else {
				mInsertPosition = -1;
			}
		} catch (Exception e) {
			C.log(e);
			mErrorMessage = e.getMessage();
			return true;
		}

		return false;
	}

	public String getErrorMessage() {

		return mErrorMessage;
	}

	private String getString(int resourceId) {

		return mContext.getString(resourceId);
	}
}
