package com.openfeint.api;

import com.openfeint.api.resource.CurrentUser;
import com.openfeint.api.resource.User;

/** Part of the OpenFeint stand-in (see OpenFeint): what the game is told. */
public abstract class OpenFeintDelegate
{
	public void onDashboardAppear()
	{
	}

	public void onDashboardDisappear()
	{
	}

	public void userLoggedIn(CurrentUser user)
	{
	}

	public void userLoggedOut(User user)
	{
	}
}
