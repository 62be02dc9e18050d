/*
 * Bridges native game calls to the OpenFeint SDK: native code calls the static openFeintEvent with
 * an event number, an int and byte or char buffers, and the switch either answers at once or posts
 * SDK work to the Unity activity's UI thread. Results go back to native code through
 * GluGServeCallback.javaToNativeOpenFeint, either from SDK callbacks inside the switch or from the
 * delegate overrides at the end, which the SDK calls after login, logout and dashboard changes.
 * All state is static and shared: the instance, the settings filled by events 7 and 22, isRunning,
 * the login state and a friend id-to-name table. The constructor must run first, since every event
 * returns 0 while instance is null, and most events also return 0 until event 7's initialization
 * has set isRunning.
 */
package com.nordanix.android;

import com.openfeint.api.OpenFeint;
import com.openfeint.api.OpenFeintDelegate;
import com.openfeint.api.OpenFeintSettings;
import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.CurrentUser;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.resource.Score;
import com.openfeint.api.resource.User;
import com.openfeint.api.ui.Dashboard;
import com.unity3d.player.UnityPlayer;

import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

public class GluOpenFeint extends OpenFeintDelegate 
{
	// OpenFeint stuff.
	public static final int OPENFEINT_DIALOG_SUCCESS = 1;
	public static final int OPENFEINT_DIALOG_CANCELLED = 2;
	public static final int OPENFEINT_DIALOG_FAILURE = 3;
	public static final int OPENFEINT_LOGIN_LOGGED_IN = 1;
	public static final int OPENFEINT_LOGIN_LOGGING_IN = 2;
	public static final int OPENFEINT_LOGIN_LOGGING_OUT = 3;
	public static final int OPENFEINT_LOGIN_LOGGED_OUT = 4;
	public static final int OPENFEINT_LOGIN_LOGIN_FAILED = 5;

	public static GluOpenFeint instance = null;

	/**
	 * Holds one of the OPENFEINT_LOGIN_* values; only onDashboardDisappear reads it, to tell a
	 * login the user abandoned apart from other dashboard closes.
	 */
	private static int m_openFeintState;

	private static OpenFeintSettings settings;
	/**
	 * Filled from the latest non-empty friend query (event 6) so event 20 can look up a name
	 * without another SDK request.
	 */
	private static Hashtable<String, String> m_quickAccessFriendInfo = new Hashtable<String, String>();
	/**
	 * Volatile because the UI-thread runnable of event 7 sets it while openFeintEvent reads it on
	 * the native caller's thread.
	 */
	private static volatile boolean isRunning = false;
	
	/**
	 * Each construction replaces the shared instance, the settings and the login state, so it is
	 * meant to run once, before any event arrives.
	 */
	public GluOpenFeint() 
	{
		instance = this;
		settings = new OpenFeintSettings("", "", "", "");
		m_openFeintState = OPENFEINT_LOGIN_LOGGED_OUT;
	}
	
	/**
	 * Returns 0 for every event except 23, which returns 1 when a user is logged in; value carries
	 * the score for 27 and the progress for 28, and chars carries the text argument for events 7,
	 * 22, 20, 27 and 28.
	 */
	public static int openFeintEvent(int event, int value, byte[] bytes, char[] chars)
	{
		int retval = 0;
		
		if(instance == null)
		{
			return retval;
		}
		
		switch(event)
        {
			case 1: // log in
			{
				if(!isRunning)
				{
					return 0;
				}
				if(OpenFeint.isUserLoggedIn())
				{
					// already logged in: report user id, name and a finished login to native
					GluGServeCallback.javaToNativeOpenFeint(6, 0, 
															GluGServeUtil.stringToNativeByteArray(OpenFeint.getCurrentUser().userID()));
					GluGServeCallback.javaToNativeOpenFeint(8, 0, null, 
															new char[][] { GluGServeUtil.stringToNativeCharArray(OpenFeint.getCurrentUser().name) } ); 
					
					GluGServeCallback.javaToNativeOpenFeint(4, OPENFEINT_LOGIN_LOGGED_IN, null);
				}
				else
				{
					// Set before the login UI is posted so that closing the dashboard without
					// logging in can be reported as a cancellation.
					m_openFeintState = OPENFEINT_LOGIN_LOGGING_IN;
					UnityPlayer.currentActivity.runOnUiThread(new Runnable()
					{
						public void run() 
						{
							OpenFeint.customLogin();
							// Registers this object so the login outcome arrives through
							// userLoggedIn or onDashboardDisappear.
							OpenFeint.setDelegate(instance);
						}
					});
				}
			}
			break;
			case 2: // log out
			{
				if(!isRunning)
				{
					return 0;
				}
				// Moving off LOGGING_IN also keeps a later dashboard close from being reported as
				// a cancelled login; the logout result itself comes through userLoggedOut.
				m_openFeintState = OPENFEINT_LOGIN_LOGGING_OUT;

				UnityPlayer.currentActivity.runOnUiThread(new Runnable()
				{
					public void run() 
					{
						OpenFeint.logoutUser();
					}
				});
			}
			break;
			case 23: // is user logged in
			{
				if(!isRunning)
				{
					return 0;
				}
				return OpenFeint.isUserLoggedIn() ? 1 : 0;
			}
			case 7: // initialize with "key##id##name"
			{
				if(!isRunning)
				{
					if(chars == null)
					{
						settings.key = null;
						settings.name = null;
						settings.id = null;
					}
					else
					{
						try
						{
							String infoFromNative = new String(chars);
							// For "abc##12##Game" the split gives key "abc", id "12", name "Game";
							// with "abc##12" only key and id are set and name keeps its earlier
							// value.
							String[] listOfStrings = infoFromNative.split("##");
							
							if(listOfStrings.length > 0)
							{
								settings.key = listOfStrings[0];
							}
							if(listOfStrings.length > 1)
							{
								settings.id = listOfStrings[1];
							}
							if(listOfStrings.length > 2)
							{
								settings.name = listOfStrings[2];
							}
						}
						catch(Exception ex)
						{
							GServeDebug.log("Error openFeint key format");
						}
					}
					
					UnityPlayer.currentActivity.runOnUiThread(new Runnable()
					{
						public void run() 
						{
							// Checked again here because two event-7 calls can both pass the outer
							// check before either runnable has run.
							if (isRunning)
								return;
							OpenFeint.initializeWithoutLoggingIn(UnityPlayer.currentActivity, settings, instance);
							isRunning = true;
						}
					});
				}
			}
			break;
			case 22: // set secret
			{
				// The secret is only read at initialization, so changes after it are ignored.
				if (isRunning)
					break;
				
				if(chars == null)
				{
					settings.secret = null;
				}
				else
				{
					settings.secret = new String(chars);
				}
			}
			break;
			case 6: // query friends
			{
				if(!isRunning)
				{
					return 0;
				}
				if(!OpenFeint.isUserLoggedIn())
				{
					return 0;
				}
				
				UnityPlayer.currentActivity.runOnUiThread(new Runnable()
				{
					public void run() 
					{
						OpenFeint.getCurrentUser().getFriends(new User.GetFriendsCB()
						{
							@Override
							public void onSuccess(List<User> resources)
							{
								// A null list counts as zero friends; native then gets code 9 with
								// count 0 and null data.
								int numFriends = resources != null ? resources.size() : 0;
								char[][] dataForTheMidlet = null;
								
								if(numFriends > 0)
								{
									// Sorted by name ignoring case, so native code receives
									// friends alphabetically.
									Collections.sort(resources, new Comparator<User>() 
									{
										public int compare(User user1, User user2)
										{
											return user1.name.compareToIgnoreCase(user2.name);
										}
									});
									
									// pairs of (user id, name)
									dataForTheMidlet = new char[numFriends * 2][];

									// Cleared only for a non-empty result, so an empty query keeps
									// the previous table. For two friends the array holds four
									// entries: id0, name0, id1, name1.
									m_quickAccessFriendInfo.clear();
									
									for(int i = 0; i < numFriends; i++)
									{
										int offset = i * 2;
										User user = resources.get(i);
										
										dataForTheMidlet[offset + 0] = GluGServeUtil.stringToNativeCharArray(user.userID());
										dataForTheMidlet[offset + 1] = GluGServeUtil.stringToNativeCharArray(user.name);
										
										m_quickAccessFriendInfo.put(user.userID(), user.name);
									}
								}
								
								GluGServeCallback.javaToNativeOpenFeint(9, numFriends, null, dataForTheMidlet);
							}
						});
					}
				});
				
			}
			break;
			case 20: // friend details by user id
			{
				// chars holds a user id from the last friend list; an unknown id sends code 10
				// with null bytes.
				String conversionString = new String(chars);
				String name = m_quickAccessFriendInfo.get(conversionString);
				byte[] receivingBytes = null;
				
				if(name != null)
				{
					receivingBytes = GluGServeUtil.utf16ToUtf8(name, true);
				}
				GluGServeCallback.javaToNativeOpenFeint(10, 0, receivingBytes);
			}
			break;
			case 25: // open achievements
			{
				if(!isRunning)
				{
					return 0;
				}
				if(!OpenFeint.isUserLoggedIn())
				{
					return 0;
				}

				UnityPlayer.currentActivity.runOnUiThread(new Runnable()
				{
					public void run() 
					{
						Dashboard.openAchievements();
					}
				});
				
			}
			break;
			case 26: // open leaderboards
			{
				if(!isRunning)
				{
					return 0;
				}
				if(!OpenFeint.isUserLoggedIn())
				{
					return 0;
				}

				UnityPlayer.currentActivity.runOnUiThread(new Runnable()
				{
					public void run() 
					{
						Dashboard.openLeaderboards();
					}
				});
				
			}
			break;
			case 29: // open dashboard
			{
				if(!isRunning)
				{
					return 0;
				}
				if(!OpenFeint.isUserLoggedIn())
				{
					return 0;
				}

				UnityPlayer.currentActivity.runOnUiThread(new Runnable()
				{
					public void run() 
					{
						Dashboard.open();
					}
				});
				
			}
			break;
			case 27: // submit score to leaderboard
			{
				if(!isRunning)
				{
					return 0;
				}
				if(OpenFeint.isUserLoggedIn())
				{
					// Submitted from the calling thread, not posted to the UI thread; chars names
					// the leaderboard, and nothing is sent to native code when no user is logged
					// in.
					Score score = new Score(value);
					
					score.submitTo(new Leaderboard( new String(chars)), new Score.SubmitToCB()
					{
						@Override
						public void onSuccess(boolean newHighScore)
						{
							GluGServeCallback.javaToNativeOpenFeint(13, newHighScore ? 1 : 0, null);
						}
					});
				}
			}
			break;
			case 28: // update achievement progression
			{
				if(!isRunning)
				{
					return 0;
				}
				if(OpenFeint.isUserLoggedIn())
				{
					// chars names the achievement and value is the new progression; as with
					// scores, native code hears back only on success.
					Achievement achievement = new Achievement( new String(chars));
					
					achievement.updateProgression(value, new Achievement.UpdateProgressionCB()
					{
						@Override
						public void onSuccess(boolean newUnlock)
						{
							GluGServeCallback.javaToNativeOpenFeint(14, newUnlock ? 1 : 0, null);
						}
					});
				}
			}
			break;
        }

		return retval;
	}

	// --------------------------------------------------------------------------------------------------------------------------
	//
	// OpenFeint delegate overides
	//
	// --------------------------------------------------------------------------------------------------------------------------
	
	@Override
	public void onDashboardAppear()
	{
		GServeDebug.log("dashboard appear");
	}

	@Override
	public void onDashboardDisappear()
	{
		GServeDebug.log("dashboard dismissed");
		if(!isRunning)
		{
			return;
		}

		// Native code gets code 4 here with DIALOG_CANCELLED (2); a successful login sends code 4
		// with DIALOG_SUCCESS or LOGGED_IN, both equal to 1.
		if(!OpenFeint.isUserLoggedIn() && m_openFeintState == OPENFEINT_LOGIN_LOGGING_IN)
		{
			GServeDebug.log("user didn't login");
			m_openFeintState = OPENFEINT_LOGIN_LOGIN_FAILED;
			GluGServeCallback.javaToNativeOpenFeint(4, OPENFEINT_DIALOG_CANCELLED, null);
		}
	}
	
	@Override
	public void userLoggedIn(CurrentUser user)
	{
		GServeDebug.log("OF: User logged in...");
		// Sends the same three callbacks, in the same order, as event 1 when the user is already
		// logged in.
		m_openFeintState = OPENFEINT_LOGIN_LOGGED_IN;
		GluGServeCallback.javaToNativeOpenFeint(6, 0, 
												GluGServeUtil.stringToNativeByteArray(OpenFeint.getCurrentUser().userID()));
		GluGServeCallback.javaToNativeOpenFeint(8, 0, null, 
												new char[][] { GluGServeUtil.stringToNativeCharArray(OpenFeint.getCurrentUser().name) } );
		GluGServeCallback.javaToNativeOpenFeint(4, OPENFEINT_DIALOG_SUCCESS, null);
	}

    @Override
	public void userLoggedOut(User user)
	{
    	GServeDebug.log("OF: User logged out...");
    	GluGServeCallback.javaToNativeOpenFeint(12, 0, null);
	}
}
