/*
 * Checks the OpenFeint bridge through GluOpenFeint.openFeintEvent, reading its replies to
 * GluGServe.Callback_OpenFeint and its OpenFeint log lines. Each test starts with the static
 * isRunning flag forced to false. startLoggedIn writes a client file, starts the bridge with event
 * 7 and logs in.
 */
package com.nordanix.android;

import static org.junit.Assert.assertEquals;

import com.nordanix.host.HostTestCase;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class GluOpenFeintTest extends HostTestCase
{
	private static final String OF = "GluGServe.Callback_OpenFeint(";

	@Before
	public void notRunning() throws Exception
	{
		// Set by reflection so that every test starts in the not-running state.
		staticField(GluOpenFeint.class, "isRunning").set(null, false);
		new GluOpenFeint();
	}

	private static int event(int event, int value, String chars)
	{
		return GluOpenFeint.openFeintEvent(event, value, null, chars == null ? null : chars.toCharArray());
	}

	private static List<String> openFeintLog()
	{
		return logs("OpenFeint");
	}

	private void startLoggedIn() throws Exception
	{
		writeFile(external("openfeint.testclient.json"), "{\"userID\": \"u1\", \"name\": \"Ann\", \"friends\": ["
				+ "{\"userID\": \"f1\", \"name\": \"Bob\"}, {\"userID\": \"f2\", \"name\": \"alice\"}]}");
		// Key, id and name are joined by "##", and the log line shows the name and then the id:
		// "initialized n (i)".
		event(7, 0, "k##i##n");
		event(1, 0, null);
		ShadowLog.clear();
	}

	@Test
	public void startsWithKeyIdAndName()
	{
		// Events 1 and 22 sent before event 7 leave no log line and no message.
		event(1, 0, null);
		event(22, 0, "secret");
		event(7, 0, "k##i##n");
		assertEquals(Collections.singletonList("initialized n (i)"), openFeintLog());
		assertEquals(0, event(23, 0, null));
		assertEquals(Collections.emptyList(), messages());
	}

	@Test
	public void loginWithAnAccountReportsTheUser() throws Exception
	{
		startLoggedIn();
		assertEquals(1, event(23, 0, null));
		event(1, 0, null);
		// Logout reports 12 with arg 0, where the Facebook bridge sends arg 1.
		assertEquals(Arrays.asList(OF + "6|0|u1)", OF + "8|0||Ann)", OF + "4|1|)"), messages());
		event(2, 0, null);
		assertEquals(OF + "12|0|)", messages().get(3));
		assertEquals(0, event(23, 0, null));
	}

	@Test
	public void loginWithoutAnAccountIsCancelled()
	{
		event(7, 0, "k##i##n");
		event(1, 0, null);
		// Without the client file, login ends with message 4 and arg 2.
		assertEquals(Collections.singletonList(OF + "4|2|)"), messages());
	}

	@Test
	public void friendsComeSortedAndAreLookedUp() throws Exception
	{
		startLoggedIn();
		event(6, 0, null);
		event(20, 0, "f1");
		event(20, 0, "f9");
		// Count 2, then id and name pairs with alice before Bob.
		assertEquals(Arrays.asList(OF + "9|2||f2|alice|f1|Bob)", OF + "10|0|Bob)", OF + "10|0|)"), messages());
	}

	@Test
	public void dashboardsOpenOnlyWhenLoggedIn() throws Exception
	{
		event(7, 0, "k##i##n");
		// Before login, event 29 logs no page; after login, events 25, 26 and 29 log one page
		// each.
		event(29, 0, null);
		assertEquals(Collections.singletonList("initialized n (i)"), openFeintLog());
		startLoggedIn();
		event(25, 0, null);
		event(26, 0, null);
		event(29, 0, null);
		assertEquals(Arrays.asList("dashboard page: achievements", "dashboard page: leaderboards", "dashboard page: dashboard"), openFeintLog());
	}

	@Test
	public void scoreIsANewHighOnlyWhenItBeatsTheBest() throws Exception
	{
		startLoggedIn();
		event(27, 100, "board-a");
		event(27, 50, "board-a");
		event(27, 150, "board-a");
		// 100 is a new high (1), 50 is not (0), and 150 beats 100 (1).
		assertEquals(Arrays.asList(OF + "13|1|)", OF + "13|0|)", OF + "13|1|)"), messages());
	}

	@Test
	public void achievementUnlocksOnce() throws Exception
	{
		startLoggedIn();
		event(28, 50, "ach-a");
		event(28, 100, "ach-a");
		event(28, 100, "ach-a");
		// 50 does not unlock the achievement, the first 100 does, and a repeat gives 0.
		assertEquals(Arrays.asList(OF + "14|0|)", OF + "14|1|)", OF + "14|0|)"), messages());
	}
}
