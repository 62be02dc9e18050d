/*
 * Drives the in-app purchase plug-in through IAP_noobf's numbered events and getters, as the game
 * would, and checks the messages it logs for the game and the store data it returns. Before each
 * test the instance is destroyed, the provider masks are cleared, the sandbox account is reset and
 * a test client file with a gold and a sword item is written. start() then runs the store setup
 * and clears the log.
 */
package com.nordanix.android.tools.amazoniap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.amazon.inapp.purchasing.SandboxAccount;
import com.nordanix.host.HostTestCase;
import com.nordanix.host.Phone;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AmazonIAPTest extends HostTestCase
{
	/**
	 * Prefix of every purchase result; tests append the state, its closing key and
	 * transaction(productId).
	 */
	private static final String BUY = "AmazonCallbacks.Callback_BuyProductComplete(<UnityIAP_Key=BuyProductState>";

	private static String transaction(String productId)
	{
		// Only the product identifier is filled; every other transaction field is expected empty,
		// and the final parenthesis closes the call opened in BUY.
		return "<UnityIAP_Key=Transaction><UnityIAP_Key=TransactionState></UnityIAP_Key><UnityIAP_Key=ProductIdentifier>" + productId
				+ "</UnityIAP_Key><UnityIAP_Key=TransactionIdentifier></UnityIAP_Key><UnityIAP_Key=ErrorDescription></UnityIAP_Key>"
				+ "<UnityIAP_Key=ReceiptDescription></UnityIAP_Key><UnityIAP_Key=Date></UnityIAP_Key></UnityIAP_Key>)";
	}

	private static byte[] bytes(String text)
	{
		return text.getBytes(StandardCharsets.UTF_8);
	}

	private static String get(int event, String productId)
	{
		// The product id goes in as UTF-8, but the answer is decoded with the platform's default
		// charset.
		return new String(IAP_noobf.iapGetter(event, bytes(productId)));
	}

	@Before
	public void newSandbox() throws Exception
	{
		// The plug-in instance is static and would outlive the previous test, so it is destroyed
		// first.
		IAP_noobf.iapEvent(IAP.IAP_EVENT_DESTROY, 0, null);
		ModuleSettings.IAP_PROVIDER_MASKS.clear();
		SandboxAccount.reset(false);
		// shield is not in this file, so it is registered but has no store data.
		writeFile(external("amazon.testclient.json"), "{\"userId\": \"sandbox-user\", \"items\": {"
				+ "\"gold\": {\"itemType\": \"CONSUMABLE\", \"price\": \"0.99\", \"title\": \"Gold Pack\"},"
				+ "\"sword\": {\"itemType\": \"ENTITLED\", \"price\": \"1.99\", \"title\": \"Sword\"}}}");
	}

	/** Starts the store; returns the messages that reached the game on the way, and forgets them. */
	private static List<String> start() throws Exception
	{
		IAP_noobf.iapEvent(1000, 0, bytes("gold"));
		IAP_noobf.iapEvent(1000, 0, bytes("sword"));
		IAP_noobf.iapEvent(1000, 0, bytes("shield"));
		IAP_noobf.iapEvent(4, 0, bytes("AmazonCallbacks"));
		Phone.run();
		List<String> started = messages();
		// Clearing the log here means messages() later holds only what the test itself caused.
		ShadowLog.clear();
		return started;
	}

	@Test
	public void userIdFromTheTestClientReachesTheGame() throws Exception
	{
		assertEquals(Collections.singletonList("AmazonCallbacks.Callback_UnitySubscriptionUserID(<UnityIAP_Key=UserID>sandbox-user</UnityIAP_Key>)"), start());
	}

	@Test
	public void registeredItemsHaveTheirStoreData() throws Exception
	{
		start();
		assertEquals(1, IAP_noobf.iapEvent(1, 0, null));
		assertEquals(Arrays.asList("Gold Pack", "0.99", "Sword", "1.99", "$"),
				Arrays.asList(get(102, "gold"), get(104, "gold"), get(102, "sword"), get(104, "sword"), get(105, "gold")));
		// An item without store data answers "0" instead of a title.
		assertEquals("0", get(102, "shield"));
	}

	@Test
	public void unpaidPurchaseIsCancelledOnTick() throws Exception
	{
		start();
		IAP_noobf.iapEvent(2, 0, bytes("gold"));
		Phone.run();
		// Under the unpaid account from setup, this call alone logs BP_CANCELLED; no further
		// Phone.run is needed.
		IAP_noobf.iapEvent(6, 16, null);
		assertEquals(Collections.singletonList(BUY + "BP_CANCELLED</UnityIAP_Key>" + transaction("gold")), messages());
	}

	@Test
	public void withoutTestClientFileNothingIsSupported() throws Exception
	{
		external("amazon.testclient.json").delete();
		start();
		assertEquals(0, IAP_noobf.iapEvent(1, 0, null));
		IAP_noobf.iapEvent(2, 0, bytes("gold"));
		// The failure is logged during the purchase call itself, with no Phone.run.
		assertEquals(Collections.singletonList(BUY + "BP_FAILED</UnityIAP_Key>" + transaction("gold")), messages());
	}

	@Test
	public void paidPurchaseCompletes() throws Exception
	{
		// An account reset with true lets the purchase complete instead of being cancelled.
		SandboxAccount.reset(true);
		start();
		IAP_noobf.iapEvent(2, 0, bytes("gold"));
		Phone.run();
		assertEquals(Collections.singletonList(BUY + "BP_COMPLETE</UnityIAP_Key>" + transaction("gold")), messages());
	}

	@Test
	public void destroyThenAnyEventBuildsANewInstance() throws Exception
	{
		start();
		GluAmazonIAP first = GluAmazonIAP.instance;
		assertEquals(0, IAP_noobf.iapEvent(IAP.IAP_EVENT_IS_SUBSCRIPTION_SUPPORTED, 0, null));
		assertSame(first, IAP.instance);
		IAP_noobf.iapEvent(IAP.IAP_EVENT_DESTROY, 0, null);
		assertNull(IAP.instance);
		// With no instance left, the getter answers "@" instead of the "Gold Pack" it gave before.
		assertEquals("@", get(102, "gold"));
		IAP_noobf.iapEvent(12, 0, null);
		assertNotSame(first, GluAmazonIAP.instance);
		assertSame(GluAmazonIAP.instance, IAP.instance);
	}

	@Test
	public void purchaseUpdatesAreAskedAfterFiveSeconds() throws Exception
	{
		SandboxAccount.reset(true);
		start();
		IAP_noobf.iapEvent(2, 0, bytes("sword"));
		Phone.run();
		// 4999 brings no new message; the further 1, making 5000 in all, brings a second identical
		// BP_COMPLETE.
		IAP_noobf.iapEvent(6, 4999, null);
		Phone.run();
		assertEquals(1, messages().size());
		IAP_noobf.iapEvent(6, 1, null);
		Phone.run();
		String bought = BUY + "BP_COMPLETE</UnityIAP_Key>" + transaction("sword");
		assertEquals(Arrays.asList(bought, bought), messages());
	}
}
