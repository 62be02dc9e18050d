package com.openfeint.api.resource;

/** Part of the OpenFeint stand-in (see OpenFeint). */
public class Score
{
	public abstract static class SubmitToCB
	{
		public abstract void onSuccess(boolean newHighScore);
	}

	private final long mScore;

	public Score(long score)
	{
		mScore = score;
	}

	public void submitTo(Leaderboard leaderboard, SubmitToCB cb)
	{
		// Answers at once; the SDK asks its server first.
		cb.onSuccess(leaderboard.submit(mScore));
	}
}
