package com.galviro.bulkrenamewizard;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.galviro.bulkrenamewizard.fragment.WizardCriteriaBuilderFragment;

import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Runs the main looper until a condition holds, so that AsyncTasks and loaders, which work on real
 * background threads, can deliver; and the steps that many tests share.
 */
public final class TestUtil {

    private TestUtil() {
    }

    public static void waitFor(final Callable<Boolean> condition) {
        final long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) return;
                Thread.sleep(10);
            }
        } catch (final Exception e) {
            throw new AssertionError(e);
        }
        fail("condition not met in time");
    }

    /** Lets delayed posts (the pages' deferred loads) run. */
    public static void idleFor(final long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The activity's first fragment of that type, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T fragment(final FragmentActivity activity, final Class<T> type) {
        for (final Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return (T) f;
        return null;
    }

    /** Adds "To upper case" through the builder's Add criteria and Change case lists. */
    public static void addUpperCaseCriterion(final FragmentActivity wizard) {
        // The builder loads its list 300 ms after it is shown; a user sees it before adding.
        idleFor(300);
        waitFor(() -> fragment(wizard, WizardCriteriaBuilderFragment.class).getGridView()
                .getAdapter() != null);
        wizard.findViewById(R.id.button_AddCriteria).performClick();
        idleFor(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idleFor(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idleFor(300);
    }
}
