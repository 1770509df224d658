/*
 * Shows previously used folder paths, read from DatabaseHelper through loader id 0, with starred
 * rows marked by a star icon. onActivityCreated starts the loader. MyListLoader turns the cursor
 * rows into ItemModel objects, and onLoadFinished fills the adapter and calls setIsLoading, which
 * chooses between the list, the empty text and the progress bar. Tapping a row returns its folder
 * path under "path" with BUTTON_POSITIVE and closes the dialog. The row's icon opens a popup that
 * either toggles the star and reloads without the progress bar, or deletes the row and removes it
 * from the adapter in place.
 */
package com.galviro.bulkrenamewizard.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galviro.bulkrenamewizard.R;
import com.galviro.bulkrenamewizard.base.BaseArrayAdapter;
import com.galviro.bulkrenamewizard.base.BaseAsyncTaskLoader;
import com.galviro.bulkrenamewizard.base.BaseDialog;
import com.galviro.bulkrenamewizard.base.BaseGridItemModel;
import com.galviro.bulkrenamewizard.util.C;
import com.galviro.bulkrenamewizard.util.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class FilePickerHistoryDialog extends BaseDialog
        implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<List<FilePickerHistoryDialog.ItemModel>> {

    private ListView mListView;
    private TextView mTextViewEmpty;
    private ProgressBar mProgressBarLoading;
    private MyArrayAdapter mAdapter;

    /**
     * This flag is set by initLoader and read by setIsLoading. When it is false, setIsLoading
     * leaves the progress bar alone.
     */
    private boolean mShowLoadingEnabled = true;


    public static FilePickerHistoryDialog newInstance() {
        return new FilePickerHistoryDialog();
    }

    public FilePickerHistoryDialog() {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (dialog == null) {
            Activity activity = getActivitySupport();

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            // The adapter is created together with the views, so the loader callbacks, which check
            // mAdapter for null, only update the screen once the views exist.
            mAdapter = new MyArrayAdapter(activity);

            View view = LayoutInflater.from(activity)
                    .inflate(R.layout.dialog_file_picker_history, null, false);

            // Initialize views
            mProgressBarLoading = (ProgressBar) view.findViewById(R.id.progressBar_Loading);
            mTextViewEmpty = (TextView) view.findViewById(R.id.textView_Empty);
            mListView = (ListView) view.findViewById(R.id.listView_List);

            // Set adapter
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(this);

            builder.setView(view);
            builder.setTitle(getString(R.string.History));
            builder.setNegativeButton(getString(R.string.Cancel), null);

            // Create dialog
            dialog = builder.create();
        }

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The loader starts here, after onCreateDialog has built the views that setIsLoading
        // changes.
        initLoader(true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks whose view is the row's icon button are passed to the adapter, which opens the
        // popup menu. Any other click selects the row.
        if (view instanceof ImageButton) {
            mAdapter.onClick(view);
        } else {
            ItemModel model = mAdapter.getItem(position);
            Bundle data = new Bundle();
            data.putString("path", model.FolderPath);
            dialogResponse(Dialog.BUTTON_POSITIVE, data);
            dismiss();
        }
    }

    @Override
    public Loader<List<ItemModel>> onCreateLoader(int id, Bundle args) {
        return new MyListLoader(getActivitySupport(), args);
    }

    @Override
    public void onLoadFinished(Loader<List<ItemModel>> loader, List<ItemModel> data) {
        if (mAdapter != null) {
            mAdapter.setData(data, false);
            mAdapter.notifyDataSetChanged();
            // setIsLoading(false) hides the progress bar, then shows the list or the empty text
            // depending on the row count.
            setIsLoading(false);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<ItemModel>> loader) {
        if (mAdapter != null) {
            // A reset empties the adapter, so the dialog falls back to the empty text.
            mAdapter.setData(null, false);
            mAdapter.notifyDataSetChanged();
            setIsLoading(false);
        }
    }

    /**
     * Trace: on the first load with 0 rows, setIsLoading(true) hides the list and shows the
     * progress bar, and the empty text is shown as well. During a reload with 3 rows, the second
     * block shows the list again, so the old rows stay visible under the progress bar.
     */
    private void setIsLoading(boolean isLoading) {
        if (mShowLoadingEnabled) { // If enabled
            if (isLoading) {
                mListView.setVisibility(View.GONE);
                mProgressBarLoading.setVisibility(View.VISIBLE);
            } else {
                mProgressBarLoading.setVisibility(View.GONE);
            }
        }

        if (mAdapter != null && mAdapter.getCount() > 0) {
            mTextViewEmpty.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        } else {
            mListView.setVisibility(View.GONE);
            mTextViewEmpty.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When called with showLoading false, mShowLoadingEnabled stays false, so the
     * setIsLoading(false) call from onLoadFinished never touches the progress bar either.
     */
    private void initLoader(boolean showLoading) {
        LoaderManager manager = getLoaderManager();
        Loader<?> loader = manager.getLoader(0);

        mShowLoadingEnabled = showLoading;

        if (showLoading) setIsLoading(true);

        if (loader != null) {
            // restartLoader drops the old result and queries again. This is needed after a star
            // toggle, because initLoader would reuse the existing loader and deliver its cached
            // list.
            manager.restartLoader(0, null, this);
        } else {
            manager.initLoader(0, null, this);
        }
    }


    private final class MyArrayAdapter extends BaseArrayAdapter<ItemModel>
            implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

        /**
         * Holds the row whose icon was tapped, between the icon click and the menu-item click that
         * acts on that row.
         */
        private int mClickedPosition = 0;

        public MyArrayAdapter(Context context) {
            super(context, R.layout.view_grid_item_6);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ItemModel model = getItem(position);
            ViewHolder holder;

            // Recycled rows carry their ViewHolder as a tag, so findViewById runs only when a row
            // is first inflated.
            if (view != null) {
                holder = (ViewHolder) view.getTag();
            } else {
                view = LayoutInflater.from(getContext()).inflate(R.layout.view_grid_item_6, parent, false);

                holder = new ViewHolder();
                holder.Root = (RelativeLayout) view.findViewById(R.id.gridItem_Root);
                holder.Title1 = (TextView) view.findViewById(R.id.gridItem_Title1);
                holder.ImgButton = (ImageButton) view.findViewById(R.id.imageButton_More);

                view.setTag(holder);
            }

            holder.Title1.setText(model.FolderPath);

            if (model.IsStared) {
                holder.ImgButton.setImageResource(R.drawable.ic_action_d_star);
            } else {
                holder.ImgButton.setImageResource(R.drawable.ic_action_d_more_actions);
            }

            // The position is stored on the button on every bind, because a recycled row may show
            // a different position than it did before.
            holder.ImgButton.setTag(R.id.gridItem_Selector, position);
            holder.ImgButton.setOnClickListener(this);

            return view;
        }

        @Override
        public void onClick(View view) {
            Object position = view.getTag(R.id.gridItem_Selector);

            if (position != null) {
                try {
                    // The tag is an Integer. It is converted through its string form, and any
                    // failure is logged by the catch block.
                    mClickedPosition = Integer.valueOf(String.valueOf(position));

                    PopupMenu popupMenu = new PopupMenu(FilePickerHistoryDialog.this.getActivitySupport(), view, Gravity.RIGHT);
                    popupMenu.getMenuInflater().inflate(R.menu.dialog_file_picker_history, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(this);
                    popupMenu.show();
                } catch (Exception ex) {
                    C.log(ex);
                }
            }
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            try {
                ItemModel model = getItem(mClickedPosition);
                DatabaseHelper dbHelper = new DatabaseHelper(getContext());

                if (menuItem.getItemId() == R.id.action_favorite) {
                    // A successful toggle reloads the whole list quietly, so the icon and the
                    // database order are refreshed without showing the progress bar.
                    if (dbHelper.toggleFilePickerHistoryStared(model.Id)) {
                        initLoader(false);
                    } else {
                        Toast.makeText(getContext(), R.string.Unable_to_mark_unmark_history,
                                Toast.LENGTH_LONG).show();
                    }
                    return true;
                } else if (menuItem.getItemId() == R.id.action_delete) {
                    if (dbHelper.deleteFilePickerHistory(model.Id)) {
                        // A successful delete updates the adapter directly instead of reloading.
                        // When the last row goes, setIsLoading(false) switches to the empty text.
                        mAdapter.remove(model);

                        if (mAdapter.getCount() > 0) {
                            mAdapter.notifyDataSetChanged();
                        } else {
                            setIsLoading(false);
                        }
                    } else {
                        Toast.makeText(getContext(), R.string.unable_to_delete_history,
                                Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
            } catch (Exception ex) {
                C.log(ex);
            }

            // This result is reached for unknown menu items, or when an exception was logged.
            return false;
        }

        private final class ViewHolder {
            public RelativeLayout Root;
            public TextView Title1;
            public ImageButton ImgButton;
        }
    }


    /**
     * Holds one history row: the database id that the toggle and delete calls use, the folder
     * path, and the starred flag.
     */
    public final static class ItemModel extends BaseGridItemModel {
        public Long Id;
        public String FolderPath;
        public boolean IsStared;
    }


    public static class MyListLoader extends BaseAsyncTaskLoader<List<ItemModel>> {

        public MyListLoader(Context context, Bundle args) {
            super(context, args);
        }

        @Override
        public List<ItemModel> loadInBackground() {
            List<ItemModel> resultList = new ArrayList<>();
            DatabaseHelper dbHelper = new DatabaseHelper(getContext());
            Cursor cursor = dbHelper.getFilePickerHistories();

            // moveToFirst is false for an empty result, so an empty list is returned and the empty
            // text is shown.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ItemModel model = new ItemModel();

                    model.Id = cursor.getLong(DatabaseHelper.ColumnIndex.COL_FHISTORY_ID);
                    model.FolderPath = cursor.getString(DatabaseHelper.ColumnIndex.COL_FHISTORY_PATH);
                    // The starred column is an integer. Only 1 counts as starred, and any other
                    // value does not.
                    model.IsStared = (cursor.getInt(DatabaseHelper.ColumnIndex.COL_FHISTORY_STARED) == 1);
                    resultList.add(model);
                } while (cursor.moveToNext());
            }

            // The cursor is closed after every row has been copied.
            if (cursor != null) cursor.close();

            return resultList;
        }
    }
}
