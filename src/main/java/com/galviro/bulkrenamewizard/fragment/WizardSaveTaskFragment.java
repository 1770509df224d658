/*
 * Runs the last wizard step: it sets where renamed items go, what happens when a target name
 * already exists, and whether the task is saved under a name, then finishes the wizard. Views are
 * looked up on the host activity in onActivityCreated, and listeners write every choice straight
 * into the activity's shared RenameTaskModel, so the model is the state that the Finish path
 * reads. Finish validates the input, then either shows a confirmation dialog whose Yes button
 * calls nextButtonClicked, or calls it directly. nextButtonClicked stores the task as an XML file
 * plus a database row, starts RenameService for rename wizards, and closes the activity. The
 * output folder comes back from FilePickerActivity through onActivityResult.
 */
package com.galviro.bulkrenamewizard.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.galviro.bulkrenamewizard.FilePickerActivity;
import com.galviro.bulkrenamewizard.R;
import com.galviro.bulkrenamewizard.RenameWizardActivity;
import com.galviro.bulkrenamewizard.base.BaseDialog;
import com.galviro.bulkrenamewizard.dialog.ConfirmDialog;
import com.galviro.bulkrenamewizard.service.RenameService;
import com.galviro.bulkrenamewizard.util.C;
import com.galviro.bulkrenamewizard.util.DatabaseHelper;
import com.galviro.bulkrenamewizard.util.PreferenceHelper;
import com.galviro.bulkrenamewizard.util.RenameTaskModel;
import com.galviro.bulkrenamewizard.util.XmlHelper;

import java.io.File;

public class WizardSaveTaskFragment extends Fragment {
        
        public static final String TAG = "tag_wizard_save_task_fragment";
        
        /**
         * onActivityResult checks this code to tell the folder picker's result apart from any
         * other result.
         */
        private final int REQUEST_CODE_SELECT_FOLDER = 100;
        
        private RadioGroup mRadioGroupRenameTo;
        private RadioGroup mRadioGroupIfFileExists;
        
        private Button mButtonSelectFolder;
        
        /**
         * Folder the picker last showed, used as its starting folder on the next launch so
         * browsing resumes where it stopped; null until the picker first returns or the select
         * button first computes a default.
         */
        private String mFilePickerStartupPath;
        private RenameTaskModel mRenameTaskModel;
        
        private CheckBox mCheckBoxSaveTask;
        private EditText mEditTextTaskName;
        
        /**
         * Copied from the activity in onActivityCreated; it decides which confirmation is shown,
         * whether saving is forced on, and whether the rename service is started.
         */
        private int mWizardType;
        
        public WizardSaveTaskFragment() {
        }
        
        public static WizardSaveTaskFragment newInstance() {
                return new WizardSaveTaskFragment();
        }
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);                
                // The instance is retained across configuration changes, so fields such as
                // mFilePickerStartupPath survive a rotation, while views and listeners are set up
                // again in onActivityCreated.
                setRetainInstance(true);
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                        Bundle savedInstanceState) {
                return inflater.inflate(R.layout.fragment_wizard_save_task, container, false);
        }
        
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
                super.onActivityCreated(savedInstanceState);
                
                final RenameWizardActivity activity = getRenameWizardActivity();
                
                final Button buttonBack = activity.getButtonBack();
                final Button buttonNext = activity.getButtonNext();                
                                
                mRadioGroupRenameTo = (RadioGroup) activity.findViewById(R.id.radioGroup_RenameTo);
                mRadioGroupIfFileExists = (RadioGroup) activity.findViewById(R.id.radioGroup_IfFileExists);
                
                mButtonSelectFolder = (Button) activity.findViewById(R.id.button_SelectFolder);
                
                mCheckBoxSaveTask = (CheckBox) activity.findViewById(R.id.checkBox_SaveTask);                
                mEditTextTaskName = (EditText) activity.findViewById(R.id.editText_TaskName);
                
                mRenameTaskModel = activity.getRenameTaskModel();
                
                activity.getSupportActionBar().setSubtitle(R.string.Rename_options);
                
                mWizardType = activity.getWizardType();
                
                // Back and Next belong to the activity and are shared by every wizard step, so
                // this step sets their state, text, icon and listener again each time its view is
                // created.
                buttonBack.setEnabled(true);
                
                buttonBack.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                getRenameWizardActivity().onBackPressed();
                        }
                });
                
                buttonNext.setEnabled(true);
                buttonNext.setText(getString(R.string.Finish));
                buttonNext.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_d_done, 0);
                
                buttonNext.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                try {
                                        RenameWizardActivity activity = getRenameWizardActivity();
                                        
                                        // The task name is only checked when saving is on, and the
                                        // trimmed name is the one stored in the model.
                                        if (mCheckBoxSaveTask.isChecked()) {
                                                String taskName = mEditTextTaskName.getText().toString().trim();
                                                
                                                // The name was trimmed above, so a name of only
                                                // spaces also counts as empty here. Each failed
                                                // check shows a toast, moves focus back to the name
                                                // field and returns before anything is saved or
                                                // renamed.
                                                if (TextUtils.isEmpty(taskName.trim())) {
                                                        Toast.makeText(activity, R.string.Task_name_cannot_be_empty, Toast.LENGTH_SHORT).show();
                                                        mEditTextTaskName.requestFocus();
                                                        return;
                                                }
                                                
                                                if (!C.isFilenameSafe(taskName)) {
                                                        Toast.makeText(activity, R.string.unaccepted_chars_found, Toast.LENGTH_SHORT).show();
                                                        mEditTextTaskName.requestFocus();
                                                        return;
                                                }
                                                
                                                mRenameTaskModel.setTaskName(taskName);
                                        }
                                        
                                        // A folder path is set only by onActivityResult or
                                        // restored from the model, so choosing Other location
                                        // without picking a folder blocks Finish.
                                        if (mRadioGroupRenameTo.getCheckedRadioButtonId() == R.id.radio_OtherLocation
                                                        && TextUtils.isEmpty(mRenameTaskModel.getRenameToPath())) {
                                                Toast.makeText(activity, R.string.Please_select_output_folder, Toast.LENGTH_SHORT).show();
                                                return;
                                        }
                                        
                                        final PreferenceHelper prefHelper = new PreferenceHelper(getRenameWizardActivity());
                                        
                                        // Rename wizards confirm the rename and show the item
                                        // count, while create and edit wizards confirm the save
                                        // and show the task name and criteria count. Each dialog
                                        // is skipped while its preference is off, and the
                                        // preference key is handed to the dialog together with a
                                        // do-not-show-again option.
                                        if ((mWizardType == RenameWizardActivity.WIZARD_TYPE_RENAME || mWizardType == RenameWizardActivity.WIZARD_TYPE_FROM_INTENT)
                                                        && prefHelper.isShowRenameConfirmationEnabled()) {
                                                showConfirmDialog(
                                                                getString(R.string.Confirm_rename_q),
                                                                getString(R.string.Total_items_to_be_renamed_x,
                                                                                getRenameWizardActivity().getRenameTaskModel().getFilePaths().size()),
                                                                getString(R.string.prefKey_is_show_rename_confirmation_enabled));
                                        } else if ((mWizardType == RenameWizardActivity.WIZARD_TYPE_CREATE_TASK || mWizardType == RenameWizardActivity.WIZARD_TYPE_EDIT_TASK)
                                                        && prefHelper.isShowSaveTaskConfirmationEnabled()) {
                                                showConfirmDialog(
                                                                getString(R.string.Save_rename_task_q),
                                                                getString(R.string.Task_name_x_Criteria_count_x,
                                                                                mRenameTaskModel.getTaskName(),
                                                                                mRenameTaskModel.getRenameCriteriaModels().size()),
                                                                getString(R.string.prefKey_is_show_save_task_confirmation_enabled));
                                        } else {
                                                nextButtonClicked();
                                        }
                                } catch (Exception e) {
                                        // Any exception from the checks or the save path is logged
                                        // and swallowed, so the click then has no visible effect.
                                        C.log(e);
                                }
                        }
                });
                
                // Listeners are registered before the check and setChecked calls below, so any of
                // those calls that changes a state fires a listener, which updates the model and
                // the visibility of the folder button and name field.
                initRadioGroupOptions();
                initSaveRenameTaskOption();
                
                // Create and edit wizards always save: the checkbox is forced on and locked and
                // the output options are disabled. Rename wizards restore the checkbox from the
                // model and enable the output options only for file tasks; otherwise they stay
                // disabled and are not restored.
                if (mWizardType != RenameWizardActivity.WIZARD_TYPE_RENAME && mWizardType != RenameWizardActivity.WIZARD_TYPE_FROM_INTENT) {
                        setRadioGroupOptionsEnabled(false);
                        mCheckBoxSaveTask.setEnabled(false);
                        mCheckBoxSaveTask.setChecked(true);
                        mRenameTaskModel.setSaveTaskEnabled(true);
                } else {
                        mCheckBoxSaveTask.setChecked(mRenameTaskModel.isSaveTaskEnabled());
                        setRadioGroupOptionsEnabled(mRenameTaskModel.getTaskType() == RenameTaskModel.TASK_TYPE_RENAME_FILES);
                }
                
                // Shows the stored name; the focus listener below writes edits back into the
                // model.
                mEditTextTaskName.setText(mRenameTaskModel.getTaskName());
        }
        
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
                super.onActivityResult(requestCode, resultCode, data);
                
                // A cancelled pick or any other request code is ignored. The picker returns the
                // folder it last showed under one key and the selection as an array under another;
                // only the first element is used.
                if (requestCode == REQUEST_CODE_SELECT_FOLDER && resultCode == Activity.RESULT_OK) {
                        mFilePickerStartupPath = data.getStringExtra("arg_current_path");
                        
                        final RenameTaskModel model = getRenameWizardActivity().getRenameTaskModel();
                        final String filePath = data.getStringArrayExtra("arg_result_data")[0];
                        
                        // When renaming folders, the output folder must not be one of them or lie
                        // inside one
                        if (model.getTaskType() == RenameTaskModel.TASK_TYPE_RENAME_FOLDERS) {
                                for (String inputFolder : model.getFilePaths()) {
                                        // A separator is appended to both sides so that whole path
                                        // segments are compared. With input folder /sdcard/Photos,
                                        // picking /sdcard/Photos2 gives "/sdcard/Photos2/", which
                                        // does not start with "/sdcard/Photos/" and is accepted.
                                        // Picking /sdcard/Photos/Old or /sdcard/Photos itself
                                        // matches and is rejected.
                                        if ((filePath + File.separator).startsWith(inputFolder + File.separator)) {
                                                Toast.makeText(getActivity(), R.string.Cannot_rename_to_this_directory, Toast.LENGTH_SHORT).show();
                                                return;
                                        }
                                }
                        }
                        
                        // A rejected pick returns early, so the earlier path and button label stay
                        // as they were.
                        model.setRenameToPath(filePath);
                        mButtonSelectFolder.setText(getString(R.string.Rename_to_x, filePath));
                }
        }
        
        private void initRadioGroupOptions() {
                // The checked button sets the rename-to mode. The select-folder button is shown
                // only for Other location, and switching back to the original location keeps any
                // chosen path in the model.
                mRadioGroupRenameTo.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                                final RenameTaskModel model = getRenameWizardActivity().getRenameTaskModel();
                                
                                if (checkedId == R.id.radio_OtherLocation) {
                                        model.setRenameTo(RenameTaskModel.RENAME_TO_OTHER);
                                        mButtonSelectFolder.setVisibility(View.VISIBLE);
                                } else {
                                        model.setRenameTo(RenameTaskModel.RENAME_TO_ORIGINAL);
                                        mButtonSelectFolder.setVisibility(View.GONE);
                                }
                        }
                });
                
                mRadioGroupIfFileExists.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                                // Skip is the default, so any checked id other than Replace or
                                // Append stores the skip value.
                                int value = RenameTaskModel.EXISTS_SKIP;
                                
                                if (checkedId == R.id.radio_Replace) {
                                        value = RenameTaskModel.EXISTS_REPLACE;
                                } else if (checkedId == R.id.radio_AppendNameToExistingFile) {
                                        value = RenameTaskModel.EXISTS_APPEND_EXISTING_FILE;
                                }
                                                                
                                getRenameWizardActivity().getRenameTaskModel().setIfFileExists(value);
                        }
                });
                
                mButtonSelectFolder.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                Bundle bundle = new Bundle();
                                
                                // The start folder is computed only once; after that the folder
                                // the picker last showed is reused. Wizards opened from shared
                                // items start at a fixed legacy storage path when C.isApi accepts
                                // JELLY_BEAN_MR1, and every other case starts at the external
                                // storage root.
                                if (TextUtils.isEmpty(mFilePickerStartupPath)) {
                                        if (mWizardType == RenameWizardActivity.WIZARD_TYPE_FROM_INTENT && C.isApi(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
                                                mFilePickerStartupPath = "/storage/emulated/legacy";
                                        } else {
                                                mFilePickerStartupPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                                        }
                                }
                                
                                // These keys configure FilePickerActivity, which reads them from
                                // the bundle passed under the "arg" extra: pick a single folder,
                                // show hidden entries and allow new folders.
                                bundle.putString("arg_activity_title", getString(R.string.Rename_To));                                
                                bundle.putInt("arg_picker_mode", FilePickerActivity.MODE_SELECT_SINGLE_DIR);
                                bundle.putString("arg_current_path", mFilePickerStartupPath);
                                bundle.putBoolean("arg_allow_hidden", true);
                                bundle.putBoolean("arg_allow_add_dir", true);
                                bundle.putBoolean("arg_enforce_show_file", true);
                                bundle.putString("arg_confirm_button_text", getString(R.string.Done));
                                
                                Intent intent = new Intent(getActivity(), FilePickerActivity.class);
                                intent.putExtra("arg", bundle);
                                
                                startActivityForResult(intent, REQUEST_CODE_SELECT_FOLDER);
                        }
                });
        }
        
        /**
         * The message is added only when it is non-empty. Only the positive button continues to
         * nextButtonClicked; any other response leaves the wizard on this step with the model
         * unchanged.
         */
        private void showConfirmDialog(String title, String message, String optionKey) {
                final Bundle bundle = new Bundle();
                
                if (!TextUtils.isEmpty(message)) {
                        bundle.putString("arg_str_message", message);
                }
                
                bundle.putString("arg_str_title", title);
                bundle.putString("arg_str_opt_key", optionKey);
                bundle.putString("arg_str_opt_text", getString(R.string.Do_not_show_this_message_again));
                bundle.putString("arg_str_negative_text", getString(R.string.No));
                bundle.putString("arg_str_positive_text", getString(R.string.Yes));
                
                final ConfirmDialog confirmDialog = ConfirmDialog.newInstance(bundle);
                        
                confirmDialog.setDialogCallbacks(new BaseDialog.Callbacks() {
                        @Override
                        public void onDialogResponse(int id, int which, Bundle data) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                        nextButtonClicked();
                                }
                        }
                });
                
                confirmDialog.show(this, 0);
        }
        
        private void initSaveRenameTaskOption() {
                mCheckBoxSaveTask.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // The checkbox state is copied into the model at once, and the
                                // name field is shown and focused only while saving is on.
                                mRenameTaskModel.setSaveTaskEnabled(isChecked);
                                
                                if (isChecked) {
                                        mEditTextTaskName.setVisibility(View.VISIBLE);
                                        mEditTextTaskName.requestFocus();
                                } else {
                                        mEditTextTaskName.setVisibility(View.GONE);
                                }
                        }
                });
                
                mEditTextTaskName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                                // The untrimmed text is copied into the model when focus leaves
                                // the field. Focus may not leave before Finish is tapped, so
                                // Finish reads and trims the field directly.
                                if (!hasFocus) {
                                        mRenameTaskModel.setTaskName(mEditTextTaskName.getText().toString());
                                }
                        }
                });
        }
        
        /**
         * When enabled, restores the radio selections and the folder label from the model. The
         * check calls fire the listeners, which write the values back to the model. When disabled,
         * only the buttons are greyed out, and both the checked state and the model stay as they
         * were.
         */
        private void setRadioGroupOptionsEnabled(boolean enabled) {
                if (enabled) {
                        setRadioGroupChildrenEnabled(mRadioGroupRenameTo, true);
                        setRadioGroupChildrenEnabled(mRadioGroupIfFileExists, true);
                        
                        if (mRenameTaskModel.getRenameTo() == RenameTaskModel.RENAME_TO_OTHER) {
                                mRadioGroupRenameTo.check(R.id.radio_OtherLocation);
                        } else {
                                mRadioGroupRenameTo.check(R.id.radio_OriginalLocation);
                        }
                        
                        if (!TextUtils.isEmpty(mRenameTaskModel.getRenameToPath())) {
                                mButtonSelectFolder.setText(getString(R.string.Rename_to_x, mRenameTaskModel.getRenameToPath()));
                        }
                        
                        // Any value other than 301 and 302 checks Skip, whose listener then
                        // stores 300.
                        if (mRenameTaskModel.getIfFileExists() == RenameTaskModel.EXISTS_REPLACE) {
                                mRadioGroupIfFileExists.check(R.id.radio_Replace);
                        } else if (mRenameTaskModel.getIfFileExists() == RenameTaskModel.EXISTS_APPEND_EXISTING_FILE) {
                                mRadioGroupIfFileExists.check(R.id.radio_AppendNameToExistingFile);
                        } else {
                                mRadioGroupIfFileExists.check(R.id.radio_Skip);
                        }
                } else {
                        setRadioGroupChildrenEnabled(mRadioGroupRenameTo, false);
                        setRadioGroupChildrenEnabled(mRadioGroupIfFileExists, false);
                }
        }
        
        /**
         * Each child is disabled on its own because disabling a ViewGroup does not change its
         * children.
         */
        private void setRadioGroupChildrenEnabled(RadioGroup radioGroup, boolean enabled) {
                final int radioGroupChildCount = radioGroup.getChildCount();
                
                for(int i = 0; i < radioGroupChildCount; i++) {
                        radioGroup.getChildAt(i).setEnabled(enabled);
                }
        }
        
        /**
         * The cast assumes the host is RenameWizardActivity; getActivity returns null while the
         * fragment is detached.
         */
        private RenameWizardActivity getRenameWizardActivity() {
                return (RenameWizardActivity) getActivity();
        }
        
        /**
         * When saving is on, writes the model bundle as XML into the app's XML folder, then either
         * updates the row by task id (edit wizard) or inserts a new row. Either way it stores the
         * name, the XML filename and the criteria count. Any failure shows a toast and returns
         * without renaming or closing. Rename wizards then start the service; create and edit
         * wizards only save before the activity finishes.
         */
        private void nextButtonClicked() {
                final Activity activity = getRenameWizardActivity();
                
                if (mCheckBoxSaveTask.isChecked()) {
                        // The initial true is overwritten by the XML write result just below.
                        boolean saved = true;
                        
                        XmlHelper xmlHelper = new XmlHelper();
                        DatabaseHelper dbHelper = new DatabaseHelper(activity);
                        
                        saved = xmlHelper.write(C.getXmlDir(activity), 
                                        mRenameTaskModel.getTaskModelBundle(), C.getAppVersion(activity));
                        
                        // The database step runs only after the XML write succeeds, and the row
                        // stores the filename that xmlHelper reports after writing.
                        if (saved) {
                                if (mWizardType == RenameWizardActivity.WIZARD_TYPE_EDIT_TASK) {
                                        saved = dbHelper.updateRenameTask(
                                                        mRenameTaskModel.getTaskId(),
                                                        mRenameTaskModel.getTaskName(),
                                                        xmlHelper.getXmlFilename(),
                                                        mRenameTaskModel.getRenameCriteriaModels().size());
                                } else {
                                        saved = dbHelper.addRenameTask(mRenameTaskModel.getTaskName(),
                                                        xmlHelper.getXmlFilename(), mRenameTaskModel.getRenameCriteriaModels().size());
                                }
                        }
                        
                        if (!saved) {
                                Toast.makeText(activity, R.string.Unable_to_save_rename_task, Toast.LENGTH_SHORT).show();
                                return;
                        }
                        
                        Toast.makeText(activity, R.string.Rename_task_saved, Toast.LENGTH_SHORT).show();
                }
                
                if (mWizardType == RenameWizardActivity.WIZARD_TYPE_RENAME || mWizardType == RenameWizardActivity.WIZARD_TYPE_FROM_INTENT) {
                        Intent intent = new Intent(activity, RenameService.class);
                        // The service receives the whole model bundle and does the renaming, so it
                        // goes on after this activity finishes.
                        intent.putExtra("extra_rename_task_model_bundle", mRenameTaskModel.getTaskModelBundle());
                        activity.startService(intent);
                        
                        Toast.makeText(activity, R.string.Renaming, Toast.LENGTH_SHORT).show();
                }
                                
                activity.finish();
        }

}
