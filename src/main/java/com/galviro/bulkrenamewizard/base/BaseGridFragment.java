package com.galviro.bulkrenamewizard.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.galviro.bulkrenamewizard.R;

/**
 * A fragment built around a GridView, as ListFragment is around a ListView. Its content view holds
 * a progress container and a grid container; the adapter is kept and put back on a new view.
 */
public class BaseGridFragment extends Fragment {
    
    private final AdapterView.OnItemClickListener mOnClickListener =
            new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            onGridItemClick((GridView) parent, v, position, id);
        }
    };
    
    private ListAdapter mAdapter;
    private GridView mGrid;
    private TextView mStandardEmptyView;
    private View mProgressContainer;
    private View mGridContainer;
    private CharSequence mEmptyText;
    private boolean mGridShown;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_grid, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The views of a destroyed view stay until now, so work posted to them still finds them.
        mGrid = null;
        ensureGrid();
    }
    
    /**
     * Called when an item of the grid is clicked.
     */
    public void onGridItemClick(GridView grid, View v, int position, long id) {
    }
    
    /**
     * Called each time the grid is shown or hidden.
     */
    public void onGridShown(boolean shown) {
    }
    
    /**
     * Returns false when the press was consumed, true when the host may go back.
     */
    public boolean onBackPressed() {
        return true;
    }
    
    public void setGridAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        
        if (mGrid != null) mGrid.setAdapter(adapter);
    }
    
    public GridView getGridView() {
        ensureGrid();
        
        return mGrid;
    }
    
    public void setEmptyText(CharSequence text) {
        ensureGrid();
        
        if (mStandardEmptyView == null)
            throw new IllegalStateException("Can't be used with a custom content view");
        
        mStandardEmptyView.setText(text);
        
        if (mEmptyText == null) mGrid.setEmptyView(mStandardEmptyView);
        
        mEmptyText = text;
    }
    
    public boolean isGridShown() {
        return mGridShown;
    }
    
    public void setGridShown(boolean shown) {
        setGridShown(shown, true);
    }
    
    public void setGridShownNoAnimation(boolean shown) {
        setGridShown(shown, false);
    }
    
    private void setGridShown(boolean shown, boolean animate) {
        ensureGrid();
        
        if (mProgressContainer == null)
            throw new IllegalStateException("Can't be used with a custom content view");
        
        if (mGridShown == shown) return;
        
        mGridShown = shown;
        
        View showView = shown ? mGridContainer : mProgressContainer;
        View hideView = shown ? mProgressContainer : mGridContainer;
        
        if (animate) {
            hideView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
            showView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
        }
        else {
            hideView.clearAnimation();
            showView.clearAnimation();
        }
        
        hideView.setVisibility(View.GONE);
        showView.setVisibility(View.VISIBLE);
        
        onGridShown(shown);
    }
    
    private void ensureGrid() {
        if (mGrid != null) return;
        
        View root = getView();
        
        if (root == null) throw new IllegalStateException("Content view not yet created");
        
        mGrid = (GridView) root.findViewById(R.id.gridView);
        
        if (mGrid == null)
            throw new RuntimeException("Content has no GridView with the id R.id.gridView");
        
        mStandardEmptyView = (TextView) root.findViewById(R.id.textView_Empty);
        mProgressContainer = root.findViewById(R.id.progressContainer);
        mGridContainer = root.findViewById(R.id.gridContainer);
        
        if (mStandardEmptyView != null && mEmptyText != null) {
            mStandardEmptyView.setText(mEmptyText);
            mGrid.setEmptyView(mStandardEmptyView);
        }
        
        mGrid.setOnItemClickListener(mOnClickListener);
        // The layout shows the grid container; without an adapter the progress shows instead.
        mGridShown = true;
        
        if (mAdapter != null) mGrid.setAdapter(mAdapter);
        else if (mProgressContainer != null) setGridShown(false, false);
    }
}
