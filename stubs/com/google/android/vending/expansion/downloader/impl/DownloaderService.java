package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

/**
 * Stand-in for the downloader library's download service. Before downloading it asks the licence
 * server for the files' addresses; that server can't be had here and its stand-in always refuses,
 * so the service ends in STATE_FAILED_UNLICENSED, reported to its client.
 */
public abstract class DownloaderService extends Service {
    private static final String TAG = "DownloaderService";
    /** While the service runs, the alarm restarts it should its process die. */
    private static final long WATCHDOG_DELAY = 60000;

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    public static void startDownloadService(Context context, Class<?> serviceClass) {
        context.startService(new Intent(context, serviceClass));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + WATCHDOG_DELAY, retryAlarm());

        String[] fileUrls = requestFileUrls(getPublicKey(), getSALT(), getPackageName());
        if (fileUrls == null) {
            Log.w(TAG, "The licence server refused " + getPackageName());
            alarms.cancel(retryAlarm());
            sendBroadcast(new Intent(DownloaderClientMarshaller.ACTION_STATE_CHANGED).setPackage(getPackageName())
                    .putExtra(DownloaderClientMarshaller.EXTRA_NEW_STATE, IDownloaderClient.STATE_FAILED_UNLICENSED));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private PendingIntent retryAlarm() {
        Intent intent = new Intent().setClassName(this, getAlarmReceiverClassName());
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** The licence server's stand-in: it always refuses, so it hands out no address. */
    private static String[] requestFileUrls(String publicKey, byte[] salt, String packageName) {
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
