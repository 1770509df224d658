/*
 * Gives typed access to a rename task stored in a Bundle under fixed string keys, so the task can
 * be passed around as the Bundle itself. The class keeps no other state and writes straight into
 * the Bundle it was given. The int constants encode the task kind, the rename destination and the
 * policy for an existing target. Getters fall back to defaults where a key is missing.
 */
package com.galviro.bulkrenamewizard.util;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/*
    Bundle
    key			value
	
    key_xmlFilename			name of .xml file
    key_filePaths			file paths
    key_taskType			task type (files, folders, medias)
	key_taskId				id of task
	key_taskName			name of task
 */

public class RenameTaskModel {
	
	/**
	 * Task kinds stored under "key_taskType"; the three constant groups use separate ranges (100s,
	 * 200s, 300s) so their values do not overlap.
	 */
	public static final int TASK_TYPE_RENAME_FILES = 100;
	public static final int TASK_TYPE_RENAME_FOLDERS = 101;
	public static final int TASK_TYPE_RENAME_MEDIA = 102;
	
	public static final int RENAME_TO_ORIGINAL = 200;
	public static final int RENAME_TO_OTHER = 201;
	
	public static final int EXISTS_SKIP = 300;
	public static final int EXISTS_REPLACE = 301;
	public static final int EXISTS_APPEND_EXISTING_FILE = 302;
	
	private Bundle mBundle;
	
	/**
	 * Keeps the given Bundle itself, so every setter writes into the caller's Bundle.
	 */
	public RenameTaskModel(Bundle taskModelBundle) {
		mBundle = taskModelBundle;
	}
	
	public Bundle getTaskModelBundle() {
		return mBundle;
	}
	
	// ===========================================================
	// Methods
	// ===========================================================
	
	public void setXmlFilename(String xmlFilename) {
		mBundle.putString("key_xmlFilename", xmlFilename);
	}
	
	public String getXmlFilename() {
		return mBundle.getString("key_xmlFilename");
	}
	
	// ===========================================================
	// Methods option 1
	// ===========================================================
	
	public void setFilePaths(ArrayList<String> filePaths, boolean isSort) {
        // Case-insensitive order, for example ["b.txt", "A.txt"] becomes ["A.txt", "b.txt"].
        final Comparator<String> comparator = new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareToIgnoreCase(rhs);
            }
        };

		// Sorts the caller's list in place before storing it; null or empty lists are stored as
		// they are.
		if (isSort && filePaths != null && filePaths.size() > 0) {
			Collections.sort(filePaths, comparator);
		}
		
		mBundle.putStringArrayList("key_filePaths", (filePaths));
	}
	
	public void setTaskType(int taskType) {
		mBundle.putInt("key_taskType", taskType);
	}
	
	public int getTaskType() {
		// Returns 0 when no type was set, which matches none of the task-type constants.
		return mBundle.getInt("key_taskType");
	}

	public ArrayList<String> getFilePaths() {
		return mBundle.getStringArrayList("key_filePaths");
	}
	
	/**
	 * Stored as Parcelable entries under a key not listed in the table above;
	 * getRenameCriteriaModels reads the same key back.
	 */
	public void setRenameCriteriaModels(ArrayList<RenameCriteriaModel> criteriaModels) {
		mBundle.putParcelableArrayList("key_criteriaModels", criteriaModels);
	}
	
	public ArrayList<RenameCriteriaModel> getRenameCriteriaModels() {
		return mBundle.getParcelableArrayList("key_criteriaModels");
	}
	
	// ===========================================================
	// Methods option 2
	// ===========================================================
	
	public void setTaskId(long taskId) {
		mBundle.putLong("key_taskId", taskId);
	}
	
	/**
	 * @return taskId or -1 if not set
	 */
	public long getTaskId() {
		return mBundle.getLong("key_taskId", -1);
	}
	
	/**
	 * @param taskName name of task
	 */
	public void setTaskName(String taskName) {
		mBundle.putString("key_taskName", taskName);
	}
	
	/**
	 * @return name of task
	 */
	public String getTaskName() {
		return mBundle.getString("key_taskName");
	}
	
	/**
	 * @param isSaveEnabled set true to enable, otherwise false.
	 */
	public void setSaveTaskEnabled(boolean isSaveEnabled) {
		mBundle.putBoolean("key_isSaveTaskEnabled", isSaveEnabled);
	}
	
	public boolean isSaveTaskEnabled() {
		// Like the other boolean flags here, this reads as false when the key was never set.
		return mBundle.getBoolean("key_isSaveTaskEnabled");
	}
	
	public void setAllowPickFileForPreview(boolean isAllow) {
		mBundle.putBoolean("key_allowPickFileForPreview", isAllow);
	}
	
	public boolean isAllowPickFileForPreview() {
		return mBundle.getBoolean("key_allowPickFileForPreview");
	}
	
	public void setShowAllPreviews(boolean isShow) {
		mBundle.putBoolean("key_showAllPreviews", isShow);
	}
	
	public boolean isShowAllPreviews() {
		return mBundle.getBoolean("key_showAllPreviews");
	}
	
	// ===========================================================
	// Methods rename criteria
	// ===========================================================
	
	// General
	// ------------------------------	
	
	public void setRenameTo(int renameTo) {
		mBundle.putInt("key_renameTo", renameTo);
	}
	
	public int getRenameTo() {
		// Defaults to renaming in the original location when unset.
		return mBundle.getInt("key_renameTo", RENAME_TO_ORIGINAL);
	}
	
	public void setRenameToPath(String renameToPath) {
		mBundle.putString("key_renameToPath", renameToPath);
	}
	
	public String getRenameToPath() {
		return mBundle.getString("key_renameToPath");
	}
	
	public void setIfFileExists(int ifFileExists) {
		mBundle.putInt("key_ifFileExists", ifFileExists);
	}
	
	public int getIfFileExists() {
		// Defaults to skipping when the target already exists.
		return mBundle.getInt("key_ifFileExists", EXISTS_SKIP);
	}
}
