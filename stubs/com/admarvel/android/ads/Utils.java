package com.admarvel.android.ads;

/** Part of the AdMarvel stand-in (see AdMarvelView). */
public class Utils
{
	public enum ErrorReason
	{
		NETWORK_CONNECTIVITY_ISSUE
	}
}
