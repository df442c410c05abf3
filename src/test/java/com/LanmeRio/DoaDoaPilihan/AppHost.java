package com.LanmeRio.DoaDoaPilihan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.LanmeRio.ImageDownloaderUtils.MemoryData;
import com.android.vending.billing.util.IabHelper;
import com.sun.net.httpserver.HttpServer;

import contentserver.ContentServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * What the tests share: the content server stand-in with its sample book, the screens a test
 * opens (closed after it, so their receivers do not outlive it) and waiting for real threads.
 */
abstract class AppHost {
	/**
	 * Resolved against the working directory the tests run in.
	 */
	static final File BOOK = new File("stubs/server/book");
	HttpServer server;
	private final List<ActivityController<?>> opened = new ArrayList<>();

	String bookData() throws IOException {
		return new String(Files.readAllBytes(new File(BOOK, "data.json").toPath()), "UTF-8");
	}

	String bookIndexes() throws IOException {
		return new String(Files.readAllBytes(new File(BOOK, "index.json").toPath()), "UTF-8");
	}

	void startServer() throws IOException {
		server = ContentServer.start(BOOK);
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static String pageUrl(int pageNo) {
		// Built the same way as the URLs in the book data, so MemoryData maps it to the file the
		// app reads.
		return app().getString(R.string.pagebase_link) + "page" + pageNo + ".png";
	}

	/** Stores page pageNo (1-based) of the sample book as if it had been downloaded. */
	static void storePage(int pageNo) throws IOException {
		// Files.copy fails if the target exists, so store each page at most once per test.
		Files.copy(new File(BOOK, "pages/page" + pageNo + ".png").toPath(),
				new MemoryData(app()).getimageFile(pageUrl(pageNo)).toPath());
	}

	static void goOffline() {
		shadowOf((ConnectivityManager) app().getSystemService(
				Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	<T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
		// setup takes the screen through create, start and resume, as a real launch would.
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		opened.add(controller);
		return controller;
	}

	/** The intent that opens the index or the reader on the sample book, as the app builds it. */
	Intent bookIntent(Class<?> screen) throws IOException {
		return new Intent(app(), screen).putExtra("data", bookData())
				.putExtra("indexes", bookIndexes());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, while background threads go on. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 200 rounds of 50 ms give the background threads about 10 seconds.
		for (int i = 0; i < 200; i++) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	@After
	public void closeAll() {
		for (ActivityController<?> controller : opened) {
			// A screen that already finished itself is skipped, since destroying it twice would
			// fail.
			if (!controller.get().isDestroyed()) {
				controller.pause().stop().destroy();
			}
		}
		// Resets ownership so the next test starts without the ad-free product.
		IabHelper.setOwnedForTest(null);
		if (server != null) {
			server.stop(0);
		}
	}
}
