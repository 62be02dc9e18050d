package com.openfeint.api.ui;

import android.util.Log;

import com.openfeint.api.OpenFeint;
import com.openfeint.api.OpenFeintDelegate;

/**
 * Part of the OpenFeint stand-in (see OpenFeint): a dashboard page is shown and closed at once,
 * and the delegate sees it appear and disappear.
 */
public class Dashboard
{
	public static void open()
	{
		show("dashboard");
	}

	public static void openAchievements()
	{
		show("achievements");
	}

	public static void openLeaderboards()
	{
		show("leaderboards");
	}

	private static void show(String page)
	{
		Log.i("OpenFeint", "dashboard page: " + page);
		OpenFeintDelegate delegate = OpenFeint.getDelegate();
		if (delegate != null)
		{
			delegate.onDashboardAppear();
			delegate.onDashboardDisappear();
		}
	}
}
