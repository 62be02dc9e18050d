/*
 * Bridges native code running under the Unity player to the Facebook Android SDK. Native code
 * calls the static facebookEvent with a numeric event ID, and it dispatches to a method on the
 * single instance, often by posting it to the activity's UI thread. Results go back through
 * GluGServeCallback.javaToNativeFacebook. The instance holds the Facebook session object, a login
 * state in m_facebookState that the dialog listener callbacks branch on, and feed fields that
 * native code fills one event at a time before a submit event hands them to a Handler that opens
 * the publish dialog. User info and friend lists come from AsyncFacebookRunner requests, and
 * friend pictures are downloaded on worker threads and cached on disk.
 */
package com.nordanix.android;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.AsyncRequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own dialog listener, so every authorize and dialog call passes this object and the
 * outcome arrives in onComplete, onCancel, onError or onFacebookError.
 */
public class GluFBConnect implements Facebook.DialogListener {
  /**
   * Only the constructor reads this flag, and it just logs a reminder when the flag is true.
   */
  public static boolean FIVE_THOUSAND_FRIENDS_TEST = false;
  /**
   * Set by the constructor. facebookEvent dereferences it for every event, so an instance must be
   * built before native code sends its first event.
   */
  public static GluFBConnect instance = null;
  /**
   * Holds one of the CNGS_ constants, written by login, logout and each listener callback.
   */
  public static int m_connectionState = 0;
  /**
   * Holds one of the FACEBOOK_LOGIN_ constants. getUserInfo, loadFriends and both submit methods
   * refuse to run unless it is FACEBOOK_LOGIN_LOGGED_IN, and the listener callbacks choose their
   * result by its value.
   */
  public static int m_facebookState;

  public GluFBConnect()
  {
    if (FIVE_THOUSAND_FRIENDS_TEST)
      GServeDebug.log("Set FIVE_THOUSAND_FRIENDS_TEST to false.");

    instance = this;
    m_connectionState = CNGS_CONNECTION_IDLE;
    m_facebookState = FACEBOOK_LOGIN_LOGGED_OUT;
    // Bound to the looper of the constructing thread, so the rename and callback that picture
    // workers post here run on that thread rather than on the worker.
    msgQueue = new Handler(Looper.myLooper());
  }

  //temp creds stuff
  public static final String[] NGS_TEMP_FILES =
  {
    "Credentials.dat", "ActiveCred.dat",
    "Session.dat",
  };

  /*
   * Facebook states
   * 1. Logged in
   * 2. Logging in
   * 3. Logging Out
   * 4. Logged out
   * 5. Logged in failure
   * 6. Logging out failure
   * 7. Posting to wall
   */
  public static final int FACEBOOK_LOGIN_LOGGED_IN = 1;
  public static final int FACEBOOK_LOGIN_LOGGING_IN = 2;
  public static final int FACEBOOK_LOGIN_LOGGING_OUT = 3;
  public static final int FACEBOOK_LOGIN_LOGGED_OUT = 4;
  public static final int FACEBOOK_LOGIN_LOGIN_FAILED = 5;
  public static final int FACEBOOK_LOGIN_LOGOUT_FAILED = 6;
  public static final int FACEBOOK_LOGIN_POSTING_TO_WALL = 7;
  /**
   * Dialog result codes, sent as the argument of callback 5 when a wall post ends.
   */
  public static final int FACEBOOK_DIALOG_SUCCESS = 1;
  public static final int FACEBOOK_DIALOG_CANCELLED = 2;
  public static final int FACEBOOK_DIALOG_FAILURE = 3;

  /**
   * Values for m_connectionState.
   */
  public static final int CNGS_CONNECTION_IDLE = 0;
  public static final int CNGS_CONNECTION_CONNECTING = 1;
  public static final int CNGS_CONNECTION_COMPLETE = 2;
  public static final int CNGS_CONNECTION_FAIL = 3;
  public static final int CNSG_CONNECTION_CANCEL = 4;

  /**
   * Removes both cached extensions under the bare uid, which are the names
   * requestFriendPicsStartingWith renames its download to. This way a fresh picture never sits
   * beside a stale file with the other extension.
   */
  private void deleteSingleUserFile(String filePath, String uid)
  {
    File prevPic;
    prevPic = new File(filePath+uid+".png");
    prevPic.delete();
    prevPic = new File(filePath+uid+".jpg");
    prevPic.delete();
  }

  private void displayPostingToWallFailureModal() {
  }
  
  /**
   * Stays null until setAppID runs, so every call that touches the session requires event 7 first.
   */
  public Facebook m_facebook = null;

  //facebook message queue stuff
  private String m_facebookParam = null;
  private String m_appID = null;
  private String m_secretID = null;

  /**
   * Maps friend uid to name. loadFriends rebuilds it and requestFriendNameFromUID reads it.
   */
  public Hashtable<String, String> m_quickAccessFriendInfo = new Hashtable();
  /**
   * Non-null while a request is in flight. loadFriends and getUserInfo use it to allow only one
   * request of each kind, and each listener's wrapUp clears it.
   */
  private AsyncFacebookRunner m_loadFriendsRunner = null;
  private AsyncFacebookRunner m_getUserInfoRunner = null;

  /**
   * Single entry point for native code. Login, logout, user info and both feed dialogs are posted
   * to the UI thread; every other event runs at once on the calling thread. The char array is
   * turned into a String, and most events map a null array to a null String. Only event 23 can
   * return anything but 0.
   */
  static public int facebookEvent(int evID, int arg, byte[] p, char[] param)
  {
    if (evID == 1)
    {
      UnityPlayer.currentActivity.runOnUiThread(new Runnable()
      {
        public void run()
        {
          GluFBConnect.instance.login();
        }
      });
    }
    else if (evID == 2)
    {
      UnityPlayer.currentActivity.runOnUiThread(new Runnable()
      {
        public void run()
        {
          GluFBConnect.instance.logout();
        }
      });
    }
    /*
     * get credential info
     *      retVal 1 stands for ok, 0 stands for logged out
     */
    else
    if (evID == 23)
    {
      // Answered at once on the caller's thread: 1 when the session is valid, else 0.
      return instance.isSessionValid() ? 1 : 0;
    }
    /*
     * get user info
     */
    else if (evID == 3)
    {
      UnityPlayer.currentActivity.runOnUiThread(new Runnable()
      {
        public void run()
        {
          GluFBConnect.instance.getUserInfo();
        }
      });
    }
    else if (evID == 6)
    {
      // Not posted to the UI thread; the request is made on the caller's thread.
      GluFBConnect.instance.loadFriends();
    }
    /*
     * send feed
     */
    else if (evID == 4)
    {
      GluFBConnect.instance.m_facebookParam = new String(param);
      UnityPlayer.currentActivity.runOnUiThread(new Runnable()
      {
        public void run() {
          GluFBConnect.instance.sendFeed(GluFBConnect.instance.m_facebookParam);
        }
      });
    }
    else if (evID == 5)
    {
      GluFBConnect.instance.m_facebookParam = new String(param);
      UnityPlayer.currentActivity.runOnUiThread(new Runnable()
      {
        public void run()
        {
          GluFBConnect.instance.sendInvite(GluFBConnect.instance.m_facebookParam);
        }
      });
    }
    /*
     * set app id
     */
    else if (evID == 7)
    {
      instance.setAppID(new String(param));
    }
    else if (evID == 8)
    {
      // The picture size comes from m_nextImageSize, so event 21 must come before event 8 for a
      // size other than the current one.
      String uid = new String(param);
      instance.requestFriendPicsStartingWith(uid);
    }
    else if (evID == 9)
    {
      instance.freeAllFriendPics();
    }
    else if (evID == 10)
    {
      instance.queueFeedPrompt(param != null ? new String(param) : null);
    }
    else if (evID == 11)
    {
      instance.queueFeedHeader(param != null ? new String(param) : null);
    }
    else if (evID == 12)
    {
      instance.queueFeedBody(param != null ? new String(param) : null);
    }
    else if (evID == 24)
    {
      instance.queueFeedCaption(param != null ? new String(param) : null);
    }
    else if (evID == 13)
    {
      instance.submitQueuedFeed();
    }
    else if (evID == 14)
    {
      instance.queueFriendMessage(param != null ? new String(param) : null);
    }
    else if (evID == 15)
    {
      instance.queueFriendUID(param != null ? new String(param) : null);
    }
    else if (evID == 16)
    {
      instance.queueFriendLink(param != null ? new String(param) : null);
    }
    else if (evID == 17)
    {
      instance.queueFriendLinkText(param != null ? new String(param) : null);
    }
    else if (evID == 18)
    {
      instance.queueFriendImageURL(param != null ? new String(param) : null);
    }
    else if (evID == 19)
    {
      instance.submitQueuedFriendFeed();
    }
    else if (evID == 20)
    {
      instance.requestFriendNameFromUID(param != null ? new String(param) : null);
    }
    else if (evID == 21)
    {
      instance.setNextFriendRequestSize(param != null ? new String(param) : null);
    }
    else if (evID == 22)
    {
      instance.setSecretID(param != null ? new String(param) : null);
    }
    // Every event except 23 reports 0, including unknown IDs.
    return 0;
  }

  /**
   * Returns true when neither uid.png nor uid.jpg exists, or when any existing one was last
   * modified at or before the timeout.
   */
  private boolean shouldFileBeReplaced(String filePath, String uid, long timeout)
  {
    File prevPic = new File(filePath+uid+".png");
    File prevPic2 = new File(filePath+uid+".jpg");
    boolean bPngExists = prevPic.exists();
    boolean bJpgExists = prevPic2.exists();
    if (!bPngExists && !bJpgExists)
    {
      return true;
    }
    if (bPngExists && prevPic.lastModified() <= timeout)
    {
      return true;
    }
    if (bJpgExists && prevPic2.lastModified() <= timeout)
    {
      return true;
    }
    return false;
  }

  /**
   * Returns null when a download is needed: no file, or either existing file is at or before the
   * timeout. Otherwise it returns the extension of the fresh file, preferring .png. For example,
   * with only a jpg modified one day ago and a three-day cutoff, it returns ".jpg".
   */
  private String shouldFileBeReplacedIfNotGetExtension(String filePath, String uid, long timeout)
  {
    File prevPic = new File(filePath+uid+".png");
    File prevPic2 = new File(filePath+uid+".jpg");
    boolean bPngExists = prevPic.exists();
    boolean bJpgExists = prevPic2.exists();
    if (!bPngExists && !bJpgExists)
    {
      return null;
    }
    if (bPngExists && prevPic.lastModified() <= timeout)
    {
      return null;
    }
    if (bJpgExists && prevPic2.lastModified() <= timeout)
    {
      return null;
    }
    if (bPngExists)
    {
      return ".png";
    }
    else if (bJpgExists)
    {
      return ".jpg";
    }
    return ".wtf";//not good
  }

  /**
   * One pending picture request: the size string and the uid.
   */
  public static class FBItem
  {
    public FBItem(String size, String uid)
    {
      this.imageSize = size;
      this.imageUser = uid;
    }

    /**
     * Compares only imageUser, so requests for the same uid with different sizes count as
     * duplicates in m_friendRequestQueue.
     */
    public boolean equals(Object o) {
      if ((o instanceof FBItem))
      {
        FBItem theOther = (FBItem)o;
        if (theOther.imageUser == null ? this.imageUser == null : theOther.imageUser.equals(this.imageUser))
        {
          return true;
        }
      }
      return false;
    }

    public String imageSize = null;
    public String imageUser = null;
  }

    /**
     * Hands the whole picture save directory to GluGServeUtil.rmrf, the directory that
     * requestFriendPicsStartingWith writes into.
     */
    public void freeAllFriendPics()
    {
      GluGServeUtil.rmrf(new File(GluGServeUtil.getFacebookSaveDirectory()));
    }

    /**
     * Requests the signed-in user's profile asynchronously. On success it sends the uid as
     * callback 6, then the name as callback 8, then callback 4 with argument 1.
     */
    public void getUserInfo()
    {
      GServeDebug.log("Getting user info");
      if (m_facebookState != FACEBOOK_LOGIN_LOGGED_IN)
      {
        GServeDebug.log("Cannot get FB user info if not logged in.");
        return;
      }
      else if (m_getUserInfoRunner != null)
      {
        GServeDebug.log("Tried to run two FB get info runners at once.");
        return;
      }

      // The field is set before the request starts, so a second call made while this one runs hits
      // the guard above.
      m_getUserInfoRunner = new AsyncFacebookRunner(m_facebook);
      m_getUserInfoRunner.request("/me", new AsyncRequestListener() {

          public void onComplete(JSONObject me)
          {
            try
            {
              String uid = me.optString("id");
              String name = me.optString("name");
              GServeDebug.log("uid = " + uid + ", name = " + name);
              GluGServeCallback.javaToNativeFacebook(6, 0, GluGServeUtil.stringToNativeByteArray(uid));
              GluGServeCallback.javaToNativeFacebook(8, 0, null, new char[][] { GluGServeUtil.stringToNativeCharArray(name) });
              // Sent after uid and name, so native code has both when this event arrives. Callback
              // 4 also carries the failure codes for login attempts in the listener methods.
              GluGServeCallback.javaToNativeFacebook(4, 1, null);
              wrapUp(true);
            }
            catch (Exception ex)
            {
              GServeDebug.log("Exception while getting info", ex);
              wrapUp(false);
            }
          }

          // On failure it reports callback 4 with argument 3 and marks the login as failed. Either
          // way it clears the runner so a later call can start a new request.
          public void wrapUp(boolean success)
          {
            if (!success)
            {
              GluGServeCallback.javaToNativeFacebook(4, 3, null);
              GluFBConnect.m_facebookState = FACEBOOK_LOGIN_LOGIN_FAILED;
            }
            m_getUserInfoRunner = null;
          }
        });
    }

    /**
     * Clears only the stored app ID; m_facebook keeps whatever setAppID last built.
     */
    public void init()
    {
      m_appID = null;
    }

    /**
     * Delegates to the session object, so setAppID must have run.
     */
    public boolean isSessionValid()
    {
      return m_facebook.isSessionValid();
    }

    /**
     * Fetches the friend list asynchronously. On success it rebuilds m_quickAccessFriendInfo,
     * sorts friends by name and sends them as callback 9 with the count as argument. On any
     * exception it sends callback 9 with count 0 and a null array.
     */
    public void loadFriends()
    {
      GServeDebug.log("Getting friends");
      boolean hasAGoodFBState =  m_facebookState == FACEBOOK_LOGIN_LOGGED_IN;
      if (!hasAGoodFBState)
      {
        return;
      }
      else if (m_loadFriendsRunner != null)
      {
        GServeDebug.log("Tried to run more than one load friends at a time.");
        return;
      }
      m_loadFriendsRunner = new AsyncFacebookRunner(m_facebook);
      m_loadFriendsRunner.request("me/friends", new AsyncRequestListener()
      {
        public void onComplete(JSONObject friends)
        {
          try
          {
            JSONArray data = friends.getJSONArray("data");
            int len = data.length();
            // Two entries per friend, uid then name. With no friends the array is null and
            // callback 9 reports 0.
            char[][] names = len > 0 ? new char[len * 2][] : null;
            ArrayList groupNamesToUIDs = new ArrayList();
            // Cleared before refilling, so uids absent from this response stop resolving. A uid
            // that repeats keeps the last name seen.
            GluFBConnect.this.m_quickAccessFriendInfo.clear();
            for (int i = 0; i < len; i++)
            {
              JSONObject friend = data.getJSONObject(i);
              String uid = friend.getString("id");
              String name = friend.getString("name");
              GServeDebug.log("uid[" + i + "] = " + uid + ", name[" + i + "] = " + name);
              groupNamesToUIDs.add(new GluFBConnect.FriendInfo(uid, name));
              GluFBConnect.this.m_quickAccessFriendInfo.put(uid, name);
            }
            // Case-insensitive by name. Collections.sort is stable, so equal names keep the order
            // the response gave them.
            Collections.sort(groupNamesToUIDs, new Comparator<Object>()
            {
              public int compare(Object o1, Object o2) {
                GluFBConnect.FriendInfo fi1 = (GluFBConnect.FriendInfo)o1;
                GluFBConnect.FriendInfo fi2 = (GluFBConnect.FriendInfo)o2;
                return fi1.name.compareToIgnoreCase(fi2.name);
              } }
            );
            // Flattens the sorted list. For example, friends Bob(2), alice(1) become [1, alice, 2,
            // Bob].
            for (int i = 0; i < len; i++)
            {
              GluFBConnect.FriendInfo fi = (GluFBConnect.FriendInfo)groupNamesToUIDs.get(i);
              names[(i * 2 + 0)] = GluGServeUtil.stringToNativeCharArray(fi.uid);
              names[(i * 2 + 1)] = GluGServeUtil.stringToNativeCharArray(fi.name);
            }
            // The runner is cleared before the callback, so native code may call loadFriends again
            // from inside callback 9.
            wrapUp(true);
            GluGServeCallback.javaToNativeFacebook(9, len, null, names);
          }
          catch (Exception ex)
          {
            GServeDebug.log("(JSON?)Exception while parsing friends's names", ex);
            wrapUp(false);
          }
        }

        public void wrapUp(boolean success)
        {
          if (!success)
          {
            GluGServeCallback.javaToNativeFacebook(9, 0, null, null);
          }
          m_loadFriendsRunner = null;
        }
      } );
    }

    /**
     * Starts the authorize flow, whose result arrives in the listener callbacks.
     */
    public void login()
    {
      GServeDebug.log("FACEBOOK Login start");
      // The states are set before the app ID check and before authorize, because onComplete and
      // the error callbacks decide what happened by reading m_facebookState.
      m_connectionState = CNGS_CONNECTION_CONNECTING;
      m_facebookState = FACEBOOK_LOGIN_LOGGING_IN;
      if (m_appID == null)
      {
        GServeDebug.log("FB cannot login: APP ID not set. Aborting.");
        return;
      }
      m_facebook.authorize(UnityPlayer.currentActivity, this);
      GServeDebug.log("FACEBOOK Login called");
    }

    /**
     * Logs out through the session object and always ends with callback 12, argument 1.
     */
    public void logout()
    {
      m_connectionState = CNGS_CONNECTION_CONNECTING;
      m_facebookState = FACEBOOK_LOGIN_LOGGING_OUT;
      try
      {
        String response = m_facebook.logout(UnityPlayer.currentActivity);
        GServeDebug.log("Logged out with response: " + response);
      }
      catch (Exception ex)
      {
        GServeDebug.log("FB logout exception (probably harmless): " + ex);
      }
      // Reached whether logout returned or threw, since the exception is only logged.
      GluGServeCallback.javaToNativeFacebook(12, 1, null);
    }

    /**
     * A cancelled login reports callback 4 with argument 2, marks the login failed and deletes the
     * webview databases. A cancelled logout counts as logged out. A cancelled wall post returns to
     * logged in and reports FACEBOOK_DIALOG_CANCELLED.
     */
    public void onCancel()
    {
      m_connectionState = CNSG_CONNECTION_CANCEL;
      GServeDebug.log("FACEBOOK ~~onCancel");
      if (m_facebookState == FACEBOOK_LOGIN_LOGGING_IN)
      {
        GluGServeCallback.javaToNativeFacebook(4, 2, null);
        m_facebookState = FACEBOOK_LOGIN_LOGIN_FAILED;

        File fbDir = UnityPlayer.currentActivity.getCacheDir();
        // Both database paths come from the cache directory path by replacing "/cache". For
        // example, ".../app/cache" becomes ".../app/databases/webview.db". String.replace changes
        // every occurrence of "/cache" in the path.
        File webviewFile = new File(GluGServeUtil.filePathNoEnder(fbDir.getAbsolutePath()).replace("/cache", "/databases/webview.db"));
        File webviewCacheFile = new File(GluGServeUtil.filePathNoEnder(fbDir.getAbsolutePath()).replace("/cache", "/databases/webviewCache.db"));

        if (webviewFile.exists()) {
          webviewFile.delete();
        } else {
          GServeDebug.log("No webview DB to delete.");
        }

        if (webviewCacheFile.exists()) {
          webviewCacheFile.delete();
        } else {
          GServeDebug.log("No webview cache DB to delete.");
        }
      }
      else if (m_facebookState == FACEBOOK_LOGIN_LOGGING_OUT)
      {
        m_facebookState = FACEBOOK_LOGIN_LOGGED_OUT;
      }
      else if (m_facebookState == FACEBOOK_LOGIN_POSTING_TO_WALL)
      {
        m_facebookState = FACEBOOK_LOGIN_LOGGED_IN;
        GluGServeCallback.javaToNativeFacebook(5, FACEBOOK_DIALOG_CANCELLED, null);
      }
    }

    /**
     * On login it moves to logged in and chains straight into getUserInfo. getUserInfo's own state
     * check then passes, and native code learns of success from callback 4 there.
     */
    public void onComplete(Bundle values)
    {
      GServeDebug.log("facebook ~~onComplete");
      m_connectionState = CNGS_CONNECTION_COMPLETE;
      GServeDebug.log("facebook " + values.toString() + " empty? " + values.isEmpty());
      if (m_facebookState == FACEBOOK_LOGIN_LOGGING_IN)
      {
        m_facebookState = FACEBOOK_LOGIN_LOGGED_IN;
        GServeDebug.log("facebook ~~onComplete getting user info now");
        getUserInfo();
      }
      else if (m_facebookState == FACEBOOK_LOGIN_LOGGING_OUT)
      {
        m_facebookState = FACEBOOK_LOGIN_LOGGED_OUT;
      }
      else if (m_facebookState == FACEBOOK_LOGIN_POSTING_TO_WALL)
      {
        m_facebookState = FACEBOOK_LOGIN_LOGGED_IN;
        // A post counts as successful only when the bundle is non-empty, has no error_code and has
        // a post_id. For example, a bundle holding only post_id succeeds, and an empty bundle from
        // a closed dialog fails.
        boolean wasFeedSuccessful = (!values.isEmpty()) &&
              (!values.containsKey("error_code")) && (values.containsKey("post_id"));
        GluGServeCallback.javaToNativeFacebook(5, wasFeedSuccessful ? FACEBOOK_DIALOG_SUCCESS : FACEBOOK_DIALOG_FAILURE, null);
      }
    }

    /**
     * Mirrors onFacebookError, except that a failed login reports callback 4 with argument 5
     * instead of 3.
     */
    public void onError(DialogError e)
    {
      m_connectionState = CNGS_CONNECTION_FAIL;
      GServeDebug.log("facebook ~~onError");
      if (m_facebookState == FACEBOOK_LOGIN_LOGGING_IN)
      {
        // Argument 5 separates a dialog error from the SDK error case, which sends 3.
        GluGServeCallback.javaToNativeFacebook(4, 5, null);
        m_facebookState = FACEBOOK_LOGIN_LOGIN_FAILED;
      }
      else if (m_facebookState == FACEBOOK_LOGIN_LOGGING_OUT)
      {
        m_facebookState = FACEBOOK_LOGIN_LOGGED_OUT;
      }
      else if (m_facebookState == FACEBOOK_LOGIN_POSTING_TO_WALL)
      {
        displayPostingToWallFailureModal();
        m_facebookState = FACEBOOK_LOGIN_LOGGED_IN;
        GluGServeCallback.javaToNativeFacebook(5, FACEBOOK_DIALOG_FAILURE, null);
      }
    }

    /**
     * A failed login reports callback 4 with argument 3. A failed logout still counts as logged
     * out. A failed post returns to logged in and reports FACEBOOK_DIALOG_FAILURE.
     */
    public void onFacebookError(FacebookError e)
    {
      m_connectionState = CNGS_CONNECTION_FAIL;
      GServeDebug.log("facebook ~~onFacebookError");
      if (m_facebookState == FACEBOOK_LOGIN_LOGGING_IN)
      {
        GluGServeCallback.javaToNativeFacebook(4, 3, null);
        m_facebookState = FACEBOOK_LOGIN_LOGIN_FAILED;
      }
      else if (m_facebookState == FACEBOOK_LOGIN_LOGGING_OUT)
      {
        m_facebookState = FACEBOOK_LOGIN_LOGGED_OUT;
      }
      else if (m_facebookState == FACEBOOK_LOGIN_POSTING_TO_WALL) {
        displayPostingToWallFailureModal();
        GluGServeCallback.javaToNativeFacebook(5, FACEBOOK_DIALOG_FAILURE, null);
        m_facebookState = FACEBOOK_LOGIN_LOGGED_IN;
      }
    }

    /**
     * The queue setters only store values; nothing is sent until a submit method runs. The handler
     * nulls these fields after building each dialog, so each post must queue its fields again.
     */
    public void queueFeedBody(String body) {
      this.m_body = body;
    }

    public void queueFeedCaption(String caption) {
      this.m_feedCaption = caption;
    }

    public void queueFeedHeader(String header) {
      this.m_header = header;
    }

    public void queueFeedPrompt(String prompt) {
      this.m_prompt = prompt;
    }

    public void queueFriendImageURL(String friendURL)
    {
      this.m_friendLinkImageURL = friendURL;
    }

    public void queueFriendLink(String friendLink) {
      this.m_friendLink = friendLink;
    }

    public void queueFriendLinkText(String friendLinkText) {
      this.m_friendLinkText = friendLinkText;
    }

    public void queueFriendMessage(String message)
    {
      this.m_friendMessage = message;
    }

    public void queueFriendUID(String uid)
    {
      this.m_friendUID = uid;
    }

    /**
     * Answers synchronously with callback 10. The payload is null when the uid was not in the last
     * loaded friend list, otherwise the name as UTF-8.
     */
    public void requestFriendNameFromUID(String uid)
    {
      String friendName = this.m_quickAccessFriendInfo.get(uid);
      GluGServeCallback.javaToNativeFacebook(10, 0, friendName == null ? null : GluGServeUtil.utf16ToUtf8(friendName, true));
    }

    /**
     * Downloads one friend picture in the background unless a fresh copy is cached. Each request,
     * including a rejected download, ends with callback 11 posted to msgQueue.
     */
    public void requestFriendPicsStartingWith(final String uid)
    {
      // Up to 11 requests can be pending; a request made once 11 are queued is silently dropped
      // with no callback.
      if (this.m_friendRequestQueue.size() > 10) {
        return;
      }
      final FBItem fbItem = new FBItem(this.m_nextImageSize, uid);
      // Because FBItem.equals ignores size, a pending uid blocks a request for the same uid at
      // another size.
      if (this.m_friendRequestQueue.contains(fbItem)) {
        return;
      }
      this.m_friendRequestQueue.addElement(fbItem);
      // A new thread per request. m_friendRequestQueue is a Vector, so the worker's removeElement
      // and the caller's size and contains calls are synchronized.
      Thread loadOtherFriendThread = new Thread(
        new Runnable() {
          public void run() {
            if (UnityPlayer.currentActivity == null) {
              return;
            }
            String filePath = GluGServeUtil.filePathWithEnder(GluGServeUtil.getFacebookSaveDirectory());//Directory, not filename.
            // 259200000 ms is 3 × 24 × 3600 × 1000, so files older than three days are fetched
            // again.
            final long threeDaysAgo = System.currentTimeMillis() - 259200000L;
            String uid = fbItem.imageUser;
            String size = fbItem.imageSize;
            String filename = uid+"_"+size;
            // The cache check uses the size-specific name uid_size. A hit skips the download and
            // goes straight to the rename.
            String extension = GluFBConnect.this.shouldFileBeReplacedIfNotGetExtension(filePath, filename, threeDaysAgo);
            final File fileForNative;
            final File sourceFile;
            if (extension == null) {
              // Up to five attempts with a five-second sleep after each failure, so a dead link
              // holds this thread for about 25 seconds. A body shorter than four bytes counts as a
              // failure.
              for (int tries = 5; tries > 0; tries--) {
                String attempt = "http://graph.facebook.com/"+uid+"/picture?type="+size;
                GServeDebug.log("Checking URL: "+attempt);
                byte[] profilePic = GluGServeUtil.getByteArrayContentsFromURL(attempt, false);
                if ((profilePic != null) && (profilePic.length >= 4)) {
                  File requestedPic;
                  // The MIME type is read from the downloaded bytes, which is why at least four
                  // bytes are required.
                  int mimeType = GluGServeUtil.getMIMEType(profilePic);
                  //Anything other than PNG or JPG is saved as .png.
                  if ((mimeType == GluGServeUtil.MIME_TYPE_JPEG) || (mimeType == GluGServeUtil.MIME_TYPE_PNG)) {
                    extension = GluGServeUtil.mimeTypeToExtension(mimeType);
                    requestedPic = new File(filePath+filename+extension);
                  }
                  else {
                    extension = ".png";
                    requestedPic = new File(filePath+filename+extension);
                  }
                  if (requestedPic != null) {
                    try {
                      // Clears the bare-uid files first, so after the rename only one extension
                      // exists for this uid.
                      GluFBConnect.this.deleteSingleUserFile(filePath, uid);
                      try (FileOutputStream pic = new FileOutputStream(requestedPic)) {
                        GluGServeUtil.writeByteArray(pic, profilePic);
                      }
                      GServeDebug.log("Successfully changed: "+requestedPic.getAbsolutePath());
                    }
                    catch (Exception ex) {
                      GServeDebug.log("Failed to save file for some reason.");
                    }
                  }
                  // Ends the loop after the first usable download, even if saving it threw.
                  tries = 0;//done getting
                }
                else {
                  GServeDebug.log("Failed, will retry in 5sec: "+attempt);
                  GluGServeUtil.sleep(5000L);
                }
              }
            }
            //Move the size-specific picture to the name native code reads.
            fileForNative = new File(filePath+uid+extension);
            sourceFile = new File(filePath+filename+extension);

            // Removed before the rename is posted, so a new request for this uid may start while
            // the rename is still pending.
            GluFBConnect.this.m_friendRequestQueue.removeElement(fbItem);
            
            final String finalExtension = extension;
            GluFBConnect.this.msgQueue.post(new Runnable() {
            public void run() {
              // If all five attempts failed, the extension is still null: the rename is skipped
              // but callback 11 is still sent.
              if (finalExtension != null) {
                sourceFile.renameTo(fileForNative);
              }
              GluGServeCallback.javaToNativeFacebook(11, 0, null);
            }
          });
        }
      }
      );
      loadOtherFriendThread.start();
    }

    /**
     * Opens the stream.publish dialog with the text as message. The result comes back through the
     * listener, but m_facebookState is not moved to posting here.
     */
    public void sendFeed(String prompt)
    {
      GServeDebug.log("GluFBConnect.sendFeed: " + prompt);
      Bundle params = new Bundle();
      params.putString("message", prompt);
      m_facebook.dialog(UnityPlayer.currentActivity, "stream.publish", params, this);
    }

    /**
     * Expects "message~uid" and splits at the first tilde. For example, "Hi~123" gives message
     * "Hi" and uid "123". Without a tilde it only logs, with no dialog and no callback.
     */
    public void sendInvite(String params)
    {
      GServeDebug.log("GluFBConnect.sendInvite: " + params);
      int uidIndex = params.indexOf('~');
      if (uidIndex == -1)
      {
        GServeDebug.log("Facebook error: Cannot parse invite feed.");
      }
      else {
        Bundle invite = new Bundle();
        invite.putString("message", params.substring(0, uidIndex));
        invite.putString("uid", params.substring(uidIndex + 1));
        m_facebook.dialog(UnityPlayer.currentActivity, "stream.publish", invite, this);
      }
    }

    /**
     * Builds a new session object on every call, replacing any previous one along with its
     * session.
     */
    public void setAppID(String appID)
    {
      GServeDebug.log("set App ID(Java): " + appID);
      m_appID = appID;
      m_facebook = new Facebook(m_appID);
    }

    /**
     * Stored for the next event 8; it becomes the type query value and part of the cached file
     * name.
     */
    public void setNextFriendRequestSize(String size)
    {
      this.m_nextImageSize = size;
    }

    public void setSecretID(String secretID)
    {
      this.m_secretID = secretID;
    }

    /**
     * Only checks the login state here. The dialog is built on the handler's thread from whatever
     * fields are queued at that moment.
     */
    public void submitQueuedFeed()
    {
      if (m_facebookState != FACEBOOK_LOGIN_LOGGED_IN)
      {
        GServeDebug.log("submitQueuedFeed() called while not logged in.");
        return;
      }
      m_viewManipulationHandler.sendEmptyMessage(MESSAGE_SUBMIT_QUEUED_FEED);
    }

    /**
     * Needs a message and a target uid. Optional link, link text and image may be left unset.
     */
    public void submitQueuedFriendFeed()
    {
      if ((m_friendMessage == null) || (m_friendUID == null))
      {
        GServeDebug.log("submitQueuedFriendFeed() with null message or uid...");
        return;
      }
      if (m_facebookState != FACEBOOK_LOGIN_LOGGED_IN)
      {
        GServeDebug.log("submitQueuedFriendFeed() called while not logged in.");
        return;
      }
      GServeDebug.log("GluFBConnect.submitQueuedFriendFeed: " + m_friendMessage);
      // Empty strings become null, so the handler falls back to the store page link and empty
      // text.
      if ((this.m_friendLink != null) && (this.m_friendLink.equals("")))
        this.m_friendLink = null;
      if ((this.m_friendLinkText != null) && (this.m_friendLinkText.equals("")))
        this.m_friendLinkText = null;
      if ((this.m_friendLinkImageURL != null) && (this.m_friendLinkImageURL.equals("")))
        this.m_friendLinkImageURL = null;
      m_viewManipulationHandler.sendEmptyMessage(MESSAGE_SUBMIT_QUEUED_FRIEND_MESSAGE);
    }

    /**
     * Pairs a uid with its name so loadFriends can sort by name while keeping the uid attached.
     */
    class FriendInfo
    {
      String uid;
      String name;

      FriendInfo(String uid, String name)
      {
        this.uid = uid;
        this.name = name;
      }
    }

    public String m_prompt = null;
    public String m_header = null;
    public String m_body = null;
    public String m_feedCaption = null;
    public String m_friendMessage = null;
    public String m_friendUID = null;
    public String m_friendLink = null;
    public String m_friendLinkText = null;
    public String m_friendLinkImageURL = null;
    /**
     * Message codes for m_viewManipulationHandler.
     */
    private static final int MESSAGE_SUBMIT_QUEUED_FEED = 1;
    private static final int MESSAGE_SUBMIT_QUEUED_FRIEND_MESSAGE = 2;
    /**
     * The no-argument Handler binds to the looper of the thread that builds this object, so both
     * submit paths open their dialogs on that thread.
     */
    private Handler m_viewManipulationHandler = new Handler()
    {
      public void handleMessage(Message message) {
        if (message.what == MESSAGE_SUBMIT_QUEUED_FEED) {
          // Set before the dialog opens so the listener reports the outcome as a post result
          // through callback 5.
          GluFBConnect.m_facebookState = FACEBOOK_LOGIN_POSTING_TO_WALL;
          Bundle feedArgs = new Bundle();
          feedArgs.putString("user_message_prompt", GluFBConnect.this.m_prompt);
          feedArgs.putString("name", GluFBConnect.this.m_header);
          feedArgs.putString("caption", GluFBConnect.this.m_feedCaption);
          feedArgs.putString("description", GluFBConnect.this.m_body);
          GServeDebug.log("m_header=" + GluGServeUtil.safeString(GluFBConnect.this.m_header) + "\nm_prompt=" + GluGServeUtil.safeString(GluFBConnect.this.m_prompt) + "\nm_body=" + GluGServeUtil.safeString(GluFBConnect.this.m_body) + "\nm_feedCaption=" + GluGServeUtil.safeString(GluFBConnect.this.m_feedCaption));
          // Cleared after the bundle is built, so the next feed starts empty. Any field never
          // queued goes into the bundle as null.
          GluFBConnect.this.m_prompt = GluFBConnect.this.m_header = GluFBConnect.this.m_body = GluFBConnect.this.m_feedCaption = null;
          GluFBConnect.this.m_facebook.dialog(UnityPlayer.currentActivity, "stream.publish", feedArgs, GluFBConnect.instance);
        }
        else if (message.what == MESSAGE_SUBMIT_QUEUED_FRIEND_MESSAGE) {
          GluFBConnect.m_facebookState = FACEBOOK_LOGIN_POSTING_TO_WALL;
          // Builds the store page address from the package name. It is used as the fallback href
          // for both the image and the action link.
          String MARKET_URL = "https://market.android.com/details?id=" + UnityPlayer.currentActivity.getPackageName();
          GServeDebug.log("MARKET_URL=" + MARKET_URL);
          MixedHash attachment = new MixedHash();
          MixedHash media = new MixedHash();
          media.putString("type", "image");
          // A single image media item. Its src is empty when no image URL was queued.
          media.putString("src", GluFBConnect.this.m_friendLinkImageURL == null ? "" : GluFBConnect.this.m_friendLinkImageURL);
          media.putString("href", GluFBConnect.this.m_friendLink == null ? MARKET_URL : GluFBConnect.this.m_friendLink);
          Vector mediaVec = new Vector();
          mediaVec.addElement(media);
          attachment.putMixedHashVector("media", mediaVec);
          MixedHash actionLinks = new MixedHash();
          actionLinks.putString("text", GluFBConnect.this.m_friendLinkText == null ? "" : GluFBConnect.this.m_friendLinkText);
          actionLinks.putString("href", GluFBConnect.this.m_friendLink == null ? MARKET_URL : GluFBConnect.this.m_friendLink);
          Bundle params = new Bundle();
          params.putString("message", GluFBConnect.this.m_friendMessage);
          params.putString("target_id", GluFBConnect.this.m_friendUID);
          params.putString("action_links", GluGServeUtil.parseMixedHashAsJSON(actionLinks));
          params.putString("attachment", GluGServeUtil.parseMixedHashAsJSON(attachment));
          GServeDebug.log("action_links: " + params.getString("action_links"));
          GServeDebug.log("attachment: " + params.getString("attachment"));
          // Cleared before the dialog opens, so the next friend post must queue its fields again.
          GluFBConnect.this.m_friendMessage = null;
          GluFBConnect.this.m_friendUID = null;
          GluFBConnect.this.m_friendLink = null;
          GluFBConnect.this.m_friendLinkText = null;
          GluFBConnect.this.m_friendLinkImageURL = null;
          GluFBConnect.this.m_facebook.dialog(UnityPlayer.currentActivity, "stream.publish", params, GluFBConnect.instance);
        }
      }
    };
    /**
     * Pending picture requests, checked against the 11-entry cap and for duplicate uids.
     */
    public Vector<FBItem> m_friendRequestQueue = new Vector();
    /**
     * Defaults to "small" until event 21 sets another size.
     */
    public String m_nextImageSize = "small";
    private final Handler msgQueue;
}
