/*
 * Checks that files shared from another app with ACTION_SEND or ACTION_SEND_MULTIPLE are passed on
 * by MainActivity to RenameWizardActivity and appear, as file paths, in the grid of the wizard's
 * add-items step. Each share test builds an intent and hands it to listed, which drives the two
 * activities in order. MainActivity must finish and start the wizard. The wizard's grid is then
 * read once a WizardAddItemFragment reports it shown. setUp registers MediaStoreProvider so
 * content URIs can be inserted, and creates three empty files in a temporary folder.
 */
package com.galviro.bulkrenamewizard.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;

import com.galviro.bulkrenamewizard.MainActivity;
import com.galviro.bulkrenamewizard.R;
import com.galviro.bulkrenamewizard.RenameWizardActivity;
import com.galviro.bulkrenamewizard.TestUtil;
import com.galviro.bulkrenamewizard.fragment.WizardAddItemFragment;
import com.galviro.bulkrenamewizard.util.MediaArrayAdapter.GridItemModel;
import com.galviro.standin.MediaStoreProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Files shared from another app reach MainActivity and open the wizard (type 103) at the add-items step. */
@RunWith(RobolectricTestRunner.class)
public class ShareIntentTest {

    /**
     * The rule makes a fresh folder before each test and deletes it afterwards, so files never
     * carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The files made in setUp: mA ends in .txt, while mB and mC end in .jpg.
     */
    private File mA, mB, mC;

    @Before
    public void setUp() throws Exception {
        // Registering the provider under the authority "media" lets the content resolver's insert
        // into MediaStore.Images.Media.EXTERNAL_CONTENT_URI reach it; the content-URI test depends
        // on this.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        mA = tmp.newFile("a.txt");
        mB = tmp.newFile("b.jpg");
        mC = tmp.newFile("c.jpg");
    }

    @Test
    public void shareOneFile() {
        // A single shared file arrives as one Uri in EXTRA_STREAM.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mA));

        assertEquals(Arrays.asList(mA.getPath()), listed(share));
    }

    @Test
    public void shareSeveralFilesByFileAndContentUri() {
        // The row's _data column holds mB's absolute path, so the content URI returned by insert
        // should resolve back to that path.
        ContentValues row = new ContentValues();
        row.put("_data", mB.getAbsolutePath());
        Uri content = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                        new ArrayList<>(Arrays.asList(Uri.fromFile(mC), content)));

        // The intent gives mC first and mB's content URI second, yet the expected list puts mB
        // before mC, so the test pins that order rather than the share order.
        assertEquals(Arrays.asList(mB.getPath(), mC.getPath()), listed(share));
    }

    @Test
    public void shareSeveralWithoutTheirListOpensAnEmptyList() {
        // ACTION_SEND_MULTIPLE with no EXTRA_STREAM still reaches the add-items step, but with an
        // empty grid.
        assertEquals(new ArrayList<String>(), listed(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")));
    }

    @Test
    public void anotherActionClosesTheWizard() {
        // Started directly with a non-share action and wizard type 103, the wizard is expected to
        // finish during setup.
        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("extra_wizard_type", 103);

        assertTrue(Robolectric.buildActivity(RenameWizardActivity.class, intent).setup().get().isFinishing());
    }

    /** Shares through MainActivity and returns the paths listed on the wizard's add-items step. */
    private static List<String> listed(Intent share) {
        // setup() runs create, start and resume, and MainActivity must already be finishing by the
        // time it returns.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, share).setup().get();
        assertTrue(main.isFinishing());
        Intent forwarded = shadowOf(main).getNextStartedActivity();
        assertEquals(RenameWizardActivity.class.getName(), forwarded.getComponent().getClassName());
        assertEquals(103, forwarded.getIntExtra("extra_wizard_type", -1));
        assertFalse(forwarded.hasExtra("extra_is_call_from_parent"));

        RenameWizardActivity wizard = Robolectric.buildActivity(RenameWizardActivity.class, forwarded).setup().get();
        // The grid fills asynchronously, so the test waits for an add-items fragment to report its
        // grid shown before reading it.
        TestUtil.waitFor(() -> wizard.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof WizardAddItemFragment && ((WizardAddItemFragment) f).isGridShown()));
        // The task model reports type 100, not the 103 carried by the forwarded extra.
        assertEquals(100, wizard.getRenameTaskModel().getTaskType());
        GridView grid = (GridView) wizard.findViewById(R.id.gridView);
        List<String> paths = new ArrayList<>();
        // Collects each grid item's Path field in adapter order.
        for (int i = 0; i < grid.getCount(); i++)
            paths.add(((GridItemModel) grid.getItemAtPosition(i)).Path);
        return paths;
    }
}
