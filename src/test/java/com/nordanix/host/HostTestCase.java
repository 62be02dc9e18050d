package com.nordanix.host;

import android.app.Activity;
import android.os.Environment;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** A player activity handed to the plug-ins, and the messages they send to the game. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestCase
{
	protected Activity activity;

	@Before
	public void startPlayer()
	{
		ShadowLog.clear();
		activity = Phone.startPlayer();
	}

	protected static List<String> messages()
	{
		return logs(UnityPlayer.TAG);
	}

	protected static List<String> logs(String tag)
	{
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			lines.add(item.msg);
		return lines;
	}

	/** Runs the phone until a message starting with prefix arrives, for 10 s at most. */
	protected static String awaitMessage(String prefix) throws Exception
	{
		for (int i = 0; i < 200; i++)
		{
			Phone.run();
			for (String message : messages())
			{
				if (message.startsWith(prefix))
					return message;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no message " + prefix + " in " + messages());
	}

	protected static File writeFile(File file, String content) throws Exception
	{
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** A private static field of the plug-ins, made accessible, for state that outlives a test. */
	protected static Field staticField(Class<?> type, String name) throws Exception
	{
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	protected static File external(String name)
	{
		return new File(Environment.getExternalStorageDirectory(), name);
	}
}
