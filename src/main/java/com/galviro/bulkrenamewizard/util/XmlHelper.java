/*
 * Saves a task's rename criteria to an XML file and loads them back. write builds the whole
 * document in memory: a task root with a version attribute, then one criteria element per model
 * holding its type, an enabled flag, and repeated str, int and bool children, with strings
 * URL-encoded. read walks the file with a pull parser, rebuilds one model per criteria element and
 * URL-decodes the str text. Each call resets the error flag and records the file name, so hasError
 * and getXmlFilename describe only the most recent read or write.
 */
package com.galviro.bulkrenamewizard.util;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * This class provide all the utility methods that we need to parse and write XML
 * for our rename task file
 *
*/

public class XmlHelper {
	
	// XML tag String Constants
	
	public static final String XML_TASK             = "task";
	public static final String XML_CRITERIA         = "criteria";
	public static final String XML_CRITERIA_TYPE    = "type";
	public static final String XML_CRITERIA_STATUS  = "enabled";
	public static final String XML_CRITERIA_STR     = "str";
	public static final String XML_CRITERIA_INT     = "int";
	public static final String XML_CRITERIA_BOOL    = "bool";
	
	/**
	 * Name of the file last read or written; null until a call gets past opening or naming the
	 * file.
	 */
	private String mXmlFileName;
	private boolean mHasError = false;
	
	/**
	 * Read all the rename criteria model from the XML file
	 * 
	 * @param xmlFile         Rename task XML file
	 * 
	 * @return                A valid ArrayList of RenameCriteriaModel object, or null
	*/
	
	public ArrayList<RenameCriteriaModel> read(final File xmlFile) {
		
		ArrayList<RenameCriteriaModel> renameCriteriaModels = null;
		BufferedReader reader = null;
		// Cleared on each call so an error from an earlier read or write is not reported again.
		mHasError = false;
		
		try {
			
			// UTF-8 matches the encoding write uses.
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(xmlFile), "UTF-8"), C.XML_BUFFER_SIZE);
			
			// Created only after the file opens, so a file that cannot be opened makes read return
			// null rather than an empty list.
			renameCriteriaModels = new ArrayList<RenameCriteriaModel>();
			
			final XmlPullParser parser = Xml.newPullParser();
			// With namespaces off, getName returns the tag exactly as written, which is what the
			// constant comparisons expect.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(reader);
			
			mXmlFileName = xmlFile.getName();
			
			// Only criteria elements are handled; the task root and its version attribute are
			// passed over and not checked.
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				
				if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals(XML_CRITERIA)) {
					
					// Defaults for tasks that lack the type or enabled node
					
					int criteriaType = -1;
					// Enabled unless the file says exactly "0"; any other text, or a missing node,
					// leaves the criteria on.
					boolean criteriaStatus = true;
					
					List<String> listStrings = new ArrayList<String>();
					List<Integer> listIntegers = new ArrayList<Integer>();
					List<Boolean> listBooleans = new ArrayList<Boolean>();
					
					// Each child handler moves to its own end tag with nextTag, so the END_TAG
					// that stops this loop is the closing tag of criteria.
					while (parser.next() != XmlPullParser.END_TAG) {
						
						if (parser.getEventType() == XmlPullParser.START_TAG) {
							
							final String nodeKey = parser.getName();
							
							if (nodeKey.equals(XML_CRITERIA_TYPE)) {
								if (parser.next() == XmlPullParser.TEXT) {
									// Non-numeric text throws NumberFormatException, which fails
									// the whole read.
									criteriaType = Integer.valueOf(parser.getText());
									parser.nextTag();
								}
							} else if (nodeKey.equals(XML_CRITERIA_STATUS)) {
								if (parser.next() == XmlPullParser.TEXT) {
									if (parser.getText().equals("0")) criteriaStatus = false;
									parser.nextTag();
								}
							} else if (nodeKey.equals(XML_CRITERIA_STR)) {
								if (parser.next() == XmlPullParser.TEXT) {
									listStrings.add(decode(parser.getText()));
									parser.nextTag();
								} else if (parser.getEventType() == XmlPullParser.END_TAG) {
									// An empty str element yields END_TAG at once; adding "" keeps
									// later strings at their original positions.
									listStrings.add("");
								}
							} else if (nodeKey.equals(XML_CRITERIA_INT)) {
								if (parser.next() == XmlPullParser.TEXT) {
									listIntegers.add(Integer.valueOf(parser.getText()));
									parser.nextTag();
								}
							} else if (nodeKey.equals(XML_CRITERIA_BOOL)) {
								if (parser.next() == XmlPullParser.TEXT) {
									// Only "1" reads as true, matching the 1/0 that
									// getBooleansNode writes.
									listBooleans.add(parser.getText().equals("1"));
									parser.nextTag();
								}
							}
						}
					}
				
					// A criteria with no type node keeps -1 and is dropped without raising the
					// error flag.
					if (criteriaType > -1) {
					
						final RenameCriteriaModel renameCriteriaModel = new RenameCriteriaModel(criteriaType);
					
						renameCriteriaModel.setEnabled(criteriaStatus);
						renameCriteriaModel.setStrings(listStrings);
						renameCriteriaModel.setIntegers(listIntegers);
						renameCriteriaModel.setBooleans(listBooleans);
					
						renameCriteriaModels.add(renameCriteriaModel);
					}
				}
			}
		}
		catch (Exception ex) {
			// Any failure discards everything parsed so far: the caller gets null and hasError
			// returns true.
			C.log(ex);
			mHasError = true;
			renameCriteriaModels = null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				}
				catch (Exception ex) {
					C.log(ex);
				}
			}
		}
		
		return renameCriteriaModels;
	}
	
	/**
	 * Read all the RenameCriteriaModel objects in given RenameTaskModel
	 * and write data to the XML file
	 * 
	 * @param outDir            The output directory where to write XML file
	 * @param taskModelBundle   Bundle the RenameTaskModel is created from
	 * @param appVersion        App version String
	 * 
	 * @return                  True on successful, False otherwise
	*/
	
	public boolean write(final File outDir, final Bundle taskModelBundle, final String appVersion) {
		
		BufferedWriter writer = null;
		mHasError = false;
		
		try {
			
			final RenameTaskModel taskModel = new RenameTaskModel(taskModelBundle);
			
			mXmlFileName = taskModel.getXmlFilename();
			
			// A task without a file name gets one from the current epoch milliseconds plus ".xml",
			// so each save without a name creates a new file.
			if (TextUtils.isEmpty(mXmlFileName)) {
				mXmlFileName = Calendar.getInstance().getTimeInMillis() + ".xml";
			}
			
			// FileOutputStream truncates an existing file of this name, so saving again replaces
			// the earlier task.
			final File xmlFile = new File(outDir, mXmlFileName);
			
			final StringBuilder xmlString = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
			xmlString.append("<" + XML_TASK + " version=\"" + appVersion + "\">" + "\n");
			
			final List<RenameCriteriaModel> renameCriteriaModels = taskModel.getRenameCriteriaModels();
			
			// A null list throws here, and the catch turns that into a false return.
			for (final RenameCriteriaModel renameCriteriaModel : renameCriteriaModels) {
			
				xmlString.append("<" + XML_CRITERIA + ">" + "\n") 
				         .append("<" + XML_CRITERIA_TYPE + ">" + renameCriteriaModel.getCriteriaType() + "</" + XML_CRITERIA_TYPE + ">" + "\n")
				         .append("<" + XML_CRITERIA_STATUS + ">" + (renameCriteriaModel.isEnabled() ? "1" : "0") + "</" + XML_CRITERIA_STATUS + ">" + "\n")
				         .append(getStringsNode(renameCriteriaModel.getStrings()))
				         .append(getIntegersNode(renameCriteriaModel.getIntegers()))
				         .append(getBooleansNode(renameCriteriaModel.getBooleans()))
				         .append("</" + XML_CRITERIA + ">" + "\n");
			}
			
			xmlString.append("</" + XML_TASK + ">");
			
			// The file is opened only after the whole document is built, so a failure while
			// building leaves any existing file untouched.
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(xmlFile), 
			                                                   "UTF-8"), C.XML_BUFFER_SIZE);
			
			writer.write(xmlString.toString());
			writer.flush();
		} catch (Exception ex) {
			C.log(ex);
			mHasError = true;
			// The finally block still closes the writer after this return.
			return false;
		} finally {
			if (writer != null) {
				try {
					writer.close();
				}
				catch (Exception ex) {
					C.log(ex);
				}
			}
		}
		
		return true;
	}
	
	public boolean hasError() {
		return mHasError;
	}
	
	public String getXmlFilename() {
		return mXmlFileName;
	}
	
	// Generate data for <str> </str> tag node
	
	private String getStringsNode(final String[] strings) {
		
		final StringBuilder builder = new StringBuilder("");
		
		if (strings != null) {
			for (String str : strings) {
				// Null entries are written as empty elements, so read gives them back as "" and
				// not as null.
				if (TextUtils.isEmpty(str)) str = "";
				// URL-encoding turns characters such as <, & and space into %XX or '+', so text
				// cannot break the markup; "a b&c" is written as "a+b%26c".
				builder.append("<" + XML_CRITERIA_STR + ">" + encode(str) + "</" + XML_CRITERIA_STR + ">" + "\n");
			}
		}
		
		return builder.toString();
	}
	
	// Generate data for <int> </int> tag node
	
	private String getIntegersNode(final int[] integers) {
		
		final StringBuilder builder = new StringBuilder("");
		
		if (integers != null) {
			for (final int id : integers) {
				// Written in decimal so that read can parse the value back with Integer.valueOf.
				builder.append("<" + XML_CRITERIA_INT + ">" + id + "</" + XML_CRITERIA_INT + ">" + "\n");
			}
		}
		
		return builder.toString();
	}
	
	// Generate data for <bool> </bool> tag node
	
	private String getBooleansNode(final boolean[] booleans) {
		
		final StringBuilder builder = new StringBuilder("");
		
		if (booleans != null) {
			for (final boolean flag : booleans) {
				// Stored as 1 or 0, the form read compares against "1".
				builder.append("<" + XML_CRITERIA_BOOL + ">" + (flag ? "1" : "0") + "</" + XML_CRITERIA_BOOL + ">" + "\n");
			}
		}
		
		return builder.toString();
	}
	
	// String decode UTF-8
	
	private String decode(final String string) {
		
		String decodeStr = "";
		
		try {
			// Reverses encode: "a+b%26c" becomes "a b&c" again; if the charset is refused, "" is
			// returned and the error flag is set.
			decodeStr = URLDecoder.decode(string, "UTF-8");
		} catch (final UnsupportedEncodingException ex) {
			C.log(ex);
			mHasError = true;
		}
		
		return decodeStr;
	}
	
	// String encode UTF-8
	
	private String encode(final String string) {
		
		String encodeStr = "";
		
		try {
			// An empty string encodes to "", which produces the empty str element that read maps
			// back to "".
			encodeStr = URLEncoder.encode(string, "UTF-8");
		} catch (final UnsupportedEncodingException ex) {
			C.log(ex);
			mHasError = true;
		}
		
		return encodeStr;
	}
}
