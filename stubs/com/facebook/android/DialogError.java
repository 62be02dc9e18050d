package com.facebook.android;

/** Part of the Facebook SDK stand-in (see Facebook). */
public class DialogError extends Exception
{
	public DialogError(String message)
	{
		super(message);
	}
}
