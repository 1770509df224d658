/*
 * Base for the app's alert dialogs. It shows them either as a retained DialogFragment through a
 * support FragmentManager or, for a plain Activity, by building the Dialog directly. Both show
 * paths store the caller's dialog id first, so the response can carry it. Subclasses report a
 * button press through dialogResponse, which forwards the dialog id, button id and a result bundle
 * to the Callbacks listener. When a dialog is shown from a Fragment, that fragment becomes the
 * target, which supplies the activity and, after recreation, the listener.
 */
package com.galviro.bulkrenamewizard.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.galviro.bulkrenamewizard.util.C;

public abstract class BaseDialog extends DialogFragment {
    
    // Shared item key
    
    public static final String ARG_STR_TITLE                = "arg_str_title";
    /**
     * String keys for entries in the argument Bundle that onCreate copies into args.
     */
    public static final String ARG_STR_MESSAGE              = "arg_str_message";
    public static final String ARG_STR_POSITIVE_TEXT        = "arg_str_positive_text";
    public static final String ARG_STR_NEGATIVE_TEXT        = "arg_str_negative_text";
    public static final String ARG_STR_INPUT_1              = "arg_str_input_1";
    public static final String ARG_STR_HINT_1               = "arg_str_hint_1";
    public static final String ARG_STR_EMPTY_ERROR_TEXT_1   = "arg_str_empty_error_text_1";
    public static final String ARG_STR_INPUT_2              = "arg_str_input_2";
    public static final String ARG_STR_HINT_2               = "arg_str_hint_2";
    public static final String ARG_STR_EMPTY_ERROR_TEXT_2   = "arg_str_empty_error_text_2";
    public static final String ARG_STR_OPT_TEXT             = "arg_str_opt_text";
    public static final String ARG_STR_OPT_KEY              = "arg_str_opt_key";
    public static final String ARG_INT_ICON                 = "arg_int_icon";
    public static final String ARG_INT_INPUT_LENGTH         = "arg_int_input_length";
    public static final String ARG_INT_INPUT_NUMBERS        = "arg_int_input_numbers";
    public static final String ARG_BOOL_TRIM_CHECK_1        = "arg_bool_trim_check_1";
    public static final String ARG_BOOL_TRIM_CHECK_2        = "arg_bool_trim_check_2";
    public static final String ARG_BOOL_ALLOW_EMPTY_1       = "arg_bool_allow_empty_1";
    public static final String ARG_BOOL_ALLOW_EMPTY_2       = "arg_bool_allow_empty_2";
    public static final String ARG_BOOL_CHECK_SAFE_STRING_1 = "arg_bool_check_safe_string_1";
    public static final String ARG_BOOL_CHECK_SAFE_STRING_2 = "arg_bool_check_safe_string_2";
    public static final String ARG_BOOL_OPT_CHECKED         = "arg_bool_opt_checked";
    public static final String ARG_AR_STR_ITEMS             = "arg_ar_str_items_array";
    
    // Main dialog rename
    
    public static final String ARG_INT_RENAME_TYPE                      = "arg_int_rename_type";
    public static final String ARG_BOOL_RANDOM_FOR_EACH                 = "arg_bool_random_for_each";
    public static final String ARG_BOOL_TRIM_1                          = "arg_bool_trim_1";
    public static final String ARG_BOOL_TRIM_2                          = "arg_bool_trim_2";
    public static final String ARG_BOOL_INSERT_BACKWARD                 = "arg_bool_insert_backward";
    public static final String ARG_BOOL_SHOW_UNIT                       = "arg_bool_show_unit";
    public static final String ARG_BOOL_USE_FILE_LAST_MODIFIED_IF_EXIF_FAILED = "arg_bool_use_file_last_modified_if_exif_failed";
    public static final String ARG_STR_DATETIME_FORMAT_CUSTOM           = "arg_str_datetime_format_custom";
    public static final String ARG_INT_RANDOM_TYPE                      = "arg_int_random_type";
    public static final String ARG_INT_INSERT_TYPE                      = "arg_int_insert_type";
    public static final String ARG_INT_REMOVE_TYPE                      = "arg_int_remove_type";
    public static final String ARG_INT_AUTO_NUMBER_OFFSET               = "arg_int_auto_number_offset";
    public static final String ARG_INT_INSERT_POSITION                  = "arg_int_insert_position";
    public static final String ARG_INT_SIZE_UNIT                        = "arg_int_size_unit";
    public static final String ARG_INT_AUTO_NUMBER_TYPE                 = "arg_int_auto_number_type";
    public static final String ARG_INT_DATETIME_TO_USE                  = "arg_int_datetime_to_use";
    public static final String ARG_INT_DATETIME_FORMAT_TYPE             = "arg_int_datetime_format_type";
    public static final String ARG_INT_DECIMAL_PLACES                   = "arg_int_decimal_places";
    
    // Interface definition
    
    public static interface Callbacks {
        /**
         * Called with the id given to show and the id of the pressed button; params is passed
         * through unchanged from dialogResponse.
         */
        public abstract void onDialogResponse(final int dialogId, final int buttonId,
                final Bundle params);
    }
    
    /**
     * Every BaseDialog shares this tag, so showing one through a FragmentManager first removes any
     * other dialog still registered under it.
     */
    private final String dialogTag = "dialog_tag_base";
    /**
     * Filled from getArguments in onCreate; on the legacy path these are whatever arguments were
     * set before show.
     */
    protected Bundle args;
    /**
     * Set only by the Activity overload of show, and returned by getActivitySupport on that path.
     */
    private Activity mLegacyActivity = null;
    protected Callbacks callbacks;
    protected AlertDialog dialog;
    protected int dialogId;
    /**
     * True once the Activity overload of show has run. It makes onCreate skip the fragment
     * superclass and onCreateDialog skip the superclass dialog, since no FragmentManager hosts the
     * fragment then.
     */
    private boolean mIsLegacyDialog = false;
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        
        if(!mIsLegacyDialog) super.onCreate(savedInstanceState);

        // Retaining the instance keeps dialogId, callbacks and args across a configuration change
        // instead of rebuilding the fragment.
        setRetainInstance(true);
        args = getArguments();
    }
    
    @Override
    public void onDestroyView() {
        
        // The old dialog's dismissal arrives later, after this retained instance is shown again,
        // and would close it; only a dismissal by the user counts.
        if (getDialog() != null) getDialog().setDismissMessage(null);
        super.onDestroyView();
        // The retained instance outlives its activity, so the next onCreateDialog builds the
        // dialog again on the new one.
        dialog = null;
    }
    
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        
        // On the legacy path this returns null; show(Activity) uses whatever Dialog onCreateDialog
        // returns.
        return !mIsLegacyDialog ? super.onCreateDialog(savedInstanceState) : null;
    }
    
    /**
     * Returns the legacy activity on that path, else the target fragment's activity, else the
     * dialog's own; the target is set by the Fragment overloads of show.
     */
    protected Activity getActivitySupport() {
        
        if(mIsLegacyDialog) return mLegacyActivity;
        
        if(getTargetFragment() != null) {
            return getTargetFragment().getActivity();
            
        } else {
            return getActivity();
        }
    }
    
    public int getDialogId() {
        
        return dialogId;
    }
    
    public void show(final FragmentActivity activity, final int dialogId) {
        
        show(activity, dialogId, true);
    }
    
    public void show(final FragmentActivity activity, final int dialogId,
            final boolean isCancelable) {
        
        show(activity.getSupportFragmentManager(), dialogId, isCancelable);
    }
    
    public void show(final Fragment fr, final int dialogId) {
        
        show(fr, dialogId, true);
    }
    
    public void show(final Fragment fr, final int dialogId, final boolean isCancelable) {
        
        // The FragmentManager keeps the target, which later gives getActivitySupport its activity
        // and dialogResponse its listener. The fragment must be attached, since its activity's
        // manager is used.
        super.setTargetFragment(fr, 0);
        
        // Need show with getSupportFragmentManager
        
        show(fr.getActivity().getSupportFragmentManager(), dialogId, isCancelable);
    }
    
    private void show(final FragmentManager fragmentManager, final int dialogId,
            final boolean isCancelable) {
        
        // Remove any previous attached dialog
        final Fragment dialogPrev = fragmentManager.findFragmentByTag(dialogTag);
        // The removal is committed before super.show commits its own add, and transactions on one
        // manager run in commit order, so the old dialog goes first.
        if(dialogPrev != null) fragmentManager.beginTransaction().remove(dialogPrev).commit();
        
        // Stored before showing, so every later dialogResponse carries this id.
        this.dialogId = dialogId;
        // The fragment applies this flag to the Dialog it shows.
        super.setCancelable(isCancelable);
        super.show(fragmentManager, dialogTag);
    }
    
    public void show(final Activity activity, final int dialogId) {
        
        show(activity, dialogId, true);
    }
    
    public void show(final Activity activity, final int dialogId, final boolean isCancelable) {
        
        // This path uses no FragmentManager. It calls the lifecycle methods itself with a null
        // state and shows the returned Dialog at once, so the legacy flag must be set before
        // onCreate and onCreateDialog read it.
        this.dialogId = dialogId;
        
        mLegacyActivity = activity;
        mIsLegacyDialog = true;
        
        onCreate(null);
        
        final Dialog dialog = onCreateDialog(null);
        dialog.setCancelable(isCancelable);
        dialog.show();
    }
    
    protected void dialogResponse(final int buttonId, final Bundle params) {
        
        dialogResponse(buttonId, params, true);
    }
    
    /**
     * With ensureCallbacks true the call returns early when no listener is set. Exceptions thrown
     * by the listener are caught, so they do not reach the subclass code that reported the
     * response.
     */
    protected void dialogResponse(final int buttonId, final Bundle params,
            final boolean ensureCallbacks) {
        
        if(ensureCallbacks && callbacks == null) return;
        
        // A fragment that answers for itself is also the target, which the FragmentManager
        // points at its new instance when the activity is recreated.
        if(callbacks instanceof Fragment && getTargetFragment() instanceof Callbacks) {
            callbacks = (Callbacks) getTargetFragment();
        }
        
        try {
            
            if(callbacks != null) {
                callbacks.onDialogResponse(dialogId, buttonId, params);
            }
            
        } catch(Exception ex) {
            C.log(ex);
        }
    }
    
    public Callbacks getDialogCallbacks() {
        
        return callbacks;
    }
    
    /**
     * Returns this so the call can be chained with show in one expression.
     */
    public BaseDialog setDialogCallbacks(final Callbacks callbacks) {
        
        this.callbacks = callbacks;
        return this;
    }
}
