/*
 * Lets the user choose how file-name extensions are renamed: to upper case, to lower case, or to a
 * new extension typed into a text field. onCreate makes sure args holds a rename type, and
 * initView uses it to preselect the matching radio button and to refill the field. onShow replaces
 * the handlers of both buttons, so pressing OK can check the input and keep the dialog open when
 * the check fails. On success, the chosen type and the extension (given a leading dot if it lacks
 * one) are written into args and sent through dialogResponse before the dialog closes.
 */
package com.galviro.bulkrenamewizard.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.galviro.bulkrenamewizard.R;
import com.galviro.bulkrenamewizard.base.BaseDialog;
import com.galviro.bulkrenamewizard.util.C;

public class EditFilenameExtensionDialog extends BaseDialog
        implements DialogInterface.OnShowListener {

    private RadioGroup mRadioGroup;
    private EditText mEditTextInput;

    public static EditFilenameExtensionDialog newInstance(Bundle args) {
        EditFilenameExtensionDialog fragment = new EditFilenameExtensionDialog();
        fragment.setArguments(args);
        return fragment;
    }

    public EditFilenameExtensionDialog() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The value -1 marks "not supplied", so that a caller's valid type is never overwritten.
        int renameType = args.getInt("arg_int_rename_type", -1);

        if (renameType == -1) {
            // Default to upper case
            args.putInt("arg_int_rename_type", C.TYPE_RENAME_TO_UPPER_CASE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (dialog == null) {
            // If dialog is null then initialize
            Activity activity = getActivitySupport();

            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(R.string.Edit_filename_extension)
                    .setView(initView(activity))
                    .setPositiveButton(R.string.OK, null)
                    .setNegativeButton(R.string.Cancel, null);

            // Create dialog
            dialog = builder.create();
            // The buttons can only be fetched from the dialog once it is shown, so their real
            // handlers are attached in onShow rather than here.
            dialog.setOnShowListener(this);
        }

        return dialog;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // Because this listener replaces AlertDialog's own button handling, the dialog no longer
        // closes by itself, and a failed check leaves it open for correction.
        Button button1 = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        // Set onClickListener to button1. We change the default
        // behavior of button1. Response is sent manually.
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String input = "";

                    // An unknown id, such as -1 when no button is checked, reaches the default
                    // label. It falls through into the lower-case branch.
                    switch (mRadioGroup.getCheckedRadioButtonId()) {
                        case R.id.radio_ToUpperCase:
                            args.putInt("arg_int_rename_type", C.TYPE_RENAME_TO_UPPER_CASE);
                            break;
                        default:
                        case R.id.radio_ToLowerCase:
                            args.putInt("arg_int_rename_type", C.TYPE_RENAME_TO_LOWER_CASE);
                            break;
                        case R.id.radio_NewFilenameExtension:
                            args.putInt("arg_int_rename_type", C.TYPE_RENAME_NEW_NAME);
                            // Only the new-extension choice reads the text field. The case options
                            // leave input empty, which skips the checks below.
                            input = mEditTextInput.getText().toString();
                            break;
                    }

                    // Check if the input is empty or not
                    if (!TextUtils.isEmpty(input) && !TextUtils.isEmpty(input.trim())) {
                        // Check if input is safe or not
                        if (C.isFilenameSafe(input)) {
                            // Make sure extension starts with .
                            if (!input.startsWith(".")) {
                                // For example, "txt" becomes ".txt", while ".txt" is kept as it
                                // is.
                                input = "." + input;
                            }
                        } else {
                            if (mEditTextInput.requestFocus()) {
                                mEditTextInput.selectAll();
                            }

                            // The catch block below shows this message as a toast. The dialog
                            // stays open with the bad text selected.
                            throw new Exception(getString(R.string.unaccepted_chars_found));
                        }
                    }

                    // This is written for every choice, so picking a case option replaces any
                    // earlier extension text with an empty string.
                    args.putString("arg_str_input_1", input);

                    dialogResponse(Dialog.BUTTON_POSITIVE, args);
                    dismiss();
                } catch (Exception ex) {
                    Toast.makeText(getActivitySupport(), ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

        Button button2 = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Send negative response
                dialogResponse(Dialog.BUTTON_NEGATIVE, null);
                // Dismiss dialog
                dismiss();
            }
        });
    }

    private View initView(Activity activity) {
        Context context = new ContextThemeWrapper(activity, R.style.DialogTheme);
        View view = LayoutInflater.from(context)
                .inflate(R.layout.dialog_edit_filename_extension, null, false);

        mRadioGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
        mEditTextInput = (EditText) view.findViewById(R.id.editText_CustomFilenameExtension);

        String input1 = args.getString("arg_str_input_1");
        int renameType = args.getInt("arg_int_rename_type");

        if (!TextUtils.isEmpty(input1)) {
            mEditTextInput.setText(input1);
        }

        // The listener is registered before the check calls below, so the initial selection also
        // sets whether the text field is shown.
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int radioId) {
                if (radioId == R.id.radio_NewFilenameExtension) {
                    mEditTextInput.setVisibility(View.VISIBLE);
                    mEditTextInput.requestFocus();
                } else {
                    mEditTextInput.setVisibility(View.GONE);
                }
            }
        });

        // Any stored type other than new-name or upper-case preselects lower case.
        if (renameType == C.TYPE_RENAME_NEW_NAME) {
            mRadioGroup.check(R.id.radio_NewFilenameExtension);
        } else {
            if (renameType == C.TYPE_RENAME_TO_UPPER_CASE) {
                mRadioGroup.check(R.id.radio_ToUpperCase);
            } else {
                mRadioGroup.check(R.id.radio_ToLowerCase);
            }
        }

        return view;
    }
}
