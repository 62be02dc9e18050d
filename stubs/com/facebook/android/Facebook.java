package com.facebook.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's sign-in and dialogs. authorize opens a session and completes,
 * logout ends it, and a dialog publishes at once and answers with a post_id. Graph answers come
 * from the test-client file &lt;external storage&gt;/facebook.testclient.json, which holds each
 * graph path's JSON, e.g. {"me": {...}, "me/friends": {"data": [...]}}.
 */
public class Facebook
{
	public interface DialogListener
	{
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private static final String TAG = "Facebook";
	private static int sLastPostId = 0;

	private final String mAppId;
	private boolean mSessionValid = false;

	public Facebook(String appId)
	{
		mAppId = appId;
	}

	public void authorize(Context context, DialogListener listener)
	{
		mSessionValid = true;
		Bundle values = new Bundle();
		values.putString("access_token", mAppId + "-session");
		listener.onComplete(values);
	}

	public String logout(Context context)
	{
		mSessionValid = false;
		return "true";
	}

	public boolean isSessionValid()
	{
		return mSessionValid;
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener)
	{
		if (!mSessionValid)
		{
			listener.onFacebookError(new FacebookError("No session for " + action));
			return;
		}
		Log.i(TAG, "published " + action + ": " + parameters);
		Bundle values = new Bundle();
		values.putString("post_id", graph("me").optString("id") + "_" + nextPostId());
		listener.onComplete(values);
	}

	private static synchronized int nextPostId()
	{
		return ++sLastPostId;
	}

	/** The test client's JSON for a graph path; an empty object for a path it lacks. */
	static JSONObject graph(String path)
	{
		if (path.startsWith("/"))
			path = path.substring(1);
		try
		{
			File file = new File(Environment.getExternalStorageDirectory(), "facebook.testclient.json");
			JSONObject client = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			JSONObject answer = client.optJSONObject(path);
			return answer != null ? answer : new JSONObject();
		}
		catch (Exception e)
		{
			return new JSONObject();
		}
	}
}
