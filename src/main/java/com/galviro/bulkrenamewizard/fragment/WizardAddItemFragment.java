/*
 * Shows the rename task's chosen files or folders as a selectable grid, where the user can add,
 * remove or re-pick them before moving on to the criteria step. The paths live in the activity's
 * RenameTaskModel. Pickers return new paths through onActivityResult, a background task merges
 * them into the model, and initLoader then restarts a loader that turns the path list into sorted
 * GridItemModel rows for the adapter. Tapping or long-pressing a cell toggles its check state, and
 * the adapter's data-set callback opens or closes a contextual action mode from the checked count.
 * That mode offers select-all and a confirmed delete, which edits the model and reloads.
 */
package com.galviro.bulkrenamewizard.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galviro.bulkrenamewizard.FilePickerActivity;
import com.galviro.bulkrenamewizard.MediaPickerActivity;
import com.galviro.bulkrenamewizard.R;
import com.galviro.bulkrenamewizard.RenameWizardActivity;
import com.galviro.bulkrenamewizard.base.BaseArrayAdapter;
import com.galviro.bulkrenamewizard.base.BaseAsyncTaskLoader;
import com.galviro.bulkrenamewizard.base.BaseDialog;
import com.galviro.bulkrenamewizard.base.BaseGridFragment;
import com.galviro.bulkrenamewizard.base.BaseMultiSelectArrayAdapter;
import com.galviro.bulkrenamewizard.dialog.ConfirmDialog;
import com.galviro.bulkrenamewizard.dialog.FilePickerHistoryDialog;
import com.galviro.bulkrenamewizard.util.C;
import com.galviro.bulkrenamewizard.util.MediaArrayAdapter;
import com.galviro.bulkrenamewizard.util.MediaArrayAdapter.GridItemModel;
import com.galviro.bulkrenamewizard.util.RenameTaskModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Acts as the callbacks for loader id 0 and as the click listener attached to every cell's check
 * box.
 */
public class WizardAddItemFragment extends BaseGridFragment 
                                   implements LoaderManager.LoaderCallbacks<List<GridItemModel>>,
                                              View.OnClickListener {
	
	public final static String TAG = "tag_wizard_add_item_fragment";
	
	/*
	 * Fragment loader argument names
	 */
	public final static String ARG_LS_SELECTED_FILE_PATHS = "arg_ls_selected_file_paths";
	/**
	 * Both keys go into the loader's argument bundle; the path list is refreshed on every load,
	 * while the folder flag is set only when the loader is first created.
	 */
	public final static String ARG_BOOL_RENAME_FOLDER     = "arg_bool_rename_folder";
	
	/**
	 * Tags picker launches so that onActivityResult acts only on results from the picker
	 * activities started here.
	 */
	private final int REQUEST_CODE_ADD_ITEM = 100;

	/**
	 * Non-null only while the contextual selection mode is open; MyActionMode sets and clears it,
	 * and navigation handlers finish the mode first when it is set.
	 */
	private ActionMode                                  mActionMode;
	/**
	 * Created on the first finished load and kept while the fragment is detached, so
	 * onActivityCreated uses its nullness to choose between starting the loader and only restyling
	 * the grid.
	 */
	private BaseMultiSelectArrayAdapter<GridItemModel>  mAdapter;
	private final MyActionMode                          mDefaultActionMode = new MyActionMode();
	/**
	 * Derived from the task type in onActivityCreated; selects folder or file icons, strings,
	 * picker mode and the missing-item label.
	 */
	private boolean                                     mIsRenameFolder;
	/**
	 * Folder the file picker opens in; set from the picker's last result or a history choice, and
	 * filled with the external storage root when empty.
	 */
	private String                                      mFilePickerStartupPath;
	
	/**
	 * Returns a new instance of this fragment.
	 * 
	 * @return
	 */
	public static WizardAddItemFragment newInstance() {
		return new WizardAddItemFragment();
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, 
			                 ViewGroup container,
			                 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_wizard_add_item, container, false);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState); 
		// The empty view is looked up in the activity layout and is shown by the grid whenever the
		// adapter has no rows.
		getGridView().setEmptyView(getActivity().findViewById(R.id.linearLayout_Empty));
		RenameWizardActivity activity = getRenameWizardActivity();
		Button buttonBack = activity.getButtonBack();
		Button buttonNext = activity.getButtonNext();
		mIsRenameFolder = (activity.getRenameTaskModel().getTaskType() == RenameTaskModel.TASK_TYPE_RENAME_FOLDERS);
		if(mIsRenameFolder) {
			activity.getSupportActionBar().setSubtitle(R.string.Add_folders);
		} else {
			activity.getSupportActionBar().setSubtitle(R.string.Add_files);
		}
		buttonBack.setEnabled(true);
		buttonBack.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				// Finishing the action mode first runs onDestroyActionMode, which unchecks every
				// row before the activity handles back.
				if(mActionMode != null) {
					mActionMode.finish();
				}
				getRenameWizardActivity().onBackPressed();
			}
		});
		buttonNext.setEnabled(true);
		buttonNext.setText(getString(R.string.Next));
		buttonNext.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				List<String> filePaths = getRenameWizardActivity().getRenameTaskModel().getFilePaths();
				// Moving on needs at least one path in the model; a null or empty list only shows
				// a toast.
				if(filePaths != null && filePaths.size() > 0) {
					if(mActionMode != null) {
						mActionMode.finish();
					}
					// This fragment is detached rather than removed, and the transaction goes on
					// the back stack, so popping it reattaches this fragment with its adapter
					// still set; the four animations cover enter, exit, pop-enter and pop-exit.
					getFragmentManager().beginTransaction()
										.addToBackStack(null)
										.setCustomAnimations(R.anim.slide_in_right, 
												             R.anim.slide_out_left,
												             R.anim.slide_in_left, 
												             R.anim.slide_out_right)
										.detach(WizardAddItemFragment.this)
										.add(R.id.content, WizardCriteriaFragment.newInstance())
										.commit();
				} else {
					Toast.makeText(getActivity(), R.string.Please_add_a_file_folder_to_continue, Toast.LENGTH_SHORT).show();
				}
			}
		});
		Button buttonHistory = (Button) activity.findViewById(R.id.button_History);
		// The picker-folder history is not offered for media tasks, which open the media picker
		// instead of the file picker.
		if(getRenameWizardActivity().getRenameTaskModel().getTaskType() != RenameTaskModel.TASK_TYPE_RENAME_MEDIA) {
			buttonHistory.setVisibility(View.VISIBLE);
			buttonHistory.setOnClickListener(new View.OnClickListener() { 
				@Override
				public void onClick(View v) {
					showFilePickerHistoryDialog();
				}
			});
		}
		Button buttonAdd = (Button) activity.findViewById(R.id.button_Add);
		buttonAdd.setCompoundDrawablesWithIntrinsicBounds(0, mIsRenameFolder ? R.drawable.ic_action_d_add_folder : R.drawable.ic_action_d_add_file, 0, 0);
		buttonAdd.setText(mIsRenameFolder ? R.string.Add_folders : R.string.Add_files);
		buttonAdd.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				showAddItemActivity();
			}
		});
		// Returning true consumes the long press so it does not also fire as a click; with no
		// adapter yet, false lets the event through.
		getGridView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				if(mAdapter != null) {
					mAdapter.toggleItemChecked(position, true);					
				} else {
					return false;
				}
				return true;
			}
		});
		if(mAdapter == null) {
			initLoader();
		} else {
			initGridViewStyle();
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateOptionsMenu(android.view.Menu, android.view.MenuInflater)
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.wizard_add_item, menu);
		// The wizard_add_item menu holds two groups: the normal bar hides the action group here,
		// and MyActionMode hides the normal group, so one resource serves both bars.
		menu.setGroupVisible(R.id.menuGroup_Action, false);
		if(getRenameWizardActivity().getRenameTaskModel().getTaskType() != RenameTaskModel.TASK_TYPE_RENAME_MEDIA) {
			menu.findItem(R.id.action_history).setVisible(true);
		}
		MenuItem menuItem = menu.findItem(R.id.action_add);
		if(mIsRenameFolder) {
			menuItem.setIcon(R.drawable.ic_action_add_folder)
		            .setTitle(R.string.Add_folders);
		} else {
			menuItem.setIcon(R.drawable.ic_action_add_file)
			        .setTitle(R.string.Add_files);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_history:
			// For folder tasks a picker result replaces the whole list, so when rows already exist
			// the user confirms before the history dialog or picker opens; file and media tasks go
			// straight there and merge.
			if(mAdapter.getCount() > 0 && getRenameWizardActivity().getRenameTaskModel().getTaskType() == RenameTaskModel.TASK_TYPE_RENAME_FOLDERS) {
				showConfirmClearAllDialog(confirmClearListFromHistoryDialogCallback);
			} else {
				showFilePickerHistoryDialog();
			}
			break;
		case R.id.action_add:
			if(mAdapter.getCount() > 0 && getRenameWizardActivity().getRenameTaskModel().getTaskType() == RenameTaskModel.TASK_TYPE_RENAME_FOLDERS) {
				showConfirmClearAllDialog(confirmClearListDialogCallback);
			} else {
				showAddItemActivity();
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.galviro.bulkrenamewizard.base.BaseFragment#onBackPressed()
	 */
	@Override
	public boolean onBackPressed() {
		try {
			// Closes an open action mode and returns false in that case; otherwise, or if
			// finishing throws, it returns true.
			if(mActionMode != null) {
				mActionMode.finish();
				return false;
			}
		} catch (Exception e) {
			C.log(e);
		}
		return true;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The column count comes from an integer resource that can differ by orientation, so it is
		// reapplied when orientation changes.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ||
		   newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			initGridViewStyle();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.galviro.bulkrenamewizard.base.BaseGridFragment#onGridItemClick(android.widget.GridView, android.view.View, int, long)
	 */
	@Override
	public void onGridItemClick(GridView gridView, View v, int position, long id) {
		super.onGridItemClick(gridView, v, position, id);
		if(mAdapter != null) {
			mAdapter.toggleItemChecked(position, true);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK replies to the add-item request are used; the picker also returns the
		// folder it was showing, which is kept for the next launch.
		if(resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_ADD_ITEM) {
			mFilePickerStartupPath = data.getStringExtra("arg_current_path");
			String[] newFilePaths  = data.getStringArrayExtra("arg_result_data");
			if(newFilePaths != null && newFilePaths.length > 0) {
				// Hiding the grid here makes the later onLoadFinished take its first branch and
				// rebind the adapter with the new rows.
				setGridShown(false);
				new AsyncTask<String, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(String... params) {
						RenameTaskModel taskModel = getRenameWizardActivity().getRenameTaskModel();
						List<String>    filePaths = taskModel.getFilePaths();
						// For file and media tasks each picked path is appended only if it is not
						// already present, e.g. existing [/a, /b] plus picked [/b, /c] gives [/a,
						// /b, /c]; for folder tasks, or when the model holds no list, the picked
						// paths replace it, giving [/b, /c].
						if(filePaths != null && taskModel.getTaskType() != RenameTaskModel.TASK_TYPE_RENAME_FOLDERS) {
							for (String path : params) {
								boolean add = true;
								for (String existing : filePaths) {
									if(existing.equals(path)) {
										add = false;
										break;
									}
								}
								if(add) {
									filePaths.add(path);
								}
							}
						} else {
							filePaths = new ArrayList<>();
							for (String path : params) {
								filePaths.add(path);
							}
						}
						taskModel.setFilePaths((ArrayList<String>) filePaths, true);
						return true;
					}
					@Override
					protected void onPostExecute(Boolean result) {
						super.onPostExecute(result);
						// The fragment may have lost its activity while the task ran; the reload
						// needs the activity, so it is skipped in that case.
						if(getActivity() != null) {
							initLoader();
						}
					}
				}.execute(newFilePaths);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
	 */
	@Override
	public Loader<List<GridItemModel>> onCreateLoader(int id, Bundle args) {
		// Hiding the grid marks the coming result as a fresh load for onLoadFinished.
		if(isGridShown()) {
			setGridShownNoAnimation(false);
		}
		return new MyListLoader(getActivity(), args);
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.support.v4.content.Loader, java.lang.Object)
	 */
	@Override
	public void onLoadFinished(Loader<List<GridItemModel>> loader, List<GridItemModel> data) {
		// A hidden grid means a fresh load: the adapter is built if needed, filled and shown. With
		// the grid already visible, rows are refreshed only while the action mode is open.
		if(!isGridShown()) {
			if(mAdapter == null) {
				initAdapter();
			}
			mAdapter.setData(data, false);
			setGridAdapter(mAdapter);
			setGridShown(true);
		} else {
			if(mActionMode != null && mAdapter != null) {
				mAdapter.setData(data, false);
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.support.v4.content.Loader)
	 */
	@Override
	public void onLoaderReset(Loader<List<GridItemModel>> loader) {
		if(mAdapter != null) {
			mAdapter.setData(null, false);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Check box tags carry the row position set in getView; the tag is parsed back to an int
		// to toggle that row.
		if(v instanceof CheckBox) {
			Object tag = v.getTag();
			if(tag != null) {
				mAdapter.toggleItemChecked(Integer.valueOf(tag.toString()), true);
			}
		}
	}

	/**
	 * Returns rename wizard activity
	 * 
	 * @return
	 */
	private RenameWizardActivity getRenameWizardActivity() {
		return (RenameWizardActivity) getActivity();
	}
	
	/**
	 * Starts file picker activity to add new item(s)
	 */
	private void showAddItemActivity() {
		Intent intent = null;
		// Media tasks use the media picker with no extras; all other tasks use the file picker in
		// multi-folder or multi-file mode, depending on the folder flag.
		if(getRenameWizardActivity().getRenameTaskModel().getTaskType() == RenameTaskModel.TASK_TYPE_RENAME_MEDIA) {
			intent = new Intent(getActivity(), MediaPickerActivity.class);
		} else {
			Bundle args = new Bundle();
			if(mIsRenameFolder) {
				args.putString("arg_activity_title", getString(R.string.Add_Folders));
				args.putInt("arg_picker_mode", FilePickerActivity.MODE_SELECT_MULTI_DIR);				
			} else {
				args.putString("arg_activity_title", getString(R.string.Add_Files));
				args.putInt("arg_picker_mode", FilePickerActivity.MODE_SELECT_MULTI_FILE);
			}
			if(TextUtils.isEmpty(mFilePickerStartupPath)) {
				mFilePickerStartupPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			}
			// Every picker option travels inside a single bundle under the "arg" extra.
			args.putBoolean("arg_allow_hidden", true);
			args.putString("arg_current_path", mFilePickerStartupPath);
			args.putString("arg_confirm_button_text", getString(R.string.Add));
			intent = new Intent(getActivity(), FilePickerActivity.class);
			intent.putExtra("arg", args);
		}
		if(intent != null) {
			startActivityForResult(intent, REQUEST_CODE_ADD_ITEM);
		}
	}
	
	/**
	 * Shows delete dialog
	 */
	private void showConfirmDeleteDialog() {
		Bundle args = new Bundle();
		args.putInt("arg_int_icon", R.drawable.ic_dialog_warning);
		args.putString("arg_str_title", getString(R.string.Remove_selected_items_from_list_q));
		ConfirmDialog.newInstance(args)
	                 .setDialogCallbacks(new BaseDialog.Callbacks() {
	                	@Override
	                	public void onDialogResponse(int requestCode, int which, Bundle data) {
	                		if(which == DialogInterface.BUTTON_POSITIVE) { 
	                			RenameTaskModel taskModel = getRenameWizardActivity().getRenameTaskModel();
	                			List<String>    filePaths = taskModel.getFilePaths();
	                			List<Integer>   positions = mAdapter.getCheckedItemPositions();
	                			// Grid positions follow the sorted list, so remove by path
	                			List<String>    selectedPaths = new ArrayList<>();
	                			for (int i = positions.size() - 1; i >= 0; i--) {
	                				selectedPaths.add(mAdapter.getItem(positions.get(i).intValue()).Path);
								}
	                			// removeAll drops every entry equal to a selected path; the model
	                			// is then saved and the loader restarted, which rebuilds every row
	                			// unchecked.
	                			filePaths.removeAll(selectedPaths);
	                			taskModel.setFilePaths((ArrayList<String>) filePaths, true);
	                			initLoader();
	                		}
	                	}
	                }).show(this, 0);
	}
	
	/**
	 * Shows confirm clear all dialog for clearing added folders
	 * 
	 * @param callbacks {@link BaseDialog.Callbacks}
	 */
	private void showConfirmClearAllDialog(BaseDialog.Callbacks callbacks) {
		Bundle args = new Bundle();
		args.putInt("arg_int_icon", R.drawable.ic_dialog_warning);
		// The same title and message appear whether the dialog leads to the history dialog or to
		// the picker; the callback passed in decides which one opens.
		args.putString("arg_str_title", getString(R.string.Add_folders));
		args.putString("arg_str_message", getString(R.string.confirm_replace_added_folders));
		ConfirmDialog.newInstance(args)
		             .setDialogCallbacks(callbacks)
		             .show(this, 0);
	}

	/**
	 * Shows file picker history dialog
	 */
	private void showFilePickerHistoryDialog() {
		FilePickerHistoryDialog.newInstance()
		                       .setDialogCallbacks(new BaseDialog.Callbacks() {
		                    	   @Override
		                    	   public void onDialogResponse(int requestCode, int which, Bundle data) {
		                    		   if(which == DialogInterface.BUTTON_POSITIVE) {
		                    			   // The history dialog returns its chosen folder under
		                    			   // "path", which becomes the picker's start folder
		                    			   // before the picker opens.
		                    			   mFilePickerStartupPath = data.getString("path");
		                    			   showAddItemActivity();
		                    		   }
		                    	   }
		                       }).show(this, 0);
	}
	
	/**
	 * Initializes data loader
	 */
	private void initLoader() {
		LoaderManager loaderManager = getLoaderManager();
		// Restyles the grid and invalidates the options menu so that onCreateOptionsMenu runs
		// again with the current task type and folder flag.
		initGridViewStyle();
		((ActionBarActivity) getActivity()).supportInvalidateOptionsMenu();
		// Loader id 0 is the only loader used. If it exists, the bundle from its getArgs() is
		// reused with only the path list replaced before restartLoader; otherwise a new bundle
		// also gets the folder flag and initLoader creates the loader.
		Loader<?>     loader = loaderManager.getLoader(0);
		Bundle    argLoader  = (loader != null) ? ((MyListLoader) loader).getArgs() : new Bundle();
		argLoader.putStringArrayList(ARG_LS_SELECTED_FILE_PATHS, getRenameWizardActivity().getRenameTaskModel().getFilePaths());
		if(loader != null) {
			loaderManager.restartLoader(0, argLoader, this);
		} else {
			argLoader.putBoolean(ARG_BOOL_RENAME_FOLDER, mIsRenameFolder);
			loaderManager.initLoader(0, argLoader, this);
		}
	}
	
	/**
	 * Initializes array adapter
	 */
	private void initAdapter() {
		// Media tasks get MediaArrayAdapter; file and folder tasks get MyArrayAdapter.
		if(getRenameWizardActivity().getRenameTaskModel().getTaskType() == RenameTaskModel.TASK_TYPE_RENAME_MEDIA) {
			mAdapter = new MediaArrayAdapter(getActivity());
		} else {
			mAdapter = new MyArrayAdapter(getActivity());
		}
		mAdapter.setCallbacksListener(new BaseArrayAdapter.Callbacks() {
			@Override
			public void onDataSetChangedListener() {
				// Runs after check changes in the adapter: the first check starts the action mode,
				// each change updates the "x selected" title, and reaching zero finishes the mode.
				int checked = mAdapter.getCheckedItemPositions().size();
				if(checked > 0) {
					// The mode is not taken from the start call's return value; mActionMode is
					// assigned inside MyActionMode.onCreateActionMode, and the lines below rely on
					// that callback having run.
					if(mActionMode == null) {
						((ActionBarActivity) getActivity()).startSupportActionMode(mDefaultActionMode);
					}
					mActionMode.setTitle( getString(R.string.x_selected, checked) );
					mActionMode.invalidate();
				} else if(mActionMode != null) {
					mActionMode.finish();
				}
			}
		});
	}
	
	/**
	 * Initializes grid view style
	 */
	private void initGridViewStyle() {
		getGridView().setNumColumns( getResources().getInteger(R.integer.grid_cols_num) );
	}
	
	/**
	 * Used by the add menu item for folder tasks once the user agrees to replace the folders
	 * already added.
	 */
	private BaseDialog.Callbacks confirmClearListDialogCallback = new BaseDialog.Callbacks() {
		@Override
		public void onDialogResponse(int requestCode, int which, Bundle data) {
			if(which == DialogInterface.BUTTON_POSITIVE) {
				showAddItemActivity();
			}
		}
	};
	
	/**
	 * Used by the history menu item for folder tasks once the user agrees to replace the folders
	 * already added.
	 */
	private BaseDialog.Callbacks confirmClearListFromHistoryDialogCallback = new BaseDialog.Callbacks() {
		@Override
		public void onDialogResponse(int requestCode, int which, Bundle data) {
			if(which == DialogInterface.BUTTON_POSITIVE) {
				showFilePickerHistoryDialog();
			}
		}
	};

	/**
	 * Action mode class
	 */
	private class MyActionMode implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Keeps the mode so the fragment can finish it from back, navigation or an empty
			// selection.
			mActionMode = mode;
			mode.getMenuInflater().inflate(R.menu.wizard_add_item, menu);
			menu.setGroupVisible(R.id.menuGroup_Normal, false);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false reports that the menu needs no update after creation.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch(item.getItemId()) {
			case R.id.action_delete:
				showConfirmDeleteDialog();
				break;
			case R.id.action_select_all:
				// Checks every row; the adapter callback then updates the title with the full
				// count.
				mAdapter.setAllItemsChecked(true, true);
				break;
			default:
				return false;
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// The reference is cleared before unchecking, so if unchecking fires the adapter
			// callback, it finds a count of zero and no mode left to finish.
			mActionMode = null;
			mAdapter.setAllItemsChecked(false, true);
		}
	}
	
	/**
	 * Grid view array adapter
	 */
	private class MyArrayAdapter extends BaseMultiSelectArrayAdapter<GridItemModel> {
		/**
		 * Built once per adapter, so the same decoded icon and elevation values serve every cell.
		 */
		private final Bitmap mIcon;
		private final int mElevation;
		private final int mTranslationZ;
		
		/**
		 * @param context Current context
		 */
		public MyArrayAdapter(Context context) {
			super(context);			
			mIcon = BitmapFactory.decodeResource(WizardAddItemFragment.this.getResources(), (mIsRenameFolder) ? R.drawable.ic_folder : R.drawable.ic_file);
			mElevation = WizardAddItemFragment.this.getResources().getDimensionPixelSize(R.dimen.vc_elevation);
			mTranslationZ = WizardAddItemFragment.this.getResources().getDimensionPixelSize(R.dimen.vc_translation_z);
		}
		
		/*
		 * (non-Javadoc)
		 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GridItemModel model = getItem(position);
			ViewHolder  viewHolder;
			// Recycled cells carry their ViewHolder in the tag, so the child views are looked up
			// only when a cell is inflated.
			if(convertView != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			} else {
				convertView = getLayoutInflater().inflate(R.layout.view_grid_item_4, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.Root = (RelativeLayout) convertView.findViewById(R.id.gridItem_Root);
				viewHolder.Icon = (ImageView)      convertView.findViewById(R.id.gridItem_Icon);
				viewHolder.Title1 = (TextView)     convertView.findViewById(R.id.gridItem_Title1);
				viewHolder.Title2 = (TextView)     convertView.findViewById(R.id.gridItem_Title2);
				viewHolder.Selector = (CheckBox)   convertView.findViewById(R.id.gridItem_Selector);
				// The icon and check box listener are set only on inflation because they are the
				// same for every row, and recycled cells keep them.
				viewHolder.Icon.setImageBitmap(mIcon);
				viewHolder.Selector.setOnClickListener(WizardAddItemFragment.this);
				ViewCompat.setElevation(viewHolder.Root, mElevation);
				convertView.setTag(viewHolder);
			}
			viewHolder.Title1.setText(model.Name);
			viewHolder.Title2.setText(model.Path);
			// The position is re-tagged on each bind because recycled cells move between rows;
			// onClick reads this tag.
			viewHolder.Selector.setTag(position);
			viewHolder.Selector.setChecked(model.isChecked());
			// Checked cells get the activated background and a raised translationZ; unchecked
			// cells are reset explicitly, since a recycled view may still hold the checked state.
			if(model.isChecked()) {
				viewHolder.Root.setBackgroundResource(R.drawable.grid_item_activated);
				ViewCompat.setTranslationZ(viewHolder.Root, mTranslationZ);
			} else {
				viewHolder.Root.setBackgroundResource(R.drawable.grid_item);
				ViewCompat.setTranslationZ(viewHolder.Root, 0f);
			}
			return convertView;
		}
		
		private final class ViewHolder {
			public RelativeLayout Root;
			public CheckBox       Selector;
			public ImageView      Icon;
			public TextView       Title1;
			public TextView       Title2;
		}
	}

	/**
	 * Data loader
	 */
	public static class MyListLoader extends BaseAsyncTaskLoader<List<GridItemModel>> {
		/**
		 * @param context Current context
		 * @param args    Arguments bundle
		 */
		public MyListLoader(Context context, Bundle args) {
			super(context, args);
		}
		/*
		 * (non-Javadoc)
		 * @see android.support.v4.content.AsyncTaskLoader#loadInBackground()
		 */
		@Override
		public List<GridItemModel> loadInBackground() {
			// Reads both values from the bundle prepared by initLoader; a missing folder flag
			// reads as false.
			List<String> selectedFilePaths = getArgs().getStringArrayList(ARG_LS_SELECTED_FILE_PATHS);
			boolean      isRenameFolder = getArgs().getBoolean(ARG_BOOL_RENAME_FOLDER);
			List<GridItemModel> filePaths = new ArrayList<>();
			if(selectedFilePaths != null && selectedFilePaths.size() > 0) {
				// A path that no longer exists still gets a row, labelled with the missing-file or
				// missing-folder string but keeping its path, so the user can see it and remove
				// it.
				String missingItem = getContext().getString(isRenameFolder ? R.string.Missing_Folder : R.string.Missing_File);
				for (String path : selectedFilePaths) {
					// Each path is handled on its own, so an exception on one is logged and only
					// that row is left out.
					try {
						GridItemModel model = new GridItemModel();
						File file = new File(path);
						if(file.exists()) {
							model.Name = file.getName();
						} else {
							model.Name = missingItem;
						}
						model.Path = path;
						model.setChecked(false);
						filePaths.add(model);
					} catch (Exception e) {
						C.log(e);
					}
				}
				// Rows are ordered by name ignoring case, e.g. "b.txt" before "C.txt", and missing
				// items share one label, so they sort together; this order is why grid positions
				// differ from the model's list order.
				if(filePaths.size() > 0) {//Sort the list by name
					Collections.sort(filePaths, new Comparator<GridItemModel>() {
						@Override
						public int compare(GridItemModel lhs, GridItemModel rhs) {
							return lhs.Name.compareToIgnoreCase(rhs.Name);
						}						
					});
				}
			}
			// Returns an empty list rather than null when there are no paths, so the grid shows
			// its empty view.
			return filePaths;
		}
	}
}
