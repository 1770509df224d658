/*
 * Checks the rename log screen. It opens with an HTML log in EXTRA_TEXT and shows that log as
 * styled text. Export writes the log to a file named by the time, and a taken name gets a " (1)"
 * suffix instead of being overwritten. The export helper reads the target path out of the
 * confirmation message before answering Yes. Started with no log, the screen finishes and opens
 * the main screen.
 */
package com.galviro.bulkrenamewizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RenameLogActivityTest {

    /**
     * The tags are rendered, not shown, so the visible text is "New name: A.txt". The exported
     * file must still hold the raw HTML.
     */
    private static final String LOG = "<b>New name: </b>A.txt<br>\n";

    @Test
    public void showsTheLogAndExportsItWithoutOverwriting() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RenameLogActivity.class)
                .putExtra(Intent.EXTRA_TEXT, LOG);
        RenameLogActivity log = Robolectric.buildActivity(RenameLogActivity.class, intent).setup().get();
        assertEquals("New name: A.txt", ((TextView) log.findViewById(R.id.editText_Log)).getText().toString().trim());

        File first = export(log, false);
        assertTrue(read(first).contains(LOG));
        // The name holds an eight-digit date and a six-digit time, as in
        // RenameSummary_<date>_<time>.html.
        assertTrue(first.getName().matches("RenameSummary_\\d{8}_\\d{6}\\.html"));

        File named = export(log, true);
        // A taken name gains " (1)" before the extension: RenameSummary_x.html becomes
        // RenameSummary_x (1).html.
        File second = new File(named.getParent(), named.getName().replace(".html", " (1).html"));
        assertTrue(read(second).contains(LOG));
        assertTrue(named.exists());
    }

    @Test
    public void withoutALogItOpensTheMainScreen() {
        RenameLogActivity log = Robolectric.buildActivity(RenameLogActivity.class).setup().get();
        assertTrue(log.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(log).getNextStartedActivity().getComponent().getClassName());
    }

    /** Export, then Yes; returns the file the dialog names. */
    private static File export(RenameLogActivity log, boolean nameTaken) throws Exception {
        // The export menu item has id 100.
        shadowOf(log).clickMenuItem(100);
        WizardDriver.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        // The message names the target file. The path runs from its first separator to the last
        // question mark.
        File named = new File(message.substring(message.indexOf(File.separator), message.lastIndexOf('?')));
        // The name holds the time to the second; when the clock has moved on since the first
        // export, a file stands in for an export made earlier in this second.
        if (nameTaken && !named.exists()) Files.write(named.toPath(), new byte[0]);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestUtil.waitFor(() -> log.getString(R.string.Rename_log_exported).equals(ShadowToast.getTextOfLatestToast()));
        // The toast is cleared so that the next export's wait cannot match this one.
        ShadowToast.reset();
        return named;
    }

    private static String read(File file) throws Exception {
        // The log is read as UTF-8.
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
