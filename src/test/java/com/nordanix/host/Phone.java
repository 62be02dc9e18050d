package com.nordanix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.MarketBillingService;
import com.nordanix.android.iap.IAPJava;
import com.nordanix.android.tools.amazoniap.IAP_noobf;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The phone's and Unity's part under Robolectric, shared by the host example and the tests: the
 * player activity, the main looper, the activities and services the plug-ins start, and the
 * store's billing service.
 */
public class Phone
{
	private static int sStartId = 0;
	private static final List<ActivityController<? extends Activity>> sActivities = new ArrayList<ActivityController<? extends Activity>>();

	/** Creates the player activity and hands it to the plug-ins as Unity's scripts do. */
	public static Activity startPlayer()
	{
		sActivities.clear();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		IAPJava.m_activity = activity;
		IAP_noobf.m_activity = activity;
		return activity;
	}

	/** Runs the main looper and launches what the plug-ins started, until nothing new is started. */
	@SuppressWarnings("unchecked")
	public static void run() throws Exception
	{
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		boolean started = true;
		while (started)
		{
			shadowOf(Looper.getMainLooper()).idle();
			started = false;
			for (Intent intent; (intent = app.getNextStartedService()) != null; started = true)
			{
				// A bind intent of the store is answered by installStore's binder.
				if (intent.getComponent() == null)
					continue;
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				Robolectric.buildService(type, intent).create().startCommand(0, ++sStartId);
			}
			for (Intent intent; (intent = app.getNextStartedActivity()) != null; started = true)
			{
				if (intent.getComponent() != null)
					sActivities.add(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup());
			}
			for (Iterator<ActivityController<? extends Activity>> it = sActivities.iterator(); it.hasNext();)
			{
				ActivityController<? extends Activity> controller = it.next();
				if (controller.get().isFinishing())
				{
					controller.pause().stop().destroy();
					it.remove();
					started = true;
				}
			}
		}
	}

	/** Installs the store's billing service, answering the game's bind intent. */
	public static <T extends MarketBillingService> T installStore(Class<T> type)
	{
		T store = Robolectric.buildService(type).create().get();
		Intent bind = new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending");
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", type.getName()), store.onBind(bind));
		return store;
	}
}
