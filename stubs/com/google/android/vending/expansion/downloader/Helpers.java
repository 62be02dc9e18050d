package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Stand-in for the expansion-file downloader library's helpers: where expansion files live and
 * what they are called.
 */
public class Helpers {

    /** main.&lt;version&gt;.&lt;package&gt;.obb or patch.&lt;version&gt;.&lt;package&gt;.obb */
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    /** &lt;external storage&gt;/Android/obb/&lt;package&gt; */
    public static String getSaveFilePath(Context c) {
        return Environment.getExternalStorageDirectory().getPath() + "/Android/obb/" + c.getPackageName();
    }

    public static String generateSaveFileName(Context c, String fileName) {
        return getSaveFilePath(c) + File.separator + fileName;
    }

    /** True only when the file exists with the expected size; a mismatch may delete it. */
    public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        File file = new File(generateSaveFileName(c, fileName));
        if (file.exists()) {
            if (file.length() == fileSize) {
                return true;
            }
            if (deleteFileOnMismatch) {
                file.delete();
            }
        }
        return false;
    }
}
