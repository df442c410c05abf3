package com.LanmeRio.DoaDoaPilihan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.LanmeRio.curlpageutils.CurlView;
import com.sun.net.httpserver.HttpServer;

import contentserver.ContentServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as a phone would, with Robolectric as its host: the content server stand-in,
 * then SplashActivity, then each activity and service that the app itself starts, printing what
 * each screen shows. Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Sends the app's Log output to the console, between the printed screen texts.
		ShadowLog.stream = System.out;
		// Started before the splash screen so that the app's first requests find it. The finally
		// block stops it, so a failed step still frees the port.
		HttpServer server = ContentServer.start(new File("stubs/server/book"));
		try {
			Activity splash = Robolectric.buildActivity(SplashActivity.class)
					.setup().get();
			show(splash);
			// Null means the splash stopped at a dialog, whose texts are already printed, so the
			// run ends there.
			Intent next = waitForActivity(splash);
			if (next == null) {
				return;
			}
			Activity index = Robolectric.buildActivity(BookIndexActivity.class,
					next).setup().get();
			// Runs the services the index screen started during setup, before its texts are
			// printed.
			runStartedService();
			show(index);

			// Closed as a user would close it. waitForActivity ignores this dialog anyway, since
			// it is the latest dialog when waiting starts.
			Dialog ad = ShadowDialog.getLatestDialog();
			if (ad != null && ad.isShowing()) {
				System.out.println("== The ad is closed");
				ad.cancel();
			}
			ListView list = index.findViewById(R.id.indexlistview);
			System.out.println("== Tap on row 1");
			list.performItemClick(list.getChildAt(0), 0, 0);
			next = waitForActivity(index);
			if (next == null) {
				return;
			}
			Activity reader = Robolectric.buildActivity(BookShowActivity.class,
					next).setup().get();
			// Runs what the reader posted during setup, before its texts and page are read.
			idle();
			show(reader);
			CurlView curlView = reader.findViewById(R.id.curl_view);
			int pages = new AppDataManager(reader).getpageDatalist(
					next.getStringExtra("data")).size();
			// getCurrentIndex counts from 0, so the first page prints as 1.
			System.out.println("Reader: page " + (curlView.getCurrentIndex() + 1)
					+ " of " + pages);
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Lets the screen's timers, tasks and dialogs run until it starts the next activity; null
	 * when it stops at a dialog instead.
	 */
	private Intent waitForActivity(Activity screen) throws InterruptedException {
		// A dialog that is already up when waiting starts does not end the wait.
		Dialog shown = ShadowDialog.getLatestDialog();
		// 300 tries of 100 ms give background tasks about 30 s of real time before the wait fails.
		for (int i = 0; i < 300; i++) {
			idle();
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null) {
				System.out.println("== " + screen.getClass().getSimpleName()
						+ " opens " + next.getComponent().getShortClassName());
				return next;
			}
			Dialog dialog = ShadowDialog.getLatestDialog();
			// A progress dialog never ends the wait.
			if (dialog != shown && dialog != null && dialog.isShowing()
					&& !(dialog instanceof android.app.ProgressDialog)) {
				System.out.println("== Dialog");
				printTexts(dialog.getWindow().getDecorView());
				return null;
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("the app did not go on");
	}

	/**
	 * Runs each service that the app starts, to its end, as the phone would; the open screen's
	 * receiver hears its results and stops it or starts it again for the missing pages.
	 */
	private void runStartedService() throws InterruptedException {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent intent;
		// At most 3 runs, so a receiver that keeps starting the service again cannot loop forever.
		for (int run = 0; run < 3 && (intent = app.getNextStartedService()) != null; run++) {
			System.out.println("== Service " + intent.getComponent().getShortClassName());
			DownloadService service = Robolectric.buildService(DownloadService.class,
					intent).create().startCommand(0, 1).get();
			// Waits up to about 30 s for the service to call stopSelf, and goes on either way.
			for (int i = 0; i < 300 && !shadowOf(service).isStoppedBySelf(); i++) {
				Thread.sleep(100);
			}
			// Lets the screen's receiver handle, on the main looper, what the service sent.
			idle();
		}
		if (app.getNextStoppedService() != null) {
			System.out.println("== The screen's receiver stops the service: all pages stored");
		}
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void show(Activity screen) {
		System.out.println("== " + screen.getClass().getSimpleName());
		printTexts(screen.getWindow().getDecorView());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("-- over it, a dialog:");
			printTexts(dialog.getWindow().getDecorView());
		}
	}

	private void printTexts(View view) {
		// Views that are hidden or gone are skipped with all their children, so an AdView that was
		// never loaded prints nothing.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// An empty text prints no line.
			if (text.length() > 0) {
				System.out.println("  " + text);
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
