/*
 * Keeps the system media database in step with file operations: it scans new or changed paths,
 * removes entries for deleted files, and rewrites entries after files or folders are renamed. The
 * single-path and single-file overloads all wrap their input in arrays and fall through to the
 * File[] or String[] workers. The folder update gathers affected database paths, maps each to its
 * new path, and hands both lists to updateFile. That method drops stale rows and then rescans the
 * new paths. Database lookups walk the audio, images and video collections in that fixed order,
 * using the two parallel arrays below.
 */
package com.galviro.bulkrenamewizard.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaScannerHelper {

	/**
	 * Indexed in step with mUris, so entry i is the path column queried against mUris[i]; both
	 * arrays must keep three entries in the same order, because the loops below run i from 0 to 2.
	 */
	private final String[] mDataColumns = { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DATA,
		MediaStore.Video.VideoColumns.DATA };

	/**
	 * Collections searched in order (audio, images, video); index i pairs with mDataColumns[i].
	 */
	private final Uri[] mUris = { MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
		MediaStore.Video.Media.EXTERNAL_CONTENT_URI };

	/**
	 * Used for the content resolver and for MediaScannerConnection, so it must stay valid while
	 * scans and queries run.
	 */
	private Context mContext;

	public MediaScannerHelper(Context context) {
		mContext = context;
	}

	public void scanFile(File file) {
		scanFile(new String[] { file.getAbsolutePath() });
	}

	public void scanFile(String path) {
		scanFile(new String[] { path });
	}

	/**
	 * Converts each path to a File so that directories can be detected and walked by
	 * scanFile(File[]).
	 */
	public void scanFile(String[] paths) {
		File[] files = new File[paths.length];
		
		for (int i = 0; i < paths.length; i++)
			files[i] = new File(paths[i]);
		
		scanFile(files);
	}

	/**
	 * Scans the given files; directories are scanned recursively.
	 * 
	 * @param files
	 */
	public void scanFile(File[] files) {
		// Splits the input into folders to recurse into and plain entries to scan. A path that
		// does not exist is not a directory, so it lands in fileList and is still passed to the
		// scanner.
		ArrayList<File> folderList = new ArrayList<File>();
		ArrayList<File> fileList = new ArrayList<File>();
		
		for (File file : files) {
			if (file.isDirectory()) {
				folderList.add(file);
			} else {
				fileList.add(file);
			}
		}

		int folderCount = folderList.size();
		int fileCount = fileList.size();

		// Each folder's children go through this same method, so nested folders are walked
		// depth-first; listFiles returning null or an empty array is simply skipped.
		if (folderCount > 0) {
			for (File folder : folderList) {
				File[] fileArray = folder.listFiles();
				
				if (fileArray != null && fileArray.length > 0) {
					scanFile(fileArray);
				}
			}
		}
		
		if (fileCount > 0) {
			String[] paths = new String[fileCount];

			for (int i = 0; i < fileCount; i++) {
				paths[i] = fileList.get(i).getAbsolutePath();
			}

			// One scanner request covers all non-folder entries at this level; no completion
			// callback is registered, so the scan runs without notifying the caller.
			MediaScannerConnection.scanFile(mContext, paths, null, null);
		}
	}

	public boolean deleteFile(String path) {
		return deleteFile(new File[] { new File(path) });
	}

	public boolean deleteFile(File file) {
		return deleteFile(new File[] { file });
	}

	public boolean deleteFile(String[] paths) {
		File[] files = new File[paths.length];
		
		for (int i = 0; i < paths.length; i++)
			files[i] = new File(paths[i]);
		
		return deleteFile(files);
	}

	/**
	 * Returns true only if every attempted delete succeeded. Entries that are missing, unreadable
	 * or unwritable are skipped without counting as errors. Directories are emptied recursively
	 * before being removed themselves, so an empty directory deletes with no recursion work.
	 */
	public boolean deleteFile(File[] files) {
		boolean hasError = false;

		for (File file : files) {
			if (file.exists() && file.canRead() && file.canWrite()) {
				if (file.isDirectory()) {
					File[] fileArray = file.listFiles();

					// The children must go first, since File.delete fails on a non-empty
					// directory.
					if (!deleteFile(fileArray)) hasError = true;
					if (!file.delete()) hasError = true;
				} else if (file.isFile()) {
					String path = file.getAbsolutePath();

					if (!file.delete()) hasError = true;

					// Runs even when the file delete failed, so the database entry is removed
					// either way; the path is taken before deletion because the File object is no
					// longer needed afterwards.
					deleteFromMediaStore(path);
				}
			}
		}

		return !hasError;
	}

	public void deleteFromMediaStore(String path) {
		deleteFromMediaStore(new String[] { path });
	}

	/**
	 * One selection-args array is reused for every path, with slot 0 overwritten per path before
	 * each query.
	 */
	public void deleteFromMediaStore(String[] paths) {
		ContentResolver resolver = mContext.getContentResolver();
		String[] selectionArgs = new String[1];

		for (String path : paths) {
			selectionArgs[0] = path;

			// Stops at the first collection that reports a deleted row. A failure on one
			// collection is logged and the next one is still tried.
			for (int i = 0; i < 3; i++) {
				try {
					int rowsDeleted = resolver.delete(mUris[i], mDataColumns[i] + " = ?", selectionArgs);
					
					if (rowsDeleted > 0) break;
				} catch (Exception e) {
					C.log(e);
				}
			}
		}
	}

	/**
	 * Renames files/medias that in same folder.
	 * 
	 * @param oldPath
	 * @param newPath
	 */
	public void updateFile(String oldPath, String newPath) {
		updateFile(new String[] { oldPath }, new String[] { newPath });
	}

	/**
	 * Renames files/medias that in same folder.
	 * 
	 * @param oldPaths
	 * @param newPaths
	 */
	public void updateFile(String[] oldPaths, String[] newPaths) {
		// For each old path, only the bare file name is used to find rows whose path ends in
		// "/name". Rows whose file is gone from disk (the renamed originals) are deleted.
		// Afterwards newPaths are scanned so fresh rows are created.
		ContentResolver resolver = mContext.getContentResolver();
		int len = oldPaths.length;

		String[] selectionArgs = new String[1];
		Cursor cursor = null;

		for (int i = 0; i < len; i++) {
			String oldPath = oldPaths[i];

			for (int j = 0; j < 3; j++) {
				try {
					// Reduces a path like "/sdcard/Music/a.mp3" to "a.mp3"; repeated passes over j
					// leave an already bare name unchanged.
					if (oldPath.contains(File.separator))
						oldPath = oldPath.substring(oldPath.lastIndexOf(File.separator) + 1);

					selectionArgs[0] = oldPath;

					// The pattern is '%/' concatenated with the name, so "a.mp3" matches
					// "/any/dir/a.mp3" but not "/any/dir/ba.mp3".
					cursor = resolver.query(mUris[j], new String[] { mDataColumns[j] }, mDataColumns[j]
							+ " LIKE '%/' || ?", selectionArgs, null);

					if (cursor != null && cursor.moveToFirst()) {
						do {
							String existingPath = cursor.getString(0);
							File existingFile = new File(existingPath);

							// Drop media store entries whose file no longer exists
							if (!existingFile.exists()) {
								// Only rows whose file no longer exists are removed, so a file
								// elsewhere with the same name keeps its row.
								resolver.delete(mUris[j], mDataColumns[j] + " = ?", new String[] { existingPath });
							}
						} while (cursor.moveToNext());
					}
				} catch (Exception e) {
					C.log(e);
				} finally {
					if (cursor != null)
						cursor.close();
				}
			}
		}

		// The rescan happens only when at least one old path was given, which avoids an empty scan
		// request.
		if (len > 0)
			scanFile(newPaths);
	}

	public void updateFolder(String oldPath, String newPath) {
		updateFolder(new String[] { oldPath }, new String[] { newPath });
	}

	/**
	 * Expects newPaths to be at least as long as oldPaths, with matching indexes. For each renamed
	 * folder it collects every database row under "oldPath/" in all three collections. It builds
	 * the corresponding new paths and passes both lists to updateFile.
	 */
	public void updateFolder(String[] oldPaths, String[] newPaths) {
		Cursor cursor = null;
		List<String> oldPathList = new ArrayList<String>();
		List<String> newPathList = new ArrayList<String>();
		List<List<String>> pathListOf2D;

		ContentResolver resolver = mContext.getContentResolver();

		for (int i = 0, len = oldPaths.length; i < len; i++) {
			String oldPath = oldPaths[i];
			String newPath = newPaths[i];

			for (int j = 0; j < 3; j++) {
				// The pattern is oldPath concatenated with '/%', so "/sdcard/A" matches
				// "/sdcard/A/x.jpg" but not "/sdcard/AB/x.jpg".
				cursor = resolver.query(mUris[j], new String[] { mDataColumns[j] }, mDataColumns[j]
						+ " LIKE ? || '/%'", new String[] { oldPath }, null);

				pathListOf2D = fetchCursor(cursor, oldPath, newPath);

				oldPathList.addAll(pathListOf2D.get(0));
				newPathList.addAll(pathListOf2D.get(1));
			}
		}

		int size = oldPathList.size();

		// The per-collection results are flattened into two index-aligned arrays of equal size.
		updateFile(oldPathList.toArray(new String[size]), newPathList.toArray(new String[size]));
	}

	/**
	 * Returns two lists, old paths at index 0 and new paths at index 1, aligned by position, and
	 * closes the cursor. For example, oldPath "/sdcard/A", newPath "/sdcard/B" and row
	 * "/sdcard/A/x.jpg" give the pair "/sdcard/A/x.jpg" and "/sdcard/B/x.jpg".
	 */
	private List<List<String>> fetchCursor(Cursor cursor, String oldPath, String newPath) {
		List<List<String>> pathListOf2D = new ArrayList<List<String>>();
		List<String> oldPathList = new ArrayList<String>();
		List<String> newPathList = new ArrayList<String>();

		if (cursor != null && cursor.moveToFirst()) {
			do {
				String filePath = cursor.getString(0);

				oldPathList.add(filePath);
				// String.replace substitutes every occurrence of oldPath in the row, not only the
				// leading one.
				newPathList.add(filePath.replace(oldPath, newPath));
			} while (cursor.moveToNext());
		}

		if (cursor != null)
			cursor.close();

		pathListOf2D.add(oldPathList);
		pathListOf2D.add(newPathList);

		return pathListOf2D;
	}
}
