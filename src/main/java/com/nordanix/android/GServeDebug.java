package com.nordanix.android;

/**
 * Logging for the GServe bridges (Facebook, OpenFeint); the same as the IAP Debug.
 */
public class GServeDebug extends com.nordanix.android.iap.Debug
{
}
