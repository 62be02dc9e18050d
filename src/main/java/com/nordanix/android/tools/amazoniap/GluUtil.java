/*
 * Static helpers for the Unity side of the app. They read the first Google account name, turn Java
 * strings into NUL-terminated char or byte arrays and back, normalise slash-terminated paths, and
 * format bytes and ints as hex or printable text. They also resolve the private save directory and
 * pause the current thread. The path helpers build on one another: filePathNoEnder feeds
 * filePathWithEnder, getRelativeFilename and getLocalSaveDirectory.
 */
package com.nordanix.android.tools.amazoniap;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

public class GluUtil
{
	public static String getUserEmail()
	{
		Account[] accounts = AccountManager.get(UnityPlayer.currentActivity).getAccountsByType("com.google");
		// With no "com.google" account the method returns the four-letter string "null", not a
		// null reference.
		return accounts.length > 0 ? accounts[0].name : "null";
	}
	
	/**
	 * maxLengthExclNullTerm must be at least 0, because a negative value makes the terminator
	 * write fail. For example, "hello" with 3 gives {'h','e','l','\0'}, four chars long.
	 */
	public static final char[] stringToTruncatedNativeCharArray(String str, int maxLengthExclNullTerm)
	{
		char[] chars = str.toCharArray();
		int maxLength = Math.min(chars.length, maxLengthExclNullTerm);
		char[] charsToReturn = new char[maxLength + 1];
		
		for(int i=0; i<maxLength; i++)
		{
			charsToReturn[i] = chars[i];
		}
		
		charsToReturn[maxLength] = '\0';
		return charsToReturn;
	}
	
	public static final char[] stringToNativeCharArray(String str)
	{
		char[] chars = str.toCharArray();
		char[] charsToReturn = new char[chars.length + 1];
		
		for(int i=0; i<chars.length; i++)
		{
			charsToReturn[i] = chars[i];
		}
		
		charsToReturn[chars.length] = '\0';
		return charsToReturn;
	}
	
	public static final byte[] stringToNativeByteArray(String str)
	{
		return charArrayToByteArray(str.toCharArray(), true);
	}
	
	public static final byte[] stringToByteArray(String str)
	{
		return charArrayToByteArray(str.toCharArray());
	}
	
	public static final char[] byteArrayToCharArray(byte[] bytes)
	{
		char[] charsToReturn = new char[bytes.length];
		
		for(int i=0; i<bytes.length; i++)
		{
			charsToReturn[i] = (char)bytes[i];
		}
		
		return charsToReturn;
	}
	
	public static final boolean[] byteArrayToBooleanArray(byte[] bytes)
	{
		boolean[] booleansToReturn = new boolean[bytes.length];
		
		for(int i=0; i<booleansToReturn.length; i++)
		{
			// Only strictly positive bytes map to true; 0 and any negative byte (128..255
			// unsigned) map to false.
			booleansToReturn[i] = bytes[i] > 0;
		}
		
		return booleansToReturn;
	}
	
	
	public static final byte[] charArrayToByteArray(char[] chars)
	{
		return charArrayToByteArray(chars, false);
	}
	public static final byte[] charArrayToByteArray(char[] chars, boolean needNullTerminator)
	{
		byte[] bytesToReturn = new byte[chars.length + (needNullTerminator ? 1 : 0)];
		
		for(int i=0; i<chars.length; i++)
		{
			// The cast keeps only the low 8 bits of each char: 'A' (0x41) stays 65, while U+20AC
			// becomes 0xAC, which is -84.
			bytesToReturn[i]  = (byte)chars[i];
		}
		
		if(needNullTerminator)
		{
			bytesToReturn[chars.length] = '\0';
		}
		
		return bytesToReturn;
	}
	
	/**
	 * Strips at most one trailing slash, so "a/b/" gives "a/b" and "a//" gives "a/". Null, "" and
	 * "/" all collapse to ".".
	 */
	public static final String filePathNoEnder(String filePath)
	{
		String resultingFilePath = ".";
		if(filePath != null && !filePath.equals("")) {
			if(filePath.endsWith("/")) {
				filePath = filePath.substring(0, filePath.length() - 1);
			}
			
			if(filePath != null && !filePath.equals("")) {
				resultingFilePath = filePath;
			}
		}
		
		return resultingFilePath;
	}
	
	public static final String filePathWithEnder(String filePath)
	{
		return filePathNoEnder(filePath) + "/";
	}
	
	/**
	 * Pads to 8 lowercase digits: 255 gives "0x000000ff" and -1 gives "0xffffffff".
	 */
	public static String getIntHexNice(int val)
	{
		String value = Integer.toHexString(val);
		while(value.length() < 8)
		{
			value = "0" + value;
		}
		
		return "0x" + value;
	}
	
	public static String getHexValue(byte unsignedVal)
	{
		// The signed byte is lifted to 0..255 first: -1 becomes 255, which splits into 15 and 15
		// and yields "FF". 42 splits into 2 and 10 and yields "2A".
		int newVal = unsignedVal;
		if(newVal < 0) {
			newVal = 256 + newVal;
		}
		
		int w = newVal >> 4;
		int x = newVal & 0xF;
		
		String hex = getMiniHexValue(w) + getMiniHexValue(x);
		return hex;
	}
	
	/**
	 * Expects 0..15; values 10..15 map to uppercase 'A'..'F'.
	 */
	public static String getMiniHexValue(int unsignedVal)
	{
		char val;
		if(unsignedVal <= 9) {
			val = (char)('0' + unsignedVal);
		} else {
			val = (char)('A' + unsignedVal - 10);
		}
		
		return val + "";
	}
	
	public static String getPrintableChar(byte b)
	{
		String str = ".";
		// A Java byte never exceeds 127, so this keeps 32..127 and turns 0..31 and every negative
		// byte into ".".
		if(b >= 32 && b <= 127)
		{
			str = "" + (char)b;
		}
		
		return str;
	}
	
	/**
	 * "dir/sub/file.txt" gives "file.txt"; "dir/sub/" loses its slash first and gives "sub"; null
	 * gives ".".
	 */
	public static String getRelativeFilename(String filename)
	{
		filename = filePathNoEnder(filename);
		
		int index = filename.lastIndexOf('/');
		if(index == -1) {
			return filename;
		} else {
			return filename.substring(index+1);
		}
	}
	
	public static String getLocalSaveDirectory()
	{
		// GluApplication.instance must already be set. The result always ends in "/".
		return filePathWithEnder(GluApplication.instance.getDir("save", Context.MODE_PRIVATE).getAbsolutePath());
	}
	
	public static void openModalDialog(String title, String body, String button)
	{
	}
	
	public static void sleep(int milliseconds)
	{
		try {
			
			Thread.sleep(milliseconds);
			
		} catch(Throwable e) {
		}
	}
}
