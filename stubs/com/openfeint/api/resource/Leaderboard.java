package com.openfeint.api.resource;

import java.util.HashMap;
import java.util.Map;

/** Part of the OpenFeint stand-in (see OpenFeint): keeps each leaderboard's best score. */
public class Leaderboard
{
	private static final Map<String, Long> sBest = new HashMap<String, Long>();

	private final String mId;

	public Leaderboard(String id)
	{
		mId = id;
	}

	/** Records score; true when it beats the best so far. */
	boolean submit(long score)
	{
		synchronized (sBest)
		{
			Long best = sBest.get(mId);
			if (best != null && score <= best)
				return false;
			sBest.put(mId, score);
			return true;
		}
	}
}
