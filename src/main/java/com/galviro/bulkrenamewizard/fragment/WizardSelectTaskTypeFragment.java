/*
 * Runs the first wizard step, which chooses whether files, folders or media are renamed. The radio
 * selection is restored from the activity's shared RenameTaskModel. Next writes the chosen type
 * back, clears items and output options that no longer fit, and swaps this step for
 * WizardAddItemFragment on the back stack. A wizard started from shared items passes through this
 * step automatically once.
 */
package com.galviro.bulkrenamewizard.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;

import com.galviro.bulkrenamewizard.R;
import com.galviro.bulkrenamewizard.RenameWizardActivity;
import com.galviro.bulkrenamewizard.util.RenameTaskModel;

public class WizardSelectTaskTypeFragment extends Fragment {

        public static final String TAG = "tag_wizard_select_task_type_fragment";

        private RadioGroup mRadioGroupTaskType;
        
        /**
         * True for a new instance and cleared after the automatic advance, so returning to this
         * step with Back does not skip forward again while the instance lives.
         */
        private boolean mAutoNext = true;

        public WizardSelectTaskTypeFragment() {
        }

        public static WizardSelectTaskTypeFragment newInstance() {
                return new WizardSelectTaskTypeFragment();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setHasOptionsMenu(true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                        Bundle savedInstanceState) {
                return inflater.inflate(R.layout.fragment_wizard_select_task_type, container, false);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
                super.onActivityCreated(savedInstanceState);

                final RenameWizardActivity activity = getRenameWizardActivity();

                final Button buttonBack = activity.getButtonBack();
                final Button buttonNext = activity.getButtonNext();

                activity.getSupportActionBar().setSubtitle(R.string.What_to_rename);

                mRadioGroupTaskType = (RadioGroup) activity.findViewById(R.id.radioGroup_renameTaskType);
                
                // Restores the selection from the model; any type other than 101 and 102 checks
                // Files.
                if (activity.getRenameTaskModel().getTaskType() == RenameTaskModel.TASK_TYPE_RENAME_FOLDERS) {
                        mRadioGroupTaskType.check(R.id.radio_RenameFolders);
                } else if (activity.getRenameTaskModel().getTaskType() == RenameTaskModel.TASK_TYPE_RENAME_MEDIA) {
                        mRadioGroupTaskType.check(R.id.radio_RenameMedia);
                } else {
                        mRadioGroupTaskType.check(R.id.radio_RenameFiles);
                }

                // This is the first step, so Back is off. The label is set back to Next because
                // the save step changes it to Finish.
                buttonBack.setEnabled(false);
                buttonNext.setEnabled(true);

                buttonNext.setText(getString(R.string.Next));

                buttonNext.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                RenameTaskModel model = getRenameWizardActivity().getRenameTaskModel();
                                
                                int oldType = model.getTaskType();
                                // Files is the default for any checked id other than Folders or
                                // Media.
                                int newType = RenameTaskModel.TASK_TYPE_RENAME_FILES;
                                
                                switch (mRadioGroupTaskType.getCheckedRadioButtonId()) {
                                        case R.id.radio_RenameFolders:
                                                newType = RenameTaskModel.TASK_TYPE_RENAME_FOLDERS;
                                                break;
                                        case R.id.radio_RenameMedia:
                                                newType = RenameTaskModel.TASK_TYPE_RENAME_MEDIA;
                                                break;
                                }
                                
                                // Items picked for another task type no longer apply
                                if (oldType != newType) {
                                        // If the type is unchanged, the selected items are kept,
                                        // so going back and pressing Next again does not lose
                                        // them.
                                        model.setFilePaths(null, false);
                                }
                                
                                // Folder tasks reset the output options to rename in place, no
                                // output folder and skip on collision. The save step keeps these
                                // options disabled for any type other than files, so the user
                                // cannot change them there.
                                if (newType == RenameTaskModel.TASK_TYPE_RENAME_FOLDERS) {
                                        model.setRenameTo(RenameTaskModel.RENAME_TO_ORIGINAL);
                                        model.setRenameToPath(null);
                                        model.setIfFileExists(RenameTaskModel.EXISTS_SKIP);
                                }
                                
                                model.setTaskType(newType);
                                
                                // Detaching instead of removing keeps this fragment in the
                                // manager, and the back-stack entry lets Back reverse the
                                // transaction, reattach this step and play the reverse animations.
                                getFragmentManager()
                                        .beginTransaction()
                                        .addToBackStack(null)
                                        .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                                                        R.anim.slide_in_left, R.anim.slide_out_right)
                                        .detach(WizardSelectTaskTypeFragment.this)
                                        .add(R.id.content, WizardAddItemFragment.newInstance())
                                        .commit();
                        }
                });
                
                // Skip this step once when the wizard was started with shared items
                if (getRenameWizardActivity().getWizardType() == RenameWizardActivity.WIZARD_TYPE_FROM_INTENT) {
                        if (mAutoNext) {
                                // performClick runs the Next listener above at once, so the type
                                // is stored and the add-items step is committed before the flag is
                                // cleared.
                                buttonNext.performClick();
                                mAutoNext = false;
                        }
                }
        }

        private RenameWizardActivity getRenameWizardActivity() {
                return (RenameWizardActivity) getActivity();
        }
}
