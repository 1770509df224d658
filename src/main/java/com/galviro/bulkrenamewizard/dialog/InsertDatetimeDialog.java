/*
 * Shows a dialog where the user picks a date/time source (system, file or EXIF), a format (two
 * samples or a custom SimpleDateFormat pattern) and an insert position, and returns these choices
 * in the args Bundle. onCreate fills in missing defaults, and initView builds the view and
 * restores the previous choices from args. onShow replaces the button handlers so that invalid
 * input keeps the dialog open. On OK the input is checked and written back into args under the
 * same keys initView reads, then passed to dialogResponse; Cancel passes null. InsertAtHelper gets
 * the same root view and args, and its error check and getResults run as part of OK.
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.galviro.bulkrenamewizard.R;
import com.galviro.bulkrenamewizard.base.BaseDialog;
import com.galviro.bulkrenamewizard.util.C;
import com.galviro.bulkrenamewizard.util.InsertAtHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class InsertDatetimeDialog extends BaseDialog implements DialogInterface.OnShowListener {

	// UI Reference
    private EditText     mEditTextDatetimeFormatCustom;
	/**
	 * The chosen date/time source and format are read when OK is pressed and are set from args
	 * when the view is built.
	 */
	private RadioGroup   mRadioGroupDatetimeToUse, mRadioGroupDatetimeFormat;
	/**
	 * Visible only while the EXIF source is selected, but its state is stored on OK whatever its
	 * visibility.
	 */
	private CheckBox     mCheckBoxUseFileLastModifiedIfExifFailed;
	private ScrollView   mScrollViewRoot;
	private TextView     mTextViewHelp;
	/**
	 * A help page loaded from the app's assets, which stays hidden until the help text is tapped.
	 */
	private WebView      mWebViewHelpMessage;
	// Helpers
	private InsertAtHelper mInsertAtHelper;

	/**
	 * Wraps the given Bundle as the fragment's arguments; the defaults and the results below go
	 * through args.
	 */
	public static InsertDatetimeDialog newInstance(Bundle args) {
		InsertDatetimeDialog insertDatetimeDialog = new InsertDatetimeDialog();
		insertDatetimeDialog.setArguments(args);

		return insertDatetimeDialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance is retained; the dialog built in onCreateDialog is dropped with the view
		// (BaseDialog.onDestroyView) and built again on the new activity.
		setRetainInstance(true);
		// Set default values if needed
		if (args.getInt("arg_int_datetime_to_use",       -1) == -1)
            args.putInt("arg_int_datetime_to_use",       C.DATETIME_TO_USE_FILE);
        if (args.getInt("arg_int_insert_type",           -1) == -1)
			args.putInt("arg_int_insert_type",           C.INSERT_AT_END);
		// Any negative position becomes -1. The other keys are defaulted only when they are
		// missing or exactly -1, since getInt returns the -1 fallback for an absent key.
		if (args.getInt("arg_int_insert_position",       -1) <  0)
            args.putInt("arg_int_insert_position",       -1);
		if (args.getInt("arg_int_datetime_format_type",  -1) == -1)
			args.putInt("arg_int_datetime_format_type",  C.DATETIME_FORMAT_SAMPLE_1);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);
		// The AlertDialog is built only when none is held, so repeated calls on the same view
		// reuse it; initView is called only at that point and rebinds every field.
		if (dialog == null) {
			Activity activity = getActivitySupport();
			// Create dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(R.string.Insert_datetime)
				.setView(initView(activity))
				.setPositiveButton(R.string.OK, null)
				.setNegativeButton(R.string.Cancel, null);
			dialog = builder.create();
			// The buttons are created with null listeners here, and the real handlers are attached
			// in onShow, because getButton returns the buttons only once the dialog is shown.
			dialog.setOnShowListener(this);
		}
		return dialog;
	}

	/**
	 * AlertDialog's own button handling would dismiss on every click. These handlers dismiss only
	 * after the input passes its checks, so a thrown Exception becomes a Toast and the dialog
	 * stays open.
	 */
	@Override
	public void onShow(DialogInterface d) {
		// Get the button from the dialog and override
		dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					
					// 2020 = system, 2021 = file, 2022 = EXIF
					int datetimeToUse;
                    // Anything other than system or EXIF, including having no checked button (-1),
                    // maps to the file source.
                    if (mRadioGroupDatetimeToUse.getCheckedRadioButtonId() == R.id.radio_DatetimeSystem) {
                        datetimeToUse = C.DATETIME_TO_USE_SYSTEM;
                    } else if (mRadioGroupDatetimeToUse.getCheckedRadioButtonId() == R.id.radio_DatetimeExif) {
                        datetimeToUse = C.DATETIME_TO_USE_EXIF;
                    } else {
                        datetimeToUse = C.DATETIME_TO_USE_FILE;
                    }

					// 2030 = sample 1, 2031 = sample 2, 2032 = custom format
					int datetimeFormatType;
					// No selection falls through to sample 1, in the same way.
					switch (mRadioGroupDatetimeFormat.getCheckedRadioButtonId()) {
					case R.id.radio_Sample2:
					    datetimeFormatType = C.DATETIME_FORMAT_SAMPLE_2;
						break;
					case R.id.radio_CustomFormat:
					    datetimeFormatType = C.DATETIME_FORMAT_CUSTOM;
					    break;
					default:
					    datetimeFormatType = C.DATETIME_FORMAT_SAMPLE_1;
					}
					// Check for error and throw if have
					if (mInsertAtHelper.hasError())
						throw new Exception(mInsertAtHelper.getErrorMessage());

					// Stays null unless the custom format is chosen, so null is what gets stored
					// for the two sample formats.
					String datetimeFormatCustom = null;
					if (datetimeFormatType == C.DATETIME_FORMAT_CUSTOM) {
					    datetimeFormatCustom = mEditTextDatetimeFormatCustom.getText().toString();

					    // Whitespace-only input counts as empty, but the untrimmed text is what
					    // gets validated and stored.
					    if (TextUtils.isEmpty(datetimeFormatCustom.trim())) {
					        mEditTextDatetimeFormatCustom.requestFocus();
					        throw new Exception(getString(R.string.Datetime_format_cannot_be_empty));
                        }

                        // This check runs before the pattern is parsed, so an unaccepted character
                        // gives this message even when the pattern is also invalid.
                        if (!C.isFilenameSafe(datetimeFormatCustom)) {
                            if (mEditTextDatetimeFormatCustom.requestFocus())
                                mEditTextDatetimeFormatCustom.selectAll();
                            throw new Exception(getString(R.string.unaccepted_chars_found));
                        }

                        // A trial run of the pattern. The SimpleDateFormat constructor throws
                        // IllegalArgumentException for an unknown pattern letter such as
                        // "yyyy-qq", and formatting the current time brings out any other failure.
                        // Both cases become the single invalid-format message.
                        try {
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(datetimeFormatCustom, Locale.US);
                            simpleDateFormat.format(Calendar.getInstance(Locale.US).getTimeInMillis());
                        } catch (Exception ex) {
                            if (mEditTextDatetimeFormatCustom.requestFocus())
                                mEditTextDatetimeFormatCustom.selectAll();
                            throw new Exception(getString(R.string.Invalid_datetime_format));
                        }
                    }

                    // Reached only after every check has passed, so a rejected submit leaves the
                    // dialog's own keys in args unchanged.
                    mInsertAtHelper.getResults(args);
					// Store user input
					args.putInt("arg_int_datetime_to_use", datetimeToUse);
					args.putInt("arg_int_datetime_format_type", datetimeFormatType);
					args.putString("arg_str_datetime_format_custom", datetimeFormatCustom);
                    // Stored from the checkbox even while it is hidden because EXIF is not the
                    // source.
                    args.putBoolean("arg_bool_use_file_last_modified_if_exif_failed", mCheckBoxUseFileLastModifiedIfExifFailed.isChecked());
					// Send response and dismiss
					dialogResponse(Dialog.BUTTON_POSITIVE, args);
					// Dismiss dialog
					dismiss();

				} catch (Exception e) {
					// Each validation message thrown above arrives here as the exception text.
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
	 * Inflates the layout with the dialog theme, hides the optional views, wires the listeners and
	 * then restores the previous choices. The listeners are attached before the check() calls, so
	 * restoring EXIF or the custom format runs them and shows the matching views.
	 */
	private View initView(Activity activity) {
		// Create root view
		View rootView = LayoutInflater.from(new ContextThemeWrapper(activity, R.style.DialogTheme))
			.inflate(R.layout.dialog_insert_datetime, null, false);
		// Initialize UI elements
        mScrollViewRoot                          = rootView.findViewById(R.id.scrollView_Root);
        mRadioGroupDatetimeToUse                 = rootView.findViewById(R.id.radioGroup_DatetimeToUse);
        mRadioGroupDatetimeFormat                = rootView.findViewById(R.id.radioGroup_DatetimeFormat);
        mCheckBoxUseFileLastModifiedIfExifFailed = rootView.findViewById(R.id.checkBox_UseFileLastModifiedIfExifFailed);
        mEditTextDatetimeFormatCustom            = rootView.findViewById(R.id.editText_DatetimeFormatCustom);
        mTextViewHelp                            = rootView.findViewById(R.id.textView_Help);
		mWebViewHelpMessage                      = rootView.findViewById(R.id.webView_DatetimeHelp);
		// Hide elements by default
        mEditTextDatetimeFormatCustom.setVisibility(View.GONE);
        // The help text and the help page appear only with the custom format; the page is loaded
        // now but stays hidden.
        mTextViewHelp.setVisibility(View.GONE);
        // Setup help message
        WebSettings webSettings = mWebViewHelpMessage.getSettings();
        webSettings.setSupportZoom(false);
        mWebViewHelpMessage.loadUrl("file:///android_asset/datetime_help.html");
        mWebViewHelpMessage.setVisibility(View.GONE);
		// Helpers
		mInsertAtHelper = new InsertAtHelper(activity, rootView, args);
		// Setup a listener to show/hide some views based on user selection
        mRadioGroupDatetimeToUse.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if (checkedId == R.id.radio_DatetimeExif) {
                    mCheckBoxUseFileLastModifiedIfExifFailed.setVisibility(View.VISIBLE);
                } else {
                    mCheckBoxUseFileLastModifiedIfExifFailed.setVisibility(View.GONE);
                }
            }
        });

        mRadioGroupDatetimeFormat.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
        @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if (checkedId == R.id.radio_CustomFormat) {
                    // Show/hide UI elements
                    mEditTextDatetimeFormatCustom.setVisibility(View.VISIBLE);
                    mEditTextDatetimeFormatCustom.requestFocus();
                    mTextViewHelp.setVisibility(View.VISIBLE);
                    // Make sure text field visible
                    mScrollViewRoot.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Delayed 600 ms so the scroll runs after the views just made visible
                            // have been laid out, which brings the custom format field into view.
                            mScrollViewRoot.smoothScrollTo(0, mScrollViewRoot.getBottom());
                        }
                    }, 600L);
                } else {
                    // Show/hide UI elements
                    mEditTextDatetimeFormatCustom.setVisibility(View.GONE);
                    mTextViewHelp.setVisibility(View.GONE);
                    // Leaving the custom format also hides the help page, and choosing it again
                    // shows only the help text.
                    mWebViewHelpMessage.setVisibility(View.GONE);
                }
            }
        });
        mTextViewHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show/hide UI elements
                mWebViewHelpMessage.setVisibility(View.VISIBLE);
                // The help text hides itself once the page is open.
                mTextViewHelp.setVisibility(View.GONE);
                // Make sure text field visible
                mScrollViewRoot.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mScrollViewRoot.smoothScrollTo(0, mScrollViewRoot.getBottom());
                    }
                }, 600L);
            }
        });
        // Check default selections
        mCheckBoxUseFileLastModifiedIfExifFailed.setChecked(args.getBoolean("arg_bool_use_file_last_modified_if_exif_failed", true));

        // Any value other than system or EXIF selects the file source, which matches the mapping
        // used on OK.
        switch (args.getInt("arg_int_datetime_to_use")) {
        case C.DATETIME_TO_USE_SYSTEM:
            mRadioGroupDatetimeToUse.check(R.id.radio_DatetimeSystem);
            break;
        case C.DATETIME_TO_USE_EXIF:
            mRadioGroupDatetimeToUse.check(R.id.radio_DatetimeExif);
            break;
        default:
            mRadioGroupDatetimeToUse.check(R.id.radio_DatetimeFile);
        }

        switch (args.getInt("arg_int_datetime_format_type")) {
        case C.DATETIME_FORMAT_SAMPLE_2:
            mRadioGroupDatetimeFormat.check(R.id.radio_Sample2);
            break;
        case C.DATETIME_FORMAT_CUSTOM:
            mRadioGroupDatetimeFormat.check(R.id.radio_CustomFormat);
            // The saved pattern is restored only for the custom choice; for the samples it was
            // stored as null.
            mEditTextDatetimeFormatCustom.setText(args.getString("arg_str_datetime_format_custom"));
            break;
        default:
            mRadioGroupDatetimeFormat.check(R.id.radio_Sample1);
        }

		return rootView;
	}

}
