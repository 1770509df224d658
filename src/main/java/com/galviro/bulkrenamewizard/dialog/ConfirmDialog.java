/*
 * Builds a confirmation alert whose icon, title, message, button labels and optional checkbox all
 * come from keys in the inherited args bundle. When an opt key is present, a themed layout is
 * inflated first, and the message goes into that layout's TextView instead of the builder's own
 * message area. Missing button labels fall back to the OK and Cancel strings, which are written
 * back into args. Every button press goes through onClick, which may save the checkbox state to
 * default SharedPreferences before passing the button id and args to dialogResponse.
 */
package com.galviro.bulkrenamewizard.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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

/**
 * The class is its own click listener for both buttons, so every button press runs one shared
 * handler.
 */
public class ConfirmDialog extends BaseDialog implements DialogInterface.OnClickListener {

    private CheckBox mCheckBoxOpt;
    private TextView mTextViewMessage;

    public static ConfirmDialog newInstance(Bundle args) {
        ConfirmDialog fragment = new ConfirmDialog();
        fragment.setArguments(args);
        return fragment;
    }

    public ConfirmDialog() {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Built once per view. Later calls return the cached dialog, so the arguments are read
        // only when it is built.
        if (dialog == null) {

            Activity activity = getActivitySupport();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            // Optional section
            String optKey = args.getString("arg_str_opt_key");
            // The custom view must be inflated before the message step below, because that step
            // decides where the text goes by checking whether mTextViewMessage has been set.
            if (!TextUtils.isEmpty(optKey)) {
                builder.setView(initView(activity));
            }

            // Icon
            int intIcon = args.getInt("arg_int_icon");
            // getInt returns 0 when the key is absent, so a missing or zero icon id leaves the
            // dialog without an icon.
            if (intIcon > 0) builder.setIcon(intIcon);

            // Title
            String title = args.getString("arg_str_title");
            if (!TextUtils.isEmpty(title)) builder.setTitle(title);

            // Message
            String message = args.getString("arg_str_message");
            if (!TextUtils.isEmpty(message)) {
                // mTextViewMessage is non-null only when initView ran, that is, only when an opt
                // key was supplied.
                if (mTextViewMessage != null) {
                    mTextViewMessage.setText(message);
                } else {
                    builder.setMessage(message);
                }
            }

            // Positive button
            String positiveText = args.getString("arg_str_positive_text");
            if (!TextUtils.isEmpty(positiveText)) {
                // User provide positive text
                builder.setPositiveButton(positiveText, this);
            } else {
                // Set default OK text
                positiveText = activity.getString(R.string.OK);
                builder.setPositiveButton(positiveText, this);

                // Store default OK text in dialog arguments
                args.putString("arg_str_positive_text", positiveText);
            }

            // Negative button
            String negativeText = args.getString("arg_str_negative_text");
            if (!TextUtils.isEmpty(negativeText)) {
                // User provide negative text
                builder.setNegativeButton(negativeText, this);
            } else {
                // Set default Cancel text
                negativeText = activity.getString(R.string.Cancel);
                builder.setNegativeButton(negativeText, this);

                // Store default Cancel text in dialog arguments
                args.putString("arg_str_negative_text", negativeText);
            }

            dialog = builder.create();
        }

        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String key = args.getString("arg_str_opt_key");

        // Runs for every button. The value stored under the key is the inverse of the box.
        if (!TextUtils.isEmpty(key) && mCheckBoxOpt != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivitySupport());
            // commit writes synchronously. For example, a ticked box stores false under the key,
            // and an unticked box stores true.
            preferences.edit().putBoolean(key, !mCheckBoxOpt.isChecked()).commit();
            // Saving the state in args lets initView tick the box again if the view is built from
            // these arguments a second time.
            args.putBoolean("arg_bool_opt_checked", mCheckBoxOpt.isChecked());
        }

        // which is the button constant that AlertDialog passes in, so callers can tell the
        // positive press from the negative one.
        dialogResponse(which, args);
    }

    private View initView(Activity activity) {
        Context context = new ContextThemeWrapper(activity, R.style.DialogTheme);
        View view = LayoutInflater.from(context)
                .inflate(R.layout.dialog_opt, null, false);

        mTextViewMessage = (TextView) view.findViewById(R.id.textView_Message);
        mCheckBoxOpt = (CheckBox) view.findViewById(R.id.checkBox_Opt);

        String optText = args.getString("arg_str_opt_text");

        // Optional section
        if (!TextUtils.isEmpty(optText)) {
            mCheckBoxOpt.setText(optText);
            mCheckBoxOpt.setChecked(args.getBoolean("arg_bool_opt_checked"));
        } else {
            // The box is hidden but its field stays non-null, so onClick still writes a preference
            // when an opt key is set without opt text.
            mCheckBoxOpt.setVisibility(View.GONE);
        }

        return view;
    }
}
