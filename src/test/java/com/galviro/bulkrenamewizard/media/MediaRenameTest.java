/*
 * Renames images as task type 102, using a media store served by MediaStoreProvider, which is
 * registered under the "media" authority. setUp writes real JPEGs into the temporary folders
 * Camera and Other and inserts a row for each with scan, using the columns a device's scanner
 * fills. Each test reaches the add-items step through startAtAddItems and opens
 * MediaPickerActivity through openPicker. It then confirms a choice, passes the result back with
 * returnResult, and inspects the visible grid found by gridOf. The first test goes on through
 * renameToUpperCase to the service run and checks the files on disk, the remaining store rows and
 * the paths given to the scanner.
 */
package com.galviro.bulkrenamewizard.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.galviro.bulkrenamewizard.MediaPickerActivity;
import com.galviro.bulkrenamewizard.R;
import com.galviro.bulkrenamewizard.RenameWizardActivity;
import com.galviro.bulkrenamewizard.TestUtil;
import com.galviro.bulkrenamewizard.base.BaseGridFragment;
import com.galviro.bulkrenamewizard.fragment.WizardAddItemFragment;
import com.galviro.bulkrenamewizard.service.RenameService;
import com.galviro.bulkrenamewizard.util.MediaArrayAdapter;
import com.galviro.standin.MediaStoreProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Rename media (task type 102) through the media picker, with the device's media store. */
@RunWith(RobolectricTestRunner.class)
public class MediaRenameTest {

    /**
     * Each test gets a fresh temporary folder.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File mCamera;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // as on a device, a file that is no image does not decode
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        mCamera = tmp.newFolder("Camera");
        // The modified times, 1000, 2000 and 3000 seconds, decide the newest-first order: b.jpg
        // comes before a.jpg in Camera.
        scan(image(mCamera, "a.jpg", 1000));
        scan(image(mCamera, "b.jpg", 2000));
        scan(image(tmp.newFolder("Other"), "c.jpg", 3000));
    }

    @Test
    public void pickImagesFromAnAlbumAndRenameThem() {
        RenameWizardActivity wizard = startAtAddItems();
        MediaPickerActivity picker = openPicker(wizard);

        // albums by name, each with its newest image
        List<MediaArrayAdapter.GridItemModel> albums = items(picker);
        assertEquals(2, albums.size());
        assertEquals("Camera", albums.get(0).Name);
        // Camera's cover is b.jpg, its newer image.
        assertEquals(path("b.jpg"), albums.get(0).Path);
        assertEquals("Other", albums.get(1).Name);

        // open the album: its images, newest first; tap both and add them
        click(picker, 0);
        // Waits until the grid lists the album's images instead of the albums.
        TestUtil.waitFor(() -> items(picker).size() == 2 && !items(picker).get(0).IsAlbum);
        assertEquals("Camera", picker.getSupportActionBar().getSubtitle());
        // The name is the title column, which is the file name without its extension.
        assertEquals("b", items(picker).get(0).Name);
        click(picker, 0);
        click(picker, 1);
        picker.findViewById(R.id.button_Confirm).performClick();
        // The two paths come back in the order b then a, as the album listed them.
        String[] picked = returnResult(wizard, picker);
        assertArrayEquals(new String[] { path("b.jpg"), path("a.jpg") }, picked);

        // the add-items grid lists them with their thumbnails
        GridView grid = gridOf(wizard);
        // Both the count and the child views are awaited, because thumbnails are read from the
        // children.
        TestUtil.waitFor(() -> grid.getCount() == 2 && grid.getChildCount() == 2);
        TestUtil.waitFor(() -> thumbnail(grid, 0) != null && thumbnail(grid, 1) != null);
        // The add-items grid shows a.jpg first, while the picker listed b.jpg first.
        assertEquals(path("a.jpg"), shadowOf(thumbnail(grid, 0)).getCreatedFromPath());

        renameToUpperCase(wizard);
        assertTrue(new File(mCamera, "A.jpg").exists());
        assertTrue(new File(mCamera, "B.jpg").exists());
        assertFalse(new File(mCamera, "a.jpg").exists());

        // the media store drops the old rows and the new paths go to the system scanner
        assertEquals(Arrays.asList(new File(tmp.getRoot(), "Other/c.jpg").getPath()), imageRows());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path("A.jpg")));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path("B.jpg")));
    }

    @Test
    public void pickAWholeAlbumShowsAnErrorPictureForAFileThatIsNoImage() throws Exception {
        // d.png gets no store row, so it can only be found by reading the folder on disk.
        image(mCamera, "d.png", 500); // not in the media store yet
        // The empty file cannot be decoded.
        new FileOutputStream(new File(mCamera, "broken.jpg")).close();
        image(mCamera, ".hidden.jpg", 500);
        new FileOutputStream(new File(mCamera, "notes.txt")).close();
        RenameWizardActivity wizard = startAtAddItems();
        MediaPickerActivity picker = openPicker(wizard);

        // check the album by its box: every visible image file of its folder comes back
        gridOf(picker).getChildAt(0).findViewById(R.id.gridItem_Selector).performClick();
        picker.findViewById(R.id.button_Confirm).performClick();
        String[] picked = returnResult(wizard, picker);
        // Sorted so that the comparison does not depend on the order the picker returns.
        Arrays.sort(picked);
        assertArrayEquals(new String[] { path("a.jpg"), path("b.jpg"), path("broken.jpg"), path("d.png") }, picked);

        // the add-items grid: the file that is no image gets the error picture and can't be checked
        GridView grid = gridOf(wizard);
        // Position 2 is broken.jpg in the sorted list a, b, broken, d.
        TestUtil.waitFor(() -> grid.getChildCount() == 4 && thumbnail(grid, 2) != null);
        assertEquals(R.drawable.ic_picture_error, shadowOf(thumbnail(grid, 2)).getCreatedFromResId());
        MediaArrayAdapter.GridItemModel broken = (MediaArrayAdapter.GridItemModel) grid.getItemAtPosition(2);
        assertEquals(path("broken.jpg"), broken.Path);
        // A tap on the file that is no image leaves it unchecked, while the same tap on d.png at
        // position 3 checks it.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        assertFalse(broken.isChecked());
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        assertTrue(((MediaArrayAdapter.GridItemModel) grid.getItemAtPosition(3)).isChecked());
    }

    @Test
    public void anAlbumWithNoFileThePickerTakesAddsNothing() throws Exception {
        // By name the albums are Camera, Other and Web, so Web is child 2. Its only file is a
        // .webp.
        scan(image(tmp.newFolder("Web"), "w.webp", 4000));
        RenameWizardActivity wizard = startAtAddItems();
        MediaPickerActivity picker = openPicker(wizard);

        gridOf(picker).getChildAt(2).findViewById(R.id.gridItem_Selector).performClick();
        picker.findViewById(R.id.button_Confirm).performClick();
        // The picker takes no file from that album, so the result is empty.
        assertEquals(0, returnResult(wizard, picker).length);
        // the add-items step shows its list again, still empty
        TestUtil.idleFor(500);
        assertTrue(TestUtil.fragment(wizard, WizardAddItemFragment.class).isGridShown());
        assertEquals(0, gridOf(wizard).getCount());
    }

    private String path(String name) {
        return new File(mCamera, name).getAbsolutePath();
    }

    /** Writes a small JPEG with the given modified time (seconds). */
    private static File image(File dir, String name, long modified) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        file.setLastModified(modified * 1000);
        return file;
    }

    /** Adds the file's row, as the device's media scanner would. */
    private static void scan(File file) {
        File dir = file.getParentFile();
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        // Only the last extension is removed, so "a.jpg" becomes "a".
        values.put("title", file.getName().replaceFirst("\\.[^.]*$", ""));
        // bucket_id is the hash of the lowercased folder path, so images in one folder share an
        // album.
        values.put("bucket_id", dir.getAbsolutePath().toLowerCase().hashCode());
        values.put("bucket_display_name", dir.getName());
        // date_modified is stored in seconds, which is how the store keeps it.
        values.put("date_modified", file.lastModified() / 1000);
        values.put("_size", file.length());
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static List<String> imageRows() {
        List<String> rows = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { "_data" }, null, null, "_id")) {
            while (c.moveToNext()) rows.add(c.getString(0));
        }
        return rows;
    }

    private static RenameWizardActivity startAtAddItems() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RenameWizardActivity.class)
                .putExtra("extra_wizard_type", 100).putExtra("extra_is_call_from_parent", true);
        RenameWizardActivity wizard = Robolectric.buildActivity(RenameWizardActivity.class, intent).setup().get();
        ((RadioGroup) wizard.findViewById(R.id.radioGroup_renameTaskType)).check(R.id.radio_RenameMedia);
        wizard.getButtonNext().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return wizard;
    }

    private static MediaPickerActivity openPicker(RenameWizardActivity wizard) {
        wizard.findViewById(R.id.button_Add).performClick();
        // peek leaves the started intent in the queue, so that returnResult can take it later with
        // getNextStartedActivityForResult.
        ShadowActivity.IntentForResult started = shadowOf(wizard).peekNextStartedActivityForResult();
        assertEquals(MediaPickerActivity.class.getName(), started.intent.getComponent().getClassName());
        MediaPickerActivity picker = Robolectric.buildActivity(MediaPickerActivity.class, started.intent).setup().get();
        // The albums load asynchronously, so the method waits until the grid lists at least one.
        TestUtil.waitFor(() -> !items(picker).isEmpty());
        return picker;
    }

    /** Hands the picker's result back to the wizard, as the device does, and returns it. */
    private static String[] returnResult(RenameWizardActivity wizard, MediaPickerActivity picker) {
        // The picker must have finished with RESULT_OK before its result is passed to the wizard.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent data = shadowOf(picker).getResultIntent();
        shadowOf(wizard).receiveResult(shadowOf(wizard).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, data);
        return data.getStringArrayExtra(MediaPickerActivity.ARG_RESULT_DATA);
    }

    private static GridView gridOf(FragmentActivity activity) {
        BaseGridFragment fragment = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof BaseGridFragment && f.isVisible()) fragment = (BaseGridFragment) f;
        return fragment.getGridView();
    }

    private static List<MediaArrayAdapter.GridItemModel> items(MediaPickerActivity picker) {
        List<MediaArrayAdapter.GridItemModel> items = new ArrayList<>();
        GridView grid = gridOf(picker);
        // Returns an empty list while the adapter is still unset, so waitFor can keep polling.
        if (grid.getAdapter() != null)
            for (int i = 0; i < grid.getCount(); i++) items.add((MediaArrayAdapter.GridItemModel) grid.getItemAtPosition(i));
        return items;
    }

    private static void click(MediaPickerActivity picker, int position) {
        GridView grid = gridOf(picker);
        // getChildAt(position) equals the adapter position only while the grid is not scrolled.
        grid.performItemClick(grid.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Bitmap thumbnail(GridView grid, int position) {
        Drawable d = ((ImageView) grid.getChildAt(position).findViewById(R.id.gridItem_Icon)).getDrawable();
        // Null until a bitmap has been set, so callers poll for it.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    /** Adds "Change case: upper" through the builder's dialogs, finishes the wizard, runs the service. */
    private static void renameToUpperCase(RenameWizardActivity wizard) {
        // Next leads to the builder, the criterion is added, and Next reaches the options page.
        // The third Next is Finish, and the positive button confirms it.
        wizard.getButtonNext().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TestUtil.addUpperCaseCriterion(wizard);
        wizard.getButtonNext().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        wizard.getButtonNext().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(service);
        // Only the service's start intent was recorded, so the service is built and started here.
        // It has finished once the scanner has received paths.
        Robolectric.buildService(RenameService.class, service).create().startCommand(0, 1);
        TestUtil.waitFor(() -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty());
    }
}
