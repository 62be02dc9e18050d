/*
 * Builds one pipe-separated string from a bridge result and passes it to UnitySendMessage. The
 * string goes to the object named by sm_callbackObjectName, with method Callback_Facebook or
 * Callback_OpenFeint depending on which public entry was called. The three-argument entries pass
 * null strings, so those messages end after the text field.
 */
package com.nordanix.android;

import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;

/**
 * Hands the Facebook and OpenFeint results to the game object named sm_callbackObjectName, as
 * "event|arg|text|string1|string2…", where text is the byte payload and each string one char
 * array, each without its trailing 0.
 */
public class GluGServeCallback
{
	/**
	 * Public and mutable, so the name it holds when send runs receives every later message from
	 * both bridges.
	 */
	public static String sm_callbackObjectName = "GluGServe";

	public static void javaToNativeFacebook(int event, int arg, byte[] bytes)
	{
		javaToNativeFacebook(event, arg, bytes, null);
	}

	public static void javaToNativeFacebook(int event, int arg, byte[] bytes, char[][] strings)
	{
		send("Callback_Facebook", event, arg, bytes, strings);
	}

	public static void javaToNativeOpenFeint(int event, int arg, byte[] bytes)
	{
		javaToNativeOpenFeint(event, arg, bytes, null);
	}

	public static void javaToNativeOpenFeint(int event, int arg, byte[] bytes, char[][] strings)
	{
		send("Callback_OpenFeint", event, arg, bytes, strings);
	}

	private static void send(String method, int event, int arg, byte[] bytes, char[][] strings)
	{
		// Null bytes still give an empty text field: event 4, arg 1 and no bytes give "4|1|".
		String text = "";
		if (bytes != null)
		{
			// Only one trailing zero is dropped, so {'h','i',0} decodes as "hi", and an empty
			// array stays at length 0 and gives "".
			int length = bytes.length > 0 && bytes[bytes.length - 1] == 0 ? bytes.length - 1 : bytes.length;
			text = new String(bytes, 0, length, StandardCharsets.UTF_8);
		}
		StringBuilder message = new StringBuilder().append(event).append('|').append(arg).append('|').append(text);
		if (strings != null)
		{
			for (char[] chars : strings)
			{
				// A char array holding just '\0' becomes an empty field, not a missing one.
				int length = chars.length > 0 && chars[chars.length - 1] == '\0' ? chars.length - 1 : chars.length;
				message.append('|').append(chars, 0, length);
			}
		}
		UnityPlayer.UnitySendMessage(sm_callbackObjectName, method, message.toString());
	}
}
