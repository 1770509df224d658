/*
 * Opens wizard 101 on its criteria builder before each test, then drives the builder through a few
 * small helpers. add picks a row of the Add criteria list, type, tick and radio fill the open
 * dialog, ok confirms it, and act ticks grid rows and runs an item of the action mode. Every
 * helper that reads a dialog first idles the looper for 400 ms, so the latest AlertDialog is the
 * one the last click opened. criteria() writes the activity's task-model criteria out as text, so
 * that one assertion can compare the whole list, including order, values and enabled state.
 */
package com.galviro.bulkrenamewizard.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ActionMode;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.galviro.bulkrenamewizard.R;
import com.galviro.bulkrenamewizard.RenameWizardActivity;
import com.galviro.bulkrenamewizard.TestUtil;
import com.galviro.bulkrenamewizard.util.FileModel;
import com.galviro.bulkrenamewizard.util.RenameCriteriaModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The criteria builder of wizard 101 (Create rename task), driven through its Add buttons and menu,
 * its dialogs, its action mode and the preview page.
 */
@RunWith(RobolectricTestRunner.class)
public class WizardCriteriaBuilderFragmentTest {

    private RenameWizardActivity mActivity;
    private WizardCriteriaBuilderFragment mBuilder;

    @Before
    public void openBuilder() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RenameWizardActivity.class)
                .putExtra("extra_wizard_type", 101).putExtra("extra_is_call_from_parent", true);
        mActivity = Robolectric.buildActivity(RenameWizardActivity.class, intent).setup().get();
        // The builder is looked up by type, and then its deferred load is allowed to run. Tests
        // start only once its grid is shown.
        mBuilder = TestUtil.fragment(mActivity, WizardCriteriaBuilderFragment.class);
        idle();
        TestUtil.waitFor(() -> mBuilder.isGridShown());
    }

    /** Runs the main looper past the builder's and preview's delayed steps. */
    private void idle() {
        // 400 ms is longer than the 300 ms delay after which the builder loads its list, so
        // delayed posts queued by a click have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /**
     * Idles first, so that a dialog opened by the previous click is already showing when it is
     * read.
     */
    private AlertDialog dialog() {
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Clicks a row of the latest dialog's list, for the dialogs that offer a choice instead of
     * input fields.
     */
    private void pick(int row) {
        shadowOf(dialog()).clickOnItem(row);
        idle();
    }

    private void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Each field helper reads the latest dialog again, so it acts on whichever criterion dialog is
     * currently on top.
     */
    private void type(int id, String text) {
        ((EditText) dialog().findViewById(id)).setText(text);
    }

    private void tick(int id, boolean checked) {
        ((CheckBox) dialog().findViewById(id)).setChecked(checked);
    }

    private void radio(int groupId, int id) {
        ((RadioGroup) dialog().findViewById(groupId)).check(id);
    }

    /**
     * Selects the custom insert position, types it and sets the backward box. For example,
     * insertAt(3, true) on the chars dialog is stored as "1025 [2012, 3][C][true]", which holds
     * both the 3 and the true.
     */
    private void insertAt(int position, boolean backward) {
        radio(R.id.radioGroup_InsertAt, R.id.radio_InsertAtCustom);
        type(R.id.editText_InsertAtCustom, String.valueOf(position));
        tick(R.id.checkBox_Backward, backward);
    }

    /** Add criterion: the row of R.array.rename_criteria, which opens that criterion's dialog. */
    private void add(int row) {
        mActivity.findViewById(R.id.button_AddCriteria).performClick();
        pick(row);
    }

    /** The builder's open action mode, as the contextual action bar shows it. */
    private ActionMode mode() throws Exception {
        // Reads the private mActionMode field by reflection. It returns null while no action mode
        // is open.
        Field field = WizardCriteriaBuilderFragment.class.getDeclaredField("mActionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(mBuilder);
    }

    /** Ticks the given rows, which opens the action mode, and runs one of its items. */
    private void act(int itemId, int... rows) throws Exception {
        // Each click toggles a row. With no rows given, act works on the rows that are still
        // checked from the previous act.
        for (int row : rows) mBuilder.getGridView().performItemClick(null, row, row);
        idle();
        mode().getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /**
     * Writes one line per criterion in the form "type [integers][strings][booleans]", with " off "
     * after the type when the criterion is disabled, for example "1024 off [][new][]". It returns
     * "" while the model's list is still null, which is the case before any criterion has been
     * stored.
     */
    private String criteria() {
        List<RenameCriteriaModel> models = mActivity.getRenameTaskModel().getRenameCriteriaModels();
        if (models == null) return "";
        StringBuilder sb = new StringBuilder();
        for (RenameCriteriaModel m : models) {
            sb.append(m.getCriteriaType()).append(m.isEnabled() ? " " : " off ")
                    .append(Arrays.toString(m.getIntegers())).append(Arrays.toString(m.getStrings()))
                    .append(Arrays.toString(m.getBooleans())).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void everyCriterionIsStoredFromItsDialogReopensFilledInAndRenamesThePreview() throws Exception {
        // The menu's arrangement entry and then row 1 store 1013, the first line expected.
        shadowOf(mActivity).clickMenuItem(R.id.action_add_arrangement);
        pick(1);
        // Row 0 opens a second list, and pick(1) there stores 1020.
        add(0);
        pick(1);
        add(1);
        // Because Opt is unticked, the second string is stored empty: "1022 [2034][my, ][false]".
        type(R.id.editText_Input1, "my");
        tick(R.id.checkBox_Opt, false);
        ok();
        add(2);
        type(R.id.editText_Input1, "-");
        type(R.id.editText_Input2, "$");
        tick(R.id.checkBox_Opt, false);
        ok();
        add(3);
        type(R.id.editText_Input1, "new");
        ok();
        add(4);
        type(R.id.editText_Chars, "C");
        insertAt(3, true);
        ok();
        add(5);
        // "007" is stored as the integer 7. The offset 2 and the insert position 2 both appear
        // among the integers of the 1026 line.
        type(R.id.editText_Numbers, "007");
        tick(R.id.checkBox_AutoNumber, true);
        radio(R.id.radioGroup_AutoNumber, R.id.radio_Increment);
        type(R.id.editText_AutoOffset, "2");
        insertAt(2, false);
        ok();
        add(6);
        radio(R.id.radioGroup_DatetimeToUse, R.id.radio_DatetimeExif);
        radio(R.id.radioGroup_DatetimeFormat, R.id.radio_CustomFormat);
        type(R.id.editText_DatetimeFormatCustom, "yyyy");
        insertAt(1, true);
        ok();
        add(7);
        radio(R.id.radioGroup_InsertAt, R.id.radio_InsertAtBegin);
        ok();
        add(8);
        ((Spinner) dialog().findViewById(R.id.spinner_SizeFormet)).setSelection(2);
        type(R.id.editText_DecimalPlaces, "1");
        tick(R.id.checkBox_ShowUnit, false);
        ok();
        add(9);
        ((Spinner) dialog().findViewById(R.id.spinner_Random)).setSelection(2);
        type(R.id.editText_Input1, "3");
        tick(R.id.checkBox_RandomForEach, false);
        insertAt(0, false);
        ok();
        add(10);
        type(R.id.editText_Input1, "\\[(\\w+)\\]");
        type(R.id.editText_Input2, "$1_");
        ok();
        add(11);
        radio(R.id.radioGroup, R.id.radio_NewFilenameExtension);
        // The extension typed as "md" is stored with its dot, as ".md".
        type(R.id.editText_CustomFilenameExtension, "md");
        ok();
        // Lines follow the order in which the criteria were added, not the type numbers, so 1028
        // (row 10) comes after 1033 (row 9).
        String expected = "1013 [][][]\n"
                + "1020 [][][]\n"
                + "1022 [2034][my, ][false]\n"
                + "1023 [][-, $][false]\n"
                + "1024 [][new][]\n"
                + "1025 [2012, 3][C][true]\n"
                + "1026 [7, 3, 2040, 2, 2012, 2][][false]\n"
                + "1027 [2022, 2012, 1, 2032][yyyy][true, true]\n"
                + "1029 [2010, -1][][false]\n"
                + "1031 [2, 1, 2011, -1][][false, false]\n"
                + "1033 [2, 3, 2012, 0][][false, false]\n"
                + "1028 [][\\[(\\w+)\\], $1_][]\n"
                + "1030 [1024][.md][]\n";
        assertEquals(expected, criteria());

        // Edit reopens each dialog filled in: OK without a change stores the same criterion.
        for (int row = 0; row < 13; row++) {
            act(R.id.action_edit, row);
            if (dialog().getListView() != null) {
                pick(1);
            } else {
                ok();
            }
        }
        assertEquals(expected, criteria());

        // The new name is disabled, so it is not applied; an edit keeps it disabled.
        act(R.id.action_enable_disable, 4);
        pick(2);
        act(R.id.action_edit, 4);
        ok();
        assertTrue(criteria().contains("1024 off [][new][]"));

        ((ViewPager) mActivity.findViewById(R.id.viewPager)).setCurrentItem(1);
        idle();
        shadowOf(Looper.getMainLooper()).idle();
        final WizardCriteriaPreviewFragment preview = TestUtil.fragment(mActivity, WizardCriteriaPreviewFragment.class);
        TestUtil.waitFor(() -> preview.isGridShown());
        ListAdapter rows = preview.getGridView().getAdapter();
        // Ten rows are expected in the preview.
        assertEquals(10, rows.getCount());
        // Dummy names have no EXIF date, so the file date (now) is used.
        String year = new SimpleDateFormat("yyyy", Locale.US).format(new Date());
        String first = ((FileModel) rows.getItem(0)).getName(true);
        // The name combines the folder name, the chars C, the number 007, the "$" and the current
        // year. Before them come three digits that the random criterion makes, which is why they
        // are matched and not compared.
        assertTrue(first, first.matches("\\d{3}FolderName_DU007CM\\$" + year + "94\\.2\\.md"));
        String last = ((FileModel) rows.getItem(9)).getName(true);
        // The last row reuses the first row's three random digits, since the random criterion was
        // stored with its for-each box unticked. The automatic number has risen from 007 to 025
        // across ten rows, which is 2 per row.
        assertEquals(first.substring(0, 3) + "FolderName_DU025CM$" + year + "14.2.md", last);

        preview.getGridView().performItemClick(null, 0, 0);
        // A tap on a preview row shows the original name next to the new one.
        assertEquals("Original name: Dummy-9.txt\nNew name: " + first, shadowOf(dialog()).getMessage());
    }

    @Test
    public void actionModeMovesDuplicatesTogglesAndDeletesCheckedCriteria() throws Exception {
        // Arrangement rows 0 to 3 store types 1012 to 1015, in that order.
        for (int sort = 0; sort < 4; sort++) {
            mActivity.findViewById(R.id.button_AddArrangement).performClick();
            pick(sort);
        }
        assertEquals("1012 1013 1014 1015 ", types());

        // Moved rows stay checked, so they can be moved again.
        act(R.id.action_up, 0, 2);
        assertEquals("1012 1014 1013 1015 ", types());
        // The moved rows are still checked, now as rows 0 and 1, so moving them down gives 1013
        // 1012 1014 1015.
        act(R.id.action_down);
        assertEquals("1013 1012 1014 1015 ", types());
        // Ends the action mode, which clears the checks, so the next act starts with no rows
        // ticked.
        mode().finish();

        // Duplicates 1013 (row 0) and 1014 (row 2). Each copy lands right after its original.
        act(R.id.action_duplicate, 0, 2);
        ok();
        // The copies reach the grid through a reload, which hides the grid until it is done.
        TestUtil.waitFor(() -> mBuilder.isGridShown());
        assertEquals("1013 1013 1012 1014 1014 1015 ", types());

        // pick(2) disables rows 1 and 2. pick(0) then flips rows 0 and 1, so row 0 goes off and
        // row 1 comes back on, and row 2 stays off.
        act(R.id.action_enable_disable, 1, 2);
        pick(2);
        act(R.id.action_enable_disable, 0, 1);
        pick(0);
        assertEquals("1013 off 1013 1012 off 1014 1014 1015 ", types());
        // pick(1) enables rows 0 and 2 again, so no row is disabled any more.
        act(R.id.action_enable_disable, 0, 2);
        pick(1);
        assertEquals("1013 1013 1012 1014 1014 1015 ", types());

        // Deleting rows 1, 3 and 5 of "1013 1013 1012 1014 1014 1015" leaves 1013 1012 1014.
        act(R.id.action_delete, 1, 3, 5);
        ok();
        assertEquals("1013 1012 1014 ", types());
        assertEquals(3, mBuilder.getGridView().getAdapter().getCount());
    }

    /**
     * Cuts each line off at its first " [", keeping the type and any "off" mark, and joins the
     * lines with spaces.
     */
    private String types() {
        return criteria().replaceAll(" \\[.*", "").replace('\n', ' ');
    }

    @Test
    public void dialogsRefuseEmptyOrWrongInputWithTheirToast() {
        // The menu's add-criteria item opens the same list as the button, and row 3 is the
        // new-name dialog.
        shadowOf(mActivity).clickMenuItem(R.id.action_add_criteria);
        pick(3);
        // Input made only of spaces counts as empty.
        type(R.id.editText_Input1, "  ");
        refused(R.string.New_name_cannot_be_empty);
        type(R.id.editText_Input1, "a/b");
        refused(R.string.unaccepted_chars_found);

        // A refused OK leaves its dialog open. add opens a new dialog above it, and the helpers
        // then read that newest dialog.
        add(1);
        radio(R.id.radioGroup_RemoveChars, R.id.radio_Custom);
        refused(R.string.Input_cannot_be_empty);
        add(2);
        refused(R.string.Input_cannot_be_empty);

        add(4);
        refused(R.string.Input_cannot_be_empty);
        type(R.id.editText_Chars, "C");
        // With a valid chars entry present, only the custom position is left to be refused, first
        // when blank and then when below 0.
        insertAt(0, false);
        type(R.id.editText_InsertAtCustom, "");
        refused(R.string.Position_of_insertion_cannot_be_empty);
        type(R.id.editText_InsertAtCustom, "-2");
        refused(R.string.Position_of_insertion_must_be_0_and_above);

        add(5);
        refused(R.string.Numbers_cannot_be_empty);
        type(R.id.editText_Numbers, "1a");
        refused(R.string.Invalid_format_must_be_numeric);
        type(R.id.editText_Numbers, "1");
        tick(R.id.checkBox_AutoNumber, true);
        // An automatic-number offset of 0 is refused, because it must be 1 or more.
        type(R.id.editText_AutoOffset, "0");
        refused(R.string.Number_must_be_1_and_above);

        add(6);
        radio(R.id.radioGroup_DatetimeFormat, R.id.radio_CustomFormat);
        refused(R.string.Datetime_format_cannot_be_empty);
        type(R.id.editText_DatetimeFormatCustom, "yyyyq");
        refused(R.string.Invalid_datetime_format);

        add(8);
        type(R.id.editText_DecimalPlaces, "7");
        // The allowed range is part of the toast text, 0-6 here and 1-99 for the random dialog.
        assertEquals(mActivity.getString(R.string.Input_must_between_x, "0-6"), toastAfterOk());
        add(9);
        type(R.id.editText_Input1, "100");
        assertEquals(mActivity.getString(R.string.Input_must_between_x, "1-99"), toastAfterOk());

        add(10);
        // The unbalanced parenthesis makes the pattern fail to compile.
        type(R.id.editText_Input1, "a(b");
        refused(R.string.Invalid_regular_expression);
        add(11);
        radio(R.id.radioGroup, R.id.radio_NewFilenameExtension);
        type(R.id.editText_CustomFilenameExtension, "m:d");
        refused(R.string.unaccepted_chars_found);

        // No refused OK stored anything, so the model's criteria list is still null.
        assertNull(mActivity.getRenameTaskModel().getRenameCriteriaModels());
    }

    private void refused(int messageId) {
        assertEquals(mActivity.getString(messageId), toastAfterOk());
    }

    /**
     * Confirms the dialog, requires that the dialog is still showing, and returns the toast it
     * raised.
     */
    private String toastAfterOk() {
        ok();
        assertTrue(dialog().isShowing());
        return ShadowToast.getTextOfLatestToast();
    }
}
