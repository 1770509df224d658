/*
 * Drives the file picker through the wizard under Robolectric. The tests browse into a work
 * folder, check items and confirm them, make a folder, toggle hidden files, and use the folder
 * history dialog. Each test starts a WizardDriver with type 100 and opens the picker from a wizard
 * button, then taps into the "work" entry so listings are relative to the folder that workDir
 * returned. The helpers at the end read the grid, the title and the history list back as
 * space-joined strings, so one assertEquals checks a whole listing in order.
 */
package com.galviro.bulkrenamewizard;

import static com.galviro.bulkrenamewizard.WizardDriver.check;
import static com.galviro.bulkrenamewizard.WizardDriver.idle;
import static com.galviro.bulkrenamewizard.WizardDriver.indexOf;
import static com.galviro.bulkrenamewizard.WizardDriver.tap;
import static com.galviro.bulkrenamewizard.WizardDriver.waitForGrid;
import static com.galviro.bulkrenamewizard.WizardDriver.workDir;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.GridView;
import android.widget.TextView;

import com.galviro.bulkrenamewizard.dialog.FilePickerHistoryDialog;
import com.galviro.bulkrenamewizard.fragment.FilePickerFragment;
import com.galviro.bulkrenamewizard.util.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FilePickerTest {

    @Test
    public void browsesFoldersFirstAndReturnsTheCheckedFiles() throws Exception {
        File dir = workDir("b.txt", "A.txt", "z/", "c/", "c/inner.txt");
        // Each test here starts the wizard with type 100, the value that the main screen's Rename
        // button sends.
        WizardDriver w = new WizardDriver(100);
        w.next();
        FilePickerActivity picker = w.openPicker(R.id.button_Add);
        GridView grid = (GridView) picker.findViewById(R.id.gridView);
        tap(grid, indexOf(grid, "work"));
        assertEquals(dir.getPath(), title(picker));
        // Folders come before files, and each group is in name order. So c and z lead, and A.txt,
        // then b.txt, follow.
        assertEquals("c z A.txt b.txt", names(grid));

        // Position 0 is the folder c, and tapping a folder opens it in place. The listing then
        // holds only its one file.
        tap(grid, 0);
        assertEquals("inner.txt", names(grid));
        // Back climbs to the parent folder rather than leaving the picker. waitForGrid lets the
        // reload finish before the title is read.
        picker.onBackPressed();
        waitForGrid(grid);
        assertEquals(dir.getPath(), title(picker));
        tap(grid, 0);
        // The up-one-level menu action is checked the same way as back: from inside c, it must
        // return to the work folder.
        shadowOf(picker).clickMenuItem(R.id.action_up_one_level);
        waitForGrid(grid);
        assertEquals(dir.getPath(), title(picker));

        // Confirm stays disabled until at least one item is checked.
        assertFalse(picker.findViewById(R.id.button_Confirm).isEnabled());
        check(grid, 3);
        // Tapping a file, unlike a folder, checks it. After this, indexes 2 and 3 (A.txt and
        // b.txt) are both checked.
        tap(grid, 2);
        assertTrue(picker.findViewById(R.id.button_Confirm).isEnabled());
        picker.findViewById(R.id.button_Confirm).performClick();
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The result follows grid order, not the order of checking. b.txt was checked first, yet
        // A.txt comes first in the array.
        assertArrayEquals(new String[] {new File(dir, "A.txt").getPath(), new File(dir, "b.txt").getPath()},
                result.getStringArrayExtra("arg_result_data"));
        // The result also carries the folder on show at confirm time.
        assertEquals(dir.getPath(), result.getStringExtra("arg_current_path"));
    }

    @Test
    public void newFolderIsMadeAndAnExistingNameRefused() throws Exception {
        File dir = workDir("a.txt");
        WizardDriver w = new WizardDriver(100);
        w.toOptions(R.id.radio_RenameFiles, "a.txt");
        // Choosing another location enables the folder button, and that button opens the picker in
        // the mode that offers the new-folder action.
        w.click(R.id.radio_OtherLocation);
        FilePickerActivity picker = w.openPicker(R.id.button_SelectFolder);
        GridView grid = (GridView) picker.findViewById(R.id.gridView);
        tap(grid, indexOf(grid, "work"));

        newFolder(picker, "made");
        waitForGrid(grid);
        assertTrue(new File(dir, "made").isDirectory());
        // After the reload, the new folder sorts ahead of the file.
        assertEquals("made a.txt", names(grid));
        assertEquals(picker.getString(R.string.Folder_created), ShadowToast.getTextOfLatestToast());

        // A second folder with the same name is refused. The dialog stays open with the typed name
        // kept, so the user can edit it.
        newFolder(picker, "made");
        assertEquals(picker.getString(R.string.Folder_already_exists), ShadowToast.getTextOfLatestToast());
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again.isShowing());
        assertEquals("made", ((EditText) again.findViewById(R.id.editText_Input1)).getText().toString());
    }

    @Test
    public void showHiddenFilesIsToggledAndKept() throws Exception {
        workDir("a.txt", ".secret");
        WizardDriver w = new WizardDriver(100);
        w.next();
        FilePickerActivity picker = w.openPicker(R.id.button_Add);
        GridView grid = (GridView) picker.findViewById(R.id.gridView);
        tap(grid, indexOf(grid, "work"));
        // The name .secret is not listed while the hidden-files option is off.
        assertEquals("a.txt", names(grid));

        shadowOf(picker).clickMenuItem(R.id.action_folder_show_hidden);
        waitForGrid(grid);
        assertEquals(".secret a.txt", names(grid));
        // The toggle is written to the default shared preferences, which is how a newly opened
        // picker knows the setting.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(picker)
                .getBoolean(picker.getString(R.string.prefKey_is_show_hidden_file_enabled), false));

        // A fresh picker instance must read the setting back, both in its listing and in the
        // checked state of the menu item.
        picker = w.openPicker(R.id.button_Add);
        grid = (GridView) picker.findViewById(R.id.gridView);
        tap(grid, indexOf(grid, "work"));
        assertEquals(".secret a.txt", names(grid));
        assertTrue(shadowOf(picker).getOptionsMenu().findItem(R.id.action_folder_show_hidden).isChecked());
    }

    @Test
    public void historyListsConfirmedFoldersStarsDeletesAndOpensOne() throws Exception {
        File dir = workDir("a.txt", "c/");
        String c = new File(dir, "c").getPath();
        WizardDriver w = new WizardDriver(100);
        w.next();
        // Confirming a.txt in the work folder is what records that folder in the picker history.
        w.pick(R.id.button_Add, "a.txt");
        waitForGrid(w.wizard.findViewById(R.id.gridView));
        // The short pause keeps the entry for c, added next, from sharing a moment with the work
        // folder's entry. The order asserted below then has no tie to break.
        Thread.sleep(5);
        new DatabaseHelper(w.wizard).addFilePickerHistory(c);

        shadowOf(w.wizard).clickMenuItem(R.id.action_history);
        ListView list = historyList();
        // The newest entry comes first.
        assertEquals(c + " " + dir.getPath(), rows(list));
        // Starring row 1 (the work folder) lifts it above the newer c. The list reorders later, so
        // the test waits for it.
        popupItem(list, 1, R.id.action_favorite);
        TestUtil.waitFor(() -> rows(list).equals(dir.getPath() + " " + c));
        // Row 1 is now c. Deleting it must also remove it from the database, as the count below
        // checks.
        popupItem(list, 1, R.id.action_delete);
        assertEquals(dir.getPath(), rows(list));
        assertEquals(1, new DatabaseHelper(w.wizard).getFilePickerHistories().getCount());

        // Clicking a row opens the picker at that folder.
        list.performItemClick(list.getChildAt(0), 0, 0);
        FilePickerActivity picker = w.openPicker(0);
        assertEquals(dir.getPath(), title(picker));
        shadowOf(picker).clickMenuItem(R.id.action_up_one_level);
        waitForGrid(picker.findViewById(R.id.gridView));
        // History opened from inside the picker moves the current picker to the chosen folder
        // rather than starting another.
        shadowOf(picker).clickMenuItem(R.id.action_history);
        ListView again = historyList();
        again.performItemClick(again.getChildAt(0), 0, 0);
        waitForGrid(picker.findViewById(R.id.gridView));
        assertEquals(dir.getPath(), title(picker));
    }

    private static ListView historyList() {
        // The dialog is built after queued work runs. The wait and the extra idle let its rows
        // come in before they are read.
        idle();
        ListView list = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listView_List);
        TestUtil.waitFor(() -> list.isShown());
        TestUtil.idleFor(100);
        return list;
    }

    /** Opens a history row's popup menu and taps one of its items. */
    private static void popupItem(ListView list, int row, int itemId) {
        // Each row's more button opens a popup menu in a window of its own.
        list.getChildAt(row).findViewById(R.id.imageButton_More).performClick();
        idle();
        String[] windows = WindowManagerGlobal.getInstance().getViewRootNames();
        // The popup is taken to be the most recently added window, and its menu rows are its first
        // ListView.
        ListView menu = findList(WindowManagerGlobal.getInstance().getRootView(windows[windows.length - 1]));
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId)
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
        TestUtil.idleFor(100);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        // A view that is not a ViewGroup fails the loop test at once and falls through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    private static String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.append(i == 0 ? "" : " ")
                    .append(((FilePickerHistoryDialog.ItemModel) list.getAdapter().getItem(i)).FolderPath);
        return rows.toString();
    }

    private static void newFolder(FilePickerActivity picker, String name) {
        // Asserting visibility first makes the test fail here, and not at a click that would do
        // nothing, when the action is hidden.
        assertTrue(shadowOf(picker).getOptionsMenu().findItem(R.id.action_folder_add).isVisible());
        shadowOf(picker).clickMenuItem(R.id.action_folder_add);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editText_Input1)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String title(FilePickerActivity picker) {
        return ((TextView) picker.findViewById(R.id.textView_FragmentTitle)).getText().toString();
    }

    static String names(GridView grid) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            names.append(i == 0 ? "" : " ")
                    .append(((FilePickerFragment.GridItemModel) grid.getAdapter().getItem(i)).getName());
        return names.toString();
    }
}
