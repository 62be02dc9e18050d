package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity player, the host that loads these plug-ins. It holds the activity that
 * Unity sets and writes each message meant for a game object to the log under one tag, where tests
 * and the host example read it.
 */
public class UnityPlayer
{
	public static final String TAG = "UnitySendMessage";

	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String methodName, String message)
	{
		Log.i(TAG, gameObject + "." + methodName + "(" + message + ")");
	}
}
