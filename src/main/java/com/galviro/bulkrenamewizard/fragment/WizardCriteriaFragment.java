/*
 * Hosts the rename wizard's criteria step as a two-page ViewPager, with the criteria builder at
 * index 0 and the preview at 1, and wires the activity's shared Back and Next buttons. Each page
 * must implement Callbacks, because menu preparation, menu clicks and show/hide notices are all
 * cast and forwarded to whichever page is current. Next moves on to the save-task step only when
 * the task model holds at least one criterion. It detaches this fragment onto the back stack and
 * drops the adapter before moving on. onPrepareOptionsMenu does nothing until onActivityCreated
 * has set mViewPager.
 */
package com.galviro.bulkrenamewizard.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.galviro.bulkrenamewizard.R;
import com.galviro.bulkrenamewizard.RenameWizardActivity;
import com.galviro.bulkrenamewizard.util.C;
import com.galviro.bulkrenamewizard.util.RenameCriteriaModel;

import java.util.List;

public class WizardCriteriaFragment extends Fragment {
	
	public static final String TAG = "tag_wizard_criteria_fragment";
	
	public static WizardCriteriaFragment newInstance() {
		return new WizardCriteriaFragment();
	}
	
	// Implemented by the pager's pages
	public interface Callbacks {
		/**
		 * The returned flag is passed straight back from onOptionsItemSelected, so a page returns
		 * false for items it does not own.
		 */
		boolean onActivityOptionsItemSelected(MenuItem item);
		void onActivityPrepareOptionsMenu(Menu menu);
		/**
		 * Show and hide are sent from the page-change listener; hide is also sent to the current
		 * page before Back or Next leaves this step.
		 */
		void onFragmentShow();
		void onFragmentHide();
	}
	
	// View pager adapter
	private class MyPagerAdapter extends FragmentStatePagerAdapter {
		
		/**
		 * getItem hands out these same two instances every time, so index 0 is the builder and 1
		 * the preview. getPageTitle and every Callbacks cast depend on that order. A page that the
		 * pager restores from saved state takes its instance's place in instantiateItem.
		 */
		private Fragment[] mFragments =
				{ WizardCriteriaBuilderFragment.newInstance(),
				  WizardCriteriaPreviewFragment.newInstance() };
		
		/**
		 * Must equal the length of mFragments, since getItem indexes that array directly;
		 * getPageTitle only names positions 0 and 1.
		 */
		private int mFragmentCount = 2;
		
		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public Fragment getItem(int index) {
			return mFragments[index];
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Whatever the pager actually attaches is stored, so later getItem calls and Callbacks
			// casts reach the fragment on screen rather than one the pager never attached.
			mFragments[position] = (Fragment) super.instantiateItem(container, position);
			return mFragments[position];
		}
		
		@Override
		public int getCount() {
			return mFragmentCount;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			String title = null;
			switch (position) {
				case 0: title = getString(R.string.Builder);   break;
				case 1: title = getString(R.string.Preview);   break;
				default:  title = getString(R.string.Untitled);
			}
			return title;
		}
		
	}
	
	private MyPagerAdapter mPagerAdapter;
	private ViewPager mViewPager;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment object and its fields survive activity recreation, but onActivityCreated
		// still runs again and rebuilds the buttons, adapter and listener.
		setRetainInstance(true);
		// Without this the framework would not route onCreateOptionsMenu, onPrepareOptionsMenu or
		// onOptionsItemSelected to this fragment.
		setHasOptionsMenu(true);
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pager, container, false);
    }
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		final RenameWizardActivity activity = getRenameWizardActivity();
		Button buttonBack = activity.getButtonBack(),
			   buttonNext = activity.getButtonNext();
		
		// Set subtitle
		activity.getSupportActionBar().setSubtitle(R.string.Criteria_builder);
		
		// Back button
		if(activity.getWizardType() == RenameWizardActivity.WIZARD_TYPE_CREATE_TASK) {
			// In create-task mode Back stays disabled and the preview page is allowed to offer its
			// add-files action.
			buttonBack.setEnabled(false);
			// Allow to pick a file in "criteria preview"
			activity.getRenameTaskModel().setAllowPickFileForPreview(true);
		} else {
			// In other wizard modes Back first hides the current page and then defers to the
			// activity's own back handling.
			buttonBack.setEnabled(true);
			buttonBack.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((Callbacks) mPagerAdapter.getItem(mViewPager.getCurrentItem())).onFragmentHide();
					getRenameWizardActivity().onBackPressed();
				}
			});
		}
		
		// Next button
        buttonNext.setEnabled(true);
        buttonNext.setText(getString(R.string.Next));
        buttonNext.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_d_right, 0);
        buttonNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Check criteria
				List<RenameCriteriaModel> criteria = getRenameWizardActivity()
					.getRenameTaskModel().getRenameCriteriaModels();
				// A null or empty criteria list blocks the step and only shows a toast.
				if(criteria != null && criteria.size() > 0) {
					((Callbacks) mPagerAdapter.getItem(mViewPager.getCurrentItem())).onFragmentHide();
					// Detaching keeps this fragment in the manager, and addToBackStack lets a back
					// press undo the transaction, reattaching it and building its view again.
					getFragmentManager().beginTransaction()
						.addToBackStack(null)
						.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, // enter - exit
							android.R.anim.slide_in_left,  android.R.anim.slide_out_right) // popEnter - popExit
						.detach(WizardCriteriaFragment.this)
						.add(R.id.content, WizardSaveTaskFragment.newInstance())
						.commit();
					
					// Reset fragment
					mViewPager.setCurrentItem(0);
					// With the adapter gone, onActivityCreated must create a new one when the view
					// is rebuilt; the reset to page 0 comes first, while an adapter is still
					// attached.
					mViewPager.setAdapter(null);
					mPagerAdapter = null;
				} else
					Toast.makeText(getActivity(), R.string.Please_add_a_rename_criterion_to_continue, Toast.LENGTH_SHORT).show();
			}
		});
        
        // Pages are added through the same fragment manager that holds this fragment, not a child
        // manager.
        mPagerAdapter = new MyPagerAdapter(getFragmentManager());
        // The pager is looked up in the activity's view hierarchy rather than in this fragment's
        // root view.
        mViewPager = (ViewPager) activity.findViewById(R.id.viewPager);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Every page is told its state on each change. For example, selecting position 1
                // sends onFragmentShow to the preview and onFragmentHide to the builder.
                int length = mPagerAdapter.getCount();
                for(int i = 0; i < length; i++) {
                	Fragment f = mPagerAdapter.getItem(i);
                	if(i == position)
                		((Callbacks) f).onFragmentShow();
                	else
                		((Callbacks) f).onFragmentHide();
                }
                // Re-create options menu
                ((ActionBarActivity) getActivity()).supportInvalidateOptionsMenu();
            }
			
		});
        
        // Force pre-Honeycomb devices to re-create options menu
        if(!C.isApiHC())
        	((ActionBarActivity) getActivity()).supportInvalidateOptionsMenu();
	}
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.wizard_criteria, menu);
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    	// Menu preparation can run before onActivityCreated has created the pager; returning here
    	// skips the super call as well.
    	if(mViewPager == null) // Activity not ready
    		return;
        super.onPrepareOptionsMenu(menu);
        // Reset all action menus to invisible
        menu.setGroupVisible(R.id.menuGroup_Normal_CriteriaBuilder, false);
        menu.setGroupVisible(R.id.menuGroup_Action_CriteriaBuilder, false);
        menu.setGroupVisible(R.id.menuGroup_Action_CriteriaBuilder_ShowOnSingle, false);
        // After all four groups are hidden, the current page re-shows only its own; the preview,
        // for example, turns on menuGroup_Normal_CriteriaPreview.
        menu.setGroupVisible(R.id.menuGroup_Normal_CriteriaPreview, false);
        ((Callbacks) mPagerAdapter.getItem(
			mViewPager.getCurrentItem()))
				.onActivityPrepareOptionsMenu(menu);
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu clicks go only to the current page; this fragment handles none itself.
		return ((Callbacks) mPagerAdapter.getItem(mViewPager.getCurrentItem()))
				.onActivityOptionsItemSelected(item);
	}
    
    private RenameWizardActivity getRenameWizardActivity() {
		return (RenameWizardActivity) getActivity();
	}

}
