/*
 * Checks ObbFacade's registry of expansion files against files under the game's obb folder on
 * external storage, and the result that startDownload sends to a named game object.
 */
package com.nordanix.unity.obbdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.nordanix.host.HostTestCase;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class ObbFacadeTest extends HostTestCase
{
	/**
	 * The main file for version 3, the one that addXFile(true, 3, 5) registers; a false first
	 * argument gives a patch name instead.
	 */
	private static final String MAIN_OBB = "Android/obb/com.nordanix.game/main.3.com.nordanix.game.obb";

	@Before
	public void forgetRegisteredFiles() throws Exception
	{
		((List<?>) staticField(ObbFacade.class, "xAPKS").get(null)).clear();
	}

	@Test
	public void deliveredOnlyWithTheRightSize() throws Exception
	{
		// With nothing registered, the check passes.
		assertTrue(ObbFacade.checkDownlad());
		ObbFacade.addXFile(true, 3, 5);
		assertFalse(ObbFacade.checkDownlad());
		writeFile(external(MAIN_OBB), "1234");
		assertFalse(ObbFacade.checkDownlad());
		// The registered size is 5, so the 4-byte file fails and the 5-byte one passes.
		writeFile(external(MAIN_OBB), "12345");
		assertTrue(ObbFacade.checkDownlad());
	}

	@Test
	public void expansionFileNameIsTheFullPath()
	{
		assertEquals(external("Android/obb/com.nordanix.game/patch.7.com.nordanix.game.obb").getPath(), ObbFacade.getExpansionAPKFileName(false, 7));
	}

	@Test
	public void removeObsoleteRemovesObbFilesOnly() throws Exception
	{
		File obb = writeFile(external(MAIN_OBB), "old");
		File other = writeFile(external("Android/obb/com.nordanix.game/notes.txt"), "keep");
		ObbFacade.removeObsolete();
		assertFalse(obb.exists());
		assertTrue(other.exists());
	}

	@Test
	public void deliveredFilesFinishTheDownload() throws Exception
	{
		ObbFacade.addXFile(true, 3, 5);
		writeFile(external(MAIN_OBB), "12345");
		ObbFacade.startDownload("Loader");
		// awaitMessage runs the phone until the result arrives, for 10 s at most.
		assertEquals("Loader.DownloadFinished()", awaitMessage("Loader."));
	}

	@Test
	public void missingFilesFailUnlicensed() throws Exception
	{
		ObbFacade.addXFile(true, 3, 5);
		ObbFacade.startDownload("Loader");
		assertEquals("Loader.DownloadFailed(" + IDownloaderClient.STATE_FAILED_UNLICENSED + ")", awaitMessage("Loader."));
	}
}
