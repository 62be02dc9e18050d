package com.openfeint.api.resource;

import java.util.ArrayList;
import java.util.List;

/** Part of the OpenFeint stand-in (see OpenFeint). */
public class User
{
	public abstract static class GetFriendsCB
	{
		public abstract void onSuccess(List<User> friends);
	}

	public final String name;
	private final String mUserID;
	private final List<User> mFriends;

	public User(String userID, String name, List<User> friends)
	{
		mUserID = userID;
		this.name = name;
		mFriends = friends;
	}

	public String userID()
	{
		return mUserID;
	}

	public void getFriends(GetFriendsCB cb)
	{
		// Answers at once from stored friends; the SDK asks its server.
		cb.onSuccess(mFriends == null ? new ArrayList<User>() : new ArrayList<User>(mFriends));
	}
}
