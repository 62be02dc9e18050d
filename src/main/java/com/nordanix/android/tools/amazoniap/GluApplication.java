package com.nordanix.android.tools.amazoniap;

import android.content.Context;

/**
 * The application context, set by GluJNI.initApp.
 */
public class GluApplication
{
	public static Context instance = null;
}
