package com.nordanix.unity.obbdownloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Restarts the download service when the downloader library's retry alarm fires.
 */
public class SampleAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DownloaderService.startDownloadService(context, SampleDownloaderService.class);
    }
}
