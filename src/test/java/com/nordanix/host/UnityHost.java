package com.nordanix.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;

import com.android.vending.billing.MarketBillingService;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The host example: does Unity's part for a session script (-Dsession=path), one call a line, and
 * the phone's part between lines. A line is one of:
 * <pre>
 * Class.method arg…          a public static method (Class simple or fully qualified)
 * name = new Class arg…      a constructor; the object is kept as name
 * name.method arg…           a method of a kept object
 * wait ms                    waits, running the phone
 * press positive|negative|neutral   presses a button of the open dialog
 * copy file external|files [path]   copies a project file onto the device
 * </pre>
 * Classes are the main code's and stubs/' alone, never the tests'. Arguments are words or "quoted
 * text", converted to the parameter's type; null, $activity (the player activity) and $storeKey
 * (the store's public key) are special.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost
{
	private static final String[] PACKAGES = { "com.nordanix.plugins.", "com.nordanix.unity.obbdownloader.", "com.nordanix.android.",
			"com.nordanix.android.iap.", "com.nordanix.android.tools.amazoniap.", "com.nordanix.android.admarvel.",
			"com.playhaven.src.publishersdk.promos." };
	private static final String PLAYER_FILE = UnityPlayer.class.getName().replace('.', '/') + ".class";

	private final Map<String, Object> objects = new HashMap<String, Object>();
	private Activity activity;
	private int printed = 0;
	private int toasts = 0;

	@Test
	public void session() throws Exception
	{
		String session = System.getProperty("session");
		if (session == null)
			throw new IllegalArgumentException("Name the session script with -Dsession=<path>");
		activity = Phone.startPlayer();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Phone.installStore(MarketBillingService.class);
		for (String line : Files.readAllLines(new File(session).toPath(), StandardCharsets.UTF_8))
		{
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			System.out.println("> " + line);
			run(line);
			Phone.run();
			printMessages();
		}
	}

	private void printMessages()
	{
		if (ShadowToast.shownToastCount() > toasts)
			System.out.println("  Toast " + ShadowToast.getTextOfLatestToast());
		toasts = ShadowToast.shownToastCount();
		List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag(UnityPlayer.TAG);
		for (; printed < messages.size(); printed++)
			System.out.println("  UnitySendMessage " + messages.get(printed).msg);
	}

	private void run(String line) throws Exception
	{
		List<String> words = new ArrayList<String>();
		Matcher word = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
		while (word.find())
			words.add(word.group(1) != null ? word.group(1) : word.group(2));
		String command = words.get(0);
		List<String> args = words.subList(1, words.size());

		if (command.equals("wait"))
		{
			long end = System.currentTimeMillis() + Long.parseLong(args.get(0));
			while (System.currentTimeMillis() < end)
			{
				Thread.sleep(20);
				Phone.run();
			}
		}
		else if (command.equals("press"))
		{
			int button = args.get(0).equals("positive") ? DialogInterface.BUTTON_POSITIVE
					: args.get(0).equals("negative") ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL;
			((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		}
		else if (command.equals("copy"))
		{
			File dir = args.get(1).equals("files") ? activity.getFilesDir() : Environment.getExternalStorageDirectory();
			File to = new File(dir, args.size() > 2 ? args.get(2) : new File(args.get(0)).getName());
			to.getParentFile().mkdirs();
			Files.copy(new File(args.get(0)).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		else if (args.size() >= 2 && args.get(0).equals("=") && args.get(1).equals("new"))
		{
			Class<?> type = findClass(args.get(2));
			List<String> params = args.subList(3, args.size());
			for (Constructor<?> constructor : type.getConstructors())
			{
				Object[] values = convert(constructor, params);
				if (values != null)
				{
					objects.put(command, constructor.newInstance(values));
					return;
				}
			}
			throw new IllegalArgumentException("No constructor for " + line);
		}
		else
		{
			int dot = command.lastIndexOf('.');
			Object target = objects.get(command.substring(0, dot));
			Class<?> type = target != null ? target.getClass() : findClass(command.substring(0, dot));
			for (Method method : type.getMethods())
			{
				Object[] values = method.getName().equals(command.substring(dot + 1)) ? convert(method, args) : null;
				if (values != null && (target != null || Modifier.isStatic(method.getModifiers())))
				{
					try
					{
						Object result = method.invoke(target, values);
						if (method.getReturnType() != void.class)
							System.out.println("  = " + (result instanceof char[] ? new String((char[]) result) : result));
					}
					catch (InvocationTargetException e)
					{
						System.out.println("  ! " + e.getCause());
					}
					return;
				}
			}
			throw new IllegalArgumentException("No method for " + line);
		}
	}

	/** A class of the project's own, from the main code or stubs/; never one of the tests'. */
	private static Class<?> findClass(String name) throws ClassNotFoundException
	{
		ClassLoader loader = UnityHost.class.getClassLoader();
		String player = loader.getResource(PLAYER_FILE).toString();
		String mainClasses = player.substring(0, player.length() - PLAYER_FILE.length());
		for (String prefix : PACKAGES)
		{
			String full = name.contains(".") ? name : prefix + name;
			URL file = loader.getResource(full.replace('.', '/') + ".class");
			if (file != null && file.toString().startsWith(mainClasses))
				return Class.forName(full);
		}
		throw new ClassNotFoundException(name + " is not a class of the main code or stubs/");
	}

	/** The arguments converted to the parameters' types, or null when they don't fit. */
	private Object[] convert(Executable callee, List<String> args) throws Exception
	{
		Class<?>[] types = callee.getParameterTypes();
		if (types.length != args.size())
			return null;
		Object[] values = new Object[types.length];
		for (int i = 0; i < types.length; i++)
		{
			String arg = args.get(i);
			Class<?> type = types[i];
			if (arg.equals("$storeKey"))
				arg = MarketBillingService.publicKeyBase64();
			if (arg.equals("null") && !type.isPrimitive())
				values[i] = null;
			else if (arg.equals("$activity") && type.isInstance(activity))
				values[i] = activity;
			else if (type == int.class)
				values[i] = Integer.parseInt(arg);
			else if (type == long.class)
				values[i] = Long.parseLong(arg);
			else if (type == boolean.class)
				values[i] = Boolean.parseBoolean(arg);
			else if (type == String.class)
				values[i] = arg;
			else if (type == byte[].class)
				values[i] = arg.getBytes(StandardCharsets.UTF_8);
			else if (type == char[].class)
				values[i] = arg.toCharArray();
			else
				return null;
		}
		return values;
	}
}
