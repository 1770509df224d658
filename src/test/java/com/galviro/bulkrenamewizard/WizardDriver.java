package com.galviro.bulkrenamewizard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;

import com.galviro.bulkrenamewizard.fragment.FilePickerFragment;
import com.galviro.bulkrenamewizard.service.RenameService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * Walks the rename wizard the way a user does, and does the device's part (picker results, the
 * started service) with Robolectric's API.
 */
final class WizardDriver {

    final RenameWizardActivity wizard;
    private ShadowActivity.IntentForResult mPick;

    WizardDriver(int wizardType) {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), RenameWizardActivity.class)
                .putExtra("extra_wizard_type", wizardType).putExtra("extra_is_call_from_parent", true);
        wizard = Robolectric.buildActivity(RenameWizardActivity.class, start).setup().get();
    }

    /** A folder of the test's own, inside the storage the picker opens at. */
    static File workDir(String... names) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "work");
        dir.mkdirs();
        for (String name : names) {
            if (name.endsWith("/")) new File(dir, name).mkdirs();
            else new File(dir, name).createNewFile();
        }
        return dir;
    }

    void click(int viewId) {
        wizard.findViewById(viewId).performClick();
        idle();
    }

    void next() {
        wizard.getButtonNext().performClick();
        idle();
    }

    /** Presses a button (0: none) that starts the file picker and opens the picker it asked for. */
    FilePickerActivity openPicker(int buttonId) {
        if (buttonId != 0) click(buttonId);
        mPick = shadowOf(wizard).getNextStartedActivityForResult();
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, mPick.intent)
                .setup().get();
        waitForGrid(picker.findViewById(R.id.gridView));
        return picker;
    }

    int pickerMode() {
        return mPick.intent.getBundleExtra("arg").getInt("arg_picker_mode");
    }

    /** Confirms the picker and hands its result back to the wizard. */
    void confirm(FilePickerActivity picker) {
        picker.findViewById(R.id.button_Confirm).performClick();
        shadowOf(wizard).receiveResult(mPick.intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        idle();
    }

    /** Picks names in the work folder (entered unless the picker opens there) through the picker. */
    void pick(int buttonId, String... names) {
        FilePickerActivity picker = openPicker(buttonId);
        GridView grid = (GridView) picker.findViewById(R.id.gridView);
        if (!picker.getIntent().getBundleExtra("arg").getString("arg_current_path").endsWith("/work"))
            tap(grid, indexOf(grid, "work"));
        for (String name : names) check(grid, indexOf(grid, name));
        confirm(picker);
    }

    /** Walks Files/Folders, picks the names, adds a criterion and lands on the options page. */
    void toOptions(int typeRadioId, String... names) {
        click(typeRadioId);
        next();
        pick(R.id.button_Add, names);
        waitForGrid(wizard.findViewById(R.id.gridView));
        next();
        TestUtil.addUpperCaseCriterion(wizard);
        next();
    }

    /** Finish, confirm, then runs the started service until its final notification. */
    ServiceController<RenameService> finish() {
        next();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<RenameService> controller = Robolectric.buildService(RenameService.class, service)
                .create().startCommand(0, 1);
        TestUtil.waitFor(() -> notifications().getNotification(101) != null);
        return controller;
    }

    static org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    static void waitForGrid(View grid) {
        TestUtil.waitFor(() -> ((GridView) grid).getAdapter() != null && grid.isShown());
    }

    /** The position of a name in a picker grid. */
    static int indexOf(GridView grid, String name) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((FilePickerFragment.GridItemModel) grid.getAdapter().getItem(i)).getName().equals(name))
                return i;
        throw new AssertionError(name + " not listed");
    }

    /** A tap on a grid row. */
    static void tap(GridView grid, int position) {
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        idle();
        TestUtil.waitFor(grid::isShown);
    }

    /** A tap on a grid row's checkbox. */
    static void check(GridView grid, int position) {
        grid.getAdapter().getView(position, null, grid).findViewById(R.id.gridItem_Selector).performClick();
        idle();
    }

    /** Taps an item of the open action mode's menu. */
    static void actionModeItem(FragmentActivity activity, int itemId) {
        android.view.ViewGroup bar = (android.view.ViewGroup) activity.findViewById(
                android.support.v7.appcompat.R.id.action_context_bar);
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof android.support.v7.widget.ActionMenuView)
                ((android.support.v7.widget.ActionMenuView) bar.getChildAt(i)).getMenu()
                        .performIdentifierAction(itemId, 0);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertNames(File dir, String... names) {
        String[] list = dir.list();
        java.util.Arrays.sort(list);
        assertEquals(java.util.Arrays.toString(names), java.util.Arrays.toString(list));
    }
}
