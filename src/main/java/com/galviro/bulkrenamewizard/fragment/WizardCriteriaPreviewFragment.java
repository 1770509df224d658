/*
 * Shows, as the pager's preview page, each file's original name next to the name the task's rename
 * criteria would give it, in a one-column grid. The task model's file paths, criteria and show-all
 * flag are packed into a Bundle for MyListLoader. Its loadInBackground runs RenameCriteriaResolver
 * over real files, capped at 10 unless show-all is on, or over ten dummy names when there are no
 * paths. onLoadFinished then fills MyArrayAdapter, but only while the grid is hidden, which
 * onCreateLoader and the picker result ensure. The host pager starts a load 300 ms after showing
 * this page and stops it on hide. The menu can replace the files from FilePickerActivity or toggle
 * the cap, and each change reloads under loader id 0.
 */
package com.galviro.bulkrenamewizard.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galviro.bulkrenamewizard.FilePickerActivity;
import com.galviro.bulkrenamewizard.R;
import com.galviro.bulkrenamewizard.RenameWizardActivity;
import com.galviro.bulkrenamewizard.base.BaseArrayAdapter;
import com.galviro.bulkrenamewizard.base.BaseAsyncTaskLoader;
import com.galviro.bulkrenamewizard.base.BaseDialog;
import com.galviro.bulkrenamewizard.base.BaseGridFragment;
import com.galviro.bulkrenamewizard.dialog.ListDialog;
import com.galviro.bulkrenamewizard.dialog.PromptDialog;
import com.galviro.bulkrenamewizard.util.C;
import com.galviro.bulkrenamewizard.util.FileModel;
import com.galviro.bulkrenamewizard.util.RenameCriteriaModel;
import com.galviro.bulkrenamewizard.util.RenameCriteriaResolver;
import com.galviro.bulkrenamewizard.util.RenameTaskModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WizardCriteriaPreviewFragment extends BaseGridFragment
		implements LoaderManager.LoaderCallbacks<List<FileModel>>, WizardCriteriaFragment.Callbacks {
	
	public static final String TAG = "tag_wizard_criteria_preview_fragment";
	
	/**
	 * Matched in onActivityResult to tell the picker's result apart from any other activity
	 * result.
	 */
	private final int REQUEST_CODE_ADD_ITEM = 100;
	
	public static WizardCriteriaPreviewFragment newInstance() {
		return new WizardCriteriaPreviewFragment();
	}
	
	// Whether files or folders may be picked for the preview
	private boolean mAllowPickFile;
	/**
	 * Copied from the task model and written back there whenever the toggle action flips it.
	 */
	private boolean mShowAllPreview;
	/**
	 * Starts as the task model's list; a picker result replaces it outright. initLoader casts it
	 * to ArrayList, and the picker branch builds one.
	 */
	private List<String> mFilePaths;
	/**
	 * Resolved in place of real files when mFilePaths is null.
	 */
	private String[] mDummyFilenames;
	/**
	 * Stays null until the first load finishes; onActivityCreated treats null as "nothing loaded
	 * yet".
	 */
	private MyArrayAdapter mAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState);
		GridView grid = (GridView) root.findViewById(R.id.gridView);
		// A single column makes the grid behave as a vertical list of name pairs.
		grid.setNumColumns(1);
		return root;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
        // Get selected file paths
        mFilePaths = getRenameWizardActivity().getRenameTaskModel().getFilePaths();
        
        // Initialize dummy file names
        mDummyFilenames = new String[10];
        // Fills the array with Dummy-1.txt through Dummy-10.txt.
        for(int i = 0; i < mDummyFilenames.length; i++)
        	mDummyFilenames[i] = "Dummy-" + (i + 1) + ".txt";
        
        mAllowPickFile = getRenameWizardActivity().getRenameTaskModel().isAllowPickFileForPreview();
        mShowAllPreview = getRenameWizardActivity().getRenameTaskModel().isShowAllPreviews();
        // Only the first creation starts a load here; later loads come from onFragmentShow, the
        // menu actions or a picker result.
        if(mAdapter == null)
        	initLoader();
	}
	
	@Override
	public void onGridItemClick(GridView l, View v, int position, long id) {
		super.onGridItemClick(l, v, position, id);
		
		FileModel model = mAdapter.getItem(position);
		
		Bundle args = new Bundle();
		// The prompt shows the original and new name of the tapped row, with a Close button.
		args.putString("arg_str_message",
				getString(R.string.Original_name_x_New_name_x, model.getOriName(true), (model.getName(true))));
		args.putString("arg_str_positive_text", getString(R.string.Close));
		
		PromptDialog prompt = PromptDialog.newInstance(args);
		prompt.show(this, 0);
	}
	
	@Override
	public Loader<List<FileModel>> onCreateLoader(int id, Bundle args) {
		try {
			// Hiding the grid here marks a load in progress, which onLoadFinished relies on; any
			// exception is only logged so the loader is still returned.
			if(isGridShown())
				setGridShownNoAnimation(false);
		} catch (Exception e) {
			C.log(e);
		}
		
		return new MyListLoader(getActivity(), args);
	}
	
	@Override
	public void onLoadFinished(Loader<List<FileModel>> loader, List<FileModel> data) {
		// A result that arrives while the grid is already shown is ignored, because every new load
		// first hides the grid.
		if(!isGridShown()) {
			if(mAdapter == null)
				mAdapter = new MyArrayAdapter(getActivity());
			
			// Check, if there are any errors
			if(loader.getId() == 0
					&& ((MyListLoader) loader).hasError()) {
				setEmptyText(getString(R.string.error_resolving_rename_criteria));
				mAdapter.setData(null, true);
			} else {
				setEmptyText(getString(R.string.Preview_not_available));
				mAdapter.setData(data, true);
			}
			
			setGridAdapter(mAdapter);
			setGridShown(true);
		}
	}
	
	@Override
	public void onLoaderReset(Loader<List<FileModel>> loader) {
		if(mAdapter != null) {
			// The adapter drops the reset loader's list and redraws empty.
			mAdapter.setData(null, false);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onFragmentShow() {
		// Waits 300 ms after the page is shown before starting or restarting the load.
		initLoader(300);
	}
	
	@Override
	public void onFragmentHide() {
		stopLoader();
	}
	
	@Override
	public void onActivityPrepareOptionsMenu(Menu menu) {
		menu.setGroupVisible(R.id.menuGroup_Normal_CriteriaPreview, true);
		// The add action appears only when the task model allows it, which WizardCriteriaFragment
		// sets in create-task mode.
		menu.findItem(R.id.action_add_preview).setVisible(mAllowPickFile);
	}
	
	@Override
	public boolean onActivityOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		if(item.getItemId() == R.id.action_add_preview) {
            Bundle args = new Bundle();
            args.putString("arg_str_title", getString(R.string.Add_preview));
            args.putStringArray("arg_ar_str_items_array", getResources().getStringArray(R.array.add_preview_options));
            
            ListDialog dialog = ListDialog.newInstance(args);
            dialog.setDialogCallbacks(new BaseDialog.Callbacks() {
                
                @Override
                public void onDialogResponse(int dialogId, int whichButton, Bundle extra) {
                	Bundle args = new Bundle();
                	
                	// Index 1 in add_preview_options opens the picker for folders; any other
                	// choice picks files.
                	if(whichButton == 1) {
                		args.putString("arg_activity_title", getString(R.string.Select_Folders));
                		args.putInt("arg_picker_mode", FilePickerActivity.MODE_SELECT_MULTI_DIR);
                	} else {
                		args.putString("arg_activity_title", getString(R.string.Select_Files));
                		args.putInt("arg_picker_mode", FilePickerActivity.MODE_SELECT_MULTI_FILE);
                	}
                	
                	args.putBoolean("arg_allow_hidden", true);
                	// The picker opens at the external storage root, with hidden entries listed.
                	args.putString("arg_current_path", (Environment.getExternalStorageDirectory()).getAbsolutePath());
                	args.putString("arg_confirm_button_text", getString(R.string.Add));
                	
                	Intent intent = new Intent(getActivity(), FilePickerActivity.class);
                	intent.putExtra("arg", args);
                	startActivityForResult(intent, REQUEST_CODE_ADD_ITEM);
                }
            });
            
            dialog.show(this, 0);
        } else if(item.getItemId() == R.id.action_toggle_preview) {
        	// The toast names the state being switched to: when all previews are showing, it
        	// announces the 10-item view.
        	if(mShowAllPreview)
        		Toast.makeText(getActivity(), getString(R.string.Show_x_previews, 10), Toast.LENGTH_SHORT).show();
        	else
        		Toast.makeText(getActivity(), R.string.Show_all_previews, Toast.LENGTH_SHORT).show();
        	
        	RenameTaskModel taskModel = getRenameWizardActivity().getRenameTaskModel();
        	// Flips the field and stores it in the task model in one step, so the next load and
        	// later reads of isShowAllPreviews agree.
        	taskModel.setShowAllPreviews( (mShowAllPreview = !mShowAllPreview) );
        	
        	// Refresh
        	initLoader();
        } else
        	handled = false;
		
        return handled;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(resultCode == Activity.RESULT_OK
				&& requestCode == REQUEST_CODE_ADD_ITEM) {
			// Hides the grid so that onLoadFinished accepts the coming result.
			setGridShown(false);
			String[] newFilePaths = data.getStringArrayExtra("arg_result_data");
			// A null result keeps the previous paths, but the preview is still reloaded.
			if(newFilePaths != null) {
				// The chosen paths replace the earlier list rather than adding to it.
				mFilePaths = new ArrayList<String>();
				for(String path : newFilePaths)
					mFilePaths.add(path);
			}
			
			initLoader();
		}
	}
	
	private RenameWizardActivity getRenameWizardActivity() {
		return (RenameWizardActivity) getActivity();
	}
	
    //////////////////////////////// LOADER \\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\
    
    private void initLoader(int delay) {
		// Starts the loader after the given delay
		Handler handler = new Handler();
		// Runs on a Handler bound to the calling thread's looper; onFragmentShow passes 300 ms.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				initLoader();
			}
		}, delay);
	}
    
    private void initLoader() {
    	try {
			LoaderManager lm = getLoaderManager();
			Bundle args = new Bundle();
			// A null list passes through as null, which makes the loader fall back to the dummy
			// names.
			args.putStringArrayList(MyListLoader.ARG_LS_FILE_PATHS, (ArrayList<String>) mFilePaths);
			args.putParcelableArrayList(MyListLoader.ARG_LS_CRITERIA_MODELS,
					getRenameWizardActivity().getRenameTaskModel().getRenameCriteriaModels());
			args.putStringArray(MyListLoader.ARG_AR_DUMMY_FILENAMES, mDummyFilenames);
			args.putBoolean(MyListLoader.ARG_BOOL_SHOW_ALL_PREVIEWS, mShowAllPreview);
			
			// LoaderManager.initLoader would reuse an existing loader and ignore the new
			// arguments, so an existing id 0 is restarted to apply the current paths and flag.
			if(lm.getLoader(0) != null)
				lm.restartLoader(0, args, this);
			else
				lm.initLoader(0, args, this);
		} catch (Exception e) {
			// Any failure while building arguments or starting the loader is only logged.
			C.log(e);
		}
    }
    
    private void stopLoader() {
    	// Same id 0 as in initLoader.
    	Loader<List<FileModel>> loader = getLoaderManager().getLoader(0);
		// getLoader returns null when no load has been started yet.
		if(loader != null)
			loader.stopLoading();
    }
    
    //////////////////////////////// ADAPTER \\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\
    
    public static class MyArrayAdapter extends BaseArrayAdapter<FileModel> {
		
    	// Elevation
    	private final int mElevation;
    	
    	private class ViewHolder {
			
			public RelativeLayout Root;
			public TextView       NewName,
								  OriName;
			
			public ViewHolder(View v, int newNameId, int oriNameId) {
				Root = (RelativeLayout) v.findViewById(R.id.gridItem_Root);
				NewName = (TextView) v.findViewById(newNameId);
				OriName = (TextView) v.findViewById(oriNameId);
			}
			
		}
		
		public MyArrayAdapter(Context context) {
			super(context);
			// Read once as a pixel size and applied to each newly inflated row.
			mElevation = context.getResources()
					.getDimensionPixelSize(R.dimen.vc_elevation);
		}
		
		@Override
		public View getView(int position, View v, ViewGroup parent) {
            FileModel model = getItem(position);
			ViewHolder holder;
			// A recycled row reuses the holder stored in its tag; only a new row is inflated and
			// given its background and elevation.
			if(v != null)
				holder = (ViewHolder) v.getTag();
			else {
				v = getLayoutInflater().inflate(R.layout.view_grid_item_3, parent, false);
				holder = new ViewHolder(v, R.id.gridItem_Title1, R.id.gridItem_Title2);
				holder.Root.setBackgroundResource(R.drawable.grid_item);
				ViewCompat.setElevation(holder.Root, mElevation);
				v.setTag(holder);
			}
			
            // Title1 holds the new name and Title2 the original one.
            holder.NewName.setText(model.getName(true));
            holder.OriName.setText(model.getOriName(true));
            
            return v;
		}
	}
	
	//////////////////////////////// LOADER CLASS \\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\
	
	public static class MyListLoader extends BaseAsyncTaskLoader<List<FileModel>> {
		
		// Bundle keys
		public static final String ARG_LS_FILE_PATHS          = "arg_ls_file_paths",
				                   ARG_LS_CRITERIA_MODELS     = "arg_ls_criteria_models",
				                   ARG_AR_DUMMY_FILENAMES     = "arg_ar_dummy_filenames",
				                   ARG_BOOL_SHOW_ALL_PREVIEWS = "arg_bool_show_all_previews";
		
		/**
		 * Overwritten by every resolver run, and read by onLoadFinished through hasError.
		 */
		private boolean mHasError = false;
		private final List<String> mFilePaths;
		private final List<RenameCriteriaModel> mCriteriaModels;
		private final String[] mDummyFilenames;
		// Normally only the first 10 files are shown
		// With this boolean all files are shown
		private boolean mShowAllPreviews;
		
		public MyListLoader(Context context, Bundle args) {
			super(context, args);
			mFilePaths = args.getStringArrayList(ARG_LS_FILE_PATHS);
			mCriteriaModels = args.getParcelableArrayList(ARG_LS_CRITERIA_MODELS);
			mDummyFilenames = args.getStringArray(ARG_AR_DUMMY_FILENAMES);
			mShowAllPreviews = args.getBoolean(ARG_BOOL_SHOW_ALL_PREVIEWS);
		}

		@Override
		public List<FileModel> loadInBackground() {
			List<FileModel> data = new ArrayList<FileModel>();
			// Starts false, so the real-file branch is always tried first; the dummy names are
			// used only when mFilePaths is null.
			boolean useDummyFile = false;
			
			if(!useDummyFile) {
				if(mFilePaths != null) { // Should be passed, but just to be on the safe side
					File[] files;
					int len = mFilePaths.size();
					
					// For example, 25 paths without show-all set len to 10, so only the first 10
					// files are resolved; with show-all on, all 25 are.
					if(len > 10 && !mShowAllPreviews)
						files = new File[(len = 10)];
					else
						files = new File[len];
					
					for (int i = 0; i < len; i++)
						files[i] = new File(mFilePaths.get(i));
					
					// Perform the renaming of the criteria
					RenameCriteriaResolver resolver = new RenameCriteriaResolver(mCriteriaModels, files);
					data = resolver.getRenamedStrings();
					mHasError = resolver.hasError();
				} else
					useDummyFile = true;
			}
			
			if(useDummyFile) {
				// Perform the renaming of the criteria
				RenameCriteriaResolver resolver = new RenameCriteriaResolver(mCriteriaModels, mDummyFilenames);
				data = resolver.getRenamedStrings();
				mHasError = resolver.hasError();
			}
			
			return data;
		}

		// Simple error handling
		public boolean hasError() {
			return mHasError;
		}
	}

}
