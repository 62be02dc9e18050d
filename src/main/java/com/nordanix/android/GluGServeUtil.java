package com.nordanix.android;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers of the GServe bridges. The string and path helpers are those of the Amazon IAP GluUtil.
 */
public class GluGServeUtil extends com.nordanix.android.tools.amazoniap.GluUtil
{
	public static final int MIME_TYPE_PNG = 0x89504E47;
	public static final int MIME_TYPE_JPEG = 0xFFD8;

	/** UTF-8 bytes of str, with a trailing 0 when nullTerminated. */
	public static byte[] utf16ToUtf8(String str, boolean nullTerminated)
	{
		byte[] utf8 = str.getBytes(StandardCharsets.UTF_8);
		byte[] bytes = new byte[utf8.length + (nullTerminated ? 1 : 0)];
		System.arraycopy(utf8, 0, bytes, 0, utf8.length);
		return bytes;
	}

	/** Deletes a file, or a directory with everything in it. */
	public static void rmrf(File file)
	{
		File[] children = file.listFiles();
		if (children != null)
		{
			for (File child : children)
				rmrf(child);
		}
		file.delete();
	}

	/** The app's private directory for Facebook pictures, created when missing. */
	public static String getFacebookSaveDirectory()
	{
		return UnityPlayer.currentActivity.getDir("facebook", Context.MODE_PRIVATE).getAbsolutePath();
	}

	/** The body fetched from url, or null on any failure. */
	public static byte[] getByteArrayContentsFromURL(String url, boolean useCaches)
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setUseCaches(useCaches);
			try
			{
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					return null;
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1;)
					out.write(buffer, 0, n);
				in.close();
				return out.toByteArray();
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (Exception e)
		{
			GServeDebug.log("Could not fetch " + url, e);
			return null;
		}
	}

	/** MIME_TYPE_PNG or MIME_TYPE_JPEG read from the first bytes, or 0 for anything else. */
	public static int getMIMEType(byte[] data)
	{
		int firstFour = ((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16) | ((data[2] & 0xff) << 8) | (data[3] & 0xff);
		if (firstFour == MIME_TYPE_PNG)
			return MIME_TYPE_PNG;
		if ((firstFour >>> 16) == MIME_TYPE_JPEG)
			return MIME_TYPE_JPEG;
		return 0;
	}

	public static String mimeTypeToExtension(int mimeType)
	{
		return mimeType == MIME_TYPE_JPEG ? ".jpg" : ".png";
	}

	public static void writeByteArray(FileOutputStream fos, byte[] data) throws Exception
	{
		com.nordanix.android.iap.GluUtil.writeByteArray(fos, data);
	}

	public static void sleep(long milliseconds)
	{
		sleep((int) milliseconds);
	}

	public static String safeString(String str)
	{
		return str == null ? "null" : str;
	}

	/** JSON text of the hash's strings, ints, nested hashes and vectors of hashes. */
	public static String parseMixedHashAsJSON(MixedHash hash)
	{
		return toJSON(hash).toString();
	}

	private static JSONObject toJSON(MixedHash hash)
	{
		JSONObject json = new JSONObject();
		try
		{
			for (String key : hash.getKeysAsStringVector())
			{
				if (hash.isString(key))
					json.put(key, hash.getString(key));
				else if (hash.isInteger(key))
					json.put(key, hash.getInt(key));
				else if (hash.isMixedHash(key))
					json.put(key, toJSON(hash.getMixedHash(key)));
				else if (hash.isVector(key))
				{
					JSONArray array = new JSONArray();
					Vector<MixedHash> vector = hash.getMixedHashVector(key);
					for (MixedHash element : vector)
						array.put(toJSON(element));
					json.put(key, array);
				}
			}
		}
		catch (Exception e)
		{
			GServeDebug.log("Cannot build JSON", e);
		}
		return json;
	}
}
