package com.google.android.vending.expansion.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Stand-in for the downloader library's client connection: hands each state that a download
 * service broadcasts within the app to the connected client, on the main thread.
 */
public class DownloaderClientMarshaller {
    public static final String ACTION_STATE_CHANGED = "com.google.android.vending.expansion.downloader.STATE_CHANGED";
    public static final String EXTRA_NEW_STATE = "newState";

    private final BroadcastReceiver mReceiver;

    public DownloaderClientMarshaller(final IDownloaderClient client) {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                client.onDownloadStateChanged(intent.getIntExtra(EXTRA_NEW_STATE, 0));
            }
        };
    }

    public void connect(Context c) {
        c.registerReceiver(mReceiver, new IntentFilter(ACTION_STATE_CHANGED), Context.RECEIVER_NOT_EXPORTED);
    }

    public void disconnect(Context c) {
        c.unregisterReceiver(mReceiver);
    }
}
