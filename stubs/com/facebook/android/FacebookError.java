package com.facebook.android;

/** Part of the Facebook SDK stand-in (see Facebook). */
public class FacebookError extends Exception
{
	public FacebookError(String message)
	{
		super(message);
	}
}
