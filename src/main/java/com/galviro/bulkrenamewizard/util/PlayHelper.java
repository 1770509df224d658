/*
 * Shows a banner ad inside a holder FrameLayout and keeps the holder hidden until an ad actually
 * loads. init builds a fresh AdView, replacing and destroying any previous one. pause, resume and
 * destroy forward the host's lifecycle to the current view. When loading succeeds, the inner
 * listener reveals the holder and notifies an optional PlayHelperListener.
 */
package com.galviro.bulkrenamewizard.util;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.galviro.bulkrenamewizard.R;

import java.lang.ref.WeakReference;

public class PlayHelper {

	private Activity mActivity;
	private FrameLayout mFrameLayoutAdViewHolder;

	private AdView mAdView;

	/**
	 * Held weakly, so the caller must keep its own strong reference or the callback is silently
	 * lost.
	 */
	private WeakReference<PlayHelperListener> mPlayHelperListener;

	/**
	 * Looks the holder up in the activity's layout, so the activity's content view must already be
	 * set and contain that id.
	 */
	public PlayHelper(Activity activity) {
		mActivity = activity;
		mFrameLayoutAdViewHolder = (FrameLayout) mActivity.findViewById(R.id.frameLayout_AdViewHolder);		
	}

	public PlayHelper(Activity activity, FrameLayout adViewHolder) {
		mActivity = activity;
		mFrameLayoutAdViewHolder = adViewHolder;
	}

	/**
	 * Safe to call again, for example after a configuration change: the old view is detached and
	 * destroyed before a new one is added. The holder must be non-null here, since it is hidden
	 * and written to unconditionally.
	 */
	public void init() {
		if (mAdView != null) {
			if (mFrameLayoutAdViewHolder != null) mFrameLayoutAdViewHolder.removeView(mAdView);
			
			try {
				mAdView.destroy();
			} catch (Exception e) {
				C.log(e);
			}
		}
		
		mAdView = new AdView(mActivity);
		mAdView.setAdSize(AdSize.SMART_BANNER);
		mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = 8;

		mAdView.setLayoutParams(params);

		// The holder starts hidden, so no empty banner space shows before an ad is available.
		mFrameLayoutAdViewHolder.setVisibility(FrameLayout.GONE);
		mFrameLayoutAdViewHolder.addView(mAdView);

		mAdView.setAdListener(new MyAdListener(mFrameLayoutAdViewHolder));
		mAdView.loadAd(C.getAdRequest());
	}

	public void pause() {
		if (mAdView != null) mAdView.pause();
	}

	public void resume() {
		if (mAdView != null) mAdView.resume();
	}

	public void destroy() {
		if (mAdView != null) mAdView.destroy();
	}

	/**
	 * Stores the listener weakly; calling again replaces the previous listener.
	 */
	public void setPlayHelperListener(PlayHelperListener listener) {
		mPlayHelperListener = new WeakReference<PlayHelper.PlayHelperListener>(listener);
	}

	/**
	 * Returns null both when no listener was set and when it has been garbage-collected.
	 */
	public PlayHelperListener getPlayHelperListener() {
		return (mPlayHelperListener != null) ? mPlayHelperListener.get() : null;
	}

	public interface PlayHelperListener {

		public abstract void onLoaded();
	}

	/**
	 * An inner class, so it can reach the outer helper's listener. It holds the holder weakly so a
	 * pending callback does not keep the view alive.
	 */
	private final class MyAdListener extends AdListener {

		private final WeakReference<FrameLayout> mAdViewHolder;

		public MyAdListener(FrameLayout adViewHolder) {
			mAdViewHolder = new WeakReference<FrameLayout>(adViewHolder);
		}

		@Override
		public void onAdLoaded() {
			super.onAdLoaded();

			if (mAdViewHolder != null) {
				FrameLayout adViewHolder = mAdViewHolder.get();

				if (adViewHolder != null) adViewHolder.setVisibility(FrameLayout.VISIBLE);
			}

			// Notifies the listener after each successful load; reading the weak reference twice
			// means it may be cleared between the check and the call.
			if (getPlayHelperListener() != null) getPlayHelperListener().onLoaded();
		}
	}
}
