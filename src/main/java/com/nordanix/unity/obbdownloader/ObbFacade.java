/*
 * Bridges a Unity game to the expansion-file downloader: the game registers the expected
 * main/patch files with addXFile, checks them with checkDownlad, and can call startDownload to
 * open DownloaderActivity. Each check turns every registered entry into the standard expansion
 * file name and tests it against the recorded size. The result callbacks report to the Unity
 * object named by receiver through UnitySendMessage. removeObsolete deletes every .obb file in the
 * save directory.
 */
package com.nordanix.unity.obbdownloader;

import android.content.Intent;

import com.google.android.vending.expansion.downloader.Helpers;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class ObbFacade {

    /**
     * Unity object that receives the DownloadFailed and DownloadFinished messages; it is read and
     * written under the class lock so a new name set by startDownload is seen by the callbacks.
     */
    private static String receiver = "Installer";

    /**
     * Entries are only ever appended, and duplicates are kept, so calling addXFile twice for the
     * same file checks it twice.
     */
    private static List<XAPKFile> xAPKS = new ArrayList<XAPKFile>();

    public static void startDownload(final String name) {
        synchronized (ObbFacade.class) {
            receiver = name;
        }

        // Launch the download activity on the UI thread
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                UnityPlayer.currentActivity.startActivity(new Intent(UnityPlayer.currentActivity, DownloaderActivity.class));
            }
        });
    }

    public static void addXFile(boolean isMain, int fileVersion, long fileSize) {
        xAPKS.add(new XAPKFile(isMain, fileVersion, fileSize));
    }

    /**
     * @return true if all registered expansion files are present, false otherwise.
     */
    public static boolean checkDownlad() {
        // With nothing registered the loop does not run, so this returns true.
        return expansionFilesDelivered();
    }

    public static boolean expansionFilesDelivered() {
        for (XAPKFile xf : xAPKS) {
            String fileName = Helpers.getExpansionAPKFileName(UnityPlayer.currentActivity,
                    xf.mIsMain, xf.mFileVersion);
            // The first file that is missing or has a different size ends the check with false.
            if (!Helpers.doesFileExist(UnityPlayer.currentActivity, fileName, xf.mFileSize, false)) {
                return false;
            }
        }
        return true;
    }

    public static String getExpansionAPKFileName(boolean isMain, int fileVersion) {
        return Helpers.generateSaveFileName(UnityPlayer.currentActivity, Helpers.getExpansionAPKFileName(UnityPlayer.currentActivity, isMain, fileVersion));
    }

    public static void removeObsolete() {
        File saveFile = new File(Helpers.getSaveFilePath(UnityPlayer.currentActivity));
        // first, get a list of obb files
        if (saveFile.exists()) {
            // Every name ending in ".obb" matches, whether or not it was registered.
            File[] fileList = saveFile.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir,
                                      String name) {
                    return name.endsWith(".obb");
                }
            });
            // listFiles can return null, for example on an I/O error.
            if (null != fileList) {
                for (File f : fileList) {
                    f.delete();
                }
            }
        }
    }

    public static void downloadFailed(int result) {
        synchronized (ObbFacade.class) {
            // UnitySendMessage carries only strings, so the numeric result is sent as its decimal
            // text.
            UnityPlayer.UnitySendMessage(receiver, "DownloadFailed", "" + result);
        }
    }

    public static void downloadFinished() {
        synchronized (ObbFacade.class) {
            UnityPlayer.UnitySendMessage(receiver, "DownloadFinished", "");
        }
    }

    private static class XAPKFile {
        public final boolean mIsMain;
        public final int mFileVersion;
        public final long mFileSize;

        XAPKFile(boolean isMain, int fileVersion, long fileSize) {
            mIsMain = isMain;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
        }
    }
}
