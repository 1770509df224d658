/*
 * Computes new file names for a batch by running an ordered list of rename and sort criteria over
 * FileModel entries. The entries come from caller-supplied models, from File objects, or from
 * plain strings used as a preview. getRenamedStrings builds the entry list and applies each
 * enabled criterion in turn, so each step works on the names and order left by the step before it.
 * Every step catches its own exceptions and sets a shared error flag, which stops the remaining
 * steps and is read back through hasError. When a criteria list is present, names that clash
 * case-insensitively across different paths then get a numeric suffix.
 */
package com.galviro.bulkrenamewizard.util;

import android.media.ExifInterface;
import android.text.TextUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RenameCriteriaResolver {

	/**
	 * Ordered steps. Their position decides the order of application, so a sort placed before a
	 * numbering step changes which file gets which number.
	 */
	private List<RenameCriteriaModel> mCriteriaModels;
	
	/**
	 * Caller-supplied models. When present, they are renamed in place and returned as the result
	 * list.
	 */
	private List<FileModel> mFileModels = null;

	/**
	 * Only one input source is used: getRenamedStrings prefers mFileModels, then mDummyStrings
	 * when mIsDummy is set, then mFiles.
	 */
	private File[] mFiles = null;
	private String[] mDummyStrings = null;
	/**
	 * Preview mode: parent names become a fixed placeholder and file sizes use a fixed 4321-byte
	 * value instead of reading the file system.
	 */
	private boolean mIsDummy;
	
	/**
	 * Set by any step that throws. It is never cleared, so after a failure every later
	 * getRenamedStrings call on this instance skips all criteria.
	 */
	private boolean mHasError = false;
	
	public RenameCriteriaResolver(List<RenameCriteriaModel> criteriaModels,
			List<FileModel> fileModels) {
		
		mCriteriaModels = criteriaModels;
		mFileModels = fileModels;
		mIsDummy = false;
		
		// Restoring the original name and extension means each run starts from the source names,
		// not from the output of an earlier resolver over the same models.
		for (FileModel model : fileModels) {
			model.setName(model.getOriName());
			model.setExtension(model.getOriExtension());
		}
	}
	
	public RenameCriteriaResolver(List<RenameCriteriaModel> criteriaModels,
			File[] files) {
		
		mCriteriaModels = criteriaModels;
		mFiles = files;
		mIsDummy = false;
	}

	public RenameCriteriaResolver(List<RenameCriteriaModel> criteriaModels,
			String[] dummyFilenames) {

		mCriteriaModels = criteriaModels;
		mDummyStrings = dummyFilenames;
		mIsDummy = true;
	}

	public ArrayList<FileModel> getRenamedStrings() {

		ArrayList<FileModel> fileModels = new ArrayList<>();

		// The caller's list itself is returned, not a copy, so its entries and their order change
		// in place; the cast requires it to be an ArrayList. A fresh list is built only for File
		// or dummy input.
		if(mFileModels != null) {
			fileModels = (ArrayList<FileModel>) mFileModels;
		}
		else if(mIsDummy) {
			for (String dummyString : mDummyStrings) {
				fileModels.add(new FileModel(dummyString));
			}
		} else {
			for (File file : mFiles) {
				fileModels.add(new FileModel(file));
			}
		}

		// With no criteria list, the models come back unchanged and no duplicate suffixes are
		// added.
		if (mCriteriaModels != null) {

			for (RenameCriteriaModel criteriaModel : mCriteriaModels) {
				
				// A failing step leaves its own partial changes and all earlier ones in place;
				// only the later steps are skipped.
				if(mHasError) {
					break;
				}

				if (criteriaModel.isEnabled()) {

					switch (criteriaModel.getCriteriaType()) {
					case C.TYPE_RENAME_TO_LOWER_CASE:
						toLower(fileModels);
						break;
					case C.TYPE_RENAME_TO_UPPER_CASE:
						toUpper(fileModels);
						break;
					case C.TYPE_RENAME_REMOVE:
					// Both types share one handler, and replaceChars checks the type again to tell
					// a full removal from a replacement.
					case C.TYPE_RENAME_REPLACE:
						replaceChars(fileModels, criteriaModel);
						break;
					case C.TYPE_RENAME_NEW_NAME:
						newName(fileModels, criteriaModel);
						break;
					case C.TYPE_RENAME_INSERT_CHARS:
						insertChars(fileModels, criteriaModel);
						break;
					case C.TYPE_RENAME_INSERT_NUMBERS:
						insertNumbers(fileModels, criteriaModel);
						break;
					case C.TYPE_RENAME_INSERT_DATETIME:
						insertDatetime(fileModels, criteriaModel);
						break;
					case C.TYPE_RENAME_REGULAR_EXPRESSION:
						regularExpression(fileModels, criteriaModel);
						break;
					case C.TYPE_RENAME_INSERT_PARENT_NAME:
						insertParentName(fileModels, criteriaModel);
						break;
					case C.TYPE_RENAME_FILENAME_EXTENSION:
						editFilenameExtension(fileModels, criteriaModel);
						break;
					case C.TYPE_RENAME_INSERT_FILE_SIZE:
						insertFileSize(fileModels, criteriaModel);
						break;
					case C.TYPE_RENAME_TO_TITLE_CASE:
						toTitle(fileModels);
						break;
					case C.TYPE_RENAME_INSERT_RANDOM:
						insertRandom(fileModels, criteriaModel);
						break;
					// Sort steps reorder the shared list, which changes the sequence later steps
					// such as insertNumbers walk through.
					case C.TYPE_SORT_NAME_ASC:
						sortByName(fileModels, true);
						break;
					case C.TYPE_SORT_NAME_DESC:
						sortByName(fileModels, false);
						break;
					case C.TYPE_SORT_NAME_LENGTH_ASC:
						sortByNameLength(fileModels, true);
						break;
					case C.TYPE_SORT_NAME_LENGTH_DESC:
						sortByNameLength(fileModels, false);
						break;
					case C.TYPE_SORT_MODIFIED_ASC:
						sortByModified(fileModels, true);
						break;
					case C.TYPE_SORT_MODIFIED_DESC:
						sortByModified(fileModels, false);
						break;
					case C.TYPE_SORT_SIZE_ASC:
						sortBySize(fileModels, true);
						break;
					case C.TYPE_SORT_SIZE_DESC:
						sortBySize(fileModels, false);
						break;
					default: break;
					}
				}
			}
			
			/*
			 * Resolve duplicate
			 * */
			for(int idx = fileModels.size() - 1; idx >= 0; idx--) {
				
				// Scanning from the last entry backwards, each entry counts the other entries
				// whose getName(true) matches its own ignoring case while their paths differ. A
				// count above zero appends " (count)", so a name clashing with two others gets "
				// (2)". Entries sharing a path are not counted. A later entry is renamed before
				// earlier ones are checked, so earlier entries compare against its new name. This
				// pass runs even when a step has failed.
				FileModel fileModelRef = fileModels.get(idx);
				int duplicateNameCount = 0;
				
				for(FileModel fileModel : fileModels) {
					
					if(fileModel.getName(true).compareToIgnoreCase(fileModelRef.getName(true)) == 0 && 
							fileModel.getPath().compareToIgnoreCase(fileModelRef.getPath()) != 0) {
						duplicateNameCount++;
					}
				}
				
				if(duplicateNameCount > 0) {
					fileModelRef.setName(String.format("%s (%d)", fileModelRef.getName(), duplicateNameCount));
				}
			}
		}
		
		return fileModels;
	}
	
	/**
	 * True once any step failed. The list from getRenamedStrings may then hold a mix of applied
	 * and unapplied steps.
	 */
	public boolean hasError() {
		return mHasError;
	}
	
	/**
	 * Orders by modified time, oldest first when asc. Equal times compare as 0, and
	 * Collections.sort is stable, so such entries keep their current relative order.
	 */
	private void sortByModified(List<FileModel> fileModels, final boolean asc) {
		
		Collections.sort(fileModels, new Comparator<FileModel>() {

			@Override
			public int compare(FileModel lhs, FileModel rhs) {

				int result = 1;
				
				if(lhs.getModified() == rhs.getModified()) {
					result = 0;
				} else {
					if(asc) {
						result = lhs.getModified() > rhs.getModified() ? 1 : -1;
					} else {
						result = lhs.getModified() > rhs.getModified() ? -1 : 1;
					}
				}
				
				return result;
			}
		});
	}
	
	/**
	 * Case-insensitive name order. An exception while comparing is logged and treated as equal
	 * rather than aborting the sort, and it does not set the error flag.
	 */
	private void sortByName(List<FileModel> fileModels, final boolean asc) {
		
		Collections.sort(fileModels, new Comparator<FileModel>() {

			@Override
			public int compare(FileModel lhs, FileModel rhs) {
				
				int i = 0;
				
				try {
					
					if(asc) {
						i = lhs.getName().compareToIgnoreCase(rhs.getName());
					} else {
						i = rhs.getName().compareToIgnoreCase(lhs.getName());
					}
					
				} catch(Exception e) {
					C.log(e);
				}
				
				return i;
			}
		});
	}
	
	/**
	 * Orders by the character length of the current name, shorter first when asc, with ties kept
	 * in their prior order.
	 */
	private void sortByNameLength(List<FileModel> fileModels, final boolean asc) {
		
		Collections.sort(fileModels, new Comparator<FileModel>() {

			@Override
			public int compare(FileModel lhs, FileModel rhs) {
				
				int result = 1;
				final int lhsLength = lhs.getName().length();
				final int rhsLength = rhs.getName().length();
				
				if(lhsLength == rhsLength) {
					result = 0;
				} else {
					if(asc) {
						result = lhsLength > rhsLength ? 1 : -1;
					} else {
						result = lhsLength > rhsLength ? -1 : 1;
					}
				}
				
				return result;
			}
		});
	}
	
	/**
	 * Orders by getLength, smaller first when asc, with equal lengths left in their prior order.
	 */
	private void sortBySize(List<FileModel> fileModels, final boolean asc) {
		
		Collections.sort(fileModels, new Comparator<FileModel>() {

			@Override
			public int compare(FileModel lhs, FileModel rhs) {
				
				int result = 1;
				
				if(lhs.getLength() == rhs.getLength()) {
					result = 0;
				} else {
					if(asc) {
						result = lhs.getLength() > rhs.getLength() ? 1 : -1;
					} else {
						result = lhs.getLength() > rhs.getLength() ? -1 : 1;
					}
				}
				
				return result;
			}
		});
	}
	
	/**
	 * Locale.US keeps the case mapping independent of the device locale. Only the name changes;
	 * the extension is handled by editFilenameExtension.
	 */
	private void toLower(List<FileModel> fileModels) {

		try {
			for (FileModel model : fileModels) {
				model.setName(model.getName().toLowerCase(Locale.US));
			}
		} catch (Exception e) {
			C.log(e);
			mHasError = true;
		}
	}

	private void toUpper(List<FileModel> fileModels) {

		try {
			for (FileModel model : fileModels) {
				model.setName(model.getName().toUpperCase(Locale.US));
			}
		} catch (Exception e) {
			C.log(e);
			mHasError = true;
		}
	}

	/**
	 * Title-cases the first character and each character that follows a Unicode space separator,
	 * leaving all others as they are. For example, "my holiday pics" becomes "My Holiday Pics",
	 * but "a_b-c" becomes "A_b-c" because underscores, hyphens and tabs are not space separators.
	 */
	private void toTitle(List<FileModel> fileModels) {

		try {

			for (FileModel model : fileModels) {

				if (model.getName().length() > 0) {

					StringBuilder sb = new StringBuilder();
					boolean makeTitleCase = true;

					for (char character : model.getName().toCharArray()) {

						if (Character.isSpaceChar(character)) {
							makeTitleCase = true;
						} else if (makeTitleCase) {
							character = Character.toTitleCase(character);
							makeTitleCase = false;
						}

						sb.append(character);
					}

					model.setName(sb.toString());
				}
			}
		} catch (Exception e) {
			C.log(e);
			mHasError = true;
		}
	}

	private void replaceChars(List<FileModel> fileModels,
			RenameCriteriaModel criteriaModel) {

		try {
			
			// A removal whose first integer equals C.ALL empties every name instead of searching
			// for text.
			if(criteriaModel.getCriteriaType() == C.TYPE_RENAME_REMOVE &&
					criteriaModel.getIntegerAt(0, -1) == C.ALL) {
				
				for(FileModel model : fileModels) {
					model.setName("");
				}
			} else {
				// The first string is the text to find and the second its replacement; booleans[0]
				// chooses case sensitivity.
				String[] stringParams = criteriaModel.getStrings();
				boolean isCaseSensitive = criteriaModel.getBooleans()[0];
				
				if(isCaseSensitive) {
					
					/*
					 * Case sensitive
					 * */
					for(FileModel model : fileModels) {
						// String.replace swaps every literal occurrence, with no regex meaning in
						// either string.
						model.setName(model.getName().replace(stringParams[0], stringParams[1]));
					}
				} else {
					
					/*
					 * Case insensitive
					 * */
					Pattern p = Pattern.compile("(?i)(" + Pattern.quote(stringParams[0]) + ")");
					// The search text is quoted, so characters like . or * match literally. (?i)
					// without UNICODE_CASE folds only ASCII letters, and quoteReplacement keeps $
					// and \ literal in the replacement. One Matcher is reset for each name rather
					// than building a new one.
					Matcher m = p.matcher("");

					for(FileModel model : fileModels) {
						m.reset(model.getName());
						model.setName(m.replaceAll(Matcher.quoteReplacement(stringParams[1])));
					}
				}
			}
		} catch (Exception e) {
			C.log(e);
			mHasError = true;
		}
	}
	
	private void newName(List<FileModel> fileModels, RenameCriteriaModel criteriaModel) {

		try {
			
			/*
			 * Get filename as string
			 * */
			String newName = criteriaModel.getStrings()[0];
			
			// Every entry gets the same name. The duplicate pass in getRenamedStrings later tells
			// them apart with numeric suffixes when their paths differ.
			for (FileModel model : fileModels) {
				model.setName(newName);
			}
		} catch (Exception e) {
			C.log(e);
			mHasError = true;
		}
	}

	private void insertChars(List<FileModel> fileModels,
			RenameCriteriaModel criteriaModel) {

		try {
			
			// Parameters by position: the first string is the text, the integers are the insert
			// option and the position, and boolean 0 counts the position from the end of the name.
			String charsParam = criteriaModel.getStrings()[0];
			int insertAtOption = criteriaModel.getIntegers()[0];
			int insertAfterLoc = criteriaModel.getIntegers()[1];
			boolean isBackward = criteriaModel.getBooleanAt(0, false);
			
			// Normalized once before the loop, since it does not depend on the entry.
			insertAtOption = correctInsertAtOption(insertAtOption, insertAfterLoc, isBackward);
			
			for(FileModel model : fileModels) {
				insertCharsAt(model, charsParam, insertAtOption, insertAfterLoc, isBackward);
			}
		} catch (Exception e) {
			C.log(e);
			mHasError = true;
		}
	}
	
	/**
	 * Insert numbers
	 * */
	private void insertNumbers(List<FileModel> fileModels, RenameCriteriaModel criteriaModel) {

		try {
			
			// Integer slots: 0 is the start value, 1 the zero-pad width, 2 the sequence mode, 3
			// the step, 4 the insert option and 5 the position.
			int numbersParam = criteriaModel.getIntegers()[0];
			int autoSeq = criteriaModel.getIntegers()[2];
			int autoStep = criteriaModel.getIntegers()[3];
			int insertAtOption = criteriaModel.getIntegers()[4];
			int insertAfterLoc = criteriaModel.getIntegers()[5];
			// For width 3 the pattern is %03d, so a start of 7 prints as 007, while wider values
			// print in full.
			String formatPattern = "%0" + String.valueOf(criteriaModel.getIntegers()[1]) + "d";
			boolean isBackward = criteriaModel.getBooleanAt(0, false);
			
			boolean isAutoIncrement = autoSeq == C.AUTO_INCREMENT ? true : false;
			boolean isAutoDecrement = autoSeq == C.AUTO_DECREMENT ? true : false;
			
			insertAtOption = correctInsertAtOption(insertAtOption, insertAfterLoc, isBackward);
			
			for (FileModel model : fileModels) {
				
				String nameParam = model.getName();
				
				if(insertAtOption == C.INSERT_AT_BEGIN) {
					model.setName(String.format(formatPattern + "%s", numbersParam, nameParam));
				} else if(insertAtOption == C.INSERT_AT_CUSTOM) {
					
					if(insertAfterLoc > nameParam.length()) {
						
						if(isBackward) {
							model.setName(String.format(formatPattern + "%s", numbersParam, nameParam));
						} else {
							model.setName(String.format("%s" + formatPattern, nameParam, numbersParam));
						}
					} else {
						
						if(isBackward) {
							// Backward counts from the end. With name "report" and position 2, the
							// split is at 6 - 2 = 4, giving "repo001rt".
							final int insertAfterLocBackward = nameParam.length() - insertAfterLoc;
							model.setName(String.format("%s" + formatPattern + "%s", 
									nameParam.substring(0, insertAfterLocBackward),
									numbersParam,
									nameParam.substring(insertAfterLocBackward)));
						} else {
							model.setName(String.format("%s" + formatPattern + "%s", 
									nameParam.substring(0, insertAfterLoc),
									numbersParam,
									nameParam.substring(insertAfterLoc)));
						}
					}
				} else {
					model.setName(String.format("%s" + formatPattern, nameParam, numbersParam));
				}
				
				// The value advances after each entry in list order, so start 1 with step 2 gives
				// 1, 3, 5. Any other mode repeats the start value for every entry.
				if(isAutoIncrement) {
					numbersParam += autoStep;
				} else if(isAutoDecrement) {
					numbersParam -= autoStep;
				}
			}
		} catch (Exception e) {
			C.log(e);
			mHasError = true;
		}
	}

	/**
	 * Insert datetime
	 * */
	private void insertDatetime(List<FileModel> fileModels, RenameCriteriaModel criteriaModel) {

		try {
			
			String datetimeString = "";
			// Integer slots: 0 is the date source, 1 the insert option, 2 the position and 3 the
			// format. Boolean 1 controls falling back to the file date when reading EXIF fails,
			// and defaults to true.
			int datetimeParam = criteriaModel.getIntegers()[0];
			int insertAtOption = criteriaModel.getIntegers()[1];
			int insertAfterLoc = criteriaModel.getIntegers()[2];
			int datetimeFormatParam = criteriaModel.getIntegers()[3];
			boolean isBackward = criteriaModel.getBooleanAt(0, false);
			boolean useFileIfExifFailed = criteriaModel.getBooleanAt(1, true);
			
			boolean getFileDatetime = false;
			boolean getExifDatetime = false;
			
			insertAtOption = correctInsertAtOption(insertAtOption, insertAfterLoc, isBackward);

			String datetimePattern;
			
			// C.DATETIME_FORMAT_SAMPLE_2 gives year-month-day, the custom choice takes the first
			// string as a SimpleDateFormat pattern, and anything else uses day-month-year. An
			// invalid custom pattern throws and marks the run as failed.
			switch (datetimeFormatParam) {
			case C.DATETIME_FORMAT_SAMPLE_2:
				datetimePattern = "yyyy-MM-dd";
				break;
			case C.DATETIME_FORMAT_CUSTOM:
				datetimePattern = criteriaModel.getStrings()[0];
				break;
			default:
				datetimePattern = "dd-MM-yyyy";
			}
			
			SimpleDateFormat datetimeFormat = new SimpleDateFormat(datetimePattern, Locale.US);
			
			switch (datetimeParam) {
			case C.DATETIME_TO_USE_SYSTEM:
				// System time is formatted once, so every entry gets the same string.
				datetimeString = datetimeFormat.format(Calendar.getInstance(Locale.US).getTime());
				break;
			case C.DATETIME_TO_USE_EXIF:
				getExifDatetime = true;
				getFileDatetime = useFileIfExifFailed;
				break;
			default:
				getFileDatetime = true;
				break;
			}
			
			/*
			 * Avoid to initialize SimpleDateFormat multiple times in a loop
			 * */
			SimpleDateFormat simpleDatetimeFormat = null;
			
			if(getExifDatetime) {
				// EXIF DateTime values are stored in this colon-separated form, so they are parsed
				// with it and then reformatted with the chosen pattern.
				simpleDatetimeFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
			}
			
			for (FileModel model : fileModels) {

				String nameParam = model.getName();
				boolean success = false;
				
				if(getExifDatetime) {
					
					// Success starts true and drops to false when the tag is missing, empty or
					// unreadable. Without the fallback, such an entry is skipped and keeps its
					// name.
					success = true;
					
					try {
						
						ExifInterface exif = new ExifInterface(model.getPath());
						final String exifDatetimeString = exif.getAttribute(ExifInterface.TAG_DATETIME);
						
						if (!TextUtils.isEmpty(exifDatetimeString)) {
							datetimeString = datetimeFormat.format(simpleDatetimeFormat.parse(exifDatetimeString));
						} else {
							success = false;
						}
					} catch (Exception e) {
						success = false;
						C.log(e);
					}
					
					if(!success && !getFileDatetime) {
						continue;
					}
				}

				// Reached for the file-date source and for EXIF failures with the fallback;
				// success is still false in both cases.
				if(getFileDatetime && !success) {
					datetimeString = datetimeFormat.format(model.getModified());
				}
				
				if(insertAtOption == C.INSERT_AT_BEGIN) {
					model.setName(datetimeString + nameParam);
				} else if(insertAtOption == C.INSERT_AT_CUSTOM) {
					
					if(insertAfterLoc > nameParam.length()) {
						
						if(isBackward) {
							model.setName(datetimeString + nameParam);
						} else {
							model.setName(nameParam + datetimeString);
						}
					} else {
						
						if(isBackward) {
							final int insertAfterLocBackward = nameParam.length() - insertAfterLoc;
							model.setName(nameParam.substring(0, insertAfterLocBackward) + 
									datetimeString +
									nameParam.substring(insertAfterLocBackward));
						} else {
							model.setName(nameParam.substring(0, insertAfterLoc) + 
									datetimeString +
									nameParam.substring(insertAfterLoc));
						}
					}
				} else {
					model.setName(nameParam + datetimeString);
				}
			}
		} catch (Exception e) {
			C.log(e);
			mHasError = true;
		}
	}

	/**
	 * Insert parent name
	 * */
	private void insertParentName(List<FileModel> fileModels, RenameCriteriaModel criteriaModel) {

		try {
			
			String charsParam = "";
			int insertAtOption = criteriaModel.getIntegers()[0];
			int insertAfterLoc = criteriaModel.getIntegers()[1];
			boolean isBackward = criteriaModel.getBooleanAt(0, false);
			
			// Preview entries have no real path, so a fixed placeholder is inserted instead.
			if(mIsDummy) {
				charsParam = "[FolderName]";
			}
			
			insertAtOption = correctInsertAtOption(insertAtOption, insertAfterLoc, isBackward);
			
			for(FileModel model : fileModels) {
				
				if(!mIsDummy) {
					
					try {
						// Uses the name of the path's parent directory. When there is no parent
						// the call throws, and an empty string is inserted, so the entry stays
						// unchanged and the step does not fail.
						charsParam = (new File(model.getPath())).getParentFile().getName();
					} catch(Exception e) {
						C.log(e);
						charsParam = "";
					}
				}

				insertCharsAt(model, charsParam, insertAtOption, insertAfterLoc, isBackward);
			}
		} catch (Exception e) {
			C.log(e);
			mHasError = true;
		}
	}
	
	/**
	 * Insert file size
	 * */
	private void insertFileSize(List<FileModel> fileModels, RenameCriteriaModel criteriaModel) {

		try {
			
			// Integer slots: 0 is the unit choice, 1 the decimal places, 2 the insert option and 3
			// the position. Boolean 0 appends the unit label, and boolean 1 counts the position
			// from the end.
			int sizeUnitParam = criteriaModel.getIntegers()[0];
			int decimalPlacesParam = criteriaModel.getIntegers()[1];
			int insertAtOption = criteriaModel.getIntegers()[2];
			int insertAfterLoc = criteriaModel.getIntegers()[3];
			boolean withUnit = criteriaModel.getBooleans()[0];
			boolean isBackward = criteriaModel.getBooleans()[1];
			
			String sizeUnit = "Bytes";
			String formatPattern = "#,##0";
			String[] sizeUnitArray = { "Bytes", "KB", "MB", "GB", "TB" };
			
			// Each decimal place adds an optional # digit, so 2 places give #,##0.## and trailing
			// zeros are dropped (1.50 prints as 1.5). DecimalFormat is built without explicit
			// symbols, so grouping and decimal marks follow the default locale.
			if(decimalPlacesParam > 0) {
				
				formatPattern += ".";
				
				for(int i = decimalPlacesParam; i > 0; i--) {
					formatPattern += "#";
				}
			}
			
			insertAtOption = correctInsertAtOption(insertAtOption, insertAfterLoc, isBackward);
			
			// A unit value of 0 means automatic scaling, except in preview mode, where it takes
			// this fixed-unit branch and ends up as MB.
			if(mIsDummy || sizeUnitParam != 0) {
				
				int pow = 0;
				
				// Fixed units: 1 is bytes, 2 is KB, 4 is GB, and 3, 0 or any value outside 0 to 4
				// is MB. The pow value is the power of 1024 to divide by.
				if (sizeUnitParam >= 0 && sizeUnitParam <= 4) {
					if (sizeUnitParam == 4) {
						sizeUnit = "GB";
						pow = 3;
					} else if (sizeUnitParam == 2) {
						sizeUnit = "KB";
						pow = 1;
					} else if(sizeUnitParam == 1) {
						sizeUnit = "Bytes";
						pow = 0;
					} else {
						sizeUnit = "MB";
						pow = 2;
					}
				} else {
					sizeUnit = "MB";
					pow = 2;
				}
				
				double result;
				final DecimalFormat df = new DecimalFormat(formatPattern);
				
				if(mIsDummy) {
					// Preview uses a fixed 4321 bytes. In KB with two decimals that is 4321 / 1024
					// = 4.2197..., printed as 4.22KB when the unit is shown, with no space before
					// the label.
					result = 4321 / Math.pow(1024, pow);
					
					for (FileModel model : fileModels) {
						insertCharsAt(model, df.format(result) + (withUnit ? sizeUnit : ""), 
								insertAtOption, insertAfterLoc, isBackward);
					}
				} else {
					
					for (FileModel model : fileModels) {
						final long length = model.getLength();
						
						// Zero or negative lengths print as 0 in the chosen unit, such as 0KB.
						if(length > 0) {
							
							result = length / Math.pow(1024, pow);
							insertCharsAt(model, df.format(result) + (withUnit ? sizeUnit : ""), 
									insertAtOption, insertAfterLoc, isBackward);
						} else {
							insertCharsAt(model, df.format(0) + (withUnit ? sizeUnit : ""), 
									insertAtOption, insertAfterLoc, isBackward);
						}
					}
				}
			} else {
				
				String charsParam;
				
				for (FileModel model : fileModels) {
					
					final long length = model.getLength();
					
					if(length > 0) {
						// Pick the largest unit that keeps the value at or above 1
						int digitGroups = (int) (Math.log10(length) / Math.log10(1024));
						DecimalFormat df = new DecimalFormat(formatPattern);
						// For example, 1,500,000 bytes gives log base 1024 of about 2.06, so
						// digitGroups is 2. The value is then 1500000 / 1048576, about 1.43 with
						// two decimals, printed as 1.43MB.
						charsParam = df.format(length / Math.pow(1024, digitGroups))
								+ (withUnit ? sizeUnitArray[digitGroups] : "");
						insertCharsAt(model, charsParam, insertAtOption, insertAfterLoc, isBackward);
					} else {
						// A zero or negative length skips the logarithm, which would be undefined,
						// and prints a plain zero.
						charsParam = withUnit ? "0Bytes" : "0";
						insertCharsAt(model, charsParam, insertAtOption, insertAfterLoc, isBackward);
					}
				}
			}
		} catch (Exception e) {
			C.log(e);
			mHasError = true;
		}
	}

	/**
	 * Insert random characters
	 * */
	private void insertRandom(List<FileModel> fileModels, RenameCriteriaModel criteriaModel) {

		try {
			
			// randomTypeParam 0 yields lowercase letters, 1 mixed-case letters, 2 digits and 3 any
			// of the 62 characters; the flags below encode that choice.
			int randomTypeParam = criteriaModel.getIntegers()[0];
			int randomCountParam = criteriaModel.getIntegers()[1];
			int insertAtOption = criteriaModel.getIntegers()[2];
			int insertAfterLoc = criteriaModel.getIntegers()[3];
			boolean differentForEach = criteriaModel.getBooleans()[0];
			boolean isBackward = criteriaModel.getBooleans()[1];
			
			boolean isNeedToUpdate = true;
			boolean hasCharacters = randomTypeParam < 2 ? true : false;
			boolean hasMixedCase = randomTypeParam == 1 ? true : false;
			boolean allowAll = randomTypeParam == 3 ? true : false;
			
			Random rd = new Random();
			String generatedRandom = null;
			
			String rdCharsRep = "0,1,2,3,4,5,6,7,8,9,a,b,c,d,e,f,g,h,i,j,k,l,m,n,o,p,q,r,s,t,u,v,w,x,y,z" + 
					",A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T,U,V,W,X,Y,Z";
			// The split table holds digits at 0-9, lowercase letters at 10-35 and uppercase
			// letters at 36-61, so the offsets below pick a range by index.
			String[] rdCharsRepSplit = rdCharsRep.split(",");
			
			insertAtOption = correctInsertAtOption(insertAtOption, insertAfterLoc, isBackward);
			
			for (FileModel model : fileModels) {

				// One string is generated for the first entry and reused for all the rest, unless
				// differentForEach forces a new one per entry. Random is unseeded, so results
				// differ between runs, previews included.
				if(isNeedToUpdate) {
					
					StringBuilder result = new StringBuilder();
					
					for(int i=0; i<randomCountParam; i++) {
						
						if(allowAll){
							result.append(rdCharsRepSplit[rd.nextInt(62)]);
						} else {
							
							if(!hasCharacters) {
								result.append(rdCharsRepSplit[rd.nextInt(10)]);
							} else {
								
								if(hasMixedCase) {
									result.append(rdCharsRepSplit[rd.nextInt(52) + 10]);
								} else {
									result.append(rdCharsRepSplit[rd.nextInt(26) + 10]);
								}
							}
						}
					}
					
					generatedRandom = result.toString();
					isNeedToUpdate = false;
				}
				
				insertCharsAt(model, generatedRandom, insertAtOption, insertAfterLoc, isBackward);
				
				if(differentForEach) {
					isNeedToUpdate = true;
				}
			}
		} catch (Exception e) {
			C.log(e);
			mHasError = true;
		}
	}
	
	/**
	 * Regular expression
	 * */
	private void regularExpression(List<FileModel> fileModels, RenameCriteriaModel criteriaModel) {

		try {
			String[] stringParam = criteriaModel.getStrings();
			// Unlike replaceChars, the first string is a full regex and the replacement honours
			// group references. For example, pattern (\d+)-(\w+) with replacement $2_$1 turns
			// 12-abc into abc_12. A bad pattern or a reference to a missing group throws and sets
			// the error flag.
			Pattern p = Pattern.compile(stringParam[0]);
			Matcher m = p.matcher("");
			
			for(FileModel model : fileModels) {
				m.reset(model.getName());
				model.setName(m.replaceAll(stringParam[1]));
			}
		} catch (Exception e) {
			C.log(e);
			mHasError = true;
		}
	}

	/**
	 * Edit file extension
	 * */
	public void editFilenameExtension(List<FileModel> fileModels, RenameCriteriaModel criteriaModel) {

		try {
			// The sub-option reuses criteria type constants. C.TYPE_RENAME_NEW_NAME sets the first
			// string as the extension, C.TYPE_RENAME_TO_UPPER_CASE upper-cases it, and any other
			// value lower-cases it; the name itself is left alone.
			int selectedParam = criteriaModel.getIntegers()[0];
			String filenameExtension = criteriaModel.getStrings()[0];
			
			if(selectedParam == C.TYPE_RENAME_NEW_NAME) {
				for(FileModel model : fileModels) {
					model.setExtension(filenameExtension);
				}
			} else if(selectedParam == C.TYPE_RENAME_TO_UPPER_CASE) {
				for(FileModel model : fileModels) {
					model.setExtension(model.getExtension().toUpperCase(Locale.US));
				}
			} else {
				for(FileModel model : fileModels) {
					model.setExtension(model.getExtension().toLowerCase(Locale.US));
				}
			}
		} catch (Exception e) {
			C.log(e);
			mHasError = true;
		}
	}

	/**
	 * Places the text by option. C.INSERT_AT_BEGIN prefixes it, and C.INSERT_AT_CUSTOM inserts it
	 * after insertAfterLoc characters, counted from the end when isBackward. Every other option
	 * appends it. A position past the name's length appends going forward and prefixes going
	 * backward. With name photo, text _x and position 2, the result is ph_xoto forward and pho_xto
	 * backward.
	 */
	private void insertCharsAt(FileModel fileModel, String strings, int insertAtOption, int insertAfterLoc,
							   boolean isBackward) {
		
		String nameParam = fileModel.getName();
		
		if(insertAtOption == C.INSERT_AT_BEGIN) {
			fileModel.setName(strings + nameParam);
		} else if(insertAtOption == C.INSERT_AT_CUSTOM) {
			
			if(insertAfterLoc > nameParam.length()) {
				
				if(isBackward) {
					fileModel.setName(strings + nameParam);
				} else {
					fileModel.setName(nameParam + strings);
				}
			} else {
				
				if(isBackward) {
					final int insertAfterLocBackward = nameParam.length() - insertAfterLoc;
					fileModel.setName(nameParam.substring(0, insertAfterLocBackward) + 
							strings + nameParam.substring(insertAfterLocBackward));
				} else {
					fileModel.setName(nameParam.substring(0, insertAfterLoc) + 
							strings + nameParam.substring(insertAfterLoc));
				}
			}
		} else {
			fileModel.setName(nameParam + strings);
		}
	}
	
	// An "after position" insert at position 0 becomes a plain start or end insert
	private int correctInsertAtOption(int insertAtOption, int insertAfterLoc, boolean isBackward) {
		
		// For position 0, insertCharsAt would build the same string anyway, splitting at 0 or at
		// the full length. So this only normalizes the option once, before the per-entry loops.
		if(insertAtOption == C.INSERT_AT_CUSTOM && insertAfterLoc == 0) {
			
			if(isBackward) {
				insertAtOption = C.INSERT_AT_END;
			} else {
				insertAtOption = C.INSERT_AT_BEGIN;
			}
		}
		
		return insertAtOption;
	}
}
