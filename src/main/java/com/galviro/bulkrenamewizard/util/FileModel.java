/*
 * Wraps a file or folder for the renaming grid. The original name and extension stay fixed, while
 * a separate working copy can be changed and read back with or without the extension.
 */
package com.galviro.bulkrenamewizard.util;

import com.galviro.bulkrenamewizard.base.BaseGridItemModel;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

public class FileModel extends BaseGridItemModel {

	private String fileName;		// Normalize changes
	private String fileOriName;

	private String fileExtension;	// Normalize changes
	private String fileOriExtension;

	private String filePath;

	private long   fileLength;
	private long   fileModified;

	public FileModel(File file) {

		filePath = file.getAbsolutePath();

		fileLength = file.length();

		fileModified = file.lastModified();

		// Only regular files have their name split; a directory read from disk keeps its full name
		// and an empty extension.
		initNameAndExtension(file.getName(), file.isFile());
	}

	public FileModel(String folderPath) {

		filePath = folderPath;

		fileLength = 0;

		fileModified = Calendar.getInstance(Locale.US).getTimeInMillis();

		// Passing true splits this folder name at its last dot, the same way a file name is split.
		initNameAndExtension(new File(folderPath).getName(), true);
	}

	private void initNameAndExtension(String itemName, boolean fileType) {

		// The split is at the last dot and the extension keeps the dot: "photo.v2.jpg" gives
		// "photo.v2" and ".jpg", while ".hidden" gives an empty name and ".hidden".
		if (fileType && itemName.contains(".")) {
			// Init saved file name and extension
			// @formatter:off
			fileName = fileOriName = itemName.substring(0, itemName.lastIndexOf("."));
			fileExtension = fileOriExtension = itemName.substring(itemName.lastIndexOf("."));
			// @formatter:on
		}
		else {
			// Init saved file name and extension
			fileName = fileOriName = itemName;
			fileExtension = fileOriExtension = "";
		}
	}

	public String getName() {

		return getName(false);
	}

	public String getName(boolean withExt) {

		return (withExt == true ? (fileName + fileExtension) : fileName);
	}

	/**
	 * Changes only the working name; getOriName still returns the name set at construction.
	 */
	public void setName(String normalizedName) {

		fileName = normalizedName; // Normalize name
	}

	public void setExtension(String normalizedExt) {

		if (normalizedExt == null)
			fileExtension = ""; // Normalize extension
		else
			fileExtension = normalizedExt;
	}

	public String getOriName() {

		return getOriName(false);
	}

	public String getOriName(boolean withExt) {

		return (withExt == true ? (fileOriName + fileOriExtension) : fileOriName);
	}

	public String getOriExtension() {

		return fileOriExtension;
	}

	public String getExtension() {

		return fileExtension;
	}

	public String getPath() {

		return filePath;
	}

	public long getLength() {

		return fileLength;
	}

	public long getModified() {

		return fileModified;
	}
}
