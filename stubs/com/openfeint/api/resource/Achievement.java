package com.openfeint.api.resource;

import java.util.HashMap;
import java.util.Map;

/** Part of the OpenFeint stand-in (see OpenFeint): keeps each achievement's progress, 0 to 100. */
public class Achievement
{
	public abstract static class UpdateProgressionCB
	{
		public abstract void onSuccess(boolean newUnlock);
	}

	private static final Map<String, Float> sProgress = new HashMap<String, Float>();

	private final String mId;

	public Achievement(String id)
	{
		mId = id;
	}

	/** newUnlock is true only when the progress first reaches 100. */
	public void updateProgression(float percentComplete, UpdateProgressionCB cb)
	{
		boolean newUnlock;
		synchronized (sProgress)
		{
			Float before = sProgress.get(mId);
			float was = before == null ? 0 : before;
			newUnlock = was < 100 && percentComplete >= 100;
			sProgress.put(mId, Math.max(was, percentComplete));
		}
		cb.onSuccess(newUnlock);
	}
}
