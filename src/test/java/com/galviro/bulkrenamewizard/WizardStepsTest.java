/*
 * Drives RenameWizardActivity through WizardDriver the way a user would, checking how the wizard
 * moves between its steps. The tests cover the toasts that block Next, removing picked items
 * through the action mode, choices restored after Back, turning off the finish confirmation, and
 * the state kept when the activity is recreated. Each test creates its own files with workDir and
 * starts a fresh wizard. After each click the main looper is idled, so dialogs, loaders and
 * deferred page loads have run before anything is asserted.
 */
package com.galviro.bulkrenamewizard;

import static com.galviro.bulkrenamewizard.WizardDriver.workDir;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.RadioGroup;

import com.galviro.bulkrenamewizard.fragment.WizardCriteriaBuilderFragment;
import com.galviro.bulkrenamewizard.service.RenameService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class WizardStepsTest {

    @Test
    public void nextWithoutItemsOrCriteriaShowsItsToast() throws Exception {
        // The file has to exist in the work folder before the wizard starts, so that the picker
        // lists it.
        workDir("a.txt");
        WizardDriver w = new WizardDriver(100);
        // The first Next leaves the type page with its default choice. The second Next is pressed
        // on the add-items page with nothing picked, so it only shows the toast.
        w.next();
        w.next();
        assertEquals(w.wizard.getString(R.string.Please_add_a_file_folder_to_continue),
                ShadowToast.getTextOfLatestToast());
        w.pick(R.id.button_Add, "a.txt");
        WizardDriver.waitForGrid(w.wizard.findViewById(R.id.gridView));
        // Next moves on to the criteria builder. Pressing Next there with no criterion gives the
        // second toast.
        w.next();
        w.next();
        assertEquals(w.wizard.getString(R.string.Please_add_a_rename_criterion_to_continue),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removesCheckedItemsThroughTheActionMode() throws Exception {
        File dir = workDir("a.txt", "b.txt", "c.txt");
        WizardDriver w = new WizardDriver(100);
        w.next();
        w.pick(R.id.button_Add, "a.txt", "b.txt", "c.txt");
        GridView items = (GridView) w.wizard.findViewById(R.id.gridView);
        WizardDriver.waitForGrid(items);
        // The checkbox on row 0 opens the action mode, and the tap on row 2 then adds that row to
        // the selection. The check that only b.txt survives confirms that rows 0 and 2 were both
        // selected.
        WizardDriver.check(items, 0);
        WizardDriver.tap(items, 2);
        WizardDriver.actionModeItem(w.wizard, R.id.action_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        WizardDriver.idle();
        WizardDriver.waitForGrid(items);
        // Both the grid and the task model's file paths must lose the deleted entries.
        assertEquals(1, items.getAdapter().getCount());
        assertEquals(Collections.singletonList(new File(dir, "b.txt").getPath()),
                w.wizard.getRenameTaskModel().getFilePaths());
    }

    @Test
    public void backRestoresTheChosenTypeAndIfExistsOption() throws Exception {
        workDir("a.txt");
        WizardDriver w = new WizardDriver(100);
        w.click(R.id.radio_RenameMedia);
        w.next();
        w.click(R.id.button_Back);
        assertEquals(R.id.radio_RenameMedia, checked(w, R.id.radioGroup_renameTaskType));
        // The media radio maps to task type 102 in the model.
        assertEquals(102, w.wizard.getRenameTaskModel().getTaskType());

        // toOptions switches the type back to files, picks a.txt, adds a criterion and ends on the
        // options page.
        w.toOptions(R.id.radio_RenameFiles, "a.txt");
        w.click(R.id.radio_AppendNameToExistingFile);
        w.click(R.id.button_Back);
        // Back and then Next rebuild the options page, so the radio must be checked again from the
        // model's if-exists value, 302.
        w.next();
        assertEquals(R.id.radio_AppendNameToExistingFile, checked(w, R.id.radioGroup_IfFileExists));
        assertEquals(302, w.wizard.getRenameTaskModel().getIfFileExists());
    }

    @Test
    public void finishConfirmationCanBeTurnedOff() throws Exception {
        workDir("a.txt");
        WizardDriver w = new WizardDriver(100);
        w.toOptions(R.id.radio_RenameFiles, "a.txt");
        w.next();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) confirm.findViewById(R.id.checkBox_Opt)).setChecked(true);
        // The box is ticked and the dialog is cancelled, so no service may start yet.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        WizardDriver.idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        // The second Finish starts RenameService without asking again, which shows that the ticked
        // box turned the confirmation off.
        w.next();
        assertEquals(RenameService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService().getComponent().getClassName());
        assertEquals(w.wizard.getString(R.string.Renaming), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreatedWizardKeepsItsTypeAndItsOpenDialog() {
        // Wizard 101 opens directly on the criteria builder. Unlike WizardDriver, this intent has
        // no extra_is_call_from_parent.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), RenameWizardActivity.class)
                .putExtra("extra_wizard_type", 101);
        ActivityController<RenameWizardActivity> controller =
                Robolectric.buildActivity(RenameWizardActivity.class, start).setup();
        // Lets the builder's deferred 300 ms load run before the Add button is used.
        TestUtil.idleFor(300);
        // Insert date/time is open when the activity is recreated
        controller.get().findViewById(R.id.button_AddCriteria).performClick();
        TestUtil.idleFor(0);
        // Row 6 of the criteria list opens the date/time dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
        TestUtil.idleFor(0);
        // recreate destroys the activity and builds a new one, and the open dialog has to come
        // back with it.
        controller.recreate();
        TestUtil.idleFor(300);
        RenameWizardActivity wizard = controller.get();
        // Create Rename Task keeps Back disabled on its first step
        assertFalse(wizard.getButtonBack().isEnabled());

        // the dialog is shown again on the new activity, and its OK reaches the builder shown
        AlertDialog datetime = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(datetime.isShowing());
        // The dialog shown again must belong to the new activity and not to the destroyed one.
        assertSame(wizard, datetime.getOwnerActivity());
        datetime.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestUtil.idleFor(300);
        // OK with the dialog's default fields stores one criterion, type 1027.
        assertEquals(1027, wizard.getRenameTaskModel().getRenameCriteriaModels().get(0).getCriteriaType());
        GridView criteria = TestUtil.fragment(wizard, WizardCriteriaBuilderFragment.class).getGridView();
        // The grid is polled because the builder reloads its list asynchronously.
        TestUtil.waitFor(() -> criteria.getCount() == 1);

        // the menu acts on the page shown
        shadowOf(wizard).clickMenuItem(R.id.action_add_criteria);
        TestUtil.idleFor(0);
        // The menu opened a new dialog rather than showing the date/time dialog again.
        assertNotSame(datetime, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /**
     * Returns the checked radio id, or -1 (the RadioGroup value) when none is checked.
     */
    private static int checked(WizardDriver w, int radioGroupId) {
        return ((RadioGroup) w.wizard.findViewById(radioGroupId)).getCheckedRadioButtonId();
    }
}
