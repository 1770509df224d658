/*
 * Builds and edits the ordered list of sort and rename criteria for a rename task, shown as a
 * numbered single-column grid. Add buttons and menu items open a picker list, the picker opens a
 * criteria-specific dialog, and onDialogResponse turns the returned Bundle into a
 * RenameCriteriaModel that is appended or, while an action mode is open, put in place of the
 * checked row. mRenameCriteriaModels shares its positions with the adapter rows and is written
 * back to the activity's task model, and a loader rebuilds the row models from it off the main
 * thread. Checking rows opens an action mode for delete, move, duplicate, enable/disable and edit,
 * and closing that mode saves the list.
 */
package com.galviro.bulkrenamewizard.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galviro.bulkrenamewizard.LoadTaskModelActivity;
import com.galviro.bulkrenamewizard.R;
import com.galviro.bulkrenamewizard.RenameWizardActivity;
import com.galviro.bulkrenamewizard.base.BaseArrayAdapter;
import com.galviro.bulkrenamewizard.base.BaseAsyncTaskLoader;
import com.galviro.bulkrenamewizard.base.BaseDialog;
import com.galviro.bulkrenamewizard.base.BaseGridFragment;
import com.galviro.bulkrenamewizard.base.BaseGridItemModel;
import com.galviro.bulkrenamewizard.base.BaseMultiSelectArrayAdapter;
import com.galviro.bulkrenamewizard.dialog.ConfirmDialog;
import com.galviro.bulkrenamewizard.dialog.EditFilenameExtensionDialog;
import com.galviro.bulkrenamewizard.dialog.InsertCharsDialog;
import com.galviro.bulkrenamewizard.dialog.InsertDatetimeDialog;
import com.galviro.bulkrenamewizard.dialog.InsertNumbersDialog;
import com.galviro.bulkrenamewizard.dialog.InsertParentName;
import com.galviro.bulkrenamewizard.dialog.InsertRandomDialog;
import com.galviro.bulkrenamewizard.dialog.InsertSizeDialog;
import com.galviro.bulkrenamewizard.dialog.ListDialog;
import com.galviro.bulkrenamewizard.dialog.MultiInputDialog;
import com.galviro.bulkrenamewizard.dialog.PromptDialog;
import com.galviro.bulkrenamewizard.dialog.RemoveCharsDialog;
import com.galviro.bulkrenamewizard.dialog.SingleInputDialog;
import com.galviro.bulkrenamewizard.util.C;
import com.galviro.bulkrenamewizard.util.RenameCriteriaModel;
import com.galviro.bulkrenamewizard.util.XmlHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the callback for its own row loader and as the default dialog callback; dialogs opened
 * through showArrangementCriteriaDialog report back to onDialogResponse, keyed by their dialog id.
 */
public class WizardCriteriaBuilderFragment extends BaseGridFragment
        implements LoaderManager.LoaderCallbacks<List<WizardCriteriaBuilderFragment.GridItemModel>>,
        WizardCriteriaFragment.Callbacks, BaseDialog.Callbacks {

    public static final String TAG = "tag_wizard_criteria_builder_fragment";

    /**
     * Ids 100 and 101 name the two picker lists, whose response value in whichButton is a list
     * index rather than a button constant.
     */
    private final int DIALOG_ID_ADD_ARRANGEMENT = 100;
    private final int DIALOG_ID_ADD_CRITERIA = 101;

    /**
     * Ids in the 200 range name the per-criteria editor dialogs; every one except
     * DIALOG_ID_CHANGE_CASE is acted on only when the positive button is pressed.
     */
    private final int DIALOG_ID_REMOVE_CHARS = 200;
    private final int DIALOG_ID_REPLACE_CHARS = 201;
    private final int DIALOG_ID_NEW_NAME = 202;
    private final int DIALOG_ID_INSERT_CHARS = 203;
    private final int DIALOG_ID_INSERT_NUMBERS = 204;
    private final int DIALOG_ID_INSERT_DATETIME = 205;
    private final int DIALOG_ID_EDIT_FILENAME_EXTENSION = 206;
    private final int DIALOG_ID_REGULAR_EXPRESSION = 207;
    private final int DIALOG_ID_INSERT_PARENT_NAME = 208;
    private final int DIALOG_ID_INSERT_FILE_SIZE = 209;
    private final int DIALOG_ID_CHANGE_CASE = 210;
    private final int DIALOG_ID_INSERT_RANDOM = 211;

    /**
     * Request code for LoadTaskModelActivity; onActivityResult ignores results that carry any
     * other code. The 300 passed to initLoader(int) in onActivityCreated is a delay in
     * milliseconds and is unrelated to this value.
     */
    private final int REQUEST_CODE_LOAD_TASK_MODEL = 300;

    /* Member variables */
    private ActionMode mActionMode;
    /**
     * Created in initAdapter when the first load finishes and kept afterwards; it is null until
     * then.
     */
    private MyArrayAdapter mAdapter;
    /**
     * One callback object reused for every action mode started from the adapter's change listener;
     * its onCreateActionMode fills mActionMode and onDestroyActionMode clears it, so mActionMode
     * is non-null exactly while a mode is open.
     */
    private final MyActionMode mDefaultActionMode;
    /**
     * Working list of the task's criteria. Index i here matches row i of mAdapter, so every edit
     * has to change both at the same position. It is handed to the task model and the loader
     * through a raw ArrayList cast, so it has to be an ArrayList at run time.
     */
    private List<RenameCriteriaModel> mRenameCriteriaModels;
    /**
     * Checked row positions kept across a hide and show of this fragment; set by onFragmentHide
     * only while an action mode is open, and cleared once onFragmentShow has re-applied them.
     */
    private List<Integer> mSavedCheckedPositions;

    /**
     * Builds the action-mode callback here so the final field is set before any view or menu
     * exists.
     */
    public WizardCriteriaBuilderFragment() {
        mDefaultActionMode = new MyActionMode();
    }

    /**
     * Helper method to create instance of this fragment.
     *
     * @return {@link com.galviro.bulkrenamewizard.fragment.WizardCriteriaBuilderFragment}
     * instance.
     */
    public static WizardCriteriaBuilderFragment newInstance() {
        // Takes no arguments; all state comes from the hosting RenameWizardActivity once the
        // activity is created.
        return new WizardCriteriaBuilderFragment();
    }

    /**
     * Only inflates the layout; the buttons and the grid are wired in onActivityCreated because
     * they are looked up through the activity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /* Inflate the layout for this fragment */
        return inflater.inflate(R.layout.fragment_wizard_criteria_builder, container, false);
    }

    /**
     * Wires the add, load and grid listeners, takes the criteria list from the activity's task
     * model, and schedules the first load.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Rows are laid out in a single column, and the empty view is shown while the adapter
        // holds no items.
        getGridView().setEmptyView(getActivity().findViewById(R.id.linearLayout_Empty));
        getGridView().setNumColumns(1);

        Activity activity = getActivity();

        Button button_AddArrangement = (Button) activity.findViewById(R.id.button_AddArrangement);

        // Both add buttons open their picker with no preset Bundle; the chosen criterion is
        // appended, or replaces the first checked row if an action mode happens to be open.
        button_AddArrangement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showArrangementCriteriaDialog(DIALOG_ID_ADD_ARRANGEMENT, null);
            }
        });

        Button button_AddCriteria = (Button) activity.findViewById(R.id.button_AddCriteria);

        button_AddCriteria.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showArrangementCriteriaDialog(DIALOG_ID_ADD_CRITERIA, null);
            }
        });

        // The chosen files come back through onActivityResult under REQUEST_CODE_LOAD_TASK_MODEL.
        Button button_LoadRenameTask = (Button) activity.findViewById(R.id.button_LoadRenameTask);

        button_LoadRenameTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LoadTaskModelActivity.class);
                startActivityForResult(intent, REQUEST_CODE_LOAD_TASK_MODEL);
            }
        });

        getGridView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // A tap toggles the row's checked state; changes in the checked count drive the
                // action mode through the callback set in initAdapter.
                mAdapter.toggleItemChecked(position, true);
            }
        });

        // A long press does the same as a tap, but reports the event as unhandled when no adapter
        // exists yet.
        getGridView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                boolean handled = true;

                if (mAdapter != null) {
                    mAdapter.toggleItemChecked(position, true);
                }
                else {
                    handled = false;
                }

                return handled;
            }
        });

        // The task model owns the criteria list; a null list is replaced by an empty one here, and
        // that new list only reaches the model later through saveCriteriaModels.
        mRenameCriteriaModels = getRenameWizardActivity().getRenameTaskModel().getRenameCriteriaModels();

        if (mRenameCriteriaModels == null) {
            mRenameCriteriaModels = new ArrayList<RenameCriteriaModel>();
        }

        // Only the first creation starts a load; the 300 ms delay posts initLoader() through a
        // Handler bound to the thread running this callback.
        if (mAdapter == null) {
            initLoader(300);
        }
    }

    /**
     * Appends the criteria from every XML file chosen in LoadTaskModelActivity, in the order
     * returned. If any file is missing or fails to parse, a failure toast is shown; criteria from
     * files that did load are saved and shown all the same.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ((resultCode == Activity.RESULT_OK) && (requestCode == REQUEST_CODE_LOAD_TASK_MODEL)) {
            // The extra holds bare file names, each of which is resolved against the directory
            // returned by C.getXmlDir.
            String[] xmlFilenames = data.getStringArrayExtra("arg_result_data");

            if (xmlFilenames != null) {
                XmlHelper xmlHelper = new XmlHelper();
                boolean hasError = false;

                for (String xmlFilename : xmlFilenames) {
                    File xmlFile = new File(C.getXmlDir(getActivity()), xmlFilename);

                    if (xmlFile.exists()) {
                        List<RenameCriteriaModel> criteriaModels = xmlHelper.read(xmlFile);

                        if (!xmlHelper.hasError()) {
                            mRenameCriteriaModels.addAll(criteriaModels);
                        }
                        else {
                            hasError = true;
                        }
                    }
                    else {
                        hasError = true;
                    }
                }

                if (hasError) {
                    Toast.makeText(getActivity(), R.string.Unable_to_load_rename_task, Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(getActivity(), R.string.Rename_task_loaded, Toast.LENGTH_SHORT).show();
                }
                // Saving and reloading run even when every file failed; the list is then unchanged
                // and the grid is simply rebuilt from it.
                saveCriteriaModels();
                initLoader();
            }
        }
    }

    /**
     * Returns false after closing an open action mode and true otherwise; closing the mode
     * unchecks all rows and saves the list in onDestroyActionMode.
     */
    @Override
    public boolean onBackPressed() {
        try {
            if (mActionMode != null) {
                mActionMode.finish();
                return false;
            }
        }
        catch (Exception e) {
            C.log(e);
        }

        return true;
    }

    /**
     * Hides the grid whenever a loader is created, so onLoadFinished takes its first branch and
     * re-attaches the adapter with the fresh rows; each restartLoader call in initLoader() comes
     * through here.
     */
    @Override
    public Loader<List<GridItemModel>> onCreateLoader(int id, Bundle args) {
        try {
            if (isGridShown()) {
                setGridShownNoAnimation(false);
            }
        }
        catch (Exception e) {
            C.log(e);
        }

        // The loader reads the criteria list from args under
        // MyListLoader.ARG_LS_RENAME_CRITERIA_MODELS.
        return new MyListLoader(getActivity(), args);
    }

    /**
     * On the usual path the grid was hidden by onCreateLoader, so the adapter is created if
     * needed, filled and shown. If the grid is still visible, the new data is applied only while
     * an action mode is open.
     */
    @Override
    public void onLoadFinished(Loader<List<GridItemModel>> loader, List<GridItemModel> data) {
        if (!isGridShown()) {
            if (mAdapter == null) {
                initAdapter();
            }

            mAdapter.setData(data, false);
            setGridAdapter(mAdapter);
            setGridShown(true);
        }
        else if ((mActionMode != null) && (mAdapter != null)) {
            mAdapter.setData(data, false);
            mAdapter.notifyDataSetChanged();
        }

        // Every loader in this class uses id 0, so this cast to MyListLoader holds.
        if (loader.getId() == 0) {
            MyListLoader l = (MyListLoader) loader;

            // When some criteria could not be turned into rows, the list is replaced by those that
            // could and pushed to the task model, and a warning prompt is shown. The survivors
            // come in the same order as the delivered rows, so list and adapter positions still
            // line up.
            if (l.hasError()) {
                mRenameCriteriaModels = l.getLoadedCriteriaModels();
                getRenameWizardActivity().getRenameTaskModel().setRenameCriteriaModels((ArrayList) mRenameCriteriaModels);

                Bundle args = new Bundle();
                args.putInt("arg_int_icon", R.drawable.ic_dialog_warning);
                args.putString("arg_str_title", getString(R.string.Broken_rename_task));
                args.putString("arg_str_message", getString(R.string.failed_to_read_some_rename_criteria));

                // Shown with dialog id 0; if its response reaches onDialogResponse, id 0 matches
                // no criteria branch, so nothing is added.
                PromptDialog.newInstance(args).show(this, 0);
            }
        }
    }

    /**
     * Empties the adapter when the loader's data is released, so no row keeps pointing at stale
     * models.
     */
    @Override
    public void onLoaderReset(Loader<List<GridItemModel>> loader) {
        if (mAdapter != null) {
            mAdapter.setData(null, false);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Re-checks the rows saved by onFragmentHide; those positions are only meaningful if the list
     * was not changed while the fragment was hidden.
     */
    @Override
    public void onFragmentShow() {
        if ((mAdapter != null) && (mSavedCheckedPositions != null) && (mSavedCheckedPositions.size() > 0)) {
            for (int checkedPosition : mSavedCheckedPositions) {
                mAdapter.setItemChecked(checkedPosition, true, false);
            }

            mSavedCheckedPositions = null;
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Records the checked rows before finishing the action mode, because finishing unchecks every
     * row in onDestroyActionMode; then stops the row loader.
     */
    @Override
    public void onFragmentHide() {
        if (mActionMode != null) {
            mSavedCheckedPositions = mAdapter.getCheckedItemPositions();
            mActionMode.finish();
        }

        stopLoader();
    }

    /**
     * Outside an action mode, only the builder's normal menu group is visible.
     */
    @Override
    public void onActivityPrepareOptionsMenu(Menu menu) {
        menu.setGroupVisible(R.id.menuGroup_Normal_CriteriaBuilder, true);
        menu.setGroupVisible(R.id.menuGroup_Action_CriteriaBuilder, false);
        menu.setGroupVisible(R.id.menuGroup_Action_CriteriaBuilder_ShowOnSingle, false);
    }

    /**
     * The menu items mirror the three buttons wired in onActivityCreated; any other id goes to the
     * fragment's default handler.
     */
    @Override
    public boolean onActivityOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.action_add_arrangement:
                showArrangementCriteriaDialog(DIALOG_ID_ADD_ARRANGEMENT, null);
                break;
            case R.id.action_add_criteria:
                showArrangementCriteriaDialog(DIALOG_ID_ADD_CRITERIA, null);
                break;
            case R.id.action_load_rename_task:
                Intent intent = new Intent(getActivity(), LoadTaskModelActivity.class);
                startActivityForResult(intent, REQUEST_CODE_LOAD_TASK_MODEL);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Routes every dialog result by its id. The two pickers and the case list report a list index
     * in whichButton, so they are tested before the positive-button check that guards the editors.
     * Each editor branch reads the same Bundle keys that editCheckedItem writes, so a stored
     * criterion can be reopened and saved again, and it fills the integer, string and boolean
     * arrays in a fixed order per type that the GridItemModel descriptions index into.
     */
    @Override
    public void onDialogResponse(int dialogId, int whichButton, Bundle data) {
        if (dialogId == DIALOG_ID_ADD_ARRANGEMENT) {
            addArrangement(whichButton);
        }
        else if (dialogId == DIALOG_ID_ADD_CRITERIA) {
            addCriteria(whichButton);
        }
        else if (dialogId == DIALOG_ID_CHANGE_CASE) {
            // Indices 0, 1 and 2 pick lower, upper and title case; any other value leaves
            // criteriaModel null and adds nothing.
            RenameCriteriaModel criteriaModel = null;

            if (whichButton == 0) {
                // To lower case
                criteriaModel = new RenameCriteriaModel(C.TYPE_RENAME_TO_LOWER_CASE);
            }
            else if (whichButton == 1) {
                // To upper case
                criteriaModel = new RenameCriteriaModel(C.TYPE_RENAME_TO_UPPER_CASE);
            }
            else if (whichButton == 2) {
                // To title case
                criteriaModel = new RenameCriteriaModel(C.TYPE_RENAME_TO_TITLE_CASE);
            }

            if (criteriaModel != null) {
                addOrSetCriteriaModel(criteriaModel);
            }
        }
        else if (whichButton == DialogInterface.BUTTON_POSITIVE) {
            RenameCriteriaModel criteriaModel = null;

            // Remove stores integers [removeType], strings [chars, empty string] and booleans
            // [option flag], which the row description reads as case sensitivity; a missing remove
            // type falls back to C.CUSTOM.
            if (dialogId == DIALOG_ID_REMOVE_CHARS) {
                criteriaModel = new RenameCriteriaModel(C.TYPE_RENAME_REMOVE);
                criteriaModel.setIntegers(data.getInt("arg_int_remove_type", C.CUSTOM));
                criteriaModel.setStrings(data.getString("arg_str_input_1"), "");
                criteriaModel.setBooleans(data.getBoolean("arg_bool_opt_checked"));
            }
            else if (dialogId == DIALOG_ID_REPLACE_CHARS) {
                // Replace stores strings [search, replacement] and booleans [option flag], which
                // the row description reads as case sensitivity.
                criteriaModel = new RenameCriteriaModel(C.TYPE_RENAME_REPLACE);
                criteriaModel.setStrings(data.getString("arg_str_input_1"),
                                         data.getString("arg_str_input_2"));
                criteriaModel.setBooleans(data.getBoolean("arg_bool_opt_checked"));
            }
            else if (dialogId == DIALOG_ID_NEW_NAME) {
                // New name stores only strings [name].
                criteriaModel = new RenameCriteriaModel(C.TYPE_RENAME_NEW_NAME);
                criteriaModel.setStrings(data.getString("arg_str_input_1"));
            }
            else if (dialogId == DIALOG_ID_REGULAR_EXPRESSION) {
                // Regular expression stores strings [pattern, replacement] and no integers or
                // booleans.
                criteriaModel = new RenameCriteriaModel(C.TYPE_RENAME_REGULAR_EXPRESSION);
                criteriaModel.setStrings(data.getString("arg_str_input_1"),
                                         data.getString("arg_str_input_2"));
            }
            else if (dialogId == DIALOG_ID_INSERT_CHARS) {
                // Insert chars stores strings [text], integers [insertType, position] with -1 as
                // the position when none was given, and booleans [backward].
                criteriaModel = new RenameCriteriaModel(C.TYPE_RENAME_INSERT_CHARS);
                criteriaModel.setStrings(data.getString("arg_str_input_1"));
                criteriaModel.setIntegers(data.getInt("arg_int_insert_type", C.INSERT_AT_END),
                                          data.getInt("arg_int_insert_position", -1));
                criteriaModel.setBooleans(data.getBoolean("arg_bool_insert_backward"));
            }
            else if (dialogId == DIALOG_ID_INSERT_NUMBERS) {
                // Insert numbers stores six integers in this order: start number, digit length,
                // auto number type, offset, insert type, position. getInsertAtDescription reads
                // indices 0 to 5 in the same order, so the order must stay in step.
                criteriaModel = new RenameCriteriaModel(C.TYPE_RENAME_INSERT_NUMBERS);
                criteriaModel.setIntegers(data.getInt("arg_int_input_numbers", 0),
                                          data.getInt("arg_int_input_length", 1),
                                          data.getInt("arg_int_auto_number_type", -1),
                                          data.getInt("arg_int_auto_number_offset", -1),
                                          data.getInt("arg_int_insert_type", C.INSERT_AT_END),
                                          data.getInt("arg_int_insert_position", -1));
                criteriaModel.setBooleans(data.getBoolean("arg_bool_insert_backward"));
            }
            else if (dialogId == DIALOG_ID_INSERT_DATETIME) {
                // Date/time stores integers [source, insertType, position, formatType], strings
                // [custom format] and booleans [backward, fall back to last-modified], with the
                // fallback flag defaulting to true.
                criteriaModel = new RenameCriteriaModel(C.TYPE_RENAME_INSERT_DATETIME);
                criteriaModel.setIntegers(data.getInt("arg_int_datetime_to_use", C.DATETIME_TO_USE_FILE),
                                          data.getInt("arg_int_insert_type", C.INSERT_AT_END),
                                          data.getInt("arg_int_insert_position", -1),
                                          data.getInt("arg_int_datetime_format_type", C.DATETIME_FORMAT_SAMPLE_1));
                criteriaModel.setStrings(data.getString("arg_str_datetime_format_custom"));
                criteriaModel.setBooleans(data.getBoolean("arg_bool_insert_backward"),
                                          data.getBoolean("arg_bool_use_file_last_modified_if_exif_failed", true));
            }
            else if (dialogId == DIALOG_ID_INSERT_PARENT_NAME) {
                // Parent name stores integers [insertType, position] and booleans [backward].
                criteriaModel = new RenameCriteriaModel(C.TYPE_RENAME_INSERT_PARENT_NAME);
                criteriaModel.setIntegers(data.getInt("arg_int_insert_type", C.INSERT_AT_END),
                                          data.getInt("arg_int_insert_position", -1));
                criteriaModel.setBooleans(data.getBoolean("arg_bool_insert_backward"));
            }
            else if (dialogId == DIALOG_ID_INSERT_FILE_SIZE) {
                // File size stores integers [unit, decimals, insertType, position] and booleans
                // [showUnit, backward]; the backward flag is second here, whereas the other insert
                // types keep it first.
                criteriaModel = new RenameCriteriaModel(C.TYPE_RENAME_INSERT_FILE_SIZE);
                criteriaModel.setIntegers(data.getInt("arg_int_size_unit", 2001),
                                          data.getInt("arg_int_decimal_places", 2),
                                          data.getInt("arg_int_insert_type", C.INSERT_AT_END),
                                          data.getInt("arg_int_insert_position", -1));
                criteriaModel.setBooleans(data.getBoolean("arg_bool_show_unit", true),
                                          data.getBoolean("arg_bool_insert_backward"));
            }
            else if (dialogId == DIALOG_ID_INSERT_RANDOM) {
                // Random stores integers [randomType, length, insertType, position] and booleans
                // [forEach, backward]; randomType and length read as 0 when absent, because
                // Bundle.getInt without a default returns 0.
                criteriaModel = new RenameCriteriaModel(C.TYPE_RENAME_INSERT_RANDOM);
                criteriaModel.setIntegers(data.getInt("arg_int_random_type"),
                                          data.getInt("arg_int_input_length"),
                                          data.getInt("arg_int_insert_type", C.INSERT_AT_END),
                                          data.getInt("arg_int_insert_position", -1));
                criteriaModel.setBooleans(data.getBoolean("arg_bool_random_for_each", true),
                                          data.getBoolean("arg_bool_insert_backward"));
            }
            else if (dialogId == DIALOG_ID_EDIT_FILENAME_EXTENSION) {
                // Extension stores integers [operation], which reuses the criteria type constants,
                // and strings [extension text].
                criteriaModel = new RenameCriteriaModel(C.TYPE_RENAME_FILENAME_EXTENSION);
                criteriaModel.setIntegers(data.getInt("arg_int_rename_type", C.TYPE_RENAME_TO_LOWER_CASE));
                criteriaModel.setStrings(data.getString("arg_str_input_1"));
            }

            // Stays null when the dialog id matches none of the editors, in which case nothing is
            // added.
            if (criteriaModel != null) {
                addOrSetCriteriaModel(criteriaModel);
            }
        }
    }

    /**
     * Holds only while the fragment is hosted by RenameWizardActivity; every access to the task
     * model goes through this cast.
     */
    private RenameWizardActivity getRenameWizardActivity() {
        return (RenameWizardActivity) getActivity();
    }

    /**
     * Asks for confirmation, then inserts a copy of each checked criterion directly after its
     * original. Walking the checked positions from last to first keeps the earlier ones valid,
     * since an insert only shifts later indices; this relies on the positions being ascending.
     * Example: checked [1, 3] in A,B,C,D gives A,B,C,D,D' and then A,B,B',C,D,D'. Only the list is
     * changed, so the grid is rebuilt by initLoader() afterwards.
     */
    private void duplicateSelectedItem() {
        Bundle args = new Bundle();
        args.putString("arg_str_title", getString(R.string.Duplicate_selected_items_q));
        args.putString("arg_str_negative_text", getString(R.string.No));
        args.putString("arg_str_positive_text", getString(R.string.Yes));
        ConfirmDialog.newInstance(args).setDialogCallbacks(
                new BaseDialog.Callbacks() {
                    @Override
                    public void onDialogResponse(int dialogId, int whichButton, Bundle data) {
                        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                            List<Integer> checkedPositions = mAdapter.getCheckedItemPositions();

                            for (int i = checkedPositions.size() - 1; i >= 0; i--) {
                                int currentPosition = checkedPositions.get(i);

                                RenameCriteriaModel currentCriteriaModel = mRenameCriteriaModels.get(currentPosition);
                                // The copy takes the original's type, enabled flag and all three
                                // value arrays.
                                RenameCriteriaModel cloneCriteriaModel = new RenameCriteriaModel(currentCriteriaModel.getCriteriaType());
                                cloneCriteriaModel.setEnabled(currentCriteriaModel.isEnabled());
                                cloneCriteriaModel.setStrings(currentCriteriaModel.getStrings());
                                cloneCriteriaModel.setBooleans(currentCriteriaModel.getBooleans());
                                cloneCriteriaModel.setIntegers(currentCriteriaModel.getIntegers());
                                mRenameCriteriaModels.add(currentPosition + 1, cloneCriteriaModel);
                            }

                            // Finishing the mode saves the enlarged list through
                            // onDestroyActionMode before the reload rebuilds the rows.
                            mActionMode.finish();
                            initLoader();
                        }
                    }
                }
        ).show(this, 0);
    }


    /**
     * Applies one of three list choices to every checked row: index 0 flips each row's own state,
     * 1 enables all, and any other index disables all. Both the model and the row's
     * IsStatusEnabled are updated, because getView picks the disabled background from the row
     * field, not from the model.
     */
    private void showToggleEnableDisableDialog() {
        Bundle args = new Bundle();
        args.putString("arg_str_title", getString(R.string.Enable_disable_criteria));
        args.putStringArray("arg_ar_str_items_array", getResources().getStringArray(R.array.toggle_critera_status));

        ListDialog.newInstance(args).setDialogCallbacks(
                new BaseDialog.Callbacks() {
                    @Override
                    public void onDialogResponse(int dialogId, int whichButton, Bundle data) {
                        List<Integer> checkedPositions = mAdapter.getCheckedItemPositions();
                        int count = checkedPositions.size();

                        if (whichButton == 0) {
                            for (int i = 0; i < count; i++) {
                                int currentPosition = checkedPositions.get(i);
                                RenameCriteriaModel currentCriteriaModel = mRenameCriteriaModels.get(currentPosition);
                                currentCriteriaModel.setEnabled(!currentCriteriaModel.isEnabled());
                                mAdapter.getItem(currentPosition).IsStatusEnabled = currentCriteriaModel.isEnabled();
                            }
                        }
                        else {
                            boolean newStatus = (whichButton == 1);

                            for (int i = 0; i < count; i++) {
                                int currentPosition = checkedPositions.get(i);
                                RenameCriteriaModel currentCriteriaModel = mRenameCriteriaModels.get(currentPosition);
                                currentCriteriaModel.setEnabled(newStatus);
                                mAdapter.getItem(currentPosition).IsStatusEnabled = newStatus;
                            }
                        }

                        // No reload is needed because the rows were changed in place; finishing
                        // the mode saves the list.
                        mActionMode.finish();
                        mAdapter.notifyDataSetChanged();
                    }
                }
        ).show(this, 0);
    }

    /**
     * After confirmation, removes each checked criterion from the adapter and from the list at the
     * same position, working from the last checked position to the first so the remaining
     * positions still point at the right items. Example: checked [0, 2] in A,B,C removes C and
     * then A, leaving B.
     */
    private void showConfirmDeleteDialog() {
        Bundle args = new Bundle();
        args.putInt("arg_int_icon", R.drawable.ic_dialog_warning);
        args.putString("arg_str_title", getString(R.string.Delete_selected_items_q));
        args.putString("arg_str_negative_text", getString(R.string.No));
        args.putString("arg_str_positive_text", getString(R.string.Yes));
        ConfirmDialog.newInstance(args).setDialogCallbacks(
                new BaseDialog.Callbacks() {
                    @Override
                    public void onDialogResponse(int dialogId, int whichButton, Bundle data) {
                        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                            List<Integer> checkedPositions = mAdapter.getCheckedItemPositions();

                            for (int i = checkedPositions.size() - 1; i >= 0; i--) {
                                int currentPosition = checkedPositions.get(i);
                                mAdapter.remove(mAdapter.getItem(currentPosition));
                                mRenameCriteriaModels.remove(mRenameCriteriaModels.get(currentPosition));
                            }

                            mActionMode.finish();
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }
        ).show(this, 0);
    }

    /**
     * Fills args with the title, hints and flags each dialog type expects, then shows the dialog
     * with this fragment as callback and dialogId as its id, which onDialogResponse uses for
     * routing. A null args opens an empty dialog; a Bundle from editCheckedItem also carries the
     * stored values. Any exception is logged and no dialog is shown.
     */
    private void showArrangementCriteriaDialog(int dialogId, Bundle args) {
        try {
            BaseDialog dialog = null;

            if (args == null) {
                args = new Bundle();
            }

            switch (dialogId) {
                case DIALOG_ID_ADD_ARRANGEMENT:
                    args.putString("arg_str_title", getString(R.string.Sort_by));
                    args.putStringArray("arg_ar_str_items_array", getResources().getStringArray(R.array.file_arrangements));
                    dialog = ListDialog.newInstance(args);
                    break;
                case DIALOG_ID_ADD_CRITERIA:
                    args.putString("arg_str_title", getString(R.string.Add_rename_criteria));
                    args.putStringArray("arg_ar_str_items_array", getResources().getStringArray(R.array.rename_criteria));
                    dialog = ListDialog.newInstance(args);
                    break;
                case DIALOG_ID_REMOVE_CHARS:
                    args.putString("arg_str_hint_1", getString(R.string.Chars_to_remove));
                    dialog = RemoveCharsDialog.newInstance(args);
                    break;
                case DIALOG_ID_REPLACE_CHARS:
                    args.putString("arg_str_title", getString(R.string.Replace_chars));
                    args.putString("arg_str_hint_1", getString(R.string.Chars_to_replace));
                    args.putString("arg_str_hint_2", getString(R.string.Replace_with));
                    args.putString("arg_str_opt_text", getString(R.string.Match_case));
                    // The replacement field may be left empty, so a replace can also delete the
                    // matched text.
                    args.putBoolean("arg_bool_allow_empty_2", true);
                    args.putBoolean("arg_bool_check_safe_string_1", true);
                    args.putBoolean("arg_bool_check_safe_string_2", true);

                    // Only an empty dialog defaults the option to checked; an edit keeps the
                    // stored flag.
                    if (!args.containsKey("arg_bool_opt_checked")) {
                        args.putBoolean("arg_bool_opt_checked", true);
                    }

                    dialog = MultiInputDialog.newInstance(args);
                    break;
                case DIALOG_ID_NEW_NAME:
                    args.putString("arg_str_title", getString(R.string.New_name));
                    args.putString("arg_str_hint_1", getString(R.string.New_name));
                    // The new name gets its own error text for empty input and the trim-check
                    // flag.
                    args.putString("arg_str_empty_error_text_1", getString(R.string.New_name_cannot_be_empty));
                    args.putBoolean("arg_bool_check_safe_string_1", true);
                    args.putBoolean("arg_bool_trim_check_1", true);
                    dialog = SingleInputDialog.newInstance(args);
                    break;
                case DIALOG_ID_REGULAR_EXPRESSION:
                    args.putString("arg_str_title", getString(R.string.Regular_expression));
                    args.putString("arg_str_hint_1", getString(R.string.Regular_expression));
                    args.putString("arg_str_hint_2", getString(R.string.Replace_with));
                    // The pattern field is flagged for pattern checking, and the replacement may
                    // be empty.
                    args.putBoolean("arg_bool_check_regex_pattern_1", true);
                    args.putBoolean("arg_bool_allow_empty_2", true);
                    args.putBoolean("arg_bool_check_safe_string_2", true);
                    dialog = MultiInputDialog.newInstance(args);
                    break;
                case DIALOG_ID_CHANGE_CASE:
                    args.putString("arg_str_title", getString(R.string.Convert_case));
                    args.putStringArray("arg_ar_str_items_array", getResources().getStringArray(R.array.convert_cases));
                    dialog = ListDialog.newInstance(args);
                    break;
                // The insert and extension dialogs get no extra setup here and receive args
                // unchanged.
                case DIALOG_ID_INSERT_CHARS:
                    dialog = InsertCharsDialog.newInstance(args);
                    break;
                case DIALOG_ID_INSERT_NUMBERS:
                    dialog = InsertNumbersDialog.newInstance(args);
                    break;
                case DIALOG_ID_INSERT_DATETIME:
                    dialog = InsertDatetimeDialog.newInstance(args);
                    break;
                case DIALOG_ID_INSERT_PARENT_NAME:
                    dialog = InsertParentName.newInstance(args);
                    break;
                case DIALOG_ID_INSERT_FILE_SIZE:
                    dialog = InsertSizeDialog.newInstance(args);
                    break;
                case DIALOG_ID_INSERT_RANDOM:
                    dialog = InsertRandomDialog.newInstance(args);
                    break;
                case DIALOG_ID_EDIT_FILENAME_EXTENSION:
                    dialog = EditFilenameExtensionDialog.newInstance(args);
                    break;
            }

            if (dialog != null) {
                dialog.setDialogCallbacks(this).show(this, dialogId);
            }
        }
        catch (Exception e) {
            C.log(e);
        }
    }

    /**
     * Maps the sort picker's index to a sort criterion; an index outside 0 to 7 adds nothing.
     */
    private void addArrangement(int which) {
        switch (which) {
            case 0: // Name ASC
                addOrSetCriteriaModel(new RenameCriteriaModel(C.TYPE_SORT_NAME_ASC));
                break;
            case 1: // Name DESC
                addOrSetCriteriaModel(new RenameCriteriaModel(C.TYPE_SORT_NAME_DESC));
                break;
            case 2: // Name Length ASC
                addOrSetCriteriaModel(new RenameCriteriaModel(C.TYPE_SORT_NAME_LENGTH_ASC));
                break;
            case 3: // Name Length DESC
                addOrSetCriteriaModel(new RenameCriteriaModel(C.TYPE_SORT_NAME_LENGTH_DESC));
                break;
            case 4: // Modified ASC
                addOrSetCriteriaModel(new RenameCriteriaModel(C.TYPE_SORT_MODIFIED_ASC));
                break;
            case 5: // Modified DESC
                addOrSetCriteriaModel(new RenameCriteriaModel(C.TYPE_SORT_MODIFIED_DESC));
                break;
            case 6: // Size ASC
                addOrSetCriteriaModel(new RenameCriteriaModel(C.TYPE_SORT_SIZE_ASC));
                break;
            case 7: // Size DESC
                addOrSetCriteriaModel(new RenameCriteriaModel(C.TYPE_SORT_SIZE_DESC));
                break;
        }
    }

    /**
     * Maps the criteria picker's index to the matching editor, which always opens empty with null
     * args; an index outside 0 to 11 does nothing. Change Case opens a second list rather than an
     * editor.
     */
    private void addCriteria(int which) {
        switch (which) {
            case 0: // Change Case
                showArrangementCriteriaDialog(DIALOG_ID_CHANGE_CASE, null);
                break;
            case 1: // Remove chars
                showArrangementCriteriaDialog(DIALOG_ID_REMOVE_CHARS, null);
                break;
            case 2: // Replace chars
                showArrangementCriteriaDialog(DIALOG_ID_REPLACE_CHARS, null);
                break;
            case 3: // New name
                showArrangementCriteriaDialog(DIALOG_ID_NEW_NAME, null);
                break;
            case 4: // Insert chars
                showArrangementCriteriaDialog(DIALOG_ID_INSERT_CHARS, null);
                break;
            case 5: // Insert numbers
                showArrangementCriteriaDialog(DIALOG_ID_INSERT_NUMBERS, null);
                break;
            case 6: // Insert datetime
                showArrangementCriteriaDialog(DIALOG_ID_INSERT_DATETIME, null);
                break;
            case 7: // Insert parent name
                showArrangementCriteriaDialog(DIALOG_ID_INSERT_PARENT_NAME, null);
                break;
            case 8: // Insert file size
                showArrangementCriteriaDialog(DIALOG_ID_INSERT_FILE_SIZE, null);
                break;
            case 9: // Insert random
                showArrangementCriteriaDialog(DIALOG_ID_INSERT_RANDOM, null);
                break;
            case 10: // Regular expression
                showArrangementCriteriaDialog(DIALOG_ID_REGULAR_EXPRESSION, null);
                break;
            case 11: // Edit filename extension
                showArrangementCriteriaDialog(DIALOG_ID_EDIT_FILENAME_EXTENSION, null);
                break;
        }
    }

    /**
     * Outside an action mode the criterion is appended to both the list and the adapter and saved
     * right away. Inside one it replaces the first checked row, keeping that row's enabled flag,
     * and finishing the mode saves the list through onDestroyActionMode.
     */
    private void addOrSetCriteriaModel(RenameCriteriaModel criteriaModel) {
        if (criteriaModel != null) {
            if (mActionMode == null) {
                mRenameCriteriaModels.add(criteriaModel);
                mAdapter.add(new GridItemModel(getActivity(), criteriaModel));
                saveCriteriaModels();

                // The scroll is posted 300 ms later so it runs after the grid has taken in the
                // added row.
                getGridView().postDelayed(new Runnable() {
                    public void run() {
                        getGridView().smoothScrollToPosition(getGridView().getBottom());
                    }
                }, 300);
            }
            else {
                int position = mAdapter.getCheckedItemPositions().get(0);

                criteriaModel.setEnabled(mRenameCriteriaModels.get(position).isEnabled());
                mRenameCriteriaModels.set(position, criteriaModel);
                // The row is unchecked before it is swapped out, so the replacement is not drawn
                // as checked.
                mAdapter.setItemChecked(position, false, false);
                mAdapter.remove(mAdapter.getItem(position));
                mAdapter.insert(new GridItemModel(getActivity(), criteriaModel), position);
                mActionMode.finish();
            }

            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the editor for the first checked row, prefilled from its stored arrays under the same
     * keys that onDialogResponse reads back. Sort and case criteria reopen their picker lists with
     * empty args. Arrays are read by fixed index, so an array shorter than its type expects
     * throws; the exception is logged and no dialog opens.
     */
    private void editCheckedItem() {
        int position = mAdapter.getCheckedItemPositions().get(0);
        RenameCriteriaModel criteriaModel = mRenameCriteriaModels.get(position);
        Bundle args = new Bundle();

        try {
            switch (criteriaModel.getCriteriaType()) {
                case C.TYPE_SORT_NAME_ASC:
                case C.TYPE_SORT_NAME_DESC:
                case C.TYPE_SORT_NAME_LENGTH_ASC:
                case C.TYPE_SORT_NAME_LENGTH_DESC:
                case C.TYPE_SORT_MODIFIED_ASC:
                case C.TYPE_SORT_MODIFIED_DESC:
                case C.TYPE_SORT_SIZE_ASC:
                case C.TYPE_SORT_SIZE_DESC:
                    showArrangementCriteriaDialog(DIALOG_ID_ADD_ARRANGEMENT, args);
                    break;
                case C.TYPE_RENAME_TO_LOWER_CASE:
                case C.TYPE_RENAME_TO_UPPER_CASE:
                case C.TYPE_RENAME_TO_TITLE_CASE:
                    showArrangementCriteriaDialog(DIALOG_ID_CHANGE_CASE, args);
                    break;
                case C.TYPE_RENAME_REMOVE:
                    // Remove keeps its type at integer 0, with C.CUSTOM passed as the fallback to
                    // getIntegerAt.
                    args.putString("arg_str_input_1", criteriaModel.getStrings()[0]);
                    args.putBoolean("arg_bool_opt_checked", criteriaModel.getBooleans()[0]);
                    args.putInt("arg_int_remove_type", criteriaModel.getIntegerAt(0, C.CUSTOM));
                    showArrangementCriteriaDialog(DIALOG_ID_REMOVE_CHARS, args);
                    break;
                case C.TYPE_RENAME_REPLACE:
                    args.putString("arg_str_input_1", criteriaModel.getStrings()[0]);
                    args.putString("arg_str_input_2", criteriaModel.getStrings()[1]);
                    args.putBoolean("arg_bool_opt_checked", criteriaModel.getBooleans()[0]);
                    showArrangementCriteriaDialog(DIALOG_ID_REPLACE_CHARS, args);
                    break;
                case C.TYPE_RENAME_NEW_NAME:
                    args.putString("arg_str_input_1", criteriaModel.getStringAt(0, ""));
                    showArrangementCriteriaDialog(DIALOG_ID_NEW_NAME, args);
                    break;
                case C.TYPE_RENAME_INSERT_CHARS:
                    args.putString("arg_str_input_1", criteriaModel.getStrings()[0]);
                    args.putInt("arg_int_insert_type", criteriaModel.getIntegers()[0]);
                    args.putInt("arg_int_insert_position", criteriaModel.getIntegers()[1]);
                    args.putBoolean("arg_bool_insert_backward", criteriaModel.getBooleanAt(0, false));
                    showArrangementCriteriaDialog(DIALOG_ID_INSERT_CHARS, args);
                    break;
                case C.TYPE_RENAME_INSERT_NUMBERS:
                    args.putInt("arg_int_input_numbers", criteriaModel.getIntegers()[0]);
                    args.putInt("arg_int_input_length", criteriaModel.getIntegers()[1]);
                    args.putInt("arg_int_auto_number_type", criteriaModel.getIntegers()[2]);
                    args.putInt("arg_int_auto_number_offset", criteriaModel.getIntegers()[3]);
                    args.putInt("arg_int_insert_type", criteriaModel.getIntegers()[4]);
                    args.putInt("arg_int_insert_position", criteriaModel.getIntegers()[5]);
                    args.putBoolean("arg_bool_insert_backward", criteriaModel.getBooleanAt(0, false));
                    showArrangementCriteriaDialog(DIALOG_ID_INSERT_NUMBERS, args);
                    break;
                case C.TYPE_RENAME_INSERT_DATETIME:
                    args.putInt("arg_int_datetime_to_use", criteriaModel.getIntegers()[0]);
                    args.putInt("arg_int_insert_type", criteriaModel.getIntegers()[1]);
                    args.putInt("arg_int_insert_position", criteriaModel.getIntegers()[2]);
                    args.putInt("arg_int_datetime_format_type", criteriaModel.getIntegers()[3]);
                    args.putString("arg_str_datetime_format_custom", criteriaModel.getStrings()[0]);
                    args.putBoolean("arg_bool_insert_backward", criteriaModel.getBooleanAt(0, false));
                    args.putBoolean("arg_bool_use_file_last_modified_if_exif_failed", criteriaModel.getBooleanAt(1, true));
                    showArrangementCriteriaDialog(DIALOG_ID_INSERT_DATETIME, args);
                    break;
                case C.TYPE_RENAME_INSERT_PARENT_NAME:
                    args.putInt("arg_int_insert_type", criteriaModel.getIntegers()[0]);
                    args.putInt("arg_int_insert_position", criteriaModel.getIntegers()[1]);
                    args.putBoolean("arg_bool_insert_backward", criteriaModel.getBooleans()[0]);
                    showArrangementCriteriaDialog(DIALOG_ID_INSERT_PARENT_NAME, args);
                    break;
                case C.TYPE_RENAME_INSERT_FILE_SIZE:
                    args.putInt("arg_int_size_unit", criteriaModel.getIntegers()[0]);
                    args.putInt("arg_int_decimal_places", criteriaModel.getIntegers()[1]);
                    args.putInt("arg_int_insert_type", criteriaModel.getIntegers()[2]);
                    args.putInt("arg_int_insert_position", criteriaModel.getIntegers()[3]);
                    args.putBoolean("arg_bool_show_unit", criteriaModel.getBooleans()[0]);
                    args.putBoolean("arg_bool_insert_backward", criteriaModel.getBooleans()[1]);
                    showArrangementCriteriaDialog(DIALOG_ID_INSERT_FILE_SIZE, args);
                    break;
                case C.TYPE_RENAME_INSERT_RANDOM:
                    args.putInt("arg_int_random_type", criteriaModel.getIntegers()[0]);
                    args.putInt("arg_int_input_length", criteriaModel.getIntegers()[1]);
                    args.putInt("arg_int_insert_type", criteriaModel.getIntegers()[2]);
                    args.putInt("arg_int_insert_position", criteriaModel.getIntegers()[3]);
                    args.putBoolean("arg_bool_random_for_each", criteriaModel.getBooleans()[0]);
                    args.putBoolean("arg_bool_insert_backward", criteriaModel.getBooleans()[1]);
                    showArrangementCriteriaDialog(DIALOG_ID_INSERT_RANDOM, args);
                    break;
                case C.TYPE_RENAME_REGULAR_EXPRESSION:
                    args.putString("arg_str_title", getString(R.string.Regular_expression));
                    args.putString("arg_str_hint_1", getString(R.string.Regular_expression));
                    args.putString("arg_str_hint_2", getString(R.string.Replace_with));
                    args.putString("arg_str_input_1", criteriaModel.getStrings()[0]);
                    args.putString("arg_str_input_2", criteriaModel.getStrings()[1]);
                    showArrangementCriteriaDialog(DIALOG_ID_REGULAR_EXPRESSION, args);
                    break;
                case C.TYPE_RENAME_FILENAME_EXTENSION:
                    args.putString("arg_str_input_1", criteriaModel.getStrings()[0]);
                    args.putInt("arg_int_rename_type", criteriaModel.getIntegers()[0]);
                    showArrangementCriteriaDialog(DIALOG_ID_EDIT_FILENAME_EXTENSION, args);
                    break;
            }
        }
        catch (Exception e) {
            C.log(e);
        }
    }

    /**
     * Moves every checked row one step up or down, swapping it with its neighbour in both the list
     * and the adapter, and keeps it checked at its new index. The tests currentPosition > i and
     * currentPosition < count - i - 1 stop a block of checked rows already packed against the top
     * or bottom, and assume the checked positions are ascending. Up with [0, 1, 3]: rows 0 and 1
     * stay and 3 swaps with 2. Down with 5 rows and [2, 4]: row 4 stays and 2 swaps with 3.
     */
    private void moveCheckedItem(boolean up) {
        List<Integer> checkedPositions = mAdapter.getCheckedItemPositions();
        int checkedItemsCount = checkedPositions.size();
        boolean dataChanged = false;

        // Adapter notifications are turned off while rows are removed and inserted, and a single
        // notifyDataSetChanged runs at the end if anything moved.
        mAdapter.setNotifyOnChange(false);

        if (up) {
            for (int i = 0; i < checkedItemsCount; i++) {
                int currentPosition = checkedPositions.get(i);

                if (currentPosition > i) {
                    int oldPosition = currentPosition - 1;

                    RenameCriteriaModel oldCriteriaModel = mRenameCriteriaModels.get(oldPosition);
                    RenameCriteriaModel newCriteriaModel = mRenameCriteriaModels.get(currentPosition);
                    mRenameCriteriaModels.set(oldPosition, newCriteriaModel);
                    mRenameCriteriaModels.set(currentPosition, oldCriteriaModel);

                    // The animation runs only where C.isApiHC() holds. The last argument is true
                    // when the next checked row sits directly below, so the view at
                    // currentPosition gets the same slide as the moving row.
                    if (C.isApiHC()) {
                        animateMovingItem(oldPosition, currentPosition, R.anim.slide_up, R.anim.slide_in_down,
                                ((i + 1) < checkedItemsCount && (checkedPositions.get(i + 1) == (currentPosition + 1))));
                    }

                    mAdapter.remove(mAdapter.getItem(currentPosition));
                    mAdapter.insert(new GridItemModel(getActivity(), newCriteriaModel), oldPosition);
                    // The moved row is a fresh GridItemModel, so it is checked again at its new
                    // index; its old index now holds the displaced neighbour.
                    mAdapter.setItemChecked(currentPosition - 1, true, false);
                    dataChanged = true;
                }
            }
        }
        else {
            // For moves down, the checked positions are walked from last to first, so a lower row
            // moves out before the row above it takes its place.
            int gridItemCount = mAdapter.getCount();

            for (int i = 0; i < checkedItemsCount; i++) {
                int currentPosition = checkedPositions.get(checkedItemsCount - i - 1);

                if (currentPosition < (gridItemCount - i - 1)) {
                    if ((currentPosition + 1) < gridItemCount) {
                        int oldPosition = currentPosition + 1;

                        RenameCriteriaModel oldCriteriaModel = mRenameCriteriaModels.get(oldPosition);
                        RenameCriteriaModel newCriteriaModel = mRenameCriteriaModels.get(currentPosition);
                        mRenameCriteriaModels.set(oldPosition, newCriteriaModel);
                        mRenameCriteriaModels.set(currentPosition, oldCriteriaModel);

                        if (C.isApiHC()) {
                            animateMovingItem(oldPosition, currentPosition, R.anim.slide_down, R.anim.slide_in_up,
                                    ((i + 1) < checkedItemsCount && (checkedPositions.get(checkedItemsCount - (i + 1) - 1) == (currentPosition - 1))));
                        }

                        mAdapter.remove(mAdapter.getItem(currentPosition));
                        mAdapter.insert(new GridItemModel(getActivity(), newCriteriaModel), oldPosition);
                        mAdapter.setItemChecked(currentPosition + 1, true, false);
                        dataChanged = true;
                    }
                }
            }
        }

        if (dataChanged) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Starts slide animations on the on-screen views for the two swapped positions. Child views
     * are indexed from the first visible position, and a view is animated only if the position
     * stored in its R.id.gridItem_Selector tag by getView matches, so a recycled view now showing
     * another row is left alone. The moving row gets oldAnimResId; the other gets newAnimResId, or
     * oldAnimResId when isAdjacent. Failures are logged, including a view without that tag.
     */
    private void animateMovingItem(int oldPosition, int newPosition, int oldAnimResId, int newAnimResId, boolean isAdjacent) {
        try {
            int firstVisibleItem = getGridView().getFirstVisiblePosition();
            View oldItemView = getGridView().getChildAt(oldPosition - firstVisibleItem);
            View newItemView = getGridView().getChildAt(newPosition - firstVisibleItem);

            if ((oldItemView != null) && (((Integer) oldItemView.getTag(R.id.gridItem_Selector)) == oldPosition)) {
                oldItemView.startAnimation(AnimationUtils.loadAnimation(getActivity(), oldAnimResId));
            }

            if ((newItemView != null) && (((Integer) newItemView.getTag(R.id.gridItem_Selector)) == newPosition)) {
                if (isAdjacent) {
                    newItemView.startAnimation(AnimationUtils.loadAnimation(getActivity(), oldAnimResId));
                }
                else {
                    newItemView.startAnimation(AnimationUtils.loadAnimation(getActivity(), newAnimResId));
                }
            }
        }
        catch (Exception e) {
            C.log(e);
        }
    }

    /**
     * Hands the current list to the task model through a raw ArrayList cast.
     */
    private void saveCriteriaModels() {
        getRenameWizardActivity().getRenameTaskModel().setRenameCriteriaModels((ArrayList) mRenameCriteriaModels);
    }

    /**
     * Runs initLoader() after delayMillis through a Handler created on the calling thread's
     * looper.
     */
    private void initLoader(int delayMillis) {
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initLoader();
            }
        }, delayMillis);
    }

    /**
     * Passes the current list to the loader. Loader 0 is restarted if it exists, so a new
     * MyListLoader reads the latest list; on the first call it is created instead. Errors are
     * logged.
     */
    private void initLoader() {
        try {
            LoaderManager lm = getLoaderManager();
            Bundle args = new Bundle();
            args.putParcelableArrayList(MyListLoader.ARG_LS_RENAME_CRITERIA_MODELS, (ArrayList) mRenameCriteriaModels);

            if (lm.getLoader(0) != null) {
                lm.restartLoader(0, args, this);
            }
            else {
                lm.initLoader(0, args, this);
            }
        }
        catch (Exception e) {
            C.log(e);
        }
    }

    /**
     * Stops loader 0 if it exists without destroying it, so a later initLoader() restarts it.
     */
    private void stopLoader() {
        Loader<List<GridItemModel>> loader = getLoaderManager().getLoader(0);

        if (loader != null) {
            loader.stopLoading();
        }
    }

    /**
     * Creates the adapter and ties the action mode to the checked count: the first checked row
     * starts the mode, each change sets the title to the count and shows the single-item group
     * only when exactly one row is checked, and unchecking the last row finishes the mode.
     */
    private void initAdapter() {
        mAdapter = new MyArrayAdapter(getActivity());
        mAdapter.setCallbacksListener(new BaseArrayAdapter.Callbacks() {
            @Override
            public void onDataSetChangedListener() {
                int checkedItemCount = mAdapter.getCheckedItemPositions().size();

                if (checkedItemCount > 0) {
                    // mActionMode is filled by MyActionMode.onCreateActionMode during this start
                    // call, and setTitle below relies on that.
                    if (mActionMode == null) {
                        ((ActionBarActivity) getActivity()).startSupportActionMode(mDefaultActionMode);
                    }

                    mActionMode.setTitle(String.valueOf(checkedItemCount));
                    mActionMode.getMenu().setGroupVisible(R.id.menuGroup_Action_CriteriaBuilder_ShowOnSingle, (checkedItemCount == 1));
                }
                else if (mActionMode != null) {
                    mActionMode.finish();
                }
            }
        });
    }

    /**
     * Callback for the contextual bar shown while rows are checked; it controls when mActionMode
     * is set and cleared.
     */
    private class MyActionMode implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Stored before the menu is built so the adapter callback can use it right after
            // startSupportActionMode returns.
            mActionMode = mode;
            // Inflates the shared wizard_criteria menu and shows only the builder's action group;
            // the single-item group stays hidden until the adapter callback finds exactly one row
            // checked.
            mode.getMenuInflater().inflate(R.menu.wizard_criteria, menu);
            menu.setGroupVisible(R.id.menuGroup_Normal_CriteriaBuilder, false);
            menu.setGroupVisible(R.id.menuGroup_Action_CriteriaBuilder, true);
            menu.setGroupVisible(R.id.menuGroup_Action_CriteriaBuilder_ShowOnSingle, false);
            menu.setGroupVisible(R.id.menuGroup_Normal_CriteriaPreview, false);
            return true;
        }

        /**
         * Returns false because the menu needs no refresh here; visibility is set in
         * onCreateActionMode and by the adapter callback.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        /**
         * Each action works on the adapter's current checked positions; the delete, duplicate and
         * enable/disable actions open a dialog first and act only in its callback.
         */
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = true;

            switch (item.getItemId()) {
                case R.id.action_delete:
                    showConfirmDeleteDialog();
                    break;
                case R.id.action_select_all:
                    mAdapter.setAllItemsChecked(true, true);
                    break;
                case R.id.action_up:
                    moveCheckedItem(true);
                    break;
                case R.id.action_down:
                    moveCheckedItem(false);
                    break;
                case R.id.action_duplicate:
                    duplicateSelectedItem();
                    break;
                case R.id.action_enable_disable:
                    showToggleEnableDisableDialog();
                    break;
                case R.id.action_edit:
                    editCheckedItem();
                    break;
                default:
                    handled = false;
                    break;
            }

            return handled;
        }

        /**
         * Every way out of the mode ends here. mActionMode is cleared first, so if unchecking
         * fires the adapter callback, it sees no mode and does not finish again. The list is then
         * saved, which is where moves, toggles, deletes, duplicates and edits made during the mode
         * reach the task model.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mActionMode = null;
            saveCriteriaModels();
            mAdapter.setAllItemsChecked(false, true);
        }
    }

    /**
     * Array adapter for the criteria rows, with multi-select support from its base class; the
     * elevation and translation Z are read once as pixel sizes.
     */
    public static class MyArrayAdapter extends BaseMultiSelectArrayAdapter<GridItemModel> {

        private final int mElevation;
        private final int mTranslationZ;

        public MyArrayAdapter(Context context) {
            super(context);
            mElevation = context.getResources().getDimensionPixelSize(R.dimen.vc_elevation);
            mTranslationZ = context.getResources().getDimensionPixelSize(R.dimen.vc_translation_z);
        }

        /**
         * Set data
         *
         * @param objects The data
         */
        public void setData(List<GridItemModel> objects) {
            // Replaces all rows with the given list; null leaves the adapter empty.
            clear();

            if (objects != null) {
                for (GridItemModel d : objects) {
                    add(d);
                }
            }
        }

        /**
         * Reuses a supplied row view and its ViewHolder; otherwise it inflates view_grid_item_1
         * and sets up the two-line description, the elevation and the selector click listener
         * once. The row number is position + 1, so position 0 reads "1. " followed by the
         * criterion name. The position is stored in the selector's tag for click handling and in
         * the row's tag for animateMovingItem.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GridItemModel item = getItem(position);
            ViewHolder holder;

            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            }
            else {
                convertView = getLayoutInflater().inflate(R.layout.view_grid_item_1, parent, false);
                holder = new ViewHolder(convertView, R.id.gridItem_Title1, R.id.gridItem_Title2,
                                        R.id.gridItem_Selector);
                holder.Selector.setOnClickListener(this);
                holder.Description.setMaxLines(2);
                holder.Description.setLines(2);
                holder.Description.setSingleLine(false);
                holder.Description.setPadding(0, 0, 0, 8);
                ViewCompat.setElevation(holder.Root, mElevation);
                convertView.setTag(holder);
            }

            holder.Name.setText(String.valueOf(position + 1) + ". " + item.CriteriaName);
            holder.Description.setText(item.CriteriaDescription);
            /* Tag is used when item is clicked */
            holder.Selector.setTag(R.id.gridItem_Selector, position);
            holder.Selector.setChecked(item.isChecked());
            convertView.setTag(R.id.gridItem_Selector, position);

            // Background priority: a checked row is highlighted and raised even if disabled,
            // otherwise a disabled row gets the disabled background. Both unchecked cases reset
            // translation Z because views are recycled.
            if (item.isChecked()) {
                convertView.setBackgroundResource(R.drawable.grid_item_activated);
                ViewCompat.setTranslationZ(holder.Root, mTranslationZ);
            }
            else if (!item.IsStatusEnabled) {
                convertView.setBackgroundResource(R.drawable.grid_item_disabled);
                ViewCompat.setTranslationZ(holder.Root, 0);
            }
            else {
                convertView.setBackgroundResource(R.drawable.grid_item);
                ViewCompat.setTranslationZ(holder.Root, 0);
            }

            // Asks for a new layout pass so the description is measured again with its new text.
            holder.Description.requestLayout();
            return convertView;
        }

        /**
         * Caches the four child views of a row, so getView looks them up only once per inflated
         * view.
         */
        private final class ViewHolder {
            public RelativeLayout Root;
            public TextView Name;
            public TextView Description;
            public CheckBox Selector;

            public ViewHolder(View view, int titleId, int subTitleId, int selectorId) {
                Root = (RelativeLayout) view.findViewById(R.id.gridItem_Root);
                Name = (TextView) view.findViewById(titleId);
                Description = (TextView) view.findViewById(subTitleId);
                Selector = (CheckBox) view.findViewById(selectorId);
            }
        }
    }

    /**
     * Builds the row models from the criteria list on a background thread. A criterion whose
     * GridItemModel constructor throws is logged and skipped, and the load is marked as failed;
     * the survivors are kept in mLoadedCriteriaModels in row order, so the fragment can replace
     * its list with them.
     */
    public static class MyListLoader extends BaseAsyncTaskLoader<List<GridItemModel>> {

        public static final String ARG_LS_RENAME_CRITERIA_MODELS = "arg_ls_rename_criteria_models";

        private List<RenameCriteriaModel> mRenameCriteriaModels;
        private List<RenameCriteriaModel> mLoadedCriteriaModels;
        private boolean mHasError;

        public MyListLoader(Context context, Bundle args) {
            super(context, args);

            // The error flag lives per instance, and each restart makes a new loader through
            // onCreateLoader, so every load starts with it false.
            mHasError = false;
            mRenameCriteriaModels = args.getParcelableArrayList(ARG_LS_RENAME_CRITERIA_MODELS);
        }

        @Override
        public List<GridItemModel> loadInBackground() {
            // Both output lists are rebuilt on each run, so rows and loaded criteria stay
            // index-aligned.
            List<GridItemModel> gridItemModels = new ArrayList<GridItemModel>();
            mLoadedCriteriaModels = new ArrayList<RenameCriteriaModel>();

            for (RenameCriteriaModel r : mRenameCriteriaModels) {
                try {
                    // The constructor runs the per-type description code, which throws when a
                    // criterion's arrays are too short for its type.
                    GridItemModel gridItemModel = new GridItemModel(getContext(), r);
                    gridItemModels.add(gridItemModel);
                    mLoadedCriteriaModels.add(r);
                }
                catch (Exception e) {
                    C.log(e);
                    mHasError = true;
                }
            }

            return gridItemModels;
        }

        public boolean hasError() {
            return mHasError;
        }

        public List<RenameCriteriaModel> getLoadedCriteriaModels() {
            return mLoadedCriteriaModels;
        }
    }

    /**
     * Model class
     */
    public static class GridItemModel extends BaseGridItemModel {

        /**
         * Display fields read by MyArrayAdapter.getView; IsStatusEnabled is also changed in place
         * by the enable/disable dialog.
         */
        public String CriteriaName;
        public String CriteriaDescription;
        public boolean IsStatusEnabled;

        /**
         * Derives the title and description from the criteria type. All sort types share the Sort
         * by title and differ only in description, and the insert types go through
         * getInsertAtDescription. A type that matches no case leaves criteriaNameResId at -1 and
         * falls back to Untitled with "-" as the description.
         */
        public GridItemModel(Context context, RenameCriteriaModel criteriaModel) {
            int criteriaNameResId = -1;
            IsStatusEnabled = criteriaModel.isEnabled();

            switch (criteriaModel.getCriteriaType()) {
                case C.TYPE_SORT_NAME_ASC:
                    criteriaNameResId = R.string.Sort_by;
                    CriteriaDescription = context.getString(R.string.Sort_by_name_asc);
                    break;
                case C.TYPE_SORT_NAME_DESC:
                    criteriaNameResId = R.string.Sort_by;
                    CriteriaDescription = context.getString(R.string.Sort_by_name_desc);
                    break;
                case C.TYPE_SORT_NAME_LENGTH_ASC:
                    criteriaNameResId = R.string.Sort_by;
                    CriteriaDescription = context.getString(R.string.Sort_by_name_length_asc);
                    break;
                case C.TYPE_SORT_NAME_LENGTH_DESC:
                    criteriaNameResId = R.string.Sort_by;
                    CriteriaDescription = context.getString(R.string.Sort_by_name_length_desc);
                    break;
                case C.TYPE_SORT_MODIFIED_ASC:
                    criteriaNameResId = R.string.Sort_by;
                    CriteriaDescription = context.getString(R.string.Sort_by_modified_asc);
                    break;
                case C.TYPE_SORT_MODIFIED_DESC:
                    criteriaNameResId = R.string.Sort_by;
                    CriteriaDescription = context.getString(R.string.Sort_by_modified_desc);
                    break;
                case C.TYPE_SORT_SIZE_ASC:
                    criteriaNameResId = R.string.Sort_by;
                    CriteriaDescription = context.getString(R.string.Sort_by_file_size_asc);
                    break;
                case C.TYPE_SORT_SIZE_DESC:
                    criteriaNameResId = R.string.Sort_by;
                    CriteriaDescription = context.getString(R.string.Sort_by_file_size_desc);
                    break;
                case C.TYPE_RENAME_NEW_NAME:
                    criteriaNameResId = R.string.New_name;
                    CriteriaDescription = context.getString(R.string.Set_name_to_x, criteriaModel.getStrings()[0]);
                    break;
                case C.TYPE_RENAME_TO_LOWER_CASE:
                    criteriaNameResId = R.string.To_lower_case;
                    CriteriaDescription = context.getString(R.string.Convert_chars_to_lower_case);
                    break;
                case C.TYPE_RENAME_TO_UPPER_CASE:
                    criteriaNameResId = R.string.To_upper_case;
                    CriteriaDescription = context.getString(R.string.Convert_chars_to_upper_case);
                    break;
                case C.TYPE_RENAME_TO_TITLE_CASE:
                    criteriaNameResId = R.string.To_title_case;
                    CriteriaDescription = context.getString(R.string.Convert_chars_to_title_case);
                    break;
                case C.TYPE_RENAME_REMOVE:
                    criteriaNameResId = R.string.Remove_chars;
                    CriteriaDescription = getRemoveCharsDescription(context, criteriaModel);
                    break;
                case C.TYPE_RENAME_REGULAR_EXPRESSION:
                    criteriaNameResId = R.string.Regular_expression;
                    CriteriaDescription = context.getString(R.string.Replace_pattern_x_with_x,
                                                            criteriaModel.getStrings()[0],
                                                            criteriaModel.getStrings()[1]);
                    break;
                case C.TYPE_RENAME_REPLACE:
                    criteriaNameResId = R.string.Replace_chars;
                    CriteriaDescription = context.getString((criteriaModel.getBooleans()[0]) ?
                                    R.string.Replace_chars_x_with_x_case_sensitive :
                                    R.string.Replace_chars_x_with_x_case_insensitive,
                                    criteriaModel.getStrings()[0], criteriaModel.getStrings()[1]);
                    break;
                case C.TYPE_RENAME_INSERT_CHARS:
                    criteriaNameResId = R.string.Insert_chars;
                    CriteriaDescription = getInsertAtDescription(context, criteriaModel);
                    break;
                case C.TYPE_RENAME_INSERT_NUMBERS:
                    criteriaNameResId = R.string.Insert_numbers;
                    CriteriaDescription = getInsertAtDescription(context, criteriaModel);
                    break;
                case C.TYPE_RENAME_INSERT_DATETIME:
                    criteriaNameResId = R.string.Insert_datetime;
                    CriteriaDescription = getInsertAtDescription(context, criteriaModel);
                    break;
                case C.TYPE_RENAME_INSERT_PARENT_NAME:
                    criteriaNameResId = R.string.Insert_parent_name;
                    CriteriaDescription = getInsertAtDescription(context, criteriaModel);
                    break;
                case C.TYPE_RENAME_INSERT_FILE_SIZE:
                    criteriaNameResId = R.string.Insert_file_size;
                    CriteriaDescription = getInsertAtDescription(context, criteriaModel);
                    break;
                case C.TYPE_RENAME_INSERT_RANDOM:
                    criteriaNameResId = R.string.Insert_random;
                    CriteriaDescription = getInsertAtDescription(context, criteriaModel);
                    break;
                case C.TYPE_RENAME_FILENAME_EXTENSION:
                    criteriaNameResId = R.string.Edit_filename_extension;
                    CriteriaDescription = getEditFilenameExtensionDescription(context, criteriaModel);
                    break;
            }

            // -1 marks that no case matched, since Android resource ids are positive.
            if (criteriaNameResId > -1) {
                CriteriaName = context.getString(criteriaNameResId);
            }
            else {
                CriteriaName = context.getString(R.string.Untitled);
                CriteriaDescription = "-";
            }
        }

        /**
         * A type of C.CUSTOM shows the stored characters, with booleans[0] choosing the
         * case-sensitive or case-insensitive wording. Any other type, including the -1 fallback
         * passed to getIntegerAt, shows Remove all.
         */
        public static String getRemoveCharsDescription(Context context, RenameCriteriaModel criteriaModel) {
            String description;
            int removeType = criteriaModel.getIntegerAt(0, -1);

            if (removeType == C.CUSTOM) {
                description = context.getString((criteriaModel.getBooleans()[0]) ?
                                R.string.Remove_chars_x_case_sensitive :
                                R.string.Remove_chars_x_case_insensitive,
                                criteriaModel.getStrings()[0]);
            }
            else {
                description = context.getString(R.string.Remove_all);
            }

            return description;
        }

        /**
         * Builds the description for each insert type from its fixed array layout. The insert
         * type, custom position and backward flag sit at different indices for each type, and
         * those indices must match the order onDialogResponse writes. Any other type returns an
         * empty string.
         */
        public static String getInsertAtDescription(Context context, RenameCriteriaModel criteriaModel) {
            String description = "";
            if (criteriaModel.getCriteriaType() == C.TYPE_RENAME_INSERT_CHARS) {
                String insertAtDesc = insertAtDesc(context, criteriaModel.getIntegers()[0],
                        criteriaModel.getIntegerAt(1, 0), criteriaModel.getBooleanAt(0, false));
                description = context.getString(R.string.Insert_char_x_at_x,
                        criteriaModel.getStrings()[0], insertAtDesc);
            }
            else if (criteriaModel.getCriteriaType() == C.TYPE_RENAME_INSERT_NUMBERS) {
                String insertAtDesc = insertAtDesc(context, criteriaModel.getIntegers()[4],
                        criteriaModel.getIntegerAt(5, 0), criteriaModel.getBooleanAt(0, false));
                // Pads the start number with zeros to the stored length: length 3 and number 7
                // give "007", and length 1 shows the number as is.
                String numString = String.format(Locale.US, "%0" + criteriaModel.getIntegers()[1] + "d",
                                                 criteriaModel.getIntegers()[0]);

                // The auto number type picks the increment or decrement wording, with the step
                // taken from integers[3]; any other type shows the number alone.
                if (criteriaModel.getIntegers()[2] == C.AUTO_INCREMENT) {
                    description = context.getString(R.string.Insert_number_x_at_x_with_increment_of_x, numString,
                            insertAtDesc, criteriaModel.getIntegers()[3]);
                }
                else if (criteriaModel.getIntegers()[2] == C.AUTO_DECREMENT) {
                    description = context.getString(R.string.Insert_number_x_at_x_with_decrement_of_x, numString,
                            insertAtDesc, criteriaModel.getIntegers()[3]);
                }
                else {
                    description = context.getString(R.string.Insert_number_x_at_x, numString, insertAtDesc);
                }
            }
            else if (criteriaModel.getCriteriaType() == C.TYPE_RENAME_INSERT_DATETIME) {
                String insertAtDesc = insertAtDesc(context, criteriaModel.getIntegers()[1],
                        criteriaModel.getIntegerAt(2, 0), criteriaModel.getBooleanAt(0, false));
                String datetimeToUse;

                // Any source other than system or EXIF falls back to the file/folder wording.
                switch (criteriaModel.getIntegers()[0]) {
                    case C.DATETIME_TO_USE_SYSTEM:
                        datetimeToUse = context.getString(R.string.datetime_to_use_system).toLowerCase(Locale.US);
                        break;
                    case C.DATETIME_TO_USE_EXIF:
                        datetimeToUse = context.getString(R.string.datetime_to_use_exif).toLowerCase(Locale.US);
                        break;
                    default:
                        datetimeToUse = context.getString(R.string.datetime_to_use_file_folder).toLowerCase(Locale.US);
                        break;
                }

                String datetimeFormat;

                // Only the custom type shows the stored format string; any value other than
                // SAMPLE_2 or custom shows dd-MM-yyyy.
                switch (criteriaModel.getIntegers()[3]) {
                    case C.DATETIME_FORMAT_SAMPLE_2:
                        datetimeFormat = "yyyy-MM-dd";
                        break;
                    case C.DATETIME_FORMAT_CUSTOM:
                        datetimeFormat = criteriaModel.getStrings()[0];
                        break;
                    default:
                        datetimeFormat = "dd-MM-yyyy";
                        break;
                }

                int resId;
                // The last-modified fallback wording is used only with the EXIF source, with true
                // passed as the fallback for booleans[1].
                boolean useFileLastModifiedIfExifFailed = (criteriaModel.getIntegers()[0]
                        == C.DATETIME_TO_USE_EXIF) && criteriaModel.getBooleanAt(1, true);

                if (useFileLastModifiedIfExifFailed) {
                    resId = R.string.Insert_datetime_at_x_using_x_with_format_of_x_use_file_last_modified_if_exif_failed;
                }
                else {
                    resId = R.string.Insert_datetime_at_x_using_x_with_format_of_x;
                }

                description = context.getString(resId, insertAtDesc, datetimeToUse, datetimeFormat);
            }
            else if (criteriaModel.getCriteriaType() == C.TYPE_RENAME_INSERT_PARENT_NAME) {
                String insertAtDesc = insertAtDesc(context, criteriaModel.getIntegers()[0],
                                                   criteriaModel.getIntegerAt(1, 0), criteriaModel.getBooleanAt(0, false));
                description = context.getString(R.string.Insert_char_parent_name_at_x, insertAtDesc);
            }
            else if (criteriaModel.getCriteriaType() == C.TYPE_RENAME_INSERT_FILE_SIZE) {
                // For file size, booleans[0] is show-unit and booleans[1] is backward, the reverse
                // of the other insert types.
                int resId = (criteriaModel.getBooleanAt(0, true)) ?
                        R.string.Insert_file_size_with_format_x_decimal_x_at_x_show_unit :
                        R.string.Insert_file_size_with_format_x_decimal_x_at_x_hide_unit;
                String sizeUnit;

                // Values 1 to 4 name a fixed unit; any other value shows the localized Auto label.
                switch (criteriaModel.getIntegers()[0]) {
                    case 1:
                        sizeUnit = "Bytes";
                        break;
                    case 2:
                        sizeUnit = "KB";
                        break;
                    case 3:
                        sizeUnit = "MB";
                        break;
                    case 4:
                        sizeUnit = "GB";
                        break;
                    default:
                        sizeUnit = context.getString(R.string.Auto);
                        break;
                }

                // The custom position fallback here is 2, while the other insert types pass 0.
                String insertAtDesc = insertAtDesc(context, criteriaModel.getIntegers()[2],
                        criteriaModel.getIntegerAt(3, 2), criteriaModel.getBooleanAt(1, false));
                description = context.getString(resId, sizeUnit, criteriaModel.getIntegers()[1], insertAtDesc);
            }
            else if (criteriaModel.getCriteriaType() == C.TYPE_RENAME_INSERT_RANDOM) {
                String randomCriteria;

                // Values other than 1, 2 and 3 show the Chars label.
                switch (criteriaModel.getIntegers()[0]) {
                    case 1:
                        randomCriteria = context.getString(R.string.Chars_mixed_case);
                        break;
                    case 2:
                        randomCriteria = context.getString(R.string.Numbers);
                        break;
                    case 3:
                        randomCriteria = context.getString(R.string.All);
                        break;
                    default:
                        randomCriteria = context.getString(R.string.Chars);
                        break;
                }

                int resId;

                // booleans[0] selects the "for each" wording, matching the forEach flag written by
                // onDialogResponse.
                if (criteriaModel.getBooleans()[0]) {
                    resId = R.string.Insert_random_x_with_length_of_x_for_each_at_x;
                }
                else {
                    resId = R.string.Insert_random_x_with_length_of_x_at_x;
                }

                String insertAtDesc = insertAtDesc(context, criteriaModel.getIntegers()[2],
                        criteriaModel.getIntegers()[3], criteriaModel.getBooleans()[1]);
                description = context.getString(resId, randomCriteria, criteriaModel.getIntegers()[1], insertAtDesc);
            }

            return description;
        }

        /**
         * Turns a position setting into text: begin gives the lowercased begin label, custom gives
         * the number plus the backward suffix when set, and any other value gives the lowercased
         * end label. Example: custom, 3, backward gives "3 " followed by the from_backward string.
         */
        private static String insertAtDesc(Context context, int posType, int customPos, boolean insertBackward) {
            String insertAtDesc;

            if (posType == C.INSERT_AT_BEGIN) {
                insertAtDesc = context.getString(R.string.Begin_of_name).toLowerCase(Locale.US);
            }
            else if (posType == C.INSERT_AT_CUSTOM) {
                insertAtDesc = String.valueOf(customPos);

                if (insertBackward) {
                    insertAtDesc += " " + context.getString(R.string.from_backward);
                }
            }
            else {
                insertAtDesc = context.getString(R.string.End_of_name).toLowerCase(Locale.US);
            }

            return insertAtDesc;
        }

        /**
         * integers[0] reuses the criteria type constants as the operation: upper case, a new
         * extension taken from strings[0], or, for any other value, lower case, which is also the
         * default onDialogResponse stores.
         */
        public static String getEditFilenameExtensionDescription(Context context, RenameCriteriaModel criteriaModel) {
            String description;

            switch (criteriaModel.getIntegers()[0]) {
                case C.TYPE_RENAME_TO_UPPER_CASE:
                    description = context.getString(R.string.Convert_chars_to_upper_case);
                    break;
                case C.TYPE_RENAME_NEW_NAME:
                    description = context.getString(R.string.Set_filename_extension_to_x, criteriaModel.getStrings()[0]);
                    break;
                default:
                    description = context.getString(R.string.Convert_chars_to_lower_case);
                    break;

            }

            return description;
        }
    }
}
