package com.galviro.bulkrenamewizard.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.google.android.gms.ads.AdRequest;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The class <code>C</code> contains a lot of different helper
 * infos which can be called here and is therefore a little bit
 * bigger.
 */
public class C {
    
    // Static variables ----------------------------------------------------------------------------------------------
    
    private static File                                 mRootFolder      = null;
    /**
     * Cached after the first successful lookup; an empty version name is looked up again on each
     * call.
     */
    private static String                               mAppVersion      = null;
    
    // Constants -----------------------------------------------------------------------------------------------------                
    
    public static final String AD_UNIT_ID           = "ca-app-pub-0000000000000000/0000000000";
    
    /**
     * Pattern 1 uses a 12-hour clock with AM/PM; pattern 3 uses a 24-hour clock and no separators
     * beyond the underscore.
     */
    public static final String DATETIME_FORMAT_1    = "MMM dd, yyyy hh:mm aa";
    public static final String DATETIME_FORMAT_2    = "MMM dd, yyyy hh:mm:ss aa";
    public static final String DATETIME_FORMAT_3    = "yyyyMMdd_HHmmss";
    
    public static final String CHARSET_UTF8         = "UTF-8";    
    
    public static final String EXTRA_IS_CALL_FROM_PARENT = "extra_is_call_from_parent";
    
    public static final int XML_BUFFER_SIZE         = 512;
    
    /**
     * JPEG quality on the 0-100 scale used by Bitmap.compress for cached thumbnails.
     */
    public static final int SIZE_COMPRESSED_BITMAP  = 75;        
    
    public static final String DIR_RENAME_TASKS     = "RenameTasks";        
    
    /**
     * Each entry is matched as a substring by isFilenameSafe.
     */
    public static final String[] UnacceptedFilenameChars = 
                                    { "\\", "/", ":", "*", "?", "<", ">", "\"", "|" };
    
    // Rename actions types
    public static final int TYPE_RENAME_TO_UPPER_CASE           = 1020;    
    public static final int TYPE_RENAME_TO_LOWER_CASE           = 1021;
    public static final int TYPE_RENAME_REMOVE                  = 1022;
    public static final int TYPE_RENAME_REPLACE                 = 1023;
    public static final int TYPE_RENAME_NEW_NAME                = 1024;
    public static final int TYPE_RENAME_INSERT_CHARS            = 1025;
    public static final int TYPE_RENAME_INSERT_NUMBERS          = 1026;
    public static final int TYPE_RENAME_INSERT_DATETIME         = 1027;
    public static final int TYPE_RENAME_REGULAR_EXPRESSION      = 1028;
    public static final int TYPE_RENAME_INSERT_PARENT_NAME      = 1029;
    public static final int TYPE_RENAME_FILENAME_EXTENSION      = 1030;
    public static final int TYPE_RENAME_INSERT_FILE_SIZE        = 1031;
    public static final int TYPE_RENAME_TO_TITLE_CASE           = 1032;
    public static final int TYPE_RENAME_INSERT_RANDOM           = 1033;
    
    // Sort types
    public static final int TYPE_SORT_MODIFIED_ASC          = 1010;    
    public static final int TYPE_SORT_MODIFIED_DESC         = 1011;
    public static final int TYPE_SORT_NAME_ASC              = 1012;
    public static final int TYPE_SORT_NAME_DESC             = 1013;
    public static final int TYPE_SORT_NAME_LENGTH_ASC       = 1014;
    public static final int TYPE_SORT_NAME_LENGTH_DESC      = 1015;
    public static final int TYPE_SORT_SIZE_ASC              = 1016;
    public static final int TYPE_SORT_SIZE_DESC             = 1017;
    
    // Adjust position types
    public static final int INSERT_AT_BEGIN         = 2010;
    public static final int INSERT_AT_END           = 2011;
    public static final int INSERT_AT_CUSTOM        = 2012;
    
    // DateTime format options
    public static final int DATETIME_FORMAT_CUSTOM          = 2032;    
    public static final int DATETIME_FORMAT_SAMPLE_1        = 2030;
    public static final int DATETIME_FORMAT_SAMPLE_2        = 2031;
    
    public static final String DATETIME_FORMAT_SAMPLE_1_PATTERN    = "dd-MM-yyyy";
    public static final String DATETIME_FORMAT_SAMPLE_2_PATTERN    = "yyyy-MM-dd";
    
    public static final int DATETIME_TO_USE_SYSTEM          = 2020;
    public static final int DATETIME_TO_USE_FILE            = 2021;
    public static final int DATETIME_TO_USE_EXIF            = 2022;
    
    // Numbers rename
    public static final int ALL                  = 2033;
    public static final int CUSTOM               = 2034;
    public static final int AUTO                 = 2001;
    public static final int AUTO_INCREMENT       = 2040;
    public static final int AUTO_DECREMENT       = 2041;
    
    // Static methods ------------------------------------------------------------------------------------------------
    
    /**
     * Builds an ad request.
     * 
     * @return  will create an <code>AdRequest</code> object which can be
     *          used for the ad view
     */
    public static AdRequest getAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        
        // A plain request with no targeting or test devices added.
        return builder.build();
    }
    
    /**
     * Logging hook for exceptions; does nothing.
     * 
     * @param   e       the exception to handle
     */
    public static void log(Exception e) {
    }
    
    /**
     * Logging hook for strings; does nothing.
     * 
     * @param e
     */
    public static void log(String e) {
    }
    
    /**
     * Logging hook for integers; does nothing.
     * 
     * @param e
     */
    public static void log(int e) {
    }
    
    /**
     * Used to get version name.
     * 
     * @param   context     used to get package info
     * @return  will return the version name, if not found will return 0.1
     */
    public static String getAppVersion(Context context) {
        // The version is looked up once per process, then served from the static field.
        if (TextUtils.isEmpty(mAppVersion)) {            
            try {
                mAppVersion = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0).versionName;                
            } catch (Exception e) {
                C.log(e);
                // The fallback is cached too, so later calls do not retry the lookup.
                mAppVersion = "0.1";
            }
        }
        
        return mAppVersion;
    }
    
    /**
     * Can be used to get the xml directory.
     * 
     * @param   context     the context to determine its directory
     * @return  will return the xml directory
     */
    public static File getXmlDir(Context context) {
        // Private app directory named "rename_tasks", created by getDir if absent.
        return context.getDir("rename_tasks", Context.MODE_PRIVATE);
    }
    
    /**
     * Can be used to get the root folder of the storage.
     * 
     * <p>Returns the file system root, or the external storage directory
     * if the file system root does not exist.</p>
     * 
     * @return  the root folder of the storage
     */
    public static File getStorageRootFolder() {
        // Resolved once and reused for the process lifetime.
        if (mRootFolder == null) {
            mRootFolder = new File(File.separator);
            
            if (!mRootFolder.exists()) {
               // Fallback used only when the file system root "/" does not exist.
               mRootFolder = Environment.getExternalStorageDirectory(); 
            }
        }
        
        return mRootFolder;
    }
    
    /**
     * Can be used to get a readable file size in different format like
     * Bytes, KB, MB, GB or TB and will be returned as string.
     * 
     * @param   fileSize            the file size that should be formatted
     * @return  will return the readable format of the file size
     */
    public static String getReadableFileSize(long fileSize) {
        // Zero and negative sizes both give "0 B", which also keeps log10 away from zero and
        // negative input.
        if (fileSize > 0) {
            final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
            // Whole powers of 1024 in the size; for example 1536 gives log10(1536)/log10(1024) =
            // 1.06, so 1 and "KB".
            int digitGroups = (int) (Math.log10(fileSize) / Math.log10(1024));
            
            // For example 1536 / 1024^1 = 1.5, formatted with at most one decimal as "1.5 KB";
            // 1048576 gives "1 MB".
            return new DecimalFormat("#,##0.#").format(
                fileSize / Math.pow(1024, digitGroups)) + " " +
                    units[digitGroups];
        } else {
            return "0 B";
        }
    }
    
    /**
     * Can be used to get a readable format of a date time format.
     * 
     * @param   milliseconds        the milliseconds that should be formatted,
     *                              such as <code>file.lastModified()</code>
     * @return  will return the readable format of the date time
     */
    public static String getReadableDateTime(long milliseconds) {
        Date date = new Date(milliseconds);
        return getReadableDateTime(date);
    }
    
    /**
     * Can be used to get a readable format of a date time format.
     * 
     * @param   date                the date that should be formatted
     * @return  will return the readable format of the date time
     */
    public static String getReadableDateTime(Date date) {
        // Default display format, for example "Jan 05, 2024 03:07 PM".
        return getReadableDateTime(date, DATETIME_FORMAT_1);
    }
    
    /**
     * The getReadableDateTime can be used to convert a date
     * with a specific format.
     * 
     * @param date      the date to convert
     * @param format    the format to use
     */
    public static String getReadableDateTime(Date date,
            String format) {
        
        // Locale.US keeps month names and AM/PM in English whatever the device locale. A new
        // formatter per call avoids sharing SimpleDateFormat, which is not thread safe.
        SimpleDateFormat sdf = new SimpleDateFormat(
                                format, Locale.US);
        
        return sdf.format(date);
    }
    
    /**
     * The getMemoryCacheSize can be used to get the memory cache size, which
     * is a fifth of the maximum memory in kilobytes.
     * 
     * @return  the memory cache size that can be used by the app
     */
    public static int getMemoryCacheSize() {
        // Maximum heap in kilobytes, for example 64 MB = 67108864 bytes gives 65536 KB.
        final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024L);
        // One fifth of the heap: 65536 KB gives a cache of 13107 KB.
        return memClass / 5;
    }
    
    /**
     * The isCallFromParent can be used to get if the activity has
     * been created from its parent activity or from a base class
     * itself.
     * 
     * @param   intent  the intent where the extra value should be in
     *                  there
     * @return  returns true when the activity has been created from
     *          its parent activity
     */    
    public static boolean isCallFromParent(Intent intent) {
        // A null intent or an absent extra both count as not called from the parent.
        if ((intent != null) && (intent.hasExtra(C.EXTRA_IS_CALL_FROM_PARENT))) {
            return intent.getBooleanExtra(C.EXTRA_IS_CALL_FROM_PARENT, false);
        }
        
        return false;
    }
    
    public static boolean isApiHC() {
        return isApi(Build.VERSION_CODES.HONEYCOMB);
    }
    public static boolean isApi(final int versionCode) {
        // True on the given API level and every later one.
        return Build.VERSION.SDK_INT >= versionCode;
    }
    
    /**
     * You can call isFilenameSafe to get if a filename does not contain invalid
     * chars.
     * 
     * @param filename  the filename to check
     * @return          will return false, if the filename is unsafe, otherwise true
     */
    public static boolean isFilenameSafe(String filename) {
        // A null filename throws here instead of returning false.
        for (String unacceptedChar : UnacceptedFilenameChars) {
            if (filename.contains(unacceptedChar)) {
                return false;
            }
        }
        
        return true;
    }
    
    public static boolean isIntentSafe(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        // True when at least one installed activity can handle the intent.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        
        return activities.size() > 0;
    }
    
    public static boolean hasCert(Context context) {
        // Both start at -1, so any exception below leaves the result false.
        int checkSignatureResponse = -1;
        int updateReturnCode = -1;        
        
        try {
            PackageManager manager = context.getPackageManager();
            
            // 0 is PackageManager.SIGNATURE_MATCH, meaning both packages are signed with the same
            // certificate.
            checkSignatureResponse = manager.checkSignatures(
                                         "com.galviro.bulkrenamewizard",
                                         "com.galviro.bulkrenamewizard.cert");
            
            // The certificate app is only asked when the signatures match
            if (checkSignatureResponse == 0) {
                updateReturnCode = context.getContentResolver().update(
                                       Uri.parse("content://com.galviro.bulkrenamewizard.cert.contentprovider.key/check"),
                                       new ContentValues(), null, null);
            }
        } catch (Exception e) {
            C.log(e);
        }
        
        // Both the signature match and the exact code returned by the provider are required.
        return (checkSignatureResponse == 0) && (updateReturnCode == 2284);
    }        
}
