/*
 * Drives the rename wizard through creating, editing, deleting, renaming, exporting, importing and
 * loading saved rename tasks, and checks the rows and XML files that result. A saved task is an
 * XML file of criteria in C.getXmlDir plus a row from DatabaseHelper.getRenameTasks. The tests
 * read that row by column index: 1 name, 2 XML filename, 3 criterion count, 5 modified text.
 * Helpers seed tasks directly, start the wizard from a MainActivity button, answer the file picker
 * with chosen paths, and type a name before tapping Finish. Dialogs, toasts and started services
 * are observed through Robolectric shadows after TestUtil.idleFor or waitFor lets pending work
 * run.
 */
package com.galviro.bulkrenamewizard.task;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.galviro.bulkrenamewizard.FilePickerActivity;
import com.galviro.bulkrenamewizard.LoadTaskModelActivity;
import com.galviro.bulkrenamewizard.MainActivity;
import com.galviro.bulkrenamewizard.R;
import com.galviro.bulkrenamewizard.RenameWizardActivity;
import com.galviro.bulkrenamewizard.TestUtil;
import com.galviro.bulkrenamewizard.fragment.LoadTaskModelFragment;
import com.galviro.bulkrenamewizard.fragment.WizardCriteriaBuilderFragment;
import com.galviro.bulkrenamewizard.fragment.WizardCriteriaPreviewFragment;
import com.galviro.bulkrenamewizard.fragment.WizardLoadTaskModelFragment;
import com.galviro.bulkrenamewizard.util.C;
import com.galviro.bulkrenamewizard.util.DatabaseHelper;
import com.galviro.bulkrenamewizard.util.FileModel;
import com.galviro.bulkrenamewizard.util.PreferenceHelper;
import com.galviro.bulkrenamewizard.service.RenameService;
import com.galviro.bulkrenamewizard.util.RenameCriteriaModel;
import com.galviro.bulkrenamewizard.util.RenameTaskModel;
import com.galviro.bulkrenamewizard.util.XmlHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SavedTasksTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Clicks the given button on a freshly built MainActivity and builds the wizard from the
     * intent that click started, so the button chosen sets the wizard's mode.
     */
    private RenameWizardActivity startWizard(int buttonId) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(buttonId).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(RenameWizardActivity.class, intent).setup().get();
    }

    /**
     * Pending main-looper work runs first, so a dialog shown from a posted action exists before
     * the latest one is fetched.
     */
    private static AlertDialog latestDialog() {
        TestUtil.idleFor(0);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Asserts there is exactly one saved task and returns its cursor. Callers read columns
     * straight away without moving the cursor, so it must come back positioned on that row.
     */
    private static Cursor onlyTask(Activity a) {
        Cursor c = new DatabaseHelper(a).getRenameTasks();
        assertNotNull(c);
        assertEquals(1, c.getCount());
        return c;
    }

    /**
     * Returns the name that FileModel.getName(true) gives for preview item i, which includes the
     * extension, for example "PHOTO.jpg".
     */
    private static String previewName(WizardCriteriaPreviewFragment preview, int i) {
        return ((FileModel) preview.getGridView().getAdapter().getItem(i)).getName(true);
    }

    @Test
    public void createTaskSavesXmlAndRowAndRenamesNothing() throws Exception {
        RenameWizardActivity wizard = startWizard(R.id.button_CreateTask);
        // Create-task mode opens with Back disabled.
        assertFalse(wizard.getButtonBack().isEnabled());
        TestUtil.addUpperCaseCriterion(wizard);

        // The preview shows dummy names, then the files picked for it
        ((ViewPager) wizard.findViewById(R.id.viewPager)).setCurrentItem(1);
        WizardCriteriaPreviewFragment preview = TestUtil.fragment(wizard, WizardCriteriaPreviewFragment.class);
        // idleFor(300) lets the page change settle before the preview grid is polled.
        TestUtil.idleFor(300);
        // Before any file is picked, the preview fills with ten dummy entries, the first named
        // DUMMY-1.txt.
        TestUtil.waitFor(() -> preview.isGridShown() && preview.getGridView().getCount() == 10);
        assertEquals("DUMMY-1.txt", previewName(preview, 0));

        assertTrue(shadowOf(wizard).getOptionsMenu().findItem(R.id.action_add_preview).isVisible());
        // The add-preview menu opens a chooser. Item 0 asks the picker for mode 103 and item 1
        // asks for mode 102; the file test uses 103 and the folder test uses 102.
        shadowOf(wizard).clickMenuItem(R.id.action_add_preview);
        shadowOf(latestDialog()).clickOnItem(0);
        File picked = tmp.newFile("photo.jpg");
        assertEquals(103, pick(wizard, picked.getPath()).getBundleExtra("arg").getInt("arg_picker_mode"));
        TestUtil.waitFor(() -> preview.isGridShown() && preview.getGridView().getCount() == 1);
        // The upper-case criterion changes only the base name: photo.jpg previews as PHOTO.jpg,
        // with the extension kept.
        assertEquals("PHOTO.jpg", previewName(preview, 0));

        shadowOf(wizard).clickMenuItem(R.id.action_add_preview);
        shadowOf(latestDialog()).clickOnItem(1);
        File folder = tmp.newFolder("album");
        assertEquals(102, pick(wizard, folder.getPath()).getBundleExtra("arg").getInt("arg_picker_mode"));
        // Picking the folder replaces the earlier file, and album previews as ALBUM.
        TestUtil.waitFor(() -> preview.isGridShown() && "ALBUM".equals(previewName(preview, 0)));

        wizard.getButtonNext().performClick();
        TestUtil.idleFor(0);
        // In create-task mode saving is forced: the box is checked and cannot be unticked.
        CheckBox save = (CheckBox) wizard.findViewById(R.id.checkBox_SaveTask);
        assertTrue(save.isChecked());
        assertFalse(save.isEnabled());
        finish(wizard, "Upper");
        // The save confirmation is on by default, so Finish only shows the dialog, and its
        // positive button performs the save.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestUtil.idleFor(0);

        Cursor row = onlyTask(wizard);
        assertEquals("Upper", row.getString(1));
        // Column 3 holds the criterion count, which is one because one criterion was added.
        assertEquals(1, row.getInt(3));
        List<RenameCriteriaModel> saved = new XmlHelper().read(new File(C.getXmlDir(wizard), row.getString(2)));
        assertEquals(1020, saved.get(0).getCriteriaType());
        assertTrue(wizard.isFinishing());
        // Creating a task only saves it: no RenameService is started, so no file is renamed.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void saveWhileRenamingSavesTaskAndStartsRenameService() throws Exception {
        // Rename mode opens on a page before the add-items page, so Next is tapped before the Add
        // button can be used.
        RenameWizardActivity wizard = startWizard(R.id.button_Rename);
        wizard.getButtonNext().performClick();
        TestUtil.idleFor(0);
        wizard.findViewById(R.id.button_Add).performClick();
        File file = tmp.newFile("a.txt");
        pick(wizard, file.getPath());
        // The picked path reaches the task model asynchronously, so the test waits for a non-null
        // file list before moving on.
        TestUtil.waitFor(() -> wizard.getRenameTaskModel().getFilePaths() != null);
        wizard.getButtonNext().performClick();
        TestUtil.addUpperCaseCriterion(wizard);
        wizard.getButtonNext().performClick();
        TestUtil.idleFor(0);

        ((CheckBox) wizard.findViewById(R.id.checkBox_SaveTask)).setChecked(true);
        finish(wizard, "While renaming");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestUtil.idleFor(0);

        assertEquals("While renaming", onlyTask(wizard).getString(1));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RenameService.class.getName(), service.getComponent().getClassName());
        // The service's bundle extra is rebuilt into a RenameTaskModel to confirm that the name,
        // the file path and the criterion all reached the service.
        RenameTaskModel sent = new RenameTaskModel(service.getBundleExtra("extra_rename_task_model_bundle"));
        assertEquals("While renaming", sent.getTaskName());
        assertEquals(file.getPath(), sent.getFilePaths().get(0));
        assertEquals(1020, sent.getRenameCriteriaModels().get(0).getCriteriaType());
    }

    @Test
    public void emptyOrUnsafeTaskNameIsRefusedAndConfirmationCanBeOff() {
        RenameWizardActivity wizard = startWizard(R.id.button_CreateTask);
        TestUtil.addUpperCaseCriterion(wizard);
        wizard.getButtonNext().performClick();
        TestUtil.idleFor(0);

        // A name of only spaces counts as empty, and a name containing a slash is rejected. In
        // both cases a toast is shown, no confirmation opens, nothing is saved and the wizard
        // stays open.
        finish(wizard, "   ");
        assertEquals(wizard.getString(R.string.Task_name_cannot_be_empty), ShadowToast.getTextOfLatestToast());
        finish(wizard, "a/b");
        assertEquals(wizard.getString(R.string.unaccepted_chars_found), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(new DatabaseHelper(wizard).getRenameTasks());
        assertFalse(wizard.isFinishing());

        // With the save confirmation turned off, a valid name saves at once
        new PreferenceHelper(wizard).setPrefValue(R.string.prefKey_is_show_save_task_confirmation_enabled, false);
        // With the preference off, Finish saves without showing a confirmation.
        finish(wizard, "ok");
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("ok", onlyTask(wizard).getString(1));
    }

    @Test
    public void editTaskOverwritesItsXmlAndUpdatesItsRow() throws Exception {
        // Seeds Lower.xml holding one criterion of type 1021, together with its row.
        String xml = seed("Lower", 1021);
        String old = "Jan 01, 2000 12:00 AM";
        // Opens the app database directly to set the modified column to a fixed text, so the test
        // can later see the edit replace it.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath("db_lazyfilerenamer").getPath(), null, 0);
        db.execSQL("UPDATE tbl_rename_task SET modified = ?", new Object[] {old});
        db.close();
        RenameWizardActivity wizard = startWizard(R.id.button_EditTask);
        WizardLoadTaskModelFragment list = TestUtil.fragment(wizard, WizardLoadTaskModelFragment.class);
        TestUtil.waitFor(() -> list.isGridShown() && list.getGridView().getCount() == 1);
        assertFalse(wizard.getButtonBack().isEnabled());
        // getView builds the first list row so its second title line can be compared with the
        // formatted modified text and criterion count.
        View item = list.getGridView().getAdapter().getView(0, null, list.getGridView());
        assertEquals(wizard.getString(R.string.Modified_x_Criteria_count_x, old, 1),
                ((TextView) item.findViewById(R.id.gridItem_Title2)).getText().toString());

        // Checking the task and tapping Next loads its criteria into the builder, which shows the
        // one saved criterion before a second one is added.
        list.getGridView().performItemClick(null, 0, 0);
        wizard.getButtonNext().performClick();
        TestUtil.idleFor(300);
        WizardCriteriaBuilderFragment builder = TestUtil.fragment(wizard, WizardCriteriaBuilderFragment.class);
        TestUtil.waitFor(() -> builder.isGridShown() && builder.getGridView().getCount() == 1);
        TestUtil.addUpperCaseCriterion(wizard);
        wizard.getButtonNext().performClick();
        TestUtil.idleFor(0);
        // The task-name box is prefilled with the edited task's name.
        assertEquals("Lower", ((EditText) wizard.findViewById(R.id.editText_TaskName)).getText().toString());

        // The save confirmation is turned off for next time
        finish(wizard, "Edited");
        // Ticking checkBox_Opt in the confirmation before accepting it turns the confirmation
        // preference off for later saves.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) confirm.findViewById(R.id.checkBox_Opt)).setChecked(true);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestUtil.idleFor(0);
        assertFalse(new PreferenceHelper(wizard).isShowSaveTaskConfirmationEnabled());

        Cursor row = onlyTask(wizard);
        assertEquals("Edited", row.getString(1));
        // The edit keeps the XML filename and overwrites that file in place. The directory still
        // holds one file, with the old criterion first and the new one after it. The count becomes
        // 2 and the modified text changes.
        assertEquals(xml, row.getString(2));
        assertEquals(2, row.getInt(3));
        assertNotEquals(old, row.getString(5));
        assertEquals(1, C.getXmlDir(wizard).list().length);
        List<RenameCriteriaModel> saved = new XmlHelper().read(new File(C.getXmlDir(wizard), xml));
        assertEquals(1021, saved.get(0).getCriteriaType());
        assertEquals(1020, saved.get(1).getCriteriaType());
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void deleteRemovesFileAndRowAndMissingFilesAreNotListed() throws Exception {
        // Two tasks are seeded, but Lost.xml is deleted, so only Keep is listed while Lost's row
        // stays in the database.
        String xml = seed("Keep", 1021);
        seed("Lost", 1021);
        assertTrue(new File(C.getXmlDir(RuntimeEnvironment.getApplication()), "Lost.xml").delete());
        WizardLoadTaskModelFragment list = openTaskList(1);

        list.getGridView().performItemClick(null, 0, 0);
        actionItem(list, R.id.action_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deleting Keep removes both its file and its row, which empties the list and leaves the
        // unlisted Lost row as the only one.
        TestUtil.waitFor(() -> list.isGridShown() && list.getGridView().getCount() == 0);

        assertFalse(new File(C.getXmlDir(list.getActivity()), xml).exists());
        assertEquals("Lost", onlyTask(list.getActivity()).getString(1));
    }

    @Test
    public void renameChangesOnlyTheRow() throws Exception {
        String xml = seed("Old", 1021);
        WizardLoadTaskModelFragment list = openTaskList(1);

        list.getGridView().performItemClick(null, 0, 0);
        // Renaming through the action mode changes only the name column; the XML filename and the
        // file itself stay as they were.
        actionItem(list, R.id.action_rename);
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.editText_Input1)).setText("New");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestUtil.idleFor(0);

        Cursor row = onlyTask(list.getActivity());
        assertEquals("New", row.getString(1));
        assertEquals(xml, row.getString(2));
        assertTrue(new File(C.getXmlDir(list.getActivity()), xml).exists());
    }

    @Test
    public void exportCopiesToDownloadsWithoutOverwriting() throws Exception {
        String xml = seed("Out", 1021);
        WizardLoadTaskModelFragment list = openTaskList(1);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        // The task is exported twice into Downloads. The first copy is Out.xml and the second is
        // named Out (1).xml rather than overwriting it, and each copy must read back with its
        // criterion.
        for (String name : new String[] {"Out.xml", "Out (1).xml"}) {
            list.getGridView().performItemClick(null, 0, 0);
            actionItem(list, R.id.action_export_task);
            latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestUtil.idleFor(0);
            assertEquals(list.getString(R.string.Rename_task_exported), ShadowToast.getTextOfLatestToast());
            List<RenameCriteriaModel> copy = new XmlHelper().read(new File(downloads, name));
            assertEquals(1021, copy.get(0).getCriteriaType());
        }
    }

    @Test
    public void importCopiesGoodFilesAndReportsFailures() throws Exception {
        WizardLoadTaskModelFragment list = openTaskList(0);
        File good = writeXml(tmp.getRoot(), "Good.xml", 1020, 1021);
        File broken = tmp.newFile("Broken.xml");
        // Broken.xml has a non-numeric type, and the import is expected to count it as a failure.
        java.nio.file.Files.write(broken.toPath(), "<task><criteria><type>x</type></criteria></task>".getBytes());

        shadowOf(list.getActivity()).clickMenuItem(R.id.action_import_task);
        // Both files are picked together. The dialog must report one imported and one failed. The
        // imported row is named after the file without .xml, stores two criteria, and its copy is
        // the only file in the directory.
        pick(list.getActivity(), good.getPath(), broken.getPath());
        TestUtil.waitFor(() -> list.isGridShown() && list.getGridView().getCount() == 1);

        assertEquals(list.getString(R.string.x_rename_tasks_imported_x_failed, 1, 1),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Cursor row = onlyTask(list.getActivity());
        assertEquals("Good", row.getString(1));
        assertEquals(2, row.getInt(3));
        List<RenameCriteriaModel> copy = new XmlHelper().read(new File(C.getXmlDir(list.getActivity()), row.getString(2)));
        assertEquals(1021, copy.get(1).getCriteriaType());
        assertEquals(1, C.getXmlDir(list.getActivity()).list().length);
    }

    @Test
    public void loadRenameTaskAppendsCriteriaOfChosenTasks() throws Exception {
        seed("A", 1021);
        // Three tasks are seeded, and C's file is then overwritten with text that is not XML.
        seed("B", 1032, 1012);
        // a task whose file no longer reads
        Files.write(new File(C.getXmlDir(RuntimeEnvironment.getApplication()), seed("C", 1024)).toPath(),
                "not xml".getBytes());
        RenameWizardActivity wizard = startWizard(R.id.button_CreateTask);
        TestUtil.addUpperCaseCriterion(wizard);

        wizard.findViewById(R.id.button_LoadRenameTask).performClick();
        // The Load button starts LoadTaskModelActivity for a result. The test builds that activity
        // from the request and hands its result back to the wizard itself.
        Intent request = shadowOf(wizard).getNextStartedActivityForResult().intent;
        LoadTaskModelActivity chooser = Robolectric.buildActivity(LoadTaskModelActivity.class, request).setup().get();
        LoadTaskModelFragment tasks = (LoadTaskModelFragment) chooser.getSupportFragmentManager()
                .findFragmentByTag(LoadTaskModelFragment.TAG);
        TestUtil.waitFor(() -> tasks.isGridShown() && tasks.getGridView().getCount() == 3);
        // All three tasks are checked. C fails to load and a toast reports it, while A and B still
        // load.
        tasks.getGridView().performItemClick(null, 0, 0);
        tasks.getGridView().performItemClick(null, 1, 1);
        tasks.getGridView().performItemClick(null, 2, 2);
        chooser.findViewById(R.id.button_Confirm).performClick();
        assertTrue(chooser.isFinishing());
        shadowOf(wizard).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        TestUtil.idleFor(0);
        assertEquals(wizard.getString(R.string.Unable_to_load_rename_task), ShadowToast.getTextOfLatestToast());

        // the criteria of the tasks that did load are listed as they are used
        WizardCriteriaBuilderFragment builder = TestUtil.fragment(wizard, WizardCriteriaBuilderFragment.class);
        TestUtil.waitFor(() -> builder.isGridShown() && builder.getGridView().getCount() == 4);
        List<RenameCriteriaModel> criteria = wizard.getRenameTaskModel().getRenameCriteriaModels();
        int[] types = new int[criteria.size()];
        for (int i = 0; i < types.length; i++) types[i] = criteria.get(i).getCriteriaType();
        // The builder keeps the criterion added first and then appends the loaded tasks' criteria
        // in list order, with B's two in file order: 1020, 1021, 1032, 1012.
        assertArrayEquals(new int[] {1020, 1021, 1032, 1012}, types);
    }

    /**
     * Opens the wizard in edit mode and waits until the saved-task list shows the given number of
     * entries.
     */
    private WizardLoadTaskModelFragment openTaskList(int count) {
        RenameWizardActivity wizard = startWizard(R.id.button_EditTask);
        WizardLoadTaskModelFragment list = TestUtil.fragment(wizard, WizardLoadTaskModelFragment.class);
        TestUtil.waitFor(() -> list.isGridShown() && list.getGridView().getCount() == count);
        return list;
    }

    /** Taps an item of the list's action mode, which a checked task opens. */
    private static void actionItem(WizardLoadTaskModelFragment list, int itemId) throws Exception {
        // mActionMode is private, so it is read by reflection. It is only set once a task has been
        // checked, so callers click an item before calling this.
        Field field = WizardLoadTaskModelFragment.class.getDeclaredField("mActionMode");
        field.setAccessible(true);
        ((ActionMode) field.get(list)).getMenu().performIdentifierAction(itemId, 0);
        TestUtil.idleFor(0);
    }

    /** Saves a task the way the app stores it, with one criterion per type given. */
    private static String seed(String name, int... types) {
        Context app = RuntimeEnvironment.getApplication();
        // Writes name.xml into the app's XML directory and adds a row whose count equals the
        // number of types. It returns the filename, which is the value the row's column 2 stores.
        String xml = writeXml(C.getXmlDir(app), name + ".xml", types).getName();
        assertTrue(new DatabaseHelper(app).addRenameTask(name, xml, types.length));
        return xml;
    }

    private static File writeXml(File dir, String filename, int... types) {
        ArrayList<RenameCriteriaModel> criteria = new ArrayList<>();
        for (int type : types) criteria.add(new RenameCriteriaModel(type));
        // The model is built from an empty bundle and given one RenameCriteriaModel per type.
        // XmlHelper.write receives the directory, the model's bundle and "1", and must report
        // success.
        RenameTaskModel model = new RenameTaskModel(new Bundle());
        model.setRenameCriteriaModels(criteria);
        model.setXmlFilename(filename);
        assertTrue(new XmlHelper().write(dir, model.getTaskModelBundle(), "1"));
        return new File(dir, filename);
    }

    /** Does the picker's part: answers the activity started for a result with these paths. */
    private static Intent pick(Activity activity, String... paths) {
        // The request must target FilePickerActivity. The reply carries the paths under
        // arg_result_data and the first path's parent folder under arg_current_path, so at least
        // one path is required.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FilePickerActivity.class.getName(), request.getComponent().getClassName());
        Intent result = new Intent().putExtra("arg_result_data", paths)
                .putExtra("arg_current_path", new File(paths[0]).getParent());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        TestUtil.idleFor(0);
        // The request is returned so callers can check the picker mode sent in its arg bundle.
        return request;
    }

    /** Types the task name and taps Finish. */
    private static void finish(RenameWizardActivity wizard, String name) {
        ((EditText) wizard.findViewById(R.id.editText_TaskName)).setText(name);
        // On the last page the Next button acts as Finish.
        wizard.getButtonNext().performClick();
        TestUtil.idleFor(0);
    }
}
