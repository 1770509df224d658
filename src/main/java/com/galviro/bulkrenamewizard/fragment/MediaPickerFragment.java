/*
 * Lets the user pick images from the device's MediaStore, either as whole albums or as single
 * images inside an album, and returns the chosen file paths to the calling activity. The grid
 * starts in album mode, with one entry per bucket. Tapping an album sets mAlbumId, clears mIsAlbum
 * and reloads, and going up reverses this. initLoader passes those two fields to MyListLoader,
 * which queries MediaStore in the background. onLoadFinished fills the adapter and pops a saved
 * scroll position off mStackGridViewState. The adapter's checked-change callback starts or ends
 * the action mode and enables the confirm button, which builds the result Intent and finishes the
 * activity.
 */
package com.galviro.bulkrenamewizard.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.galviro.bulkrenamewizard.R;
import com.galviro.bulkrenamewizard.base.BaseArrayAdapter;
import com.galviro.bulkrenamewizard.base.BaseAsyncTaskLoader;
import com.galviro.bulkrenamewizard.base.BaseGridFragment;
import com.galviro.bulkrenamewizard.util.C;
import com.galviro.bulkrenamewizard.util.MediaArrayAdapter;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

public class MediaPickerFragment extends BaseGridFragment
		implements LoaderManager.LoaderCallbacks<List<MediaArrayAdapter.GridItemModel>> {

	public static final String TAG = "tag_media_picker_fragment";
	public static final String ARG_LONG_ALBUM_ID = "arg_long_album_id";
	public static final String ARG_BOOL_IS_ALBUM = "arg_bool_is_album";

	/**
	 * One callback instance, reused each time the action mode is started.
	 */
	private final MyActionMode mDefaultActionMode = new MyActionMode();
	/**
	 * Lowercase suffixes, compared against lowercased file names when albums are confirmed.
	 */
	private final String[] mImageFileExtensions = { ".jpg", ".jpeg", ".png", ".gif", ".bmp" };

	/**
	 * Grid scroll states, one popped per load. Entering an album pushes the current state S and
	 * then null. The album load pops null, so nothing is restored. Going back up makes the next
	 * load pop S, which returns the album grid to where it was.
	 */
	private Stack<Parcelable> mStackGridViewState;

	private ActionMode mActionMode;
	private MediaArrayAdapter mAdapter;
	private Button mButtonConfirm;

	/**
	 * True while albums are listed; false while one album's images are listed, with mAlbumId
	 * holding that album's bucket id (0 at the top level).
	 */
	private boolean mIsAlbum;
	private long mAlbumId;

	public static MediaPickerFragment newInstance() {
		return new MediaPickerFragment();
	}

	public MediaPickerFragment() {
		mStackGridViewState = new Stack<Parcelable>();
		mIsAlbum = true;
		mAlbumId = 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps mAdapter and the state stack across activity recreation,
		// which is why onActivityCreated checks mAdapter.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_file_picker, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setEmptyText(getString(R.string.List_is_empty));
		final Activity activity = getActivity();
		((TextView)activity.findViewById(R.id.textView_FragmentTitle)).setVisibility(View.GONE);
		mButtonConfirm = (Button)activity.findViewById(R.id.button_Confirm);
		mButtonConfirm.setText(getString(R.string.Add));

		mButtonConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mAdapter != null) {
					List<Integer> positions = mAdapter.getCheckedItemPositions();
					int resultCount = positions.size();
					String path = "";
					String[] resultPathArray = new String[resultCount];
					// In album mode each checked album adds every matching file in the directory
					// of its representative image, not just the MediaStore rows of that bucket.
					// For example, the path "/sdcard/DCIM/a.jpg" gives the directory
					// "/sdcard/DCIM".
					if (mIsAlbum) {
						List<String> imagePaths = new ArrayList<String>();
						String directoryPath;
						for (int i = 0; i < resultCount; ++i) {
							path = mAdapter.getItem(positions.get(i)).Path;
							directoryPath = path.substring(0, path.lastIndexOf(File.separator));
							File directory = new File(directoryPath);
							if (directory.exists() && directory.isDirectory()) {
								File[] imageFiles = directory.listFiles(new FileFilter() {
									@Override
									public boolean accept(File file) {
										// Keeps only visible, readable and writable regular files
										// with a listed extension, ignoring case, so "IMG.JPG"
										// becomes "img.jpg" and matches ".jpg".
										if (!file.isHidden() && !file.isDirectory() && file.canRead() && file.canWrite()) {
											String name = file.getName().toLowerCase(Locale.US);
											for (String ext : mImageFileExtensions) {
												if (name.endsWith(ext))
													return true;
											}
											return false;
										} else {
											return false;
										}
									}
								});
								// listFiles returns null when the directory can't be read, so such
								// albums add nothing.
								if (imageFiles != null) {
									for (File f : imageFiles) {
										imagePaths.add(f.getAbsolutePath());
									}
								}
							}
						}
						// The result size becomes the number of files found, which can differ from
						// the number of checked albums.
						resultCount = imagePaths.size();
						resultPathArray = imagePaths.toArray(new String[resultCount]);
					} else {
						// In image mode the checked images' paths are copied in the order of
						// getCheckedItemPositions.
						for (int i = 0; i < resultCount; ++i) {
							path = mAdapter.getItem(positions.get(i)).Path;
							resultPathArray[i] = path;
						}
					}

					// The paths go back as a String array under "arg_result_data" with RESULT_OK.
					// Nothing is returned while the adapter is still null.
					Intent data = new Intent();
					data.putExtra("arg_result_data", resultPathArray);
					Activity currentActivity = getActivity();
					currentActivity.setResult(Activity.RESULT_OK, data);
					currentActivity.finish();
				}
			}
		});

		// A long press checks only items the adapter reports as checkable; otherwise it returns
		// false and leaves the event unconsumed.
		getGridView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				boolean handled = false;
				if (mAdapter != null && mAdapter.getItem(position).isCheckable()) {
					mAdapter.toggleItemChecked(position, true);
					handled = true;
				}
				return handled;
			}
		});
		// On first creation loading starts. After a retained recreation the adapter already
		// exists, so only the column count is reapplied.
		if (mAdapter == null) {
			initLoader();
		} else {
			initGridViewStyle();
		}
	}

	/**
	 * Refreshes the menu so the up item's visibility matches the current mode.
	 */
	@Override
	public void onGridShown(boolean viewCreated) {
		((ActionBarActivity)getActivity()).supportInvalidateOptionsMenu();
	}

	/**
	 * Returns false after closing the action mode or stepping up out of an album. At the top
	 * level, or if those steps throw, it stops the loader and returns true.
	 */
	@Override
	public boolean onBackPressed() {
		boolean handled = false;
		try {
			if (mActionMode != null) {
				mActionMode.finish();
				return handled;
			}
			if (!mIsAlbum) {
				upOneLevel();
				return handled;
			}
		} catch (Exception ex) {
			C.log(ex);
		}
		stopLoader();
		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);
		menuInflater.inflate(R.menu.file_picker, menu);
		// Action-only items stay hidden in the normal menu; the action mode hides the normal group
		// instead.
		menu.setGroupVisible(R.id.menuGroup_Action, false);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (mAdapter != null) {
			// The up item shows only inside an album, and these items are only adjusted once the
			// adapter exists.
			menu.findItem(R.id.action_up_one_level).setVisible(!mIsAlbum);
			menu.findItem(R.id.action_folder_add).setVisible(false);
			menu.findItem(R.id.action_folder_show_hidden).setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.action_up_one_level:
				handled = true;
				upOneLevel();
				break;
			case R.id.action_refresh:
				handled = true;
				initLoader();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The column count comes from a resource that is re-read on orientation changes, because
		// the retained fragment keeps its grid settings.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ||
				newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			initGridViewStyle();
		}
	}

	@Override
	public void onGridItemClick(GridView gridView, View view, int position, long id) {
		super.onGridItemClick(gridView, view, position, id);
		// While selecting, every tap toggles a check, albums included. Otherwise an album tap
		// opens it and an image tap checks it.
		if (mActionMode != null) {
			mAdapter.toggleItemChecked(position, true);
		} else {
			final MediaArrayAdapter.GridItemModel model = mAdapter.getItem(position);
			if (model.IsAlbum) {
				// Saves where the album grid was scrolled, then pushes null so the album's own
				// first load restores nothing.
				mStackGridViewState.push(getGridView().onSaveInstanceState());
				mStackGridViewState.push(null);

				((ActionBarActivity)getActivity()).getSupportActionBar().setSubtitle(model.Name);

				mAlbumId = model.AlbumId;
				mIsAlbum = false;
				initLoader();
			} else {
				mAdapter.toggleItemChecked(position, true);
			}
		}
	}

	@Override
	public Loader<List<MediaArrayAdapter.GridItemModel>> onCreateLoader(int id, Bundle args) {
		// Hiding the grid makes onLoadFinished take its first branch, which installs the data and
		// pops the stack.
		if (isGridShown()) {
			setGridShownNoAnimation(false);
		}
		return new MyListLoader(getActivity(), args);
	}

	@Override
	public void onLoadFinished(Loader<List<MediaArrayAdapter.GridItemModel>> loader, List<MediaArrayAdapter.GridItemModel> data) {
		// A delivery while the grid is still shown only replaces the data if the action mode is
		// active; otherwise it is ignored.
		if (!isGridShown()) {
			if (mAdapter == null) {
				initAdapter();
			}

			mAdapter.setData(data, false);
			setGridAdapter(mAdapter);

			setGridShown(true);
			if (!mStackGridViewState.isEmpty()) {
				Parcelable state = mStackGridViewState.pop();
				if (state != null) {
					getGridView().onRestoreInstanceState(state);
				}
			}
		} else {
			if (mActionMode != null && mAdapter != null) {
				mAdapter.setData(data, false);
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<List<MediaArrayAdapter.GridItemModel>> loader) {
		// Drops the adapter's data when the loader is reset, so the grid shows nothing until the
		// next load.
		if (mAdapter != null) {
			mAdapter.setData(null, false);
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Returns to the album list; initLoader clears the subtitle for this mode.
	 */
	private void upOneLevel() {
		mAlbumId = 0;
		mIsAlbum = true;
		initLoader();
	}

	/**
	 * Builds the mode arguments, resets the grid style, menu and subtitle, then starts loader 0.
	 */
	private void initLoader() {
		final LoaderManager lm = getLoaderManager();
		final Bundle args = new Bundle();
		args.putLong(ARG_LONG_ALBUM_ID, mAlbumId);
		args.putBoolean(ARG_BOOL_IS_ALBUM, mIsAlbum);

		initGridViewStyle();
		((ActionBarActivity)getActivity()).supportInvalidateOptionsMenu();
		if (mIsAlbum) {
			((ActionBarActivity)getActivity()).getSupportActionBar().setSubtitle(null);
		}

		if (mAdapter != null) {
			mAdapter.initCache();
		}

		final Loader<List<MediaArrayAdapter.GridItemModel>> loader = lm.getLoader(0);
		// LoaderManager.initLoader reuses an existing loader and ignores new arguments, so
		// restartLoader is needed for a changed album or mode to take effect.
		if (loader != null) {
			lm.restartLoader(0, args, this);
		} else {
			lm.initLoader(0, args, this);
		}
	}

	/**
	 * Only stops loading; the loader stays registered and can be restarted later.
	 */
	private void stopLoader() {
		final Loader<List<MediaArrayAdapter.GridItemModel>> loader = getLoaderManager().getLoader(0);
		if (loader != null) {
			loader.stopLoading();
		}
	}

	/**
	 * With one or more items checked, the action mode is started if needed, then titled with the
	 * count. Setting the title relies on onCreateActionMode assigning mActionMode during
	 * startSupportActionMode. At zero checked items the mode is finished. The confirm button is
	 * enabled only while something is checked.
	 */
	private void initAdapter() {
		mAdapter = new MediaArrayAdapter(getActivity());
		mAdapter.setCallbacksListener(new BaseArrayAdapter.Callbacks() {
			@Override
			public void onDataSetChangedListener() {
				final int checkedItemCount = mAdapter.getCheckedItemPositions().size();
				if (checkedItemCount > 0) {
					if (mActionMode == null) {
						((ActionBarActivity)getActivity()).startSupportActionMode(mDefaultActionMode);
					}
					mActionMode.setTitle(getString(R.string.x_selected, checkedItemCount));
					mActionMode.invalidate();
				} else if (mActionMode != null) {
					mActionMode.finish();
				}
				mButtonConfirm.setEnabled(checkedItemCount > 0);
			}
		});
	}

	private void initGridViewStyle() {
		getGridView().setNumColumns(getResources().getInteger(R.integer.grid_cols_num));
	}

	/**
	 * Tracks the live action mode in mActionMode. onPrepareActionMode returns false because the
	 * menu never changes. Ending the mode clears the field and unchecks every item.
	 */
	private class MyActionMode implements ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
			mActionMode = actionMode;
			mActionMode.getMenuInflater().inflate(R.menu.file_picker, menu);
			menu.setGroupVisible(R.id.menuGroup_Normal, false);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
			boolean handled = false;
			switch (item.getItemId()) {
				case R.id.action_select_all:
					handled = true;
					mAdapter.setAllItemsChecked(true, true);
					break;
			}
			return handled;
		}

		@Override
		public void onDestroyActionMode(ActionMode actionMode) {
			mActionMode = null;
			mAdapter.setAllItemsChecked(false, true);
		}
	}

	/**
	 * Reads the mode from the arguments; the defaults of 0 and true match the top-level album
	 * view.
	 */
	public static class MyListLoader
			extends BaseAsyncTaskLoader<List<MediaArrayAdapter.GridItemModel>> {

		private final long mAlbumId;
		private final boolean mIsAlbum;

		public MyListLoader(Context context, Bundle args) {
			super(context, args);
			mAlbumId = args.getLong(ARG_LONG_ALBUM_ID, 0);
			mIsAlbum = args.getBoolean(ARG_BOOL_IS_ALBUM, true);
		}

		@Override
		public List<MediaArrayAdapter.GridItemModel> loadInBackground() {
			final List<MediaArrayAdapter.GridItemModel> list = new ArrayList<MediaArrayAdapter.GridItemModel>();
			final ContentResolver cr = getContext().getContentResolver();
			final Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			Cursor cursor = null;
			// Image mode selects one bucket's rows, newest first by modification date. Column 0 is
			// the path and column 1 is the title.
			if (!mIsAlbum) {
				String[] projection = { MediaStore.Images.ImageColumns.DATA,
										MediaStore.Images.ImageColumns.TITLE,
										MediaStore.Images.ImageColumns.DATE_MODIFIED,
										MediaStore.Images.ImageColumns.SIZE };
				String selection = MediaStore.Images.ImageColumns.BUCKET_ID + " = ?";
				String[] selectionArgs = { String.valueOf(mAlbumId) };
				String orderBy = projection[2] + " desc";
				cursor = cr.query(images, projection, selection, selectionArgs, orderBy);
			} else {
				// Album mode reads every image sorted by bucket name, then newest first. The first
				// surviving row of each bucket therefore becomes its entry: if a bucket named
				// "Camera" holds b.jpg (newer) and a.jpg, b.jpg becomes the album's Path.
				String[] projection = { MediaStore.Images.ImageColumns.BUCKET_ID,
										MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
										MediaStore.Images.ImageColumns.DATA,
										MediaStore.Images.ImageColumns.DATE_MODIFIED };
				String sortOrder = projection[1] + ", " + projection[3] + " desc";
				cursor = cr.query(images, projection, null, null, sortOrder);
			}

			// A null or empty cursor yields an empty list.
			if (cursor != null && cursor.moveToFirst()) {
				MediaArrayAdapter.GridItemModel model;
				if (!mIsAlbum) {
					do {
						// Rows whose file no longer exists on disk are skipped.
						final File mediaFile = new File(cursor.getString(0));
						if (mediaFile.exists()) {
							model = new MediaArrayAdapter.GridItemModel();
							model.Name = cursor.getString(1);
							model.Path = cursor.getString(0);
							list.add(model);
						}
					} while (cursor.moveToNext());
				} else {
					do {
						final File mediaFile = new File(cursor.getString(2));
						if (mediaFile.exists()) {
							model = new MediaArrayAdapter.GridItemModel();
							model.Name = cursor.getString(1);
							model.Path = cursor.getString(2);
							model.AlbumId = cursor.getLong(0);
							model.IsAlbum = true;

							// Keeps only the first row with the same bucket id and display name,
							// so later rows of an album already added are dropped.
							boolean isDuplicated = false;
							for (MediaArrayAdapter.GridItemModel tempModel : list) {
								if (tempModel.AlbumId == model.AlbumId &&
										tempModel.Name.equals(model.Name)) {
									isDuplicated = true;
									break;
								}
							}
							if (!isDuplicated) {
								list.add(model);
							}
						}
					} while (cursor.moveToNext());
				}
			}
			if (cursor != null) {
				cursor.close();
			}

			return list;
		}
	}
}
