/*
 * Lets the user browse storage in a grid and pick folders, files or both, depending on a picker
 * mode, then returns the chosen absolute paths to the hosting activity in a result intent. Each
 * navigation step updates the current path inside the argument bundle, and initLoader then
 * restarts a MyListLoader with that bundle. The loader lists, filters and sorts the folder in the
 * background, and onLoadFinished hands the resulting GridItemModel rows to MyArrayAdapter.
 * Checking items fires the adapter's change callback, which starts or ends MyActionMode and
 * enables the confirm button. A stack of saved grid states is pushed before loads and popped when
 * a load finishes, so the scroll position comes back on return to a parent folder.
 */
package com.galviro.bulkrenamewizard.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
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
import com.galviro.bulkrenamewizard.R;
import com.galviro.bulkrenamewizard.base.BaseArrayAdapter;
import com.galviro.bulkrenamewizard.base.BaseAsyncTaskLoader;
import com.galviro.bulkrenamewizard.base.BaseDialog;
import com.galviro.bulkrenamewizard.base.BaseGridFragment;
import com.galviro.bulkrenamewizard.base.BaseGridItemModel;
import com.galviro.bulkrenamewizard.base.BaseMultiSelectArrayAdapter;
import com.galviro.bulkrenamewizard.dialog.FilePickerHistoryDialog;
import com.galviro.bulkrenamewizard.dialog.SingleInputDialog;
import com.galviro.bulkrenamewizard.util.C;
import com.galviro.bulkrenamewizard.util.DatabaseHelper;
import com.galviro.bulkrenamewizard.util.PreferenceHelper;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

/**
 ** Android file picker fragment class for directory
 ** and file selection purposes.
 */
public class FilePickerFragment extends BaseGridFragment
implements LoaderManager.LoaderCallbacks<List<FilePickerFragment.GridItemModel>>, View.OnClickListener {
  
  /**
   ** Tag to uniquely identify fragment class.
   */
  public static final String TAG = "tag_file_picker_fragment";
  
  /**
   * Created on the first finished load. While it is null, the confirm button, menu preparation and
   * back handling skip their adapter-dependent work.
   */
  private MyArrayAdapter mAdapter;
  /**
   * Set by MyActionMode when selection mode starts and cleared when it ends, so a non-null value
   * means selection mode is active.
   */
  private ActionMode mActionMode;
  private final MyActionMode mDefaultActionMode = new MyActionMode();
  /**
   * Holds one entry per pending load, and onLoadFinished pops one when it shows a new listing.
   * Entering folder B from A pushes A's grid state and then null: B's load pops the null and does
   * not restore, and going up later pops A's state and restores A's scroll position.
   */
  private Stack<Parcelable> mStackGridViewState = new Stack<>();
  
  private String mRootPath;
  private String mCurrentPath;
  private int mPickerMode;
  /**
   * This is the fragment's own argument bundle, filled in place with defaults, paths and the
   * hidden-file flag. The whole bundle is passed to the loader, so the current path must be stored
   * in it before each load.
   */
  private Bundle mArgs;
  
  /**
   * Both views are looked up in the activity's layout rather than in the fragment's inflated view.
   */
  private TextView mTextViewFragmentTitle;
  private Button mButtonConfirm;
  
  /**
   ** Create a new instance of FilePickerFragment with the given 'args'.
   **
   ** @param args Bundle of arguments to send to fragment.
   */  
  public static FilePickerFragment newInstance(Bundle args) {
    FilePickerFragment fragment = new FilePickerFragment();
    
    fragment.setArguments(args);
    
    return fragment;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Retaining the instance keeps mAdapter, the paths and the state stack across configuration
    // changes; onActivityCreated relies on this to skip a reload.
    setRetainInstance(true);
    setHasOptionsMenu(true);
    // Validates the arguments and fills in defaults before onActivityCreated reads the title,
    // empty text and button text from them.
    initArguments(getArguments());
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_file_picker, container, false);
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    
    Activity activity = getActivity();
    
    activity.setTitle(mArgs.getString("arg_activity_title"));
    
    setEmptyText(mArgs.getString("arg_empty_text"));
    
    mTextViewFragmentTitle = (TextView) activity.findViewById(R.id.textView_FragmentTitle);
    
    mButtonConfirm = (Button) activity.findViewById(R.id.button_Confirm);
    
    mButtonConfirm.setText(mArgs.getString("arg_confirm_button_text"));
    
    mButtonConfirm.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Before the first listing arrives there is nothing to confirm, so a click does nothing.
        if (mAdapter != null) {
          DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
    
          // Records the folder being viewed at the moment of confirmation in the picker history.
          dbHelper.addFilePickerHistory(mCurrentPath);
          
          List<Integer> checkedItemPositions = mAdapter.getCheckedItemPositions();
          
          int size = checkedItemPositions.size();
          
          // Paths are collected in the order the adapter reports the checked positions; with
          // nothing checked the array would be empty.
          String[] items = new String[size];
          
          for (int i = 0; i < size; i++)
              items[i] = mAdapter.getItem(checkedItemPositions.get(i)).getPath();
          
          // The result carries the selected absolute paths plus the folder last viewed, and then
          // the activity closes.
          Intent intent = new Intent();
    
          intent.putExtra("arg_result_data", items);
          intent.putExtra("arg_current_path", getCurrentPath());
          
          Activity activity = getActivity();
    
          activity.setResult(Activity.RESULT_OK, intent);
          activity.finish();
        }
      }
    });
    
    getGridView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
        boolean longClicked = false;
        
        // Only checkable rows respond. Returning true consumes the long press, so the ordinary
        // item click does not also fire.
        if (mAdapter != null && mAdapter.getItem(position).isCheckable()) {
          mAdapter.toggleItemChecked(position, true);
          
          longClicked = true;
        }
        
        return longClicked;
      }
    });
    
    // A retained fragment already has its adapter and listing, so only the column count is
    // reapplied for the possibly new configuration.
    if (mAdapter == null) {
      initLoader();
    }
    else {
      initGridViewStyle();
    }
  }
  
  @Override
  public void onGridShown(boolean shown) {
    ((ActionBarActivity) getActivity()).supportInvalidateOptionsMenu();
  }
  
  /**
   * Returns false when the press was used here, either to close selection mode or to move up one
   * folder. It returns true at the root, before any listing, or after a logged exception, and in
   * those cases it first stops the loader.
   */
  @Override
  public boolean onBackPressed() {
    try {
      if (mActionMode != null) {
        mActionMode.finish();
        
        return false;
      }
      else if (mAdapter != null && !getCurrentPath().equals(getRootPath())) {
        upOneLevel();
        
        return false;
      }
    }
    catch (Exception exception) { C.log(exception); }
    
    stopLoader();
    
    return true;
  }
  
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // The action group is hidden in the normal menu; MyActionMode inflates the same menu and hides
    // the normal group instead.
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.file_picker, menu);
    menu.setGroupVisible(R.id.menuGroup_Action, false);
  }
  
  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    
    // Until the first listing exists, no visibility is changed and the inflated defaults stay.
    if (mAdapter != null) {
      boolean allowAddDir = mArgs.getBoolean("arg_allow_add_dir");
      boolean allowHidden = mArgs.getBoolean("arg_allow_hidden");
      boolean showHidden = mArgs.getBoolean("arg_show_hidden");
      // At the root, "up" and "add folder" are hidden, so navigation can't leave the root through
      // the menu.
      boolean isRoot = getCurrentPath().equals(getRootPath());
      
      menu.findItem(R.id.action_up_one_level).setVisible(!isRoot);
      menu.findItem(R.id.action_folder_add).setVisible(!isRoot && allowAddDir);
      
      // The hidden-files toggle appears only when the caller allows hidden files, and its check
      // mark mirrors the current flag.
      menu.findItem(R.id.action_folder_show_hidden).setVisible(allowHidden);
      
      if (allowHidden)
        menu.findItem(R.id.action_folder_show_hidden).setChecked(showHidden);
      
      menu.findItem(R.id.action_history).setVisible(true);
    }
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean isActionHandled = true;
    
    switch (item.getItemId()) {
      case R.id.action_history:
        showFilePickerHistoryDialog();
        break;
        
      case R.id.action_up_one_level:
        upOneLevel();
        break;
        
      case R.id.action_refresh:
        // A reload of the same folder pops its own null marker, so the parent's state stays.
        mStackGridViewState.push(null);
        initLoader();
        break;
        
      case R.id.action_folder_add:
        showAddFolderDialog(null);
        break;
        
      // The flag is flipped in mArgs before reloading, so the new loader filters hidden entries
      // with the updated value.
      case R.id.action_folder_show_hidden:
        toggleShowHidden();
        
        mStackGridViewState.push(null);
        initLoader();
        break;
        
      default:
        isActionHandled = super.onOptionsItemSelected(item);
    }
    
    return isActionHandled;
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    
    // Reapplies the column count, which comes from a resource that may differ between
    // orientations.
    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ||
      newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
      
      initGridViewStyle();
    }
  }
  
  @Override
  public void onGridItemClick(GridView grid, View v, int position, long id) {
    super.onGridItemClick(grid, v, position, id);
    
    GridItemModel item = mAdapter.getItem(position);
    
    File file = new File(item.getPath());
    
    // A folder opens only outside selection mode; inside selection mode, tapping a folder toggles
    // its check like a file.
    if (file.exists()) {
      if (file.isDirectory()) {
        if (mActionMode != null) {
          mAdapter.toggleItemChecked(position, true);
        }
        else {
          // Saves the parent's scroll state under a null marker. The null is consumed by this
          // folder's own load, and the saved state is consumed on the way back up.
          mStackGridViewState.push(getGridView().onSaveInstanceState());
          
          mStackGridViewState.push(null);
          
          setCurrentPath(item.getPath(), true);
          
          initLoader();
        }
      }
      else {
        mAdapter.toggleItemChecked(position, true);
      }
    }
    else {
      // The entry vanished since listing, so the current folder is reloaded, with a null marker so
      // no saved state is used.
      Toast.makeText(getActivity(), R.string.Folder_is_missing, Toast.LENGTH_SHORT).show();
      
      mStackGridViewState.push(null);
      initLoader();
    }
  }
  
  @Override
  public Loader<List<GridItemModel>> onCreateLoader(int id, Bundle args) {
    // Hides the grid so that onLoadFinished takes its "not shown" branch, which installs the data
    // and pops the state stack.
    if (isGridShown())
      setGridShownNoAnimation(false);
    
    return new MyListLoader(getActivity(), args);
  }
  
  @Override
  public void onLoadFinished(Loader<List<GridItemModel>> loader, List<GridItemModel> data) {
    // A fresh load after onCreateLoader arrives here. It creates the adapter on first use, shows
    // the grid and restores the scroll state only when the popped entry isn't a null marker.
    if (!isGridShown()) {
      if (mAdapter == null)
        initAdapter();
      
      mAdapter.setData(data, false);
      
      setGridAdapter(mAdapter);
      
      setGridShown(true);
      
      if (!mStackGridViewState.isEmpty()) {
        Parcelable state = mStackGridViewState.pop();
        
        if (state != null) {
          getGridView().onRestoreInstanceState(state);
        }
      }
    }
    else {
      // When the grid is already visible, data is replaced only while selection mode is active.
      if (mActionMode != null && mAdapter != null) {
        mAdapter.setData(data, false);
        mAdapter.notifyDataSetChanged();
      }
    }
  }
  
  @Override
  public void onLoaderReset(Loader<List<GridItemModel>> loader) {
    // Clears the rows when the loader is reset, so the adapter holds no list from a discarded
    // loader.
    if (mAdapter != null) {
      mAdapter.setData(null, false);
      mAdapter.notifyDataSetChanged();
    }
  }
  
  @Override
  public void onClick(View v) {
    // The checkbox's tag is read as a position string and toggled as if the row were tapped.
    if (v instanceof CheckBox) {
      Object tag = v.getTag();
      
      if (tag != null)
        mAdapter.toggleItemChecked(Integer.valueOf(tag.toString()), true);
    }
  }
  
  private void initArguments(Bundle arguments) {
    mArgs = arguments;
    
    // Any value outside the five FilePickerActivity modes, including a missing key (-1), fails
    // fast with IllegalArgumentException.
    mPickerMode = mArgs.getInt("arg_picker_mode", -1);
    
    switch (mPickerMode) {
      case FilePickerActivity.MODE_SELECT_SINGLE_DIR:
      case FilePickerActivity.MODE_SELECT_SINGLE_FILE:
      case FilePickerActivity.MODE_SELECT_MULTI_DIR:
      case FilePickerActivity.MODE_SELECT_MULTI_FILE:
      case FilePickerActivity.MODE_SELECT_MULTI_ALL:
        break;
        
      default:
        throw new IllegalArgumentException("Picker mode not set.");
    }
    
    // Empty or missing display strings fall back to app resources and are written back into the
    // bundle for later readers.
    if (TextUtils.isEmpty(mArgs.getString("arg_activity_title")))
        mArgs.putString("arg_activity_title", getString(R.string.app_name));
    
    if (TextUtils.isEmpty(mArgs.getString("arg_confirm_button_text")))
        mArgs.putString("arg_confirm_button_text", getString(R.string.Done));
    
    if (TextUtils.isEmpty(mArgs.getString("arg_empty_text")))
        mArgs.putString("arg_empty_text", getString(R.string.Folder_is_empty));
    
    // A missing or empty root path, or one that no longer exists, is replaced by the storage root
    // folder from C.
    mRootPath = mArgs.getString("arg_root_path");
    
    if (TextUtils.isEmpty(mRootPath)) {
      setRootPath(C.getStorageRootFolder().getAbsolutePath());
    }
    else {
      File file = new File(mRootPath);
      
      if (!file.exists()) {
        setRootPath(C.getStorageRootFolder().getAbsolutePath());
      }
    }
    
    // If the stored current path doesn't exist, setCurrentPath substitutes the external storage
    // directory and shows a toast.
    setCurrentPath(mArgs.getString("arg_current_path"), true);
    
    // When hidden files aren't allowed, the show flag is forced off, so the menu toggle and the
    // loader both see it as false.
    if (!arguments.getBoolean("arg_allow_hidden"))
        arguments.putBoolean("arg_show_hidden", false);
  }
  
  private String getCurrentPath() {
    return mCurrentPath;
  }
  
  /**
   * Writes the path both to the field and to mArgs, because the loader reads "arg_current_path"
   * from the bundle rather than from the field. Passing false skips the existence check, for paths
   * already known to exist.
   */
  private void setCurrentPath(String currentPath, boolean verifyExists) {
    if (verifyExists) {
      File file = new File(currentPath);
      
      if (!file.exists()) {
        currentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        
        Toast.makeText(getActivity(), R.string.Folder_is_missing, Toast.LENGTH_SHORT).show();
      }
    }
    
    mCurrentPath = currentPath;
    mArgs.putString("arg_current_path", currentPath);
  }
  
  private String getRootPath() {
    return mRootPath;
  }
  
  private void setRootPath(String rootPath) {
    mRootPath = rootPath;
    mArgs.putString("arg_root_path", rootPath);
  }
  
  private int getPickerMode() {
    return mPickerMode;
  }
  
  /**
   * Stores the new flag in the arguments for the next load and also saves it as the app's
   * preference.
   */
  private void toggleShowHidden() {
    boolean currentState = mArgs.getBoolean("arg_show_hidden");
    
    mArgs.putBoolean("arg_show_hidden", !currentState);
    
    PreferenceHelper.newInstance(getActivity()).setShowHiddenFileEnabled(!currentState);
  }
  
  /**
   * Does not touch the state stack, so the load that follows pops the state saved when this folder
   * was entered, restoring the parent's scroll position.
   */
  private void upOneLevel() {
    File currentFolder = new File(getCurrentPath());
    
    if (!currentFolder.exists()) {
      currentFolder = Environment.getExternalStorageDirectory();
      
      Toast.makeText(getActivity(), R.string.Folder_is_missing, Toast.LENGTH_SHORT).show();
    }
    else {
      currentFolder = currentFolder.getParentFile();
    }
    
    // At the file system root getParentFile returns null, and then neither the path nor the
    // listing changes.
    if (currentFolder != null) {
      setCurrentPath(currentFolder.getAbsolutePath(), false);
      
      initLoader();
    }
  }
  
  /**
   * The previous input is handed back to the dialog so that, after a rejected name, the user edits
   * what they typed instead of starting empty.
   */
  private void showAddFolderDialog(String previousInput) {
    String title = getString(R.string.New_folder);
    String hint1 = getString(R.string.Folder_name);
    String emptyString1 = getString(R.string.Folder_name_cannot_be_empty);
    boolean checkSafeString = true;
    
    Bundle args = new Bundle();
    
    args.putString("arg_str_title", title);
    args.putString("arg_str_hint_1", hint1);
    args.putString("arg_str_empty_error_text_1", emptyString1);
    args.putString("arg_str_input_1", previousInput);
    args.putBoolean("arg_bool_check_safe_string_1", checkSafeString);
    
    SingleInputDialog.newInstance(args).setDialogCallbacks(new BaseDialog.Callbacks() {
      @Override
      public void onDialogResponse(int dialogId, int which, Bundle data) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
          String folderName = data.getString("arg_str_input_1");
          
          File folder = new File(mCurrentPath, folderName);
          
          // An existing name shows a toast and reopens the dialog with that name filled in.
          if (folder.exists()) {
            Toast.makeText(getActivity(), R.string.Folder_already_exists, Toast.LENGTH_SHORT).show();
            
            showAddFolderDialog(folderName);
          }
          else if (folder.mkdir()) {
            mStackGridViewState.push(null);
            initLoader();
            
            Toast.makeText(getActivity(), R.string.Folder_created, Toast.LENGTH_SHORT).show();
          }
          else {
            Toast.makeText(getActivity(), R.string.Folder_create_failed, Toast.LENGTH_SHORT).show();
          }
        }
      }
    }).show(this, 0);
  }
  
  private void showFilePickerHistoryDialog() {
    FilePickerHistoryDialog.newInstance().setDialogCallbacks(new BaseDialog.Callbacks() {
      @Override
      public void onDialogResponse(int dialogId, int which, Bundle data) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
          // The chosen path is checked for existence, so a folder deleted since it was recorded
          // falls back to external storage.
          setCurrentPath(data.getString("path"), true);
          initLoader();
        }
      }
    }).show(this, 0);
  }
  
  /**
   * Disables confirm until the adapter's change callback re-enables it from the new checked count.
   * It also refreshes the columns, the menu and the title path.
   */
  private void initLoader() {
    LoaderManager loaderManager = getLoaderManager();
    
    mButtonConfirm.setEnabled(false);
    
    initGridViewStyle();
    
    ((ActionBarActivity) getActivity()).supportInvalidateOptionsMenu();
    
    mTextViewFragmentTitle.setText(getCurrentPath());
    
    // Loader id 0 is shared by every listing. restartLoader replaces an existing loader so that
    // the updated mArgs are used; initLoader alone would reuse the old loader and its old path.
    if (loaderManager.getLoader(0) != null) 
      loaderManager.restartLoader(0, mArgs, this);
    else
      loaderManager.initLoader(0, mArgs, this);
  }
  
  /**
   * Stops delivery from the current listing loader, if any, when back navigation leaves the
   * picker.
   */
  private void stopLoader() {
    Loader<List<GridItemModel>> loader = getLoaderManager().getLoader(0);
    
    if (loader != null)
        loader.stopLoading();
  }
  
  private void initAdapter() {
    mAdapter = new MyArrayAdapter(getActivity());
    
    mAdapter.setCallbacksListener(new BaseArrayAdapter.Callbacks() {
      @Override
      public void onDataSetChangedListener() {
        int checkedItemsCount = mAdapter.getCheckedItemPositions().size();
        
        // Any change in the checked set runs this. The first check starts selection mode, and
        // startSupportActionMode calls onCreateActionMode, which assigns mActionMode before the
        // title is set.
        if (checkedItemsCount > 0) {
          if (mActionMode == null) {
            ((ActionBarActivity) getActivity()).startSupportActionMode(mDefaultActionMode);
          }
          
          // The title shows the count, for example "3 selected" through the x_selected format
          // string when three items are checked.
          mActionMode.setTitle(getString(R.string.x_selected, checkedItemsCount));
          mActionMode.invalidate();
        }
        else if (mActionMode != null) {
          mActionMode.finish();
        }
        
        // Confirm is allowed only while at least one item is checked.
        mButtonConfirm.setEnabled(checkedItemsCount > 0);
      }
    });
  }
  
  private void initGridViewStyle() {
    // The column count comes from an integer resource, so layout qualifiers can vary it by
    // configuration.
    getGridView().setNumColumns(getResources().getInteger(R.integer.grid_cols_num));
  }
  
  /**
   ** Custom model class used to store all relevant grid item data.
   */
  public static class GridItemModel extends BaseGridItemModel {
    /**
     * Name, absolute path and folder flag are captured once at construction, so later file system
     * changes don't update the row.
     */
    private String mName;
    private String mPath;
    private boolean mIsFolder;
    
    /**
     * Whether a row can be checked depends on the picker mode: folder modes allow folders, file
     * modes allow non-folders, the multi-all mode allows everything, and any other value allows
     * nothing.
     */
    public GridItemModel(File file, int filePickerMode) {
      mName = file.getName();
      mPath = file.getAbsolutePath();
      mIsFolder = file.isDirectory();
      
      // Modes 100 and 102 check folders, 101 and 103 check files, 104 checks everything.
      if (filePickerMode == FilePickerActivity.MODE_SELECT_MULTI_DIR || filePickerMode == FilePickerActivity.MODE_SELECT_SINGLE_DIR)
          setCheckable(mIsFolder);
      else if (filePickerMode == FilePickerActivity.MODE_SELECT_MULTI_FILE || filePickerMode == FilePickerActivity.MODE_SELECT_SINGLE_FILE)
          setCheckable(mIsFolder ? false : true);
      else if (filePickerMode == FilePickerActivity.MODE_SELECT_MULTI_ALL)
          setCheckable(true);
      else
          setCheckable(false);
    }
    
    public String getName() {
      return mName;
    }
    
    public String getPath() {
      return mPath;
    }
    
    public boolean isFolder() {
      return mIsFolder;
    }
  }
  
  /**
   ** Custom multichoice array adapter class.
   */
  public static class MyArrayAdapter extends BaseMultiSelectArrayAdapter<GridItemModel> {
    
    /**
     * The folder and file icons are decoded once per adapter and shared by every row.
     */
    private final Bitmap[] mIcons;
    private final int ICON_FOLDER = 0;
    private final int ICON_FILE = 1;
    /**
     * Elevation and the raised Z offset for checked rows are read as pixel sizes from dimension
     * resources.
     */
    private final int mElevation;
    private final int mTranslationZ;
    
    public MyArrayAdapter(Context context) {
      super(context);
      mIcons = new Bitmap[] {
        BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_folder),
        BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_file),
      };
      mElevation = getContext().getResources().getDimensionPixelSize(R.dimen.vc_elevation);
      mTranslationZ = getContext().getResources().getDimensionPixelSize(R.dimen.vc_translation_z);
    }
    
    /**
     * Reuses recycled row views through a ViewHolder stored in the view's tag, so views are looked
     * up only when a row is first inflated.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      
      GridItemModel item = getItem(position);
      
      if (convertView != null) {
        holder = (ViewHolder) convertView.getTag();
      }
      else {
        convertView = getLayoutInflater().inflate(R.layout.view_grid_item_2, parent, false);
        
        holder = new ViewHolder();
        
        holder.Root = (RelativeLayout) convertView.findViewById(R.id.gridItem_Root);
        holder.Icon = (ImageView) convertView.findViewById(R.id.gridItem_Icon);
        holder.Title = (TextView) convertView.findViewById(R.id.gridItem_Title1);
        holder.Selector = (CheckBox) convertView.findViewById(R.id.gridItem_Selector);
        
        // The checkbox's click listener is the adapter itself, and elevation is set once per
        // inflated row because it doesn't change with the data.
        holder.Selector.setOnClickListener(this);
        
        ViewCompat.setElevation(holder.Root, mElevation);
        
        convertView.setTag(holder);
      }
      
      if (item.isFolder())
        holder.Icon.setImageBitmap(mIcons[ICON_FOLDER]);
      else
        holder.Icon.setImageBitmap(mIcons[ICON_FILE]);
      
      holder.Title.setText(item.getName());
      
      // A checkable row shows its checkbox; when checked it gets the activated background and is
      // raised by mTranslationZ.
      if (item.isCheckable()) {
        holder.Selector.setTag(R.id.gridItem_Selector, position);
        holder.Selector.setChecked(item.isChecked());
        holder.Selector.setVisibility(View.VISIBLE);
        
        if (item.isChecked()) {
          holder.Root.setBackgroundResource(R.drawable.grid_item_activated);
          ViewCompat.setTranslationZ(holder.Root, mTranslationZ);
        }
        else {
          holder.Root.setBackgroundResource(R.drawable.grid_item);
          ViewCompat.setTranslationZ(holder.Root, 0f);
        }
      }
      else {
        // A row that can't be checked hides its checkbox and has any checked mark cleared each
        // time it is drawn, then gets the plain look.
        holder.Selector.setVisibility(View.GONE);
        setItemChecked(position, false, false);
        holder.Root.setBackgroundResource(R.drawable.grid_item);
        ViewCompat.setTranslationZ(holder.Root, 0f);
      }
      
      return convertView;
    }
    
    /**
     * Caches the four child views of a row so that a recycled row doesn't look them up again.
     */
    private final class ViewHolder {
      public RelativeLayout Root;
      public TextView Title;
      public ImageView Icon;
      public CheckBox Selector;
    }
  }
  
  /**
   ** Custom action mode.
   */
  private class MyActionMode implements ActionMode.Callback {
    
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      // The mode is stored here so that the adapter callback can set its title right after
      // starting it.
      mActionMode = mode;
      
      mode.getMenuInflater().inflate(R.menu.file_picker, menu);
      
      // Inflates the same menu as the options menu but hides the normal group, leaving the action
      // items visible.
      menu.setGroupVisible(R.id.menuGroup_Normal, false);
      
      return true;
    }
    
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      // "Select all" is hidden in both single-selection modes and shown in every other mode.
      if (getPickerMode() == FilePickerActivity.MODE_SELECT_SINGLE_DIR || getPickerMode() == FilePickerActivity.MODE_SELECT_SINGLE_FILE) {
        
        menu.findItem(R.id.action_select_all).setVisible(false);
      }
      else {
        menu.findItem(R.id.action_select_all).setVisible(true);
      }
      
      return true;
    }
    
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      boolean isActionHandled = true;
      
      switch(item.getItemId()) {
        case R.id.action_select_all:
          // Checking all items through the adapter runs the change callback, which updates the
          // count title and the confirm button.
          mAdapter.setAllItemsChecked(true, true);
          break;
        
        default:
          isActionHandled = false;
      }
      
      return isActionHandled;
    }
    
    @Override
    public void onDestroyActionMode(ActionMode mode) {
      // The reference is cleared before unchecking everything, so the change callback sees no
      // active mode and does not call finish again on the closing mode.
      mActionMode = null;
      mAdapter.setAllItemsChecked(false, true);
    }
  }
  
  /**
   ** Custom loader class to asynchronously retrieve list of files and folders.
   */
  public static class MyListLoader extends BaseAsyncTaskLoader<List<GridItemModel>> {
    
    /**
     * The bundle given here is the fragment's argument bundle, so every setting the loader reads
     * comes from the keys filled in by the fragment.
     */
    public MyListLoader(Context context, Bundle arguments) {
      super(context, arguments);
    }
    
    @Override
    public List<GridItemModel> loadInBackground() {
      String fileExtensionFilter = getArgs().getString("arg_file_extension_filter");
      String blockedPath = getArgs().getString("arg_blocked_path");
      boolean enforceShowFile = getArgs().getBoolean("arg_enforce_show_file");
      // The extension filter counts as active only when it is a non-empty string.
      boolean extensionFilterOn = !TextUtils.isEmpty(fileExtensionFilter);
      boolean allowHidden = getArgs().getBoolean("arg_allow_hidden");
      boolean showHidden = getArgs().getBoolean("arg_show_hidden");
      int pickerMode = getArgs().getInt("arg_picker_mode");
      List<GridItemModel> fileItems = new ArrayList<GridItemModel>();
      
      // Keeps only readable entries that aren't the blocked path. With a filter of ".txt", "a.txt"
      // passes but "a.TXT" doesn't, because endsWith is case-sensitive. Hidden entries need both
      // the allow and the show flags.
      File[] files = new File(getArgs().getString("arg_current_path")).listFiles(new FileFilter() {
        @Override
        public boolean accept(File file) {
          // Folder modes show files only when enforced; other modes apply the extension filter.
          return file.canRead() &&
            (!file.isFile() || ((pickerMode != FilePickerActivity.MODE_SELECT_MULTI_DIR && pickerMode != FilePickerActivity.MODE_SELECT_SINGLE_DIR) ? (!extensionFilterOn || file.getName().endsWith(fileExtensionFilter)) : enforceShowFile)) &&
            (TextUtils.isEmpty(blockedPath) || !file.getAbsolutePath().equals(blockedPath)) && 
            (!file.isHidden() || allowHidden && showHidden);
        }
      });
      
      // listFiles returns null when the path isn't a readable folder; in that case, or for an
      // empty folder, the result is an empty list.
      if (files != null && files.length > 0) {
        // Folders come first, then names are compared without case. Folder "Z" and files "b" and
        // "A.txt" sort as Z, A.txt, b.
        Arrays.sort(files, new Comparator<File>() {
          @Override
          public int compare(File file1, File file2) {
            if (file1.isDirectory()) {
              if (file2.isDirectory())
                  return compareName(file1, file2);
              else
                  return -1;
            }
            else if (file2.isDirectory()) {
              return 1;
            }
            
            return compareName(file1, file2);
          }
          
          private int compareName(File file1, File file2) {
            return file1.getName().compareToIgnoreCase(file2.getName());
          }
        });
        
        // Each row's checkability is fixed here from the picker mode stored in the arguments.
        for (File file : files) {
          GridItemModel item = new GridItemModel(file, pickerMode);
          
          fileItems.add(item);
        }
      }
      
      return fileItems;
    }
  }
}
