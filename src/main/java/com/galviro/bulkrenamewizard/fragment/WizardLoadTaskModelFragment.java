/*
 * Shows the saved rename tasks in a single-select grid as the first step of the rename wizard. The
 * user picks one task to load, and can also import, export, rename or delete tasks. A background
 * loader reads task rows from the database and keeps only those whose XML file still exists in the
 * app's XML directory. It sorts them by name and hands them to the adapter. Checking an item
 * starts an action mode, and the rest of the fragment treats a non-null mActionMode as "a task is
 * selected". Next parses the chosen XML into the activity's shared RenameTaskModel and swaps in
 * the criteria fragment. Every change to the stored tasks ends with initLoader, which reloads the
 * grid.
 */
package com.galviro.bulkrenamewizard.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galviro.bulkrenamewizard.FilePickerActivity;
import com.galviro.bulkrenamewizard.R;
import com.galviro.bulkrenamewizard.RenameWizardActivity;
import com.galviro.bulkrenamewizard.base.BaseArrayAdapter;
import com.galviro.bulkrenamewizard.base.BaseAsyncTaskLoader;
import com.galviro.bulkrenamewizard.base.BaseDialog;
import com.galviro.bulkrenamewizard.base.BaseGridFragment;
import com.galviro.bulkrenamewizard.base.BaseGridItemModel;
import com.galviro.bulkrenamewizard.base.BaseSingleSelectArrayAdapter;
import com.galviro.bulkrenamewizard.dialog.ConfirmDialog;
import com.galviro.bulkrenamewizard.dialog.PromptDialog;
import com.galviro.bulkrenamewizard.dialog.SingleInputDialog;
import com.galviro.bulkrenamewizard.util.C;
import com.galviro.bulkrenamewizard.util.DatabaseHelper;
import com.galviro.bulkrenamewizard.util.RenameCriteriaModel;
import com.galviro.bulkrenamewizard.util.RenameTaskModel;
import com.galviro.bulkrenamewizard.util.XmlHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The grid's data comes from loader 0 through the LoaderCallbacks methods. Confirm and input
 * dialogs report back through onDialogResponse, keyed by the dialog ids below.
 */
public class WizardLoadTaskModelFragment extends BaseGridFragment implements LoaderManager.LoaderCallbacks<List<WizardLoadTaskModelFragment.GridItemModel>>, BaseDialog.Callbacks {

    //region Member Variables

    public static final String TAG = "tag_wizard_load_task_model_fragment";

    /**
     * Each dialog id is passed to show(...) and compared in onDialogResponse to tell which dialog
     * answered, so the ids must stay distinct.
     */
    private final int DIALOG_ID_CONFIRM_DELETE = 100;
    private final int DIALOG_ID_RENAME_TASK = 101;
    private final int DIALOG_ID_CONFIRM_EXPORT = 102;
    /**
     * onActivityResult acts only when this code comes back together with RESULT_OK.
     */
    private final int REQUEST_CODE_IMPORT_RENAME_TASK = 200;

    /**
     * One callback instance is reused each time a selection starts a new action mode.
     */
    private final MyActionMode mDefaultActionMode = new MyActionMode();

    private MyArrayAdapter mAdapter;
    /**
     * Set in onCreateActionMode and cleared in onDestroyActionMode, so it is non-null only while
     * an item is selected.
     */
    private ActionMode mActionMode;
    /**
     * The folder the file picker last reported. An empty value makes the next import start at the
     * external storage root.
     */
    private String mFilePickerStartupPath;

    //endregion
    //region Inner Classes

    private class MyActionMode implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The adapter listener calls mActionMode.setTitle right after startSupportActionMode,
            // relying on this assignment having happened during that call.
            mActionMode = mode;

            RenameWizardActivity activity = getRenameWizardActivity();

            // Delete, rename and export items exist only in the edit-task wizard type. In other
            // types the action mode shows just its title. The normal group (import) is hidden so
            // only the action items appear.
            if (activity.getWizardType() == RenameWizardActivity.WIZARD_TYPE_EDIT_TASK) {
                mode.getMenuInflater().inflate(R.menu.wizard_load_task, menu);
                menu.setGroupVisible(R.id.menuGroup_Normal, false);
            }

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu is built once in onCreateActionMode and never changes afterwards.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Ids not handled here return false so the framework can handle them.
            boolean result = true;

            switch (item.getItemId()) {
                case R.id.action_delete:
                    showConfirmDeleteDialog();
                    break;
                case R.id.action_rename:
                    showRenameDialog();
                    break;
                case R.id.action_export_task:
                    showConfirmExportDialog();
                    break;
                default:
                    result = false;
                    break;
            }

            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mActionMode = null;
            // Whichever path closes the action mode (Back, Next, a dialog, deselecting), the last
            // selected item is unchecked here so the grid and the action mode stay in step.
            mAdapter.setItemChecked(mAdapter.getLastItemSelectedPosition(), false, true);
        }

    } //MyActionMode

    /**
     * Holds one grid row. TaskId and XmlFilename are kept so the row can be loaded, deleted,
     * renamed or exported, and Description is the preformatted second line.
     */
    public static class GridItemModel extends BaseGridItemModel {

        private long TaskId;
        private String TaskName;
        private String XmlFilename;
        private String Description;

    } //GridItemModel

    /**
     * Single-selection tracking (checked state, last selected position) comes from the base
     * adapter. This class only binds views.
     */
    public static class MyArrayAdapter extends BaseSingleSelectArrayAdapter<GridItemModel> {

        //region Inner Class

        private class ViewHolder {

            public RelativeLayout Root;
            public TextView Title1;
            public TextView Title2;
            public CheckBox Selector;

        } //ViewHolder

        //endregion
        //region Member Variables

        private final int mElevation;
        /**
         * Both pixel sizes are read once in the constructor. A checked item uses the translation Z
         * to appear raised above the base elevation.
         */
        private final int mTranslationZ;

        //endregion
        //region Constructors

        public MyArrayAdapter(Context context) {
            super(context);

            mElevation = context.getResources().getDimensionPixelSize(R.dimen.vc_elevation);
            mTranslationZ = context.getResources().getDimensionPixelSize(R.dimen.vc_translation_z);
        }

        //endregion
        //region Core Overridden Methods

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GridItemModel model = getItem(position);
            ViewHolder holder;

            // Recycled views carry their ViewHolder in the tag, so findViewById runs only when a
            // view is first inflated.
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            }

            else {
                convertView = getLayoutInflater().inflate(R.layout.view_grid_item_1, parent, false);

                holder = new ViewHolder();
                holder.Root = (RelativeLayout) convertView.findViewById(R.id.gridItem_Root);
                holder.Title1 = (TextView) convertView.findViewById(R.id.gridItem_Title1);
                holder.Title2 = (TextView) convertView.findViewById(R.id.gridItem_Title2);
                holder.Selector = (CheckBox) convertView.findViewById(R.id.gridItem_Selector);

                // Styling set here is applied only at inflation, because it is the same for every
                // row. The description may wrap to five lines.
                holder.Title2.setMaxLines(5);
                holder.Title2.setSingleLine(false);
                holder.Title2.setPadding(0, 0, 0, 8);
                // The adapter itself handles checkbox clicks. The position stored in the checkbox
                // tag below tells it which row was clicked.
                holder.Selector.setOnClickListener(this);

                ViewCompat.setElevation(holder.Root, mElevation);
                convertView.setTag(holder);
            }

            holder.Title1.setText(model.TaskName);
            holder.Title2.setText(model.Description);
            // The tag is rewritten on every bind, because a recycled checkbox may still carry the
            // position of the row it showed before.
            holder.Selector.setTag(R.id.gridItem_Selector, position);
            holder.Selector.setChecked(model.isChecked());

            // Both branches set the background and translation Z, so a recycled view that was
            // checked does not keep its raised, activated look on an unchecked row.
            if (model.isChecked()) {
                convertView.setBackgroundResource(R.drawable.grid_item_activated);
                ViewCompat.setTranslationZ(holder.Root, mTranslationZ);
            }

            else {
                convertView.setBackgroundResource(R.drawable.grid_item);
                ViewCompat.setTranslationZ(holder.Root, 0f);
            }

            return convertView;
        }

        //endregion

    } //MyArrayAdapter

    public static class MyListLoader extends BaseAsyncTaskLoader<List<GridItemModel>> {

        //region Constructors

        public MyListLoader(Context context, Bundle args) {
            super(context, args);
        }

        //endregion
        //region Core Overridden Methods

        @Override
        public List<GridItemModel> loadInBackground() {
            // If the helper returns a null cursor, the loader delivers this empty list and the
            // fragment shows the empty text.
            List<GridItemModel> list = new ArrayList<GridItemModel>();
            DatabaseHelper dbHelper = new DatabaseHelper(getContext());
            Cursor cursor = dbHelper.getRenameTasks();
            GridItemModel gridModel;
            String xmlFilename;
            File xmlDir;

            // The row is read before the first moveToNext, so a non-null cursor from
            // getRenameTasks must already sit on its first row.
            if (cursor != null) {
                xmlDir = C.getXmlDir(getContext());

                do {
                    xmlFilename = cursor.getString(DatabaseHelper.ColumnIndex.COL_RTASK_XML_FILENAME);

                    // Rows whose XML file is missing are skipped silently. They stay in the
                    // database but never reach the grid.
                    if (new File(xmlDir, xmlFilename).exists()) {
                        gridModel = new GridItemModel();
                        gridModel.TaskId = cursor.getLong(DatabaseHelper.ColumnIndex.COL_RTASK_ID);
                        gridModel.TaskName = cursor.getString(DatabaseHelper.ColumnIndex.COL_RTASK_NAME);
                        gridModel.XmlFilename = xmlFilename;

                        // The description combines the row's modified value and its criteria
                        // count, using the format string resource.
                        gridModel.Description = getContext().getString(R.string.Modified_x_Criteria_count_x,
                                                                      cursor.getString(DatabaseHelper.ColumnIndex.COL_RTASK_MODIFIED), cursor.getInt(DatabaseHelper.ColumnIndex.COL_RTASK_CRITERIA_COUNT));
                        gridModel.setChecked(false);
                        list.add(gridModel);
                    }
                }
                while (cursor.moveToNext());

                cursor.close();

                if (list.size() > 0) {
                    // The sort ignores case, so "alpha" comes before "Beta" even though a plain
                    // compareTo would put "Beta" first.
                    Collections.sort(list, new Comparator<GridItemModel>() {
                        @Override
                        public int compare(GridItemModel lhs, GridItemModel rhs) {
                            return lhs.TaskName.compareToIgnoreCase(rhs.TaskName);
                        }
                    });
                }
            }

            return list;
        }

        //endregion

    } //MyListLoader

    //endregion
    //region Constructors

    public static WizardLoadTaskModelFragment newInstance() {
        return new WizardLoadTaskModelFragment();
    }

    //endregion
    //region Life Cycle Methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so that onCreateOptionsMenu adds the import item.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This text appears when the loader delivers an empty list.
        setEmptyText(getString(R.string.No_created_rename_task));

        final RenameWizardActivity activity = getRenameWizardActivity();
        Button buttonBack = activity.getButtonBack();
        Button buttonNext = activity.getButtonNext();

        activity.getSupportActionBar().setSubtitle(R.string.Load_Rename_Task);
        // This is the first wizard step, so Back is disabled. Next stays enabled even with nothing
        // selected, and its click handler shows a hint in that case.
        buttonBack.setEnabled(false);
        buttonNext.setEnabled(true);
        buttonNext.setText(getString(R.string.Next));

        buttonNext.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onClick(View v) {
                RenameWizardActivity activity = getRenameWizardActivity();

                // A non-null action mode is the fragment's sign that a task is checked.
                if (mActionMode != null) {
                    GridItemModel gridModel = mAdapter.getItem(mAdapter.getLastItemSelectedPosition());
                    String xmlFilename = gridModel.XmlFilename;

                    File xmlFile = new File(C.getXmlDir(activity), xmlFilename);
                    boolean hasError = true;

                    // gridModel was read before this line because finishing the action mode
                    // unchecks the selected item in onDestroyActionMode.
                    mActionMode.finish();

                    if (xmlFile.exists()) {
                        XmlHelper xmlHelper = new XmlHelper();
                        // read returns the parsed criteria, and hasError reports whether parsing
                        // failed. Both the missing-file case and the parse-error case leave
                        // hasError true.
                        List<RenameCriteriaModel> criteriaModels = xmlHelper.read(xmlFile);

                        if (!xmlHelper.hasError()) {
                            RenameTaskModel taskModel = activity.getRenameTaskModel();
                            // This cast requires the list returned by XmlHelper.read to actually
                            // be an ArrayList.
                            taskModel.setRenameCriteriaModels((ArrayList<RenameCriteriaModel>) criteriaModels);

                            taskModel.setTaskId(gridModel.TaskId);
                            taskModel.setTaskName(gridModel.TaskName);
                            taskModel.setXmlFilename(gridModel.XmlFilename);
                            taskModel.setAllowPickFileForPreview(true);

                            hasError = false;
                            Toast.makeText(getActivity(), R.string.Rename_task_loaded, Toast.LENGTH_SHORT).show();
                        }
                    }

                    if (hasError) {
                        Toast.makeText(getActivity(), R.string.Unable_to_load_rename_task, Toast.LENGTH_SHORT).show();
                        // Reloading after a failure refreshes the grid. For example, a task whose
                        // file has vanished drops out of the list, because the loader skips
                        // missing files.
                        initLoader();
                    }

                    else {
                        // detach keeps this fragment in the manager along with its fields, so
                        // popping the back stack reattaches it. The four animations cover the
                        // forward move and the reverse move when popping.
                        FragmentTransaction ft = getFragmentManager().beginTransaction()
                                            .addToBackStack(null)
                                            .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                                                                 R.anim.slide_in_left, R.anim.slide_out_right)
                                            .detach(WizardLoadTaskModelFragment.this);

                        ft.add(R.id.content, WizardCriteriaFragment.newInstance());
                        ft.commit();
                    }
                }

                else {
                    Toast.makeText(activity, R.string.Please_select_a_rename_task_to_continue, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // A long press toggles the item the same way a tap does, and returns true to consume the
        // event. With no adapter yet, it returns false.
        getGridView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                boolean result = true;

                if (mAdapter != null) {
                    mAdapter.toggleItemChecked(position, true);
                }

                else {
                    result = false;
                }

                return result;
            }
        });

        // After returning from the criteria step the fragment is reattached with its adapter still
        // set. In that case only the column count is reapplied instead of reloading from the
        // database.
        if (mAdapter == null) {
            initLoader();
        }

        else {
            initGridViewStyle();
        }

        // When C.isApiHC() is false, the support menu is invalidated explicitly so
        // onPrepareOptionsMenu runs again.
        if (!C.isApiHC()) {
            //noinspection ConstantConditions
            ((ActionBarActivity) getActivity()).supportInvalidateOptionsMenu();
        }
    }

    //endregion
    //region Action Bar Callback Methods

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.wizard_load_task, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Menu groups are adjusted only once loader 0 exists, which initLoader guarantees.
        // initLoader also invalidates the menu so this method runs again.
        Loader<List<GridItemModel>> loader = getLoaderManager().getLoader(0);

        if (loader != null) {
            super.onPrepareOptionsMenu(menu);

            // In the options menu the normal group (import) is shown and the action group is
            // hidden. The action items appear only inside the action mode.
            menu.setGroupVisible(R.id.menuGroup_Normal, true);
            menu.setGroupVisible(R.id.menuGroup_Action, false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.action_import_task:
                Bundle args = new Bundle();

                // These picker arguments allow several .xml files to be chosen at once, with
                // hidden files shown and a custom confirm label.
                args.putString("arg_activity_title", getString(R.string.Import_Task));
                args.putInt("arg_picker_mode", FilePickerActivity.MODE_SELECT_MULTI_FILE);
                args.putBoolean("arg_allow_hidden", true);
                args.putString("arg_confirm_button_text", getString(R.string.Import));
                args.putString("arg_file_extension_filter", ".xml");

                // The first import starts at the external storage root. Later imports reopen the
                // folder the picker last returned.
                if (TextUtils.isEmpty(mFilePickerStartupPath)) {
                    mFilePickerStartupPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                }

                args.putString("arg_current_path", mFilePickerStartupPath);

                Intent intent = new Intent(getActivity(), FilePickerActivity.class);
                intent.putExtra("arg", args);

                // The chosen paths come back through onActivityResult with this request code.
                startActivityForResult(intent, REQUEST_CODE_IMPORT_RENAME_TASK);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    //endregion
    //region Adapter Callback Methods

    private void initAdapter() {
        // The adapter is created lazily on the first finished load and is kept for the fragment's
        // lifetime.
        mAdapter = new MyArrayAdapter(getActivity());
        mAdapter.setCallbacksListener(new BaseArrayAdapter.Callbacks() {
            @Override
            public void onDataSetChangedListener() {
                RenameWizardActivity activity = getRenameWizardActivity();

                // A position above -1 means an item is checked. The action mode is started only if
                // it is not already open, then its title is refreshed. Otherwise any open action
                // mode is finished.
                if (mAdapter.getLastItemSelectedPosition() > -1) {
                    if (mActionMode == null) {
                        activity.startSupportActionMode(mDefaultActionMode);
                    }

                    // The title always shows a count of 1, because the adapter allows only one
                    // checked item.
                    mActionMode.setTitle(getString(R.string.x_selected, 1));
                    activity.getButtonNext().setText(R.string.Next);
                }

                else {
                    if (mActionMode != null) {
                        mActionMode.finish();
                    }
                }
            }
        });
    }

    //endregion
    //region Misc Callback Methods

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The column count is reapplied on orientation changes because grid_cols_num is read from
        // resources, which can differ per configuration.
        if ((newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) ||
            (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            initGridViewStyle();
        }
    }

    //endregion
    //region Grid View Callback Methods

    @Override
    public void onGridItemClick(GridView listView, View v, int position, long id) {
        // A tap toggles the item's checked state through the adapter. Unchecking the selected item
        // leads the listener to finish the action mode.
        super.onGridItemClick(listView, v, position, id);

        if (mAdapter != null) {
            mAdapter.toggleItemChecked(position, true);
        }
    }

    //endregion
    //region Back Key Callback Methods

    @Override
    public boolean onBackPressed() {
        // While an action mode is open, Back only closes it and returns false. Otherwise, or if
        // finishing throws, true is returned.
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

    //endregion
    //region Activity Result Callback Methods

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks and other request codes are ignored.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == REQUEST_CODE_IMPORT_RENAME_TASK)) {
            // The grid stays hidden during the import. initLoader in onPostExecute reloads it, and
            // onLoadFinished shows it again because it is hidden.
            setGridShown(false);

            // The folder is saved so the next import starts there.
            mFilePickerStartupPath = data.getStringExtra("arg_current_path");
            String[] xmlPaths = data.getStringArrayExtra("arg_result_data");

            new AsyncTask<String, Void, Boolean>() {

                //region Member Variables

                private int mSuccessCount = 0;
                // Both counters are written in doInBackground and read in onPostExecute to choose
                // between a toast and an error dialog.
                private int mFailedCount = 0;

                //endregion
                //region Core Overridden Methods

                @Override
                protected Boolean doInBackground(String... params) {
                    Activity activity = getActivity();
                    XmlHelper xmlHelper = new XmlHelper();
                    DatabaseHelper dbHelper = new DatabaseHelper(activity);
                    List<RenameCriteriaModel> criteriaModels = new ArrayList<RenameCriteriaModel>();

                    File xmlInFile;
                    String xmlInFileName;
                    String xmlOutFileName;
                    File outDir = C.getXmlDir(activity);
                    File xmlOutFile;
                    BufferedReader inStream = null;
                    BufferedWriter outStream = null;

                    // Each path is handled on its own. Any failure counts once and moves on to the
                    // next file, so one bad file does not stop the rest.
                    for (String xmlPath : params) {
                        xmlInFile = new File(xmlPath);
                        criteriaModels = xmlHelper.read(xmlInFile);

                        // Parsing first validates the file and yields the criteria count stored in
                        // the database. Files that fail to parse are never copied.
                        if (xmlHelper.hasError()) {
                            mFailedCount++;
                            continue;
                        }

                        xmlInFileName = xmlInFile.getName();
                        // The file name without its extension becomes the task name. For example,
                        // "Photos.xml" becomes "Photos".
                        xmlInFileName = xmlInFileName.substring(0, xmlInFileName.lastIndexOf("."));
                        // The stored copy is named after the current time in milliseconds. For
                        // example, 123456789 gives "123456789.xml". This decouples the stored file
                        // name from the task name.
                        xmlOutFileName = Calendar.getInstance().getTimeInMillis() + ".xml";
                        xmlOutFile = new File(outDir, xmlOutFileName);

                        try {
                            inStream = new BufferedReader(new InputStreamReader(new FileInputStream(xmlInFile), "UTF-8"), C.XML_BUFFER_SIZE);
                            outStream = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(xmlOutFile), "UTF-8"), C.XML_BUFFER_SIZE);

                            String line;
                            StringBuilder sb = new StringBuilder();

                            // Reading line by line rejoins the text with "\n", and trim then drops
                            // leading and trailing whitespace, including the final newline. Export
                            // uses the same copy.
                            while ((line = inStream.readLine()) != null) {
                                sb.append(line).append("\n");
                            }

                            outStream.write(sb.toString().trim());
                            outStream.flush();
                        }
                        catch (Exception e) {
                            C.log(e);
                            mFailedCount++;
                            // The continue still runs the finally block, so both streams are
                            // closed before the next file.
                            continue;
                        }
                        finally {
                            // The writer is closed before the reader, and a close failure is only
                            // logged.
                            try {
                                if (outStream != null) { outStream.close(); }
                                if (inStream != null) { inStream.close(); }
                            }
                            catch (Exception e)
                            {
                                C.log(e);
                            }
                        }

                        // The task is registered with the criteria count. If the insert fails, the
                        // copied file is deleted so no unregistered file is left in the XML
                        // directory.
                        if (dbHelper.addRenameTask(xmlInFileName, xmlOutFileName, criteriaModels.size())) {
                            mSuccessCount++;
                        }

                        else {
                            mFailedCount++;
                            xmlOutFile.delete();
                        }
                    }

                    // Always returns true. The outcome is carried by the two counters instead.
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);

                    Activity activity = getActivity();

                    // The fragment may no longer be attached when the task ends. Reporting and
                    // reloading happen only while getActivity() is non-null.
                    if (activity != null) {
                        // With no failures a toast shows the success count, such as 3 imported.
                        // Otherwise a dialog shows both counts, such as 2 imported and 1 failed.
                        if (mFailedCount < 1) {
                            Toast.makeText(activity, getString(R.string.x_rename_tasks_imported, mSuccessCount), Toast.LENGTH_SHORT).show();
                        }

                        else {
                            Bundle args = new Bundle();
                            args.putInt("arg_int_icon", R.drawable.ic_dialog_warning);
                            args.putString("arg_str_title", getString(R.string.Error_while_importing));
                            args.putString("arg_str_message", getString(R.string.x_rename_tasks_imported_x_failed, mSuccessCount, mFailedCount));
                            PromptDialog.newInstance(args).show(WizardLoadTaskModelFragment.this, 0);
                        }

                        initLoader();
                    }
                }

                //endregion

            }.execute(xmlPaths);
        }
    }

    //endregion
    //region Callback Loader Methods

    @Override
    public Loader<List<GridItemModel>> onCreateLoader(int id, Bundle args) {
        // The grid is hidden without animation so that onLoadFinished takes its first branch and
        // rebinds the adapter.
        if (isGridShown()) {
            setGridShownNoAnimation(false);
        }

        return new MyListLoader(getActivity(), args);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onLoadFinished(Loader<List<GridItemModel>> loader, List<GridItemModel> data) {
        // A hidden grid means a first load or a reload started through initLoader, so the data is
        // bound and the grid is shown. If the grid is still shown, new data is applied only while
        // an action mode is open.
        if (!isGridShown()) {
            if (mAdapter == null) {
                initAdapter();
            }

            mAdapter.setData(data, false);
            setGridAdapter(mAdapter);
            setGridShown(true);
        }

        else {
            if ((mActionMode != null) && (mAdapter != null)) {
                mAdapter.setData(data, false);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<GridItemModel>> loader) {
        if (mAdapter != null) {
            // The data is cleared once the loader is reset, so the adapter no longer shows the
            // loader's old list.
            mAdapter.setData(null, false);
            mAdapter.notifyDataSetChanged();
        }
    }

    //endregion
    //region Dialog Callback Methods

    @Override
    public void onDialogResponse(int dialogId, int whichButton, Bundle data) {
        // Only the positive button acts. Any other answer leaves the selection and the action mode
        // untouched.
        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
            RenameWizardActivity activity = getRenameWizardActivity();
            // The selected item is read before finishing the action mode, because
            // onDestroyActionMode unchecks it.
            GridItemModel gridModel = mAdapter.getItem(mAdapter.getLastItemSelectedPosition());

            mActionMode.finish();

            if (dialogId == DIALOG_ID_CONFIRM_DELETE) {
                // do/while(false) lets the break skip the failure toast once the file is deleted.
                // Reaching the toast below means the file delete failed.
                do {
                    File xmlFile = new File(C.getXmlDir(activity), gridModel.XmlFilename);

                    // The XML file is deleted first, and the database row is removed only after
                    // that succeeds.
                    if (xmlFile.delete()) {
                        DatabaseHelper dbHelper = new DatabaseHelper(activity);

                        if (dbHelper.deleteRenameTask(gridModel.TaskId)) {
                            Toast.makeText(activity, R.string.Rename_task_deleted, Toast.LENGTH_SHORT).show();
                            initLoader();
                        }

                        else {
                            Toast.makeText(activity, R.string.unable_to_delete_rename_task, Toast.LENGTH_SHORT).show();
                        }

                        break;
                    }

                    Toast.makeText(activity, R.string.unable_to_delete_rename_task, Toast.LENGTH_SHORT).show();
                }
                while (false);
            }

            else if (dialogId == DIALOG_ID_RENAME_TASK) {
                do {
                    DatabaseHelper dbHelper = new DatabaseHelper(activity);
                    // Only the name is passed with a real value here, taken from the dialog's
                    // first input. The grid reloads on success.
                    boolean result = dbHelper.updateRenameTask(gridModel.TaskId,
                                                               data.getString("arg_str_input_1"), null, 0);

                    if (result) {
                        Toast.makeText(activity, R.string.Rename_succeed, Toast.LENGTH_SHORT).show();
                        initLoader();
                    }

                    else {
                        Toast.makeText(activity, R.string.Unable_to_edit_rename_task, Toast.LENGTH_SHORT).show();
                    }
                }
                while (false);
            }

            else if (dialogId == DIALOG_ID_CONFIRM_EXPORT) {
                int count = 0;
                String name = gridModel.TaskName;
                // Exports go to the public Downloads folder, named after the task rather than the
                // stored timestamp file name.
                File outDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                File outFile = new File(outDir, name + ".xml");
                File xmlFile = new File(C.getXmlDir(activity), gridModel.XmlFilename);
                BufferedReader inStream = null;
                BufferedWriter outStream = null;

                // Existing files are never overwritten. If "Task.xml" exists the export tries
                // "Task (1).xml", then "Task (2).xml", and so on.
                while (outFile.exists()) {
                    count++;
                    outFile = new File(outDir, name + " (" + count + ").xml");
                }

                try {
                    inStream = new BufferedReader(new InputStreamReader(new FileInputStream(xmlFile), "UTF-8"), C.XML_BUFFER_SIZE);
                    outStream = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outFile), "UTF-8"), C.XML_BUFFER_SIZE);

                    String line;
                    StringBuilder sb = new StringBuilder();

                    while ((line = inStream.readLine()) != null) {
                        sb.append(line).append("\n");
                    }

                    // The same line-normalizing copy used by import, so a file exported and later
                    // imported keeps identical text.
                    outStream.write(sb.toString().trim());
                    outStream.flush();

                    Toast.makeText(activity, R.string.Rename_task_exported, Toast.LENGTH_SHORT).show();
                }
                catch (Exception e) {
                    C.log(e);
                    Toast.makeText(activity, R.string.Unable_to_export, Toast.LENGTH_SHORT).show();
                }
                finally {
                    try {
                        // The writer is closed before the reader, and close failures are only
                        // logged so the success or failure toast above still stands.
                        if (outStream != null) { outStream.close(); }
                        if (inStream != null) { inStream.close(); }
                    }
                    catch (Exception e)
                    {
                        C.log(e);
                    }
                }
            }
        }
    }

    //endregion
    //region Misc Methods

    private RenameWizardActivity getRenameWizardActivity() {
        // Every caller assumes the host is a RenameWizardActivity, and this cast throws otherwise.
        return (RenameWizardActivity) getActivity();
    }

    private void showConfirmDeleteDialog() {
        Bundle args = new Bundle();
        args.putInt("arg_int_icon", R.drawable.ic_dialog_warning);
        args.putString("arg_str_title", getString(R.string.Delete_selected_item_q));

        // The dialog answers through this fragment's onDialogResponse, with the delete id
        // selecting the delete branch.
        ConfirmDialog.newInstance(args).setDialogCallbacks(this).show(this, DIALOG_ID_CONFIRM_DELETE);
    }

    private void showRenameDialog() {
        Bundle args = new Bundle();
        args.putString("arg_str_title", getString(R.string.Rename));
        args.putString("arg_str_hint_1", getString(R.string.Task_name));
        // The dialog opens with the selected task's current name already filled in.
        args.putString("arg_str_input_1", mAdapter.getItem(mAdapter.getLastItemSelectedPosition()).TaskName);
        args.putBoolean("arg_bool_trim_check_1", true);
        args.putBoolean("arg_bool_check_safe_string_1", true);

        SingleInputDialog.newInstance(args).setDialogCallbacks(this).show(this, DIALOG_ID_RENAME_TASK);
    }

    private void showConfirmExportDialog() {
        String outDirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        // The confirmation message shows the default target path built from the task name.
        String outFilePath = outDirPath + File.separator + mAdapter.getItem(mAdapter.getLastItemSelectedPosition()).TaskName + ".xml";

        Bundle args = new Bundle();
        args.putString("arg_str_title", getString(R.string.Export_task));
        args.putString("arg_str_message", getString(R.string.confirm_export_rename_task_to_x, outFilePath));

        ConfirmDialog.newInstance(args).setDialogCallbacks(this).show(this, DIALOG_ID_CONFIRM_EXPORT);
    }

    private void initLoader() {
        //noinspection ConstantConditions
        LoaderManager lm = getLoaderManager();
        ((ActionBarActivity) getActivity()).supportInvalidateOptionsMenu();

        // An existing loader is restarted to force a fresh database read. Otherwise it is created,
        // which also triggers its first load.
        if (lm.getLoader(0) != null) {
            lm.restartLoader(0, null, this);
        }

        else {
            lm.initLoader(0, null, this);
        }
    }

    private void initGridViewStyle() {
        // The column count comes from a resource value that can vary by configuration, such as
        // orientation.
        getGridView().setNumColumns(getResources().getInteger(R.integer.grid_cols_num));
    }

    //endregion

} //WizardLoadTaskModelFragment
