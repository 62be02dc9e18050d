/*
 * Tests the banner's timing and placement with a GluAdMarvel built before each test. Time passes
 * only through tick, which advances the ad by the given milliseconds and then runs posted work.
 * Requests are counted from "onRequestAd" lines in the GluAdMarvel log.
 */
package com.nordanix.android.admarvel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.nordanix.host.HostTestCase;
import com.nordanix.host.Phone;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

public class GluAdMarvelTest extends HostTestCase
{
	private GluAdMarvel ad;

	@Before
	public void banner() throws Exception
	{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		ad = new GluAdMarvel(activity, 11, 22);
	}

	private static LinearLayout layout() throws Exception
	{
		// The layout is a private static field, so it is read by reflection.
		return (LinearLayout) staticField(GluAdMarvel.class, "m_linearLayout").get(null);
	}

	private static int requests()
	{
		return Collections.frequency(logs("GluAdMarvel"), "onRequestAd");
	}

	private void tick(int ms) throws Exception
	{
		ad.tick(ms);
		Phone.run();
	}

	private ConnectivityManager connectivity()
	{
		return (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	@Test
	public void bannerStaysHiddenUntilShown() throws Exception
	{
		tick(16);
		assertEquals(1, requests());
		assertFalse(ad.isVisible());
	}

	@Test
	public void showAdPlacesTheBanner() throws Exception
	{
		// Position 7 with offsets of -1 centres the banner at the bottom; position 0 with offsets
		// 10 and 20 pins it top-left with that padding.
		ad.showAd(7, -1, -1);
		Phone.run();
		assertTrue(ad.isVisible());
		assertEquals(Gravity.BOTTOM | Gravity.CENTER, layout().getGravity());
		ad.showAd(0, 10, 20);
		Phone.run();
		assertEquals(Gravity.TOP | Gravity.LEFT, layout().getGravity());
		assertEquals(Arrays.asList(10, 20), Arrays.asList(layout().getPaddingLeft(), layout().getPaddingTop()));
		ad.hideAd();
		Phone.run();
		assertFalse(ad.isVisible());
	}

	@Test
	public void shownAdRefreshesAfterThirtySecondsOrFifteenOnWifi() throws Exception
	{
		ad.showAd(7, -1, -1);
		tick(16);
		assertEquals(1, requests());
		// The first request comes in the 16 ms tick. After 29990 ms more there is still no repeat,
		// and the next 20 ms pass 30000 ms.
		tick(29990);
		assertEquals(1, requests());
		// On Wi-Fi the wait is 15000 ms: after 14990 ms there is no request, and 20 ms more bring
		// the third.
		shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		tick(20);
		assertEquals(2, requests());
		tick(14990);
		assertEquals(2, requests());
		tick(20);
		assertEquals(3, requests());
	}

	@Test
	public void withoutNetworkTheRequestFailsAndIsRetried() throws Exception
	{
		// With no active network the first request fails, and the retry comes 15000 ms later.
		shadowOf(connectivity()).setActiveNetworkInfo(null);
		ad.showAd(7, -1, -1);
		tick(16);
		assertTrue(logs("GluAdMarvel").contains("onFailedToReceiveAd"));
		tick(14990);
		assertEquals(1, requests());
		tick(20);
		assertEquals(2, requests());
	}
}
