/*
 * Checks the static AJavaTools helpers against the Robolectric player activity that HostTestCase
 * creates for each test. The tests change the phone's state directly, through the package
 * manager's own package info, installed packages, files, external storage state and dialog
 * buttons. They then read the helpers' answers, the log tags, the toasts and the messages sent to
 * the game.
 */
package com.nordanix.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;

import com.nordanix.host.HostTestCase;
import com.nordanix.host.Phone;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AJavaToolsTest extends HostTestCase
{
	private void setVersionName(String name)
	{
		// Edits the package info that the package manager hands out for the game itself; the
		// changed values show up on the next AJavaTools call.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = name;
	}

	@Test
	public void versionPartsComeFromTheVersionName()
	{
		setVersionName("2.5.1");
		assertEquals(Arrays.asList(2, 5, 1), Arrays.asList(AJavaTools.GetVersionMajor(), AJavaTools.GetVersionMinor(), AJavaTools.GetVersionMicro()));
		// A name with two parts gives micro 0; one that isn't numeric gives 0 for all three parts.
		setVersionName("2.5");
		assertEquals(Arrays.asList(2, 5, 0), Arrays.asList(AJavaTools.GetVersionMajor(), AJavaTools.GetVersionMinor(), AJavaTools.GetVersionMicro()));
		setVersionName("beta");
		assertEquals(Arrays.asList(0, 0, 0), Arrays.asList(AJavaTools.GetVersionMajor(), AJavaTools.GetVersionMinor(), AJavaTools.GetVersionMicro()));
		// The version code and package name stay the same whatever version name was set.
		assertEquals(1, AJavaTools.GetVersionCode());
		assertEquals("com.nordanix.game", AJavaTools.GetPackageName());
	}

	@Test
	public void onlyTheFirstLaunchIsFirst()
	{
		// The second call answers false, so the first call records the launch.
		assertTrue(AJavaTools.IsFirstLaunch());
		assertFalse(AJavaTools.IsFirstLaunch());
	}

	@Test
	public void rootedWhenAListedPackageIsInstalled()
	{
		assertFalse(AJavaTools.IsRooted());
		PackageInfo other = new PackageInfo();
		other.packageName = "eu.chainfire.supersu.other";
		shadowOf(activity.getPackageManager()).installPackage(other);
		// Only the exact listed package name counts; a longer name that starts with it does not.
		assertFalse(AJavaTools.IsRooted());
		PackageInfo su = new PackageInfo();
		su.packageName = "eu.chainfire.supersu";
		shadowOf(activity.getPackageManager()).installPackage(su);
		assertTrue(AJavaTools.IsRooted());
	}

	@Test
	public void signaturesOfInstalledPackagesAreListed()
	{
		PackageInfo signed = new PackageInfo();
		signed.packageName = "com.example.signed";
		signed.signatures = new Signature[] { new Signature("0a0b0c") };
		shadowOf(activity.getPackageManager()).installPackage(signed);
		AJavaTools.ListAllSignatures();
		// Each installed package is logged under SIGCHECK as its name, a colon and its signature's
		// hashCode.
		assertTrue(logs("SIGCHECK").contains("com.example.signed: " + new Signature("0a0b0c").hashCode()));
	}

	@Test
	public void downloadPlanDefaultsOnceThenOld()
	{
		// With no plan file the first answer is "a", and each later call answers "old".
		assertEquals("a", AJavaTools.CheckDLFilePlan());
		assertEquals("old", AJavaTools.CheckDLFilePlan());
	}

	@Test
	public void downloadPlanIsTheFirstLineOfItsFile() throws Exception
	{
		writeFile(new File(AJavaTools.GetFilesPath(), "dl-1"), "b\nc\n");
		// Only the first line of dl-1 is used; "c" is ignored.
		assertEquals("b", AJavaTools.CheckDLFilePlan());
		assertEquals("old", AJavaTools.CheckDLFilePlan());
	}

	@Test
	public void sdCardCountsOnlyWhenMountedWritable()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(AJavaTools.SDCardExists());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		// A read-only mount doesn't count as a card.
		assertFalse(AJavaTools.SDCardExists());
	}

	private static void press(int button) throws Exception
	{
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		// Runs the phone so that whatever the click posted or started is done before the
		// assertions.
		Phone.run();
	}

	@Test
	public void alertAnswersTheButtonPressed() throws Exception
	{
		AJavaTools.ShowAlert("Menu", "Title", "Text", "Yes", "No");
		press(AlertDialog.BUTTON_POSITIVE);
		AJavaTools.ShowAlert("Menu", "Title", "Text", "Yes", "No");
		press(AlertDialog.BUTTON_NEGATIVE);
		// An empty second label still leaves a positive button, which reports button1 to the
		// object named first.
		AJavaTools.ShowAlert("Menu", "Title", "Text", "OK", "");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("Menu.OnAlertCommand(button1)", "Menu.OnAlertCommand(button2)", "Menu.OnAlertCommand(button1)"), messages());
	}

	@Test
	public void exitPromptFinishesOnlyOnExit() throws Exception
	{
		AJavaTools.ShowExitPrompt();
		press(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		AJavaTools.ShowExitPrompt();
		press(AlertDialog.BUTTON_POSITIVE);
		// Only the positive button finishes the player activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void unknownSignatureShowsNotGenuine()
	{
		AJavaTools.VerifySignature();
		// The test package's signature is not one VerifySignature accepts, so it shows this toast.
		assertEquals("Not a genuine copy", ShadowToast.getTextOfLatestToast());
	}
}
