package com.openfeint.api;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.openfeint.api.resource.CurrentUser;
import com.openfeint.api.resource.User;
import com.openfeint.api.ui.Dashboard;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the OpenFeint SDK, a sign-in service. The account comes from the test-client file
 * &lt;external storage&gt;/openfeint.testclient.json:
 * {"userID": "...", "name": "...", "friends": [{"userID": "...", "name": "..."}]}. customLogin logs
 * it in; with no account there, the login dashboard appears and is closed.
 */
public class OpenFeint
{
	private static OpenFeintDelegate sDelegate;
	private static CurrentUser sCurrentUser;

	public static void initializeWithoutLoggingIn(Context context, OpenFeintSettings settings, OpenFeintDelegate delegate)
	{
		// Unlike OpenFeint, which uses these credentials to reach its server, this stub only logs
		// the name and id: the context, key and secret are ignored.
		Log.i("OpenFeint", "initialized " + settings.name + " (" + settings.id + ")");
		sDelegate = delegate;
		sCurrentUser = null;
	}

	public static void setDelegate(OpenFeintDelegate delegate)
	{
		sDelegate = delegate;
	}

	public static OpenFeintDelegate getDelegate()
	{
		return sDelegate;
	}

	public static boolean isUserLoggedIn()
	{
		return sCurrentUser != null;
	}

	public static CurrentUser getCurrentUser()
	{
		return sCurrentUser;
	}

	public static void customLogin()
	{
		try
		{
			File file = new File(Environment.getExternalStorageDirectory(), "openfeint.testclient.json");
			JSONObject account = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			List<User> friends = new ArrayList<User>();
			JSONArray list = account.optJSONArray("friends");
			for (int i = 0; list != null && i < list.length(); i++)
				friends.add(new User(list.getJSONObject(i).getString("userID"), list.getJSONObject(i).getString("name"), null));
			sCurrentUser = new CurrentUser(account.getString("userID"), account.getString("name"), friends);
		}
		catch (Exception e)
		{
			Dashboard.open();
			return;
		}
		if (sDelegate != null)
			sDelegate.userLoggedIn(sCurrentUser);
	}

	public static void logoutUser()
	{
		User user = sCurrentUser;
		sCurrentUser = null;
		if (sDelegate != null)
			sDelegate.userLoggedOut(user);
	}
}
