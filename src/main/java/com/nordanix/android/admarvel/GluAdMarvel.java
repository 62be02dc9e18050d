/*
 * Wraps one AdMarvel banner view for an activity, keeping its layout, targeting data and refresh
 * state in static fields that every instance shares. The constructor gathers a device id for
 * targeting, then blocks until the UI thread has built the view and its container. A caller drives
 * the state machine: showAd and hideAd set whether the banner should show, and tick counts elapsed
 * milliseconds down while a refresh is pending. The library callbacks onReceiveAd and
 * onFailedToReceiveAd report results. Each of these runs updateBannerState, which picks the next
 * refresh delay, issues a request once the delay has run out, and posts show or hide work to the
 * UI thread.
 */
package com.nordanix.android.admarvel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.admarvel.android.ads.AdMarvelView;
import com.admarvel.android.ads.Utils;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * Registered as the view's own listener in createAdMarvelView, so the same object receives the
 * load and failure callbacks that advance the banner state.
 */
public class GluAdMarvel implements AdMarvelView.AdMarvelViewListener
{
    // Banner position
    private static final int ADMARVEL_POSITION_TOPLEFT = 0;
    private static final int ADMARVEL_POSITION_TOP = 1;
    private static final int ADMARVEL_POSITION_TOPRIGHT = 2;
    private static final int ADMARVEL_POSITION_MIDDLELEFT = 3;
    private static final int ADMARVEL_POSITION_MIDDLE = 4;
    private static final int ADMARVEL_POSITION_MIDDLERIGHT = 5;
    private static final int ADMARVEL_POSITION_BOTTOMLEFT = 6;
    private static final int ADMARVEL_POSITION_BOTTOM = 7;
    private static final int ADMARVEL_POSITION_BOTTOMRIGHT = 8;
    private static final int ADMARVEL_POSITION_FULLSCREEN = 9;
    
    private static final String TAG = "GluAdMarvel";
    private static final int ADMARVEL_BACKGROUND_COLOR = Color.TRANSPARENT;
    private static final int ADMARVEL_TEXT_BACKGROUND_COLOR = 7499117;
    private static final int ADMARVEL_TEXT_BORDER_COLOR = Color.TRANSPARENT;
    private static final int ADMARVEL_TEXT_FONT_COLOR = Color.TRANSPARENT;

    // AdMarvel partner ID
    private static final String ADMARVEL_PARTNER_ID = "YOUR_ADMARVEL_PARTNER_ID";

    // Minimum image resolution allow before switching to a larger image
    public static final int MINIMUM_REASONABLE_WVGA_DIMENSION = 480;
    /**
     * The DVGA value is the tablet threshold: createAdMarvelView treats a screen whose shorter
     * side is at least 600 pixels as tablet-sized.
     */
    public static final int MINIMUM_REASONABLE_DVGA_DIMENSION = 600;
    public static final int MINIMUM_REASONABLE_QXGA_DIMENSION = 1280;

    /**
     * Delays in milliseconds, counted down by tick: 15000 after a shown ad on Wi-Fi or WiMAX,
     * 30000 on other networks, and 15000 before retrying a failed request.
     */
    private static final int ADMARVEL_REFRESH_TIMER_FREQ = 15000;
    private static final int ADMARVEL_REFRESH_TIMER_RARE = 30000;
    private static final int ADMARVEL_RETRY_TIMER = 15000;
    /**
     * UNKNOWN is set right after a request is issued, and tick ignores it until a callback sets
     * LOADED or FAILED; only WAIT_REFRESH lets the timer run.
     */
    private static final int ADMARVEL_STATE_UNKNOWN = 0;
    private static final int ADMARVEL_STATE_LOADED = 1;
    private static final int ADMARVEL_STATE_FAILED = 2;
    private static final int ADMARVEL_STATE_WAIT_REFRESH = 3;

    /**
     * Read and written under synchronized(this) by the constructor's poll and by
     * createAdMarvelView; it only signals that view creation finished, whether or not it
     * succeeded.
     */
    private static boolean isInitialized = false; 
    /**
     * Created on the UI thread in createAdMarvelView; stays null if creation throws before
     * assignment, which prefetchBanner checks.
     */
    private static AdMarvelView m_view = null;
    private static LinearLayout m_linearLayout = null;

    private static Activity m_activity = null;
    private static String m_smallBannerID = null;
    private static String m_largeBannerID = null;
    private static boolean m_isTabletSize = false; 
    /**
     * Set by showAd and hideAd; updateBannerState shows or hides the views from it and schedules a
     * refresh of a loaded ad only while it is true.
     */
    private static boolean m_showBanner = false;
    private static int m_bannerState = ADMARVEL_STATE_WAIT_REFRESH; // do not display, wait for refresh
    /**
     * Milliseconds left until the next request; any negative value means the delay has expired.
     */
    private static int m_refreshTimer = ADMARVEL_REFRESH_TIMER_FREQ;
    /**
     * Pixel offsets from showAd; both equal to -1 selects placement by m_bannerPos instead.
     */
    private static int m_bannerX = 0;
    private static int m_bannerY = 0;
    private static int m_bannerPos = 0;
    /**
     * Targeting values sent with every request; holds IMEI_ID only when a device id was found.
     */
    private static HashMap<String, String> m_targetParams = null;

    /**
     * Banner ids are kept as decimal strings because requestNewAd receives them as strings. The
     * constructor returns only after createAdMarvelView has run on the UI thread.
     */
    public GluAdMarvel(Activity rootActivity, int smallBannerID, int largeBannerID) throws InterruptedException
    {
        Log.d(TAG, "init");
        m_activity = rootActivity; 
        m_smallBannerID = Integer.toString(smallBannerID);
        m_largeBannerID = Integer.toString(largeBannerID);
        m_showBanner = false;
        m_bannerState = ADMARVEL_STATE_WAIT_REFRESH; // do not display, wait for refresh
        m_refreshTimer = -100; // already expired: request an ad on the next state update
        m_targetParams = new HashMap<String, String>();
        
        String rawIMEIString = null;

// Get unique device id of Phone Device
        if (rawIMEIString == null)
        {
            Log.d(TAG, "Trying to get unique device id...");
            // The telephony id comes first; the hardware serial is the fallback when the telephony
            // service is absent or returns null.
            final TelephonyManager telephonyManager = ((TelephonyManager)m_activity.getSystemService(Context.TELEPHONY_SERVICE));

            if (telephonyManager != null)
            {
                rawIMEIString = telephonyManager.getDeviceId();
            }
        }
        
        if (rawIMEIString == null)
        {
            Log.d(TAG, "Trying to get hardware serial number...");

            try
            {
                // Reading Build.SERIAL by reflection means a platform without that field fails
                // inside this try, and the catch swallows any Throwable, leaving the id null.
                Class<?> c = Class.forName("android.os.Build");
                final Field field = c.getField("SERIAL");
                rawIMEIString = (String)field.get(null);
            }
            catch(Throwable e)
            {
            }
        }        

        if (rawIMEIString != null)
        {
            // Lower-casing makes the same id always produce one value, both in the log and in the
            // targeting map.
            Log.d(TAG, "Use following device id: " + rawIMEIString.toLowerCase());
            m_targetParams.put("IMEI_ID", rawIMEIString.toLowerCase());
        }
        else
        {
            Log.d(TAG, "Couldn't get device id, IMEI_ID hasn't been assigned");
        }        
                
        // Biased to top-left
        m_bannerX = 0;
        // These defaults are replaced by the first showAd call; until then m_showBanner is false
        // and the banner is never made visible.
        m_bannerY = 0;
        m_bannerPos = ADMARVEL_POSITION_TOPLEFT;

        synchronized (this) 
        { 
            // The flag is static, so it is reset under the lock the poll uses; otherwise a value
            // left true by an earlier instance would end the wait before this view exists.
            isInitialized = false;
        }

        // Views must be built on the UI thread. If the constructor itself runs there,
        // Activity.runOnUiThread runs the task at once and the first poll already sees the flag
        // set.
        Runnable task = new Runnable() { public void run() { createAdMarvelView(); } };
        m_activity.runOnUiThread(task);

        boolean done = false, interrupted = false;

        try 
        {
            // Polls every 10 ms. An interrupt does not end the wait; it is recorded, and the
            // finally block restores the thread's interrupt status once the view exists.
            while (!done)
            {
                synchronized (this) 
                { 
                    if (isInitialized)
                    {
                        done = true;
                    }
                }
                try 
                {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Log.d(TAG,"GluAdMarvel caught InterruptedException: " + e.getMessage());
                    interrupted = true;
                }
            }
        }
        finally 
        {
            if (interrupted)
                Thread.currentThread().interrupt();
        }
    }


    /**
     * Does nothing unless showAd asked for the banner. The posted task reads the position fields
     * when it runs, so a later showAd before it runs changes where the banner lands.
     */
    private void displayBanner()
    {
        if (m_showBanner)
        {
            Runnable task = new Runnable() 
            { 
                public void run() 
                { 
                    // For example, showAd(7, -1, -1) gives BOTTOM|CENTER with zero padding. A pos
                    // outside 0–9 matches no case, so the earlier gravity stays and only the
                    // padding is reset.
                    if ((m_bannerX == -1) && (m_bannerY == -1))
                    {
                        switch (m_bannerPos)
                        {
                            case ADMARVEL_POSITION_TOPLEFT:
                                m_linearLayout.setGravity(Gravity.TOP | Gravity.LEFT);
                                break;

                            case ADMARVEL_POSITION_TOP:
                                m_linearLayout.setGravity(Gravity.TOP | Gravity.CENTER);
                                break;

                            case ADMARVEL_POSITION_TOPRIGHT:
                                m_linearLayout.setGravity(Gravity.TOP | Gravity.RIGHT);
                                break;

                            case ADMARVEL_POSITION_MIDDLELEFT:
                                m_linearLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                                break;

                            case ADMARVEL_POSITION_MIDDLE:
                                m_linearLayout.setGravity(Gravity.CENTER);
                                break;

                            case ADMARVEL_POSITION_MIDDLERIGHT:
                                m_linearLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                                break;

                            case ADMARVEL_POSITION_BOTTOMLEFT:
                                m_linearLayout.setGravity(Gravity.BOTTOM | Gravity.LEFT);
                                break;

                            case ADMARVEL_POSITION_BOTTOM:
                                m_linearLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER);
                                break;

                            case ADMARVEL_POSITION_BOTTOMRIGHT:
                                m_linearLayout.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
                                break;

                            case ADMARVEL_POSITION_FULLSCREEN:
                                m_linearLayout.setGravity(Gravity.FILL);
                                break;
                        }

                        m_linearLayout.setPadding(0, 0, 0, 0);
                    }
                    else 
                    {
	                    // Explicit coordinates become container padding. For example, showAd(0,
	                    // 20, 50) places the ad 20 px from the container's left edge and 50 px
	                    // from its top.
	                    m_linearLayout.setGravity(Gravity.TOP | Gravity.LEFT);
	                    m_linearLayout.setPadding(m_bannerX, m_bannerY, 0, 0);
                    }

                    Log.d(TAG, "displayBanner(" + m_bannerX + ", " + m_bannerY + ")");
                    // Both views start INVISIBLE in createAdMarvelView, so both must be switched
                    // on.
                    m_view.setVisibility(android.view.View.VISIBLE);
                    m_linearLayout.setVisibility(android.view.View.VISIBLE);
                } 
            };

            m_activity.runOnUiThread(task);
        }
    }


    /**
     * Unlike displayBanner, this posts its task on every call, so each update while the banner is
     * hidden hides both views again on the UI thread.
     */
    private void hideBanner()
    {
        Log.d(TAG, "hideBanner");
        Runnable task = new Runnable() { public void run() { m_view.setVisibility(android.view.View.INVISIBLE); m_linearLayout.setVisibility(android.view.View.INVISIBLE);} };
        m_activity.runOnUiThread(task);
    }


    /**
     * Uses the large banner id when the screen was judged tablet-sized, else the small one. With
     * m_view null no request is sent, yet updateBannerState still moves the state to UNKNOWN.
     */
    private void prefetchBanner()
    {
        Log.d(TAG, "prefetchBanner" );
        if (m_view != null)
        {
            m_view.requestNewAd(m_targetParams, ADMARVEL_PARTNER_ID, m_isTabletSize ? GluAdMarvel.m_largeBannerID : GluAdMarvel.m_smallBannerID);
        }
    }


    /**
     * The steps run in order so that one call can chain them. A shown loaded ad, or a failure,
     * moves to WAIT_REFRESH with a fresh delay. A WAIT_REFRESH whose timer is already negative
     * issues the request. After the constructor the timer is -100, so the first call requests an
     * ad at once.
     */
    private void updateBannerState()
    {
        Log.d(TAG, "updateBannerState(" + m_showBanner + ", " + m_bannerState + ")");
        
        // A loaded ad while the banner is hidden stays LOADED, and tick ignores that state, so no
        // refresh is scheduled until showAd calls here again.
        if ((m_bannerState == ADMARVEL_STATE_LOADED) && (m_showBanner))
        {
            m_bannerState = ADMARVEL_STATE_WAIT_REFRESH; // wait-for-refresh
            // check for Network Connection
            try
            {
                final ConnectivityManager connectivityManager = ((ConnectivityManager)m_activity.getSystemService(Context.CONNECTIVITY_SERVICE));
                if (connectivityManager != null)
                {
                    NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    NetworkInfo wiMaxNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
                    // A Wi-Fi or WiMAX connection selects 15000 ms. Any other network, a missing
                    // manager or any exception thrown in this block selects 30000 ms.
                    if (wifiNetworkInfo.isConnected() || wiMaxNetworkInfo.isConnected())
                    {
                        Log.d(TAG, "Detected Wi-Fi class network");
                        m_refreshTimer = ADMARVEL_REFRESH_TIMER_FREQ;
                    }
                    else
                    {
                        Log.d(TAG, "No Wi-Fi class network found");
                        m_refreshTimer = ADMARVEL_REFRESH_TIMER_RARE;
                    }
                }
                else
                {
                    Log.d(TAG, "ConnectivityManager not found. Means no Wi-Fi");
                    m_refreshTimer = ADMARVEL_REFRESH_TIMER_RARE;
                }
            } 
            catch (Exception e) 
            {
                Log.d(TAG, "Caught exception: " + e.getMessage() + ". Means no Wi-Fi");
                m_refreshTimer = ADMARVEL_REFRESH_TIMER_RARE;
            } 
        }

        if (m_bannerState == ADMARVEL_STATE_FAILED)
        {
            m_bannerState = ADMARVEL_STATE_WAIT_REFRESH;
            // The retry delay is positive, so the check below does not request at once; tick
            // issues the request after 15000 ms more have elapsed.
            m_refreshTimer = ADMARVEL_RETRY_TIMER;
        }
        
        if (m_bannerState == ADMARVEL_STATE_WAIT_REFRESH) 
        {
            // Only an expired timer triggers a request; a delay just set above waits for tick to
            // run it down.
            if (m_refreshTimer < 0)
            {
                prefetchBanner();
                m_bannerState = ADMARVEL_STATE_UNKNOWN;
            }
        }

        // Visibility follows m_showBanner whatever the load state, so showAd makes the view
        // visible even before any ad has arrived.
        if (!m_showBanner)
        {
            hideBanner();
        }
        else
        {
            displayBanner();
        }
    }




// The following is the list of callback functions  =====================================================================
    public void onReceiveAd(AdMarvelView adView) 
    {
        // When the banner is shown, this starts the 15000 or 30000 ms countdown to the next
        // request.
        Log.d(TAG, "onReceiveAd");
        m_bannerState = ADMARVEL_STATE_LOADED;
        updateBannerState();
    }

    public void onFailedToReceiveAd(AdMarvelView adView, int errorCode, Utils.ErrorReason er) 
    {
        Log.d(TAG, "onFailedToReceiveAd");
        // The error code and reason are not used; every failure gets the same 15000 ms retry.
        m_bannerState = ADMARVEL_STATE_FAILED;
        updateBannerState();
    }
    
    /**
     * This and the callbacks below only log; clicks, expansion, closing and request notices leave
     * the banner state unchanged.
     */
    public void onClickAd(AdMarvelView adView, String url)
    {
        Log.d(TAG, "onClickAd");
    }

    public void onClose() 
    {
        Log.d(TAG, "onClose");
    }

    public void onExpand() 
    {
        Log.d(TAG, "onExpand");
    }

    public void onRequestAd(AdMarvelView adView) 
    {
        Log.d(TAG, "onRequestAd");
    }     
    

    /**
     * Posted to the UI thread by the constructor. It sets isInitialized even after an exception,
     * so the constructor's wait always ends, though m_view or m_linearLayout may then be null.
     */
    public void createAdMarvelView() 
    {
        Log.d(TAG, "createAdMarvelView");
        
        try
        {
            WindowManager wm = (WindowManager)m_activity.getSystemService(Context.WINDOW_SERVICE);
            int adWidth = wm.getDefaultDisplay().getWidth();
            int adHeight = wm.getDefaultDisplay().getHeight();
            // When a focused view exists, its height replaces the display height, so the container
            // matches that view rather than the whole display.
            if (m_activity.getCurrentFocus() != null)
            {
                adHeight = m_activity.getCurrentFocus().getHeight();
            }
            
            // For example, an 800 x 1280 display gives min 800 >= 600, so it is tablet-sized,
            // while 480 x 800 gives min 480, so it is not.
            m_isTabletSize = (Math.min(adWidth, adHeight) >= MINIMUM_REASONABLE_DVGA_DIMENSION);
            // The container width becomes 640 on tablet-sized screens and 480 otherwise, whatever
            // the real width; the height is kept.
            adWidth = (m_isTabletSize ? 640 : MINIMUM_REASONABLE_WVGA_DIMENSION);
            Log.d(TAG, "Screen dimensions: " + adWidth + " x " + adHeight + "; isTabletSize - " + m_isTabletSize);

            // Now Initialize the AdMarvelView
            m_view = new AdMarvelView(m_activity);

            Log.d(TAG, "AdMarvelView created - " + m_view);
            m_view.setAdMarvelBackgroundColor(ADMARVEL_BACKGROUND_COLOR);
            m_view.setTextBackgroundColor(ADMARVEL_TEXT_BACKGROUND_COLOR);
            m_view.setTextBorderColor(ADMARVEL_TEXT_BORDER_COLOR);
            m_view.setTextFontColor(ADMARVEL_TEXT_FONT_COLOR);
            m_view.setListener(this);
            m_view.setVisibility(android.view.View.INVISIBLE);

            m_linearLayout = new LinearLayout(m_activity);
            m_linearLayout.setLayoutParams(new ViewGroup.LayoutParams(adWidth, adHeight));
            m_linearLayout.setVisibility(android.view.View.INVISIBLE);
            m_linearLayout.setGravity(Gravity.CENTER);
            m_linearLayout.setPadding(0, 0, 0, 0);
            m_linearLayout.addView(m_view);
            // addContentView layers the container over the activity's existing content instead of
            // replacing it.
            m_activity.getWindow().addContentView(m_linearLayout, new ViewGroup.LayoutParams(adWidth, adHeight));

            synchronized (this)
            { 
                // Set last, so the constructor returns only after both views are attached.
                isInitialized = true;
            }
        }
        catch (Exception e) 
        {
            Log.d(TAG, "AdMarvel exception: " + e.getMessage());

            synchronized (this)
            { 
                isInitialized = true;
            }
        }        
    }


    public boolean isVisible()
    {
        // isShown is true only when the view and all its ancestors are visible, so it reports
        // false while the container is hidden.
        return m_view.isShown();
    }


    public void hideAd()
    {
        // The refresh countdown keeps running in tick while hidden, so requests continue; only
        // showing stops.
        m_showBanner = false;
        updateBannerState();
    }

    
    /**
     * pos takes the position constants 0–9. When x and y are both -1 the banner is placed by pos;
     * otherwise they are pixel offsets and pos has no effect.
     */
    public void showAd(int pos, int x, int y)
    {
        Log.d(TAG, "showAd (" + x + ", " + y + ")");
        m_bannerX = x;
        m_bannerY = y;
        m_bannerPos = pos;
        m_showBanner = true;
        updateBannerState();
    }


    /**
     * For example, in WAIT_REFRESH with 15000 and tick(16) each frame: after 937 calls 8 ms
     * remain, and the 938th call reaches -8 and requests an ad. In other states calls are ignored,
     * so time spent waiting for a callback is not counted.
     */
    public void tick(int msDelta)
    {
        // Only periodically refresh in wait-refresh state
        if (m_bannerState == ADMARVEL_STATE_WAIT_REFRESH)
        {
            // The guard stops an already expired value, such as the constructor's -100, from being
            // lowered further.
            if (m_refreshTimer >= 0)
            {
                m_refreshTimer -= msDelta;
            }
            if (m_refreshTimer < 0)
            {
                updateBannerState();
            }
        }
    }
}
