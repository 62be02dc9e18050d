package com.nordanix.android.tools.amazoniap;

import java.util.Hashtable;

/**
 * Items the game registered (IAP_noobf event 1000); GluAmazonIAP asks the store for their data.
 */
public class ModuleSettings
{
	public static final Hashtable<String, String> IAP_PROVIDER_MASKS = new Hashtable<String, String>();
}
