/*
 * Shows the saved rename tasks in a grid, lets the user check one or more of them, and returns
 * their XML filenames to the calling activity. A background loader reads the tasks from the
 * database. It keeps only tasks whose XML file exists in the XML directory and sorts them by name,
 * ignoring case. The adapter's data-changed callback drives the selection state: any checked item
 * starts or updates the contextual action mode and enables the confirm button, and zero checked
 * items finish the mode. The fragment instance is retained, so after a configuration change the
 * adapter survives and the grid is only restyled, not reloaded.
 */
package com.galviro.bulkrenamewizard.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galviro.bulkrenamewizard.R;
import com.galviro.bulkrenamewizard.base.BaseArrayAdapter;
import com.galviro.bulkrenamewizard.base.BaseAsyncTaskLoader;
import com.galviro.bulkrenamewizard.base.BaseGridFragment;
import com.galviro.bulkrenamewizard.base.BaseGridItemModel;
import com.galviro.bulkrenamewizard.base.BaseMultiSelectArrayAdapter;
import com.galviro.bulkrenamewizard.util.C;
import com.galviro.bulkrenamewizard.util.DatabaseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LoadTaskModelFragment extends BaseGridFragment implements LoaderManager.LoaderCallbacks<List<LoadTaskModelFragment.GridItemModel>> {

	public static final String TAG = "tag_load_task_model_fragment";

	/**
	 * One callback instance is reused every time the contextual mode starts; it fills mActionMode
	 * on create and clears it on destroy.
	 */
	private final MyActionMode mDefaultActionMode = new MyActionMode();

	private MyArrayAdapter mAdapter;
	private ActionMode mActionMode;

	private Button mButtonConfirm;

	// **********************************************************************

	public static LoadTaskModelFragment newInstance() {
		return new LoadTaskModelFragment();
	}

	// **********************************************************************

	private class MyActionMode implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// The callback in initAdapter calls setTitle on mActionMode right after
			// startSupportActionMode returns, so the mode must be stored here.
			mActionMode = mode;

			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// No menu items are ever added, so the mode shows only the selection-count title and
			// nothing needs preparing.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mActionMode = null;
			// Closing the contextual bar, by back press or its close control, unchecks every item
			// so the grid no longer shows a selection.
			mAdapter.setAllItemsChecked(false, true);
		}

	}

	// **********************************************************************

	public static class MyArrayAdapter extends BaseMultiSelectArrayAdapter<GridItemModel> {

		/**
		 * Pixel sizes are read once per adapter and reused for every bound view.
		 */
		private final int mElevation;
		private final int mTranslationZ;

		public MyArrayAdapter(Context context) {
			super(context);

			mElevation = context.getResources().getDimensionPixelSize(R.dimen.vc_elevation);
			mTranslationZ = context.getResources().getDimensionPixelSize(R.dimen.vc_translation_z);
		}

		// ---------------------------------------------------

		private class ViewHolder {
			public RelativeLayout Root;
			public CheckBox Selector;
			public TextView Title1;
			public TextView Title2;
		}

		// ---------------------------------------------------

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			GridItemModel model = getItem(position);

			// A recycled view already carries its holder from an earlier inflate, so the
			// findViewById lookups run only for new views.
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			}
			else {
				convertView = getLayoutInflater().inflate(R.layout.view_grid_item_1, parent, false);

				holder = new ViewHolder();

				holder.Root = (RelativeLayout) convertView.findViewById(R.id.gridItem_Root);
				holder.Title1 = (TextView) convertView.findViewById(R.id.gridItem_Title1);
				holder.Title2 = (TextView) convertView.findViewById(R.id.gridItem_Title2);
				holder.Selector = (CheckBox) convertView.findViewById(R.id.gridItem_Selector);

				holder.Title2.setMaxLines(5);
				holder.Title2.setSingleLine(false);
				holder.Title2.setPadding(0, 0, 0, 8);

				// The adapter handles checkbox clicks itself and finds the row through the
				// position tag set during each bind.
				holder.Selector.setOnClickListener(this);

				ViewCompat.setElevation(holder.Root, mElevation);

				convertView.setTag(holder);
			}

			holder.Title1.setText(model.TaskName);
			holder.Title2.setText(model.Description);

			// The position is rewritten on every bind because a recycled checkbox may now stand
			// for a different row.
			holder.Selector.setTag(R.id.gridItem_Selector, Integer.valueOf(position));
			holder.Selector.setChecked(model.isChecked());

			// Checked items get the activated background and are raised by mTranslationZ.
			// Unchecked items are reset to zero so a recycled, raised view does not stay lifted.
			if (model.isChecked()) {
				convertView.setBackgroundResource(R.drawable.grid_item_activated);

				ViewCompat.setTranslationZ(holder.Root, mTranslationZ);
			}
			else {
				convertView.setBackgroundResource(R.drawable.grid_item);

				ViewCompat.setTranslationZ(holder.Root, 0.0f);
			}

			return convertView;
		}

	}

	// *****************************************************************************

	public static class GridItemModel extends BaseGridItemModel {

		/**
		 * These fields are private but are read and written by the enclosing fragment and its
		 * loader, which the nesting allows.
		 */
		private String TaskName;
		private String XmlFilename;
		private String Description;

	}

	// *****************************************************************************

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Retaining the instance keeps mAdapter and mActionMode across activity recreation, which
		// the mAdapter check in onActivityCreated depends on.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_file_picker, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setEmptyText(getString(R.string.No_created_rename_task));

		Activity activity = getActivity();

		// The title view and confirm button belong to the host activity's layout, not to this
		// fragment's own view.
		TextView textView = (TextView) activity.findViewById(R.id.textView_FragmentTitle);
		textView.setVisibility(View.GONE);

		mButtonConfirm = (Button) activity.findViewById(R.id.button_Confirm);
		mButtonConfirm.setText(R.string.Load);
		mButtonConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mAdapter != null) {
					// Filenames follow the order of the checked positions; for example, checked
					// positions [0, 2] give the XML filenames of items 0 and 2. With nothing
					// checked, the array is empty.
					List<Integer> positions = mAdapter.getCheckedItemPositions();
					final int count = positions.size();

					String[] values = new String[count];

					GridItemModel model;

					for (int i = 0; i < count; i++) {
						model = mAdapter.getItem(positions.get(i));
						values[i] = model.XmlFilename;
					}

					Intent intent = new Intent();
					// The result is a String array under the key "arg_result_data".
					intent.putExtra("arg_result_data", values);

					Activity activity = getActivity();

					activity.setResult(Activity.RESULT_OK, intent);
					activity.finish();
				}
			}

		});

		getGridView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning true consumes the long press, so a long press toggles the item once
				// and is not also handled as a click.
				boolean returnValue = true;

				if (mAdapter != null) {
					mAdapter.toggleItemChecked(position, true);
				}
				else {
					returnValue = false;
				}

				return returnValue;
			}

		});

		// On first creation the data is loaded. After a retained recreation only the column count
		// is reapplied, because the new activity may have different resources.
		if (mAdapter == null) {
			initLoader();
		}
		else {
			initGridViewStyle();
		}

		// On platforms older than Honeycomb the options menu is refreshed explicitly here, as
		// initLoader also does.
		if (!C.isApiHC()) {
			((ActionBarActivity) getActivity()).supportInvalidateOptionsMenu();
		}
	}

	// *****************************************************************************

	@Override
	public boolean onBackPressed() {
		try {
			// When a contextual mode is open, back only closes it and returns false. Otherwise the
			// loader is stopped and true is returned.
			if (mActionMode != null) {
				mActionMode.finish();

				return false;
			}
		} catch (Exception e) {
			C.log(e);
		}

		stopLoader();

		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The column count is re-read from resources whenever the orientation becomes landscape or
		// portrait.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ||
			newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			initGridViewStyle();
		}
	}

	@Override
	public void onGridItemClick(GridView gridView, View view, int position, long id) {
		super.onGridItemClick(gridView, view, position, id);

		if (mAdapter != null) {
			mAdapter.toggleItemChecked(position, true);
		}
	}

	// *****************************************************************************

	@Override
	public Loader<List<GridItemModel>> onCreateLoader(int id, Bundle args) {
		// Hiding the grid before loading makes onLoadFinished take its first-load branch and
		// attach the adapter.
		if (isGridShown()) {
			setGridShownNoAnimation(false);
		}

		return new MyListLoader(getActivity(), args);
	}

	@Override
	public void onLoadFinished(Loader<List<GridItemModel>> loader, List<GridItemModel> data) {
		// On the first delivery the adapter is created, filled and attached, and the grid is
		// shown. When the grid is already visible, new data is applied only while a contextual
		// mode is active.
		if (!isGridShown()) {
			if (mAdapter == null) {
				initAdapter();
			}

			mAdapter.setData(data, false);

			setGridAdapter(mAdapter);

			setGridShown(true);
		}
		else {
			if (mActionMode != null && mAdapter != null) {
				mAdapter.setData(data, false);
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<List<GridItemModel>> loader) {
		if (mAdapter != null) {
			// Clearing the adapter's data on reset means it keeps no list that came from the reset
			// loader.
			mAdapter.setData(null, false);
			mAdapter.notifyDataSetChanged();
		}
	}

	// *****************************************************************************

	private void initLoader() {
		LoaderManager lm = getLoaderManager();

		initGridViewStyle();

		((ActionBarActivity) getActivity()).supportInvalidateOptionsMenu();

		// Loader 0 is restarted if it already exists and created otherwise; both paths deliver
		// results to this fragment.
		if (lm.getLoader(0) != null) {
			lm.restartLoader(0, null, this);
		}
		else {
			lm.initLoader(0, null, this);
		}
	}

	private void stopLoader() {
		// This is the same loader id 0 that initLoader starts.
		Loader<List<GridItemModel>> loader = getLoaderManager().getLoader(0);

		if (loader != null) {
			loader.stopLoading();
		}
	}

	private void initAdapter() {
		mAdapter = new MyArrayAdapter(getActivity());

		mAdapter.setCallbacksListener(new BaseArrayAdapter.Callbacks() {

			@Override
			public void onDataSetChangedListener() {
				// For example, checking the first item gives count 1, which starts the mode, sets
				// the x_selected title with 1 and enables the button. Unchecking the last item
				// gives count 0, which finishes the mode and disables the button.
				int checkedItemCount = mAdapter.getCheckedItemPositions().size();

				if (checkedItemCount > 0) {
					if (mActionMode == null) {
						((ActionBarActivity) getActivity()).startSupportActionMode(mDefaultActionMode);
					}

					mActionMode.setTitle(getString(R.string.x_selected, Integer.valueOf(checkedItemCount)));

					mActionMode.invalidate();
				}
				else {
					if (mActionMode != null) {
						mActionMode.finish();
					}
				}

				mButtonConfirm.setEnabled(checkedItemCount > 0);
			}

		});
	}

	private void initGridViewStyle() {
		getGridView().setNumColumns(getResources().getInteger(R.integer.grid_cols_num));
	}

	// *****************************************************************************

	public static class MyListLoader extends BaseAsyncTaskLoader<List<LoadTaskModelFragment.GridItemModel>> {

		public MyListLoader(Context context, Bundle args) {
			super(context, args);
		}

		@Override
		public List<GridItemModel> loadInBackground() {
			GridItemModel model;
			List<GridItemModel> items = new ArrayList<GridItemModel>();

			DatabaseHelper databaseHelper = new DatabaseHelper(getContext());
			Cursor cursor = databaseHelper.getRenameTasks();

			// A null cursor yields an empty list. The do-while reads the row at the cursor's
			// starting position before advancing.
			if (cursor != null) {
				String xmlFilename;
				File xmlDir = C.getXmlDir(getContext());

				do {
					xmlFilename = cursor.getString(DatabaseHelper.ColumnIndex.COL_RTASK_XML_FILENAME);

					File xmlFile = new File(xmlDir, xmlFilename);

					// Tasks whose XML file is missing from the XML directory are left out of the
					// grid.
					if (xmlFile.exists()) {
						model = new GridItemModel();
						model.TaskName = cursor.getString(DatabaseHelper.ColumnIndex.COL_RTASK_NAME);
						model.XmlFilename = xmlFilename;

						// The description combines the stored modified value with the task's
						// criteria count.
						model.Description = getContext().getString(R.string.Modified_x_Criteria_count_x,
																   cursor.getString(DatabaseHelper.ColumnIndex.COL_RTASK_MODIFIED),
																   Integer.valueOf(cursor.getInt(DatabaseHelper.ColumnIndex.COL_RTASK_CRITERIA_COUNT)));
						model.setChecked(false);

						items.add(model);
					}
				}
				while (cursor.moveToNext());

				cursor.close();

				if (items.size() > 0) {
					// Names are compared without case, so "alpha", "Beta" and "gamma" keep that
					// order.
					Collections.sort(items, new Comparator<GridItemModel>() {

						@Override
						public int compare(GridItemModel lhs, GridItemModel rhs) {
							return lhs.TaskName.compareToIgnoreCase(rhs.TaskName);
						}

					});
				}
			}

			return items;
		}

	}

}
