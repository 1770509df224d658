package com.galviro.bulkrenamewizard.task;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;

import com.galviro.bulkrenamewizard.FilePickerActivity;
import com.galviro.bulkrenamewizard.MainActivity;
import com.galviro.bulkrenamewizard.R;
import com.galviro.bulkrenamewizard.RenameWizardActivity;
import com.galviro.bulkrenamewizard.TestUtil;
import com.galviro.bulkrenamewizard.fragment.WizardCriteriaPreviewFragment;
import com.galviro.bulkrenamewizard.util.C;
import com.galviro.bulkrenamewizard.util.DatabaseHelper;
import com.galviro.bulkrenamewizard.util.FileModel;
import com.galviro.bulkrenamewizard.service.RenameService;
import com.galviro.bulkrenamewizard.util.RenameCriteriaModel;
import com.galviro.bulkrenamewizard.util.RenameTaskModel;
import com.galviro.bulkrenamewizard.util.XmlHelper;

import java.io.File;
import java.time.Duration;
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
public class SavedTaskJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private RenameWizardActivity startWizard(int buttonId) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(buttonId).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(RenameWizardActivity.class, intent).setup().get();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static AlertDialog latestDialog() {
        idle(0);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Adds "to upper case" through Add criteria, then Change case. */
    private static void addUpperCase(Activity wizard) {
        wizard.findViewById(R.id.button_AddCriteria).performClick();
        shadowOf(latestDialog()).clickOnItem(0);
        shadowOf(latestDialog()).clickOnItem(1);
        idle(300);
    }

    private static Cursor onlyTask(Activity a) {
        Cursor c = new DatabaseHelper(a).getRenameTasks();
        assertNotNull(c);
        assertEquals(1, c.getCount());
        return c;
    }

    private static <T> T find(RenameWizardActivity a, Class<T> cls) {
        for (android.support.v4.app.Fragment f : a.getSupportFragmentManager().getFragments())
            if (cls.isInstance(f)) return cls.cast(f);
        throw new AssertionError("no " + cls);
    }

    private static String previewName(WizardCriteriaPreviewFragment preview, int i) {
        return ((FileModel) preview.getGridView().getAdapter().getItem(i)).getName(true);
    }

    @Test
    public void createTaskSavesXmlAndRowAndRenamesNothing() throws Exception {
        RenameWizardActivity wizard = startWizard(R.id.button_CreateTask);
        idle(300);
        assertFalse(wizard.getButtonBack().isEnabled());
        addUpperCase(wizard);

        // The preview shows dummy names, then the files picked for it
        ((ViewPager) wizard.findViewById(R.id.viewPager)).setCurrentItem(1);
        WizardCriteriaPreviewFragment preview = find(wizard, WizardCriteriaPreviewFragment.class);
        idle(300);
        TestUtil.waitFor(() -> preview.isGridShown() && preview.getGridView().getCount() == 10);
        assertEquals("DUMMY-1.txt", previewName(preview, 0));

        shadowOf(wizard).clickMenuItem(R.id.action_add_preview);
        shadowOf(latestDialog()).clickOnItem(0);
        File picked = tmp.newFile("photo.jpg");
        pick(wizard, picked.getPath());
        TestUtil.waitFor(() -> preview.isGridShown() && preview.getGridView().getCount() == 1);
        assertEquals("PHOTO.jpg", previewName(preview, 0));

        wizard.getButtonNext().performClick();
        idle(0);
        CheckBox save = (CheckBox) wizard.findViewById(R.id.checkBox_SaveTask);
        assertTrue(save.isChecked());
        assertFalse(save.isEnabled());
        finish(wizard, "Upper");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);

        Cursor row = onlyTask(wizard);
        assertEquals("Upper", row.getString(1));
        assertEquals(1, row.getInt(3));
        List<RenameCriteriaModel> saved = new XmlHelper().read(new File(C.getXmlDir(wizard), row.getString(2)));
        assertEquals(1020, saved.get(0).getCriteriaType());
        assertTrue(wizard.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertTrue(picked.exists());
    }

    @Test
    public void saveWhileRenamingSavesTaskAndStartsRenameService() throws Exception {
        RenameWizardActivity wizard = startWizard(R.id.button_Rename);
        wizard.getButtonNext().performClick();
        idle(0);
        wizard.findViewById(R.id.button_Add).performClick();
        File file = tmp.newFile("a.txt");
        pick(wizard, file.getPath());
        TestUtil.waitFor(() -> wizard.getRenameTaskModel().getFilePaths() != null);
        wizard.getButtonNext().performClick();
        idle(300);
        addUpperCase(wizard);
        wizard.getButtonNext().performClick();
        idle(0);

        ((CheckBox) wizard.findViewById(R.id.checkBox_SaveTask)).setChecked(true);
        finish(wizard, "While renaming");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);

        assertEquals("While renaming", onlyTask(wizard).getString(1));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RenameService.class.getName(), service.getComponent().getClassName());
        RenameTaskModel sent = new RenameTaskModel(service.getBundleExtra("extra_rename_task_model_bundle"));
        assertEquals("While renaming", sent.getTaskName());
        assertEquals(file.getPath(), sent.getFilePaths().get(0));
        assertEquals(1020, sent.getRenameCriteriaModels().get(0).getCriteriaType());
    }

    @Test
    public void emptyOrUnsafeTaskNameIsRefused() {
        RenameWizardActivity wizard = startWizard(R.id.button_CreateTask);
        idle(300);
        addUpperCase(wizard);
        wizard.getButtonNext().performClick();
        idle(0);

        finish(wizard, "   ");
        assertEquals(wizard.getString(R.string.Task_name_cannot_be_empty), ShadowToast.getTextOfLatestToast());
        finish(wizard, "a/b");
        assertEquals(wizard.getString(R.string.unaccepted_chars_found), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(new DatabaseHelper(wizard).getRenameTasks());
        assertFalse(wizard.isFinishing());
    }

    /** Does the picker's part: answers the activity started for a result with these paths. */
    private static void pick(Activity activity, String... paths) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FilePickerActivity.class.getName(), request.getComponent().getClassName());
        Intent result = new Intent().putExtra("arg_result_data", paths)
                .putExtra("arg_current_path", new File(paths[0]).getParent());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        idle(0);
    }

    /** Types the task name and taps Finish. */
    private static void finish(RenameWizardActivity wizard, String name) {
        ((EditText) wizard.findViewById(R.id.editText_TaskName)).setText(name);
        wizard.getButtonNext().performClick();
        idle(0);
    }
}
