/*
 * Checks the main screen, the wizards its three buttons start, and its menu actions and ad banner
 * under Robolectric. Each wizard check captures the intent the button sent and asserts its extras.
 * It then builds RenameWizardActivity from that intent and checks that the step fragment with the
 * expected tag is visible. Menu items are clicked through the shadow activity, and asynchronous
 * results are awaited with TestUtil.waitFor.
 */
package com.galviro.bulkrenamewizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartsMainScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.findViewById(R.id.button_Rename).isShown());
        assertTrue(activity.findViewById(R.id.button_CreateTask).isShown());
        assertTrue(activity.findViewById(R.id.button_EditTask).isShown());
    }

    @Test
    public void buttonsOpenEachWizardAtItsFirstStep() {
        // The three buttons send wizard types 100, 101 and 102. Each type opens a different first
        // step, found by fragment tag, with a view that only that step has.
        assertFirstStep(R.id.button_Rename, 100, "tag_wizard_select_task_type_fragment",
                R.id.radioGroup_renameTaskType);
        assertFirstStep(R.id.button_CreateTask, 101, "tag_wizard_criteria_fragment",
                R.id.button_AddCriteria);
        assertFirstStep(R.id.button_EditTask, 102, "tag_wizard_load_task_model_fragment",
                R.id.gridView);
    }

    private void assertFirstStep(int buttonId, int wizardType, String tag, int viewId) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(buttonId).performClick();

        // Robolectric records started activities rather than launching them, so the intent is
        // taken from the shadow.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(RenameWizardActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(wizardType, intent.getIntExtra("extra_wizard_type", -1));
        assertTrue(intent.getBooleanExtra("extra_is_call_from_parent", false));

        // The wizard is built by hand from the captured intent, so it sees exactly the extras that
        // the button set.
        RenameWizardActivity wizard = Robolectric.buildActivity(RenameWizardActivity.class, intent)
                .setup().get();
        Fragment step = wizard.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(step);
        assertTrue(step.isVisible());
        assertNotNull(wizard.findViewById(viewId));
    }

    @Test
    public void rateWithoutMarketShowsToastAndShareOpensChooser() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The test environment has no store app to handle the rate link, so a toast reports that
        // none was found.
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        // The toast is posted, so the main looper must run before it can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.Market_app_not_found), ShadowToast.getTextOfLatestToast());

        // The app's own share filter takes text too, so the chooser opens.
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Share goes through a chooser, and the real share intent rides inside it as EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text ends with the app's package id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=com.galviro.bulkrenamewizard"));
    }

    @Test
    public void adFreeOpensItsDialog() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        shadowOf(activity).clickMenuItem(R.id.action_ad_free);
        // The dialog comes up later, so the test waits rather than checking at once.
        TestUtil.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.Ad_free_version),
                shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void resumeShowsTheBannerWithoutAKey() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final FrameLayout holder = (FrameLayout) activity.findViewById(R.id.frameLayout_AdViewHolder);

        // The holder turns visible only after the banner is added, which happens after setup
        // returns.
        TestUtil.waitFor(() -> holder.getVisibility() == View.VISIBLE);
        assertTrue(holder.getChildAt(0) instanceof AdView);
    }
}
