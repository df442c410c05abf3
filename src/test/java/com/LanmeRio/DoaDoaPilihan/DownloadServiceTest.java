/*
 * Runs DownloadService on the sample book and checks what it leaves behind. It checks the page
 * files stored under MemoryData's name for each URL, the submit times AppDataManager keeps per
 * URL, the saved list of failed pages, and the services started or stopped. runService builds the
 * service with the book JSON as its web data, starts one command and waits until it stops itself,
 * since the downloads run off the main thread. The first two tests also open the index screen,
 * which the first test expects to stop the service once every page is stored.
 */
package com.LanmeRio.DoaDoaPilihan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.LanmeRio.ImageDownloaderUtils.MemoryData;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest extends AppHost {

	private final ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
	private final MemoryData memory = new MemoryData(app());
	private final AppDataManager dataManager = new AppDataManager(app());

	/** Runs the service on its own thread to its end, then delivers its broadcasts. */
	private void runService(String data) throws InterruptedException {
		// startCommand(0, 1) passes flags 0 and start id 1. The work continues on its own thread,
		// so waitFor idles the main looper until the service has called stopSelf.
		DownloadService service = Robolectric.buildService(DownloadService.class,
				new Intent(app(), DownloadService.class).putExtra(DownloadService.WEB_DATA, data))
				.create().startCommand(0, 1).get();
		waitFor(() -> shadowOf(service).isStoppedBySelf());
	}

	private byte[] served(int pageNo) throws Exception {
		return Files.readAllBytes(new File(BOOK, "pages/page" + pageNo + ".png").toPath());
	}

	@Test
	public void storesEveryPageAndTheOpenScreenStopsTheService() throws Exception {
		startServer();
		open(BookIndexActivity.class, bookIntent(BookIndexActivity.class));
		runService(bookData());

		// Each of the three pages must match the served file byte for byte and carry a positive
		// submit time.
		for (int page = 1; page <= 3; page++) {
			assertArrayEquals(served(page),
					Files.readAllBytes(memory.getimageFile(pageUrl(page)).toPath()));
			assertTrue(dataManager.getSubmiteDate(pageUrl(page)) > 0);
		}
		// Reads the stop request made against the application: one for DownloadService, and no
		// retry started since no page failed.
		assertEquals(DownloadService.class.getName(),
				shadowApp.getNextStoppedService().getComponent().getClassName());
		assertNull(shadowApp.getNextStartedService());
	}

	@Test
	public void failedPageIsSavedKeepsNoFileAndOnlyItIsRetried() throws Exception {
		startServer();
		open(BookIndexActivity.class, bookIntent(BookIndexActivity.class));
		// The book now points page 3 at page9.png, which the test expects the server to fail on,
		// so only that page fails.
		String missing = app().getString(R.string.pagebase_link) + "page9.png";
		runService(bookData().replace("page3.png", "page9.png"));

		// Neither the final file nor the temporary one named with the downloading suffix may
		// remain, and the failure is saved once with the missing URL.
		assertFalse(memory.getimageFile(missing).exists());
		assertFalse(memory.getimageFile(missing + "downloading").exists());
		assertEquals(1, dataManager.getDownloadingErrors().size());
		assertEquals(missing, dataManager.getDownloadingErrors().get(0).getPageImageUrl());
		// The service then starts itself again with MISSING_DATA as its web data, the marker for a
		// retry of saved failures.
		Intent retry = shadowApp.getNextStartedService();
		assertEquals(DownloadService.MISSING_DATA, retry.getStringExtra(DownloadService.WEB_DATA));

		// Page 1 is deleted before the retry. A MISSING_DATA run is expected to fetch only saved
		// failures, so page 1 stays absent and the one failure stays saved.
		memory.DeleteSingleImage(pageUrl(1));
		runService(DownloadService.MISSING_DATA);
		assertFalse(memory.isImagePresent(pageUrl(1)));
		assertEquals(1, dataManager.getDownloadingErrors().size());
	}

	@Test
	public void pageSubmittedAfterItsStoredImageIsFetchedAgain() throws Exception {
		startServer();
		// Both pages get three dummy bytes, and page 1 gets the older stored submit time. The run
		// is expected to fetch page 1 again, storing the served bytes and the later time. It
		// should leave page 2's bytes, whose stored time is the later one.
		File stored = memory.getimageFile(pageUrl(1));
		Files.write(stored.toPath(), new byte[] {1, 2, 3});
		Files.write(memory.getimageFile(pageUrl(2)).toPath(), new byte[] {1, 2, 3});
		dataManager.setSubmiteDate(pageUrl(1), dataManager.timeInMilliSec("2025-12-31 23:59:59"));
		dataManager.setSubmiteDate(pageUrl(2), dataManager.timeInMilliSec("2026-01-05 10:00:00"));
		runService(bookData());

		assertArrayEquals(served(1), Files.readAllBytes(stored.toPath()));
		assertEquals(dataManager.timeInMilliSec("2026-01-05 10:00:00"),
				dataManager.getSubmiteDate(pageUrl(1)));
		assertArrayEquals(new byte[] {1, 2, 3},
				Files.readAllBytes(memory.getimageFile(pageUrl(2)).toPath()));
	}
}
