package com.nordanix.unity.obbdownloader;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Started by ObbFacade.startDownload. Reports the expansion files as finished when they are
 * already delivered; otherwise starts SampleDownloaderService and reports its final state.
 */
public class DownloaderActivity extends Activity implements IDownloaderClient {

    private DownloaderClientMarshaller mDownloaderClientStub;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (ObbFacade.expansionFilesDelivered()) {
            ObbFacade.downloadFinished();
            finish();
            return;
        }

        // Connect before starting the service so that no state it reports is missed.
        mDownloaderClientStub = new DownloaderClientMarshaller(this);
        mDownloaderClientStub.connect(this);
        DownloaderService.startDownloadService(this, SampleDownloaderService.class);
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        if (newState == STATE_COMPLETED) {
            ObbFacade.downloadFinished();
        } else {
            ObbFacade.downloadFailed(newState);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        if (mDownloaderClientStub != null) {
            mDownloaderClientStub.disconnect(this);
        }
        super.onDestroy();
    }
}
