package com.nordanix.unity.obbdownloader;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Supplies the licensing key, the salt and the alarm receiver that the base DownloaderService asks
 * its subclass for.
 */
public class SampleDownloaderService extends DownloaderService
{
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0,
        0, 0, 0, 0
    };

    /**
     * Public key used by the LVL to validate licensing responses.
     */
    @Override
    public String getPublicKey()
    {
        return BASE64_PUBLIC_KEY;
    }

    /**
     * Salt used by the preference obfuscator.
     */
    @Override
    public byte[] getSALT()
    {
        return SALT;
    }

    /**
     * Class name of the alarm receiver.
     */
    @Override
    public String getAlarmReceiverClassName()
    {
        // Returns the fully qualified class name rather than an instance.
        return SampleAlarmReceiver.class.getName();
    }
}
