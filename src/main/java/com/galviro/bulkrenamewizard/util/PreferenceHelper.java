/*
 * Wraps the app's default SharedPreferences with typed accessors for a few boolean settings whose
 * keys come from string resources. Writes either commit immediately or, between beginEdit and
 * endEdit, accumulate in one shared editor. Setters return this so that they can be chained.
 */
package com.galviro.bulkrenamewizard.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galviro.bulkrenamewizard.R;

public class PreferenceHelper {

	private Context mContext;
	private SharedPreferences mPref;
	private SharedPreferences.Editor mPrefEditor;

	public PreferenceHelper(Context context) {
		mContext = context;
		mPref = PreferenceManager.getDefaultSharedPreferences(mContext);
	}
	
	public static PreferenceHelper newInstance(Context context) {
		return new PreferenceHelper(context);
	}

	/**
	 * Reuses an editor that is already open, so nested begin calls share one batch; endEdit must
	 * be called to commit it.
	 */
	@SuppressLint("CommitPrefEdits")
	public PreferenceHelper beginEdit() {
		if (mPrefEditor == null) mPrefEditor = mPref.edit();

		return this;
	}

	/**
	 * Requires a prior beginEdit, since the editor is dereferenced without a null check. Clearing
	 * it afterwards returns later setters to immediate-commit mode.
	 */
	public void endEdit() {
		mPrefEditor.commit();
		mPrefEditor = null;
	}

	/**
	 * Without an open batch, the value is committed at once; inside a batch it waits for endEdit.
	 */
	public PreferenceHelper setPrefValue(int prefKeyId, boolean isValue) {
		if (mPrefEditor == null) {
			mPref.edit().putBoolean(getString(prefKeyId), isValue).commit();
		} else {
			mPrefEditor.putBoolean(getString(prefKeyId), isValue);
		}
		
		return this;
	}
	
	private String getString(int resId) {
		return mContext.getString(resId);
	}

	public PreferenceHelper setShowHiddenFileEnabled(boolean isEnabled) {
		String key = getString(R.string.prefKey_is_show_hidden_file_enabled);
		
		if (mPrefEditor == null) {
			mPref.edit().putBoolean(key, isEnabled).commit();
		} else {
			mPrefEditor.putBoolean(key, isEnabled);
		}

		return this;
	}

	/**
	 * Defaults to false when unset; the two confirmation flags below default to true.
	 */
	public boolean isShowHiddenFileEnabled() {
		return mPref.getBoolean(getString(R.string.prefKey_is_show_hidden_file_enabled), false);
	}

	public boolean isShowRenameConfirmationEnabled() {
		return mPref.getBoolean(getString(R.string.prefKey_is_show_rename_confirmation_enabled), true);
	}

	public boolean isShowSaveTaskConfirmationEnabled() {
		return mPref.getBoolean(
				getString(R.string.prefKey_is_show_save_task_confirmation_enabled), true);
	}
}
