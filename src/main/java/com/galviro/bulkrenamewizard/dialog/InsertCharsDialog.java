/*
 * Collects characters to insert into file names, together with position settings managed by an
 * InsertAtHelper built on the same view. onCreate makes sure args holds an error text for empty
 * input. onShow replaces both button handlers, so that OK runs its checks in order: empty input,
 * characters rejected by C.isFilenameSafe, then the helper's own error. Each failure shows a toast
 * and keeps the dialog open. On success, the helper is given args, the text is stored under
 * arg_str_input_1, and args is passed to dialogResponse before the dialog closes.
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
import android.widget.Toast;

import com.galviro.bulkrenamewizard.R;
import com.galviro.bulkrenamewizard.base.BaseDialog;
import com.galviro.bulkrenamewizard.util.C;
import com.galviro.bulkrenamewizard.util.InsertAtHelper;

public class InsertCharsDialog extends BaseDialog implements DialogInterface.OnShowListener {

    private EditText mEditTextChars;
    private InsertAtHelper mInsertAtHelper;

    public static InsertCharsDialog newInstance(Bundle args) {
        InsertCharsDialog fragment = new InsertCharsDialog();
        fragment.setArguments(args);
        return fragment;
    }

    public InsertCharsDialog() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A caller may supply its own text under this key. The default is stored under the same
        // key, so the click handler reads a single place either way.
        String error = args.getString("arg_str_empty_error_text_1");

        if (TextUtils.isEmpty(error)) {
            error = getString(R.string.Input_cannot_be_empty);
            args.putString("arg_str_empty_error_text_1", error);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        if (dialog == null) {
            Activity activity = getActivitySupport();

            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(R.string.Insert_chars)
                    .setView(initView(activity))
                    .setPositiveButton(R.string.OK, null)
                    .setNegativeButton(R.string.Cancel, null);

            // Create dialog
            dialog = builder.create();
            // The positive and negative buttons only exist after the dialog is shown, so they are
            // wired in onShow.
            dialog.setOnShowListener(this);
        }

        return dialog;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // Replacing AlertDialog's own button listener stops the automatic close, so any exception
        // thrown below leaves the dialog open.
        Button button1 = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        // Set onClickListener to button1. We change the default
        // behavior of button1. Response is sent manually.
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The text is not trimmed, so a single space is not empty and moves on to the
                    // filename check.
                    String input = mEditTextChars.getText().toString();

                    // Check if the input is empty or not
                    if (TextUtils.isEmpty(input)) {
                        mEditTextChars.requestFocus();
                        // The exception message becomes the toast text in the catch block.
                        throw new Exception(args.getString("arg_str_empty_error_text_1"));
                    }

                    // Check if input is safe or not
                    if (!C.isFilenameSafe(input)) {
                        if (mEditTextChars.requestFocus()) {
                            mEditTextChars.selectAll();
                        }

                        throw new Exception(getString(R.string.unaccepted_chars_found));
                    }

                    // The helper is checked after the name checks, so when several problems exist,
                    // the user sees the first one in this order.
                    if (mInsertAtHelper.hasError()) {
                        throw new Exception(mInsertAtHelper.getErrorMessage());
                    }

                    // The helper receives args before the input is added, and the same bundle is
                    // then sent with the positive response.
                    mInsertAtHelper.getResults(args);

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
                .inflate(R.layout.dialog_insert_chars, null, false);

        mEditTextChars = (EditText) view.findViewById(R.id.editText_Chars);
        // Refills the field from any earlier input carried in args.
        mEditTextChars.setText(args.getString("arg_str_input_1"));

        // The click handler relies on this helper for hasError, getErrorMessage and getResults, so
        // it must be created here, before the dialog can be shown.
        mInsertAtHelper = new InsertAtHelper(activity, view, args);

        return view;
    }
}
