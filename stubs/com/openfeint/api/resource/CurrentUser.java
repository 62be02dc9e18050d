package com.openfeint.api.resource;

import java.util.List;

/** Part of the OpenFeint stand-in (see OpenFeint): the logged-in user. */
public class CurrentUser extends User
{
	public CurrentUser(String userID, String name, List<User> friends)
	{
		super(userID, name, friends);
	}
}
