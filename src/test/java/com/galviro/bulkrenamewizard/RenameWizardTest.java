/*
 * Runs whole renames through the wizard and checks the names left on disk. WizardDriver picks the
 * items, moves through the steps, and finishes the run, which hands the task to RenameService.
 * Tests cover files in place, folders, a separate target folder, and each choice for a name that
 * already exists. renameOntoExisting builds that last case: the upper-case rename of a.txt lands
 * on an existing A.txt. The log comes back from the completion notification's intent, both here
 * and in log().
 */
package com.galviro.bulkrenamewizard;

import static com.galviro.bulkrenamewizard.WizardDriver.assertNames;
import static com.galviro.bulkrenamewizard.TestUtil.fragment;
import static com.galviro.bulkrenamewizard.TestUtil.idleFor;
import static com.galviro.bulkrenamewizard.WizardDriver.workDir;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.galviro.bulkrenamewizard.fragment.WizardCriteriaPreviewFragment;
import com.galviro.bulkrenamewizard.service.RenameService;
import com.galviro.bulkrenamewizard.util.RenameTaskModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RenameWizardTest {

    @Test
    public void renamesFilesInPlaceAndTheNotificationOpensTheLog() throws Exception {
        File dir = workDir("a.txt", "b.txt", "c.txt");
        WizardDriver w = new WizardDriver(100);
        w.click(R.id.radio_RenameFiles);
        w.next();
        w.pick(R.id.button_Add, "a.txt", "b.txt");
        // Picking files for a file rename opens the picker in mode 103. The folder rename below
        // uses 102, and the target-folder pick uses 100.
        assertEquals(103, w.pickerMode());
        GridView items = (GridView) w.wizard.findViewById(R.id.gridView);
        WizardDriver.waitForGrid(items);
        assertEquals(2, items.getAdapter().getCount());

        w.next();
        TestUtil.addUpperCaseCriterion(w.wizard);
        ((ViewPager) w.wizard.findViewById(R.id.viewPager)).setCurrentItem(1);
        idleFor(500);
        GridView preview = (GridView) fragment(w.wizard, WizardCriteriaPreviewFragment.class)
                .getView().findViewById(R.id.gridView);
        WizardDriver.waitForGrid(preview);
        assertEquals(2, preview.getAdapter().getCount());
        View row = preview.getAdapter().getView(0, null, preview);
        // Title1 shows the new name and Title2 the old one, so a.txt is previewed as A.txt.
        assertEquals("A.txt", ((TextView) row.findViewById(R.id.gridItem_Title1)).getText().toString());
        assertEquals("a.txt", ((TextView) row.findViewById(R.id.gridItem_Title2)).getText().toString());

        w.next();
        ServiceController<RenameService> service = w.finish();
        assertTrue(w.wizard.isFinishing());
        // c.txt was never picked, so it keeps its lower-case name.
        assertNames(dir, "A.txt", "B.txt", "c.txt");
        // While working, the service runs in the foreground under notification id 100. The
        // completion notice that opens the log uses id 101.
        assertEquals(100, shadowOf(service.get()).getLastForegroundNotificationId());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        Notification done = WizardDriver.notifications().getNotification(101);
        Intent tap = shadowOf(done.contentIntent).getSavedIntent();
        RenameLogActivity log = Robolectric.buildActivity(RenameLogActivity.class, tap).setup().get();
        String text = ((TextView) log.findViewById(R.id.editText_Log)).getText().toString();
        // The log names the old path and the new name.
        assertTrue(text, text.contains(new File(dir, "a.txt").getPath()) && text.contains("B.txt"));

        // a task started while the service is still up after its run is renamed too
        RenameTaskModel task = w.wizard.getRenameTaskModel();
        // The same task is reused with only c.txt, replacing the earlier list.
        task.setFilePaths(new ArrayList<>(Collections.singletonList(new File(dir, "c.txt").getPath())), true);
        service.withIntent(new Intent().putExtra(RenameService.EXTRA_RENAME_TASK_MODEL_BUNDLE,
                task.getTaskModelBundle())).startCommand(0, 2);
        TestUtil.waitFor(() -> new File(dir, "C.txt").exists());
    }

    @Test
    public void renamesFolders() throws Exception {
        File dir = workDir("x/", "y/", "z/", "x/inner.txt", "f.txt");
        WizardDriver w = new WizardDriver(100);
        w.toOptions(R.id.radio_RenameFolders, "x", "y");
        assertEquals(102, w.pickerMode());
        assertEquals(2, w.wizard.getRenameTaskModel().getFilePaths().size());
        // Moving to another location is unavailable when renaming folders.
        assertFalse(w.wizard.findViewById(R.id.radio_OtherLocation).isEnabled());
        w.finish();
        assertNames(dir, "X", "Y", "f.txt", "z");
        // A renamed folder keeps its contents.
        assertTrue(new File(dir, "X/inner.txt").exists());
    }

    @Test
    public void renamesIntoAnotherFolderPickedWithThePicker() throws Exception {
        File dir = workDir("a.txt", "b.txt", "out/");
        WizardDriver w = new WizardDriver(100);
        w.toOptions(R.id.radio_RenameFiles, "a.txt", "b.txt");
        w.click(R.id.radio_OtherLocation);
        w.pick(R.id.button_SelectFolder, "out");
        assertEquals(100, w.pickerMode());
        File out = new File(dir, "out");
        // After picking, the folder button's label shows the chosen target path.
        assertEquals(w.wizard.getString(R.string.Rename_to_x, out.getPath()),
                ((TextView) w.wizard.findViewById(R.id.button_SelectFolder)).getText().toString());
        w.finish();
        assertNames(dir, "out");
        assertNames(out, "A.txt", "B.txt");
    }

    @Test
    public void ifFileExistsSkipLeavesBothFiles() throws Exception {
        File dir = renameOntoExisting(R.id.radio_Skip);
        // Skip leaves both files. A.txt keeps its old content, and the log records the skip.
        assertNames(dir, "A.txt", "a.txt");
        assertEquals("old", read(new File(dir, "A.txt")));
        assertTrue(log().contains("Skipped"));
    }

    @Test
    public void ifFileExistsReplaceDeletesTheExistingFile() throws Exception {
        File dir = renameOntoExisting(R.id.radio_Replace);
        // Replace deletes the old A.txt before a.txt takes its name, so only the new content
        // remains.
        assertNames(dir, "A.txt");
        assertEquals("new", read(new File(dir, "A.txt")));
    }

    @Test
    public void ifFileExistsAppendMovesTheExistingFileAside() throws Exception {
        File dir = renameOntoExisting(R.id.radio_AppendNameToExistingFile);
        // Append renames the file already there: A.txt becomes A.old.txt, with "old" put before
        // the extension. Then a.txt becomes A.txt.
        assertNames(dir, "A.old.txt", "A.txt");
        assertEquals("new", read(new File(dir, "A.txt")));
        assertEquals("old", read(new File(dir, "A.old.txt")));
    }

    /** Renames a.txt to upper case while A.txt exists, with the given if-exists choice. */
    private static File renameOntoExisting(int ifExistsRadioId) throws Exception {
        // With no names given, workDir yields a folder for this test, and the two files are
        // written here with known content.
        File dir = workDir();
        Files.write(new File(dir, "a.txt").toPath(), "new".getBytes());
        Files.write(new File(dir, "A.txt").toPath(), "old".getBytes());
        WizardDriver w = new WizardDriver(100);
        w.toOptions(R.id.radio_RenameFiles, "a.txt");
        w.click(ifExistsRadioId);
        w.finish();
        return dir;
    }

    private static String read(File file) throws Exception {
        // The platform default charset is enough, as the content is plain ASCII.
        return new String(Files.readAllBytes(file.toPath()));
    }

    private static String log() {
        Notification done = WizardDriver.notifications().getNotification(101);
        // The log travels as EXTRA_TEXT in the intent of the completion notification, id 101.
        return shadowOf(done.contentIntent).getSavedIntent().getStringExtra(Intent.EXTRA_TEXT);
    }
}
