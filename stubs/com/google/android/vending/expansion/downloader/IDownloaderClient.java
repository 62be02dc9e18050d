package com.google.android.vending.expansion.downloader;

/**
 * Stand-in for the downloader library's client side: what a download service reports to the
 * activity that waits for it.
 */
public interface IDownloaderClient {
    int STATE_COMPLETED = 1;
    /** The licence server refused, so no file may be downloaded. */
    int STATE_FAILED_UNLICENSED = 2;

    void onDownloadStateChanged(int newState);
}
