/*
 * Tests the settings screen reached from the main menu, the feedback entries, and the update
 * check, started both from the settings row and by the service on its own. The update XML files
 * are served from a temporary folder. openSettings takes the intent the menu started and builds
 * the screen from it. tap finds a preference's row by identity in the list's adapter. dialogSays
 * polls for a showing alert with a given title whose message contains a given text.
 */
package com.bradania.quoteseye;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.util.UpdateChecker;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen, and the update checks against the stand-in's update files. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Rule
	public TemporaryFolder files = new TemporaryFolder();
	AppHost host;

	@Before
	public void start() {
		host = new AppHost();
	}

	@After
	public void end() {
		host.close();
	}

	AppOptionActivity openSettings() {
		host.main.get().findViewById(R.id.MenuButton).performClick();
		shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.settings_btn).performClick();
		// the latest started: the menu's, after the start's login
		Intent intent = shadowOf(host.main.get()).getNextStartedActivityForResult().intent;
		// Checking the class confirms that the intent taken is the menu's and not another queued
		// one.
		assertEquals(AppOptionActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(AppOptionActivity.class, intent).setup().get();
	}

	/** Taps a row of the preference screen. */
	void tap(AppOptionActivity settings, String key) {
		// Pending main-looper work runs first, so the adapter read below reflects the screen as
		// set up.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// == matches the exact Preference object the adapter holds, not an equal one.
			if (list.getAdapter().getItem(i) == settings.findPreference(key)) {
				list.performItemClick(null, i, i);
			}
		}
	}

	boolean dialogSays(int title, String message) {
		String expected = host.app.getString(title);
		return AppHost.idleUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// isShowing skips an earlier dialog with the same title that has already been
			// dismissed. contains, rather than equals, lets the check match part of a longer
			// message.
			return d != null && d.isShowing() && expected.equals(shadowOf(d).getTitle().toString())
					&& shadowOf(d).getMessage().toString().contains(message);
		}, 20000);
	}

	/** An update note that runs over several 1 KB reads, a character split at each. */
	static final String EXPLAIN = "修正 ".repeat(500);

	/** Serves the update file at the address, naming the given version and package address. */
	void serveUpdate(String host, String path, String version, String apkUrl) throws Exception {
		File f = new File(files.getRoot(), host + path);
		f.getParentFile().mkdirs();
		// Each "修正 " is 7 bytes in UTF-8, so the note takes 3500 bytes. A 1024-byte read ends 2
		// bytes into a character (1024 = 146 × 7 + 2), so decoding each read on its own would
		// break the note, and the test compares it whole.
		Files.write(f.toPath(), ("<root><UpdateInfo><ForceUpdate>0</ForceUpdate><UpdateExplain>" + EXPLAIN + "</UpdateExplain></UpdateInfo>"
				+ "<FileList><Item><Version>" + version + "</Version><UpDate>2015-01-01</UpDate><NetAddress>" + apkUrl
				+ "</NetAddress></Item></FileList></root>").getBytes(StandardCharsets.UTF_8));
		AppHost.server().setFilesDir(files.getRoot());
	}

	@Test
	public void theSettingsScreenShowsTheVersionAndTheAppAppliesItsChoicesOnReturn() {
		AppOptionActivity settings = openSettings();
		// The summary is the resource text followed by the app's version, 1.0, the version the
		// later checks compare 1.1 against.
		assertEquals(host.app.getString(R.string.pref_current_version) + "1.0", settings.findPreference("pref_update").getSummary());
		tap(settings, "pref_data_poll_time");
		AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
		// Choice 3 is the one that leaves pollTime at 30 once the screen returns.
		choices.getListView().performItemClick(null, 3, 3);
		// the list posts its dismissal on the dialog's view, which Robolectric's window never runs
		choices.dismiss();
		tap(settings, "pref_alarm_use_sound");
		tap(settings, "pref_about");
		assertEquals(host.app.getString(R.string.website), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		settings.finish();
		// The main activity receives the settings request's result as RESULT_CANCELED, and the
		// asserts show the choices are applied on this return as well.
		shadowOf(host.main.get()).receiveResult(settings.getIntent(), Activity.RESULT_CANCELED, null);
		assertEquals(30, AppSettings.pollTime);
		assertEquals(Notification.DEFAULT_VIBRATE, host.app.alertNotifier.flags);
	}

	@Test
	public void feedbackFromTheSettingsAndFromTheMenuStartsAMailToTheMakersThroughTheChooser() {
		AppOptionActivity settings = openSettings();
		tap(settings, "pref_feedback");
		shadowOf(host.main.get()).clickMenuItem(3);
		for (Intent started : new Intent[] {shadowOf(settings).getNextStartedActivity(), shadowOf(host.main.get()).getNextStartedActivity()}) {
			assertEquals(Intent.ACTION_CHOOSER, started.getAction());
			Intent mail = started.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SENDTO, mail.getAction());
			assertEquals(Uri.parse("mailto:feedback@stockapp.example"), mail.getData());
		}
	}

	@Test
	public void theSettingsCheckSaysUpToDateOrToCheckTheNetworkOrThatThePackageCannotBeHad() throws Exception {
		AppOptionActivity settings = openSettings();
		tap(settings, "pref_update");
		assertTrue(dialogSays(R.string.check_version, host.app.getString(R.string.up_to_date)));

		AppHost.server().setFilesDir(files.getRoot());
		tap(settings, "pref_update");
		// The server now reads the empty temporary folder, so the update file is missing and the
		// check reports the network.
		assertTrue(dialogSays(R.string.check_version, host.app.getString(R.string.check_network)));

		// Version 1.1 is newer than 1.0, so an update dialog appears. The package address is not
		// served, so confirming ends in cant_load_apk.
		serveUpdate("www.vendor.example", "/software/update/quoteseye_android.xml", "1.1", "http://www.vendor.example/none.apk");
		tap(settings, "pref_update");
		assertTrue(dialogSays(R.string.app_update, "1.1\n" + EXPLAIN));
		// Showing the update dialog finishes the settings screen.
		assertTrue(settings.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(dialogSays(R.string.app_update, host.app.getString(R.string.cant_load_apk)));
	}

	@Test
	public void theServiceCheckFindsANewerVersionDownloadsItAndAsksToInstall() throws Exception {
		// One non-zero byte tells this package apart from the zero-filled older file in the byte
		// comparison.
		byte[] apk = new byte[300000];
		apk[1] = 7;
		serveUpdate("www.stockapp.example", "/software/update/app_android.xml", "1.1", "http://www.stockapp.example/software/update/app.apk");
		Files.write(new File(files.getRoot(), "www.stockapp.example/software/update/app.apk").toPath(), apk);
		// This older package is larger than the new one, so the comparison fails if the old bytes
		// are not fully replaced.
		Files.write(new File(AppSettings.apkPath).toPath(), new byte[400000]); // an older, larger package

		// the service's first check comes 10 s after it starts
		assertTrue(dialogSays(R.string.app_update, "1.1"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent[] install = new Intent[1];
		assertTrue(AppHost.idleUntil(() -> {
			Intent started = shadowOf(host.main.get()).getNextStartedActivity();
			// getNextStartedActivity consumes one intent per call. Other actions are skipped, and
			// the first ACTION_VIEW is kept once found.
			install[0] = started != null && Intent.ACTION_VIEW.equals(started.getAction()) ? started : install[0];
			return install[0] != null;
		}, 10000));
		assertEquals(Uri.fromFile(new File(AppSettings.apkPath)), install[0].getData());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertArrayEquals(apk, Files.readAllBytes(new File(AppSettings.apkPath).toPath()));
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(host.app.getString(R.string.download_from_indeximon), shadowOf(progress).getTitle());
		// 100 means the finished download filled the progress bar.
		assertEquals(100, progress.getProgress());

		// half-way through a 2.5 MB package, as the updater reports it: the length, then what has arrived
		host.service.get().onDownloadProgress(0, 0, UpdateChecker.ProgressListener.DOWNLOAD_STATE_BEGIN);
		// 2621440 is 2.5 × 1048576 and 1310720 is 1.25 × 1048576. That gives the message "1.25MB /
		// 2.50MB" and progress 1310720 / 2621440 = 50.
		host.service.get().onDownloadProgress(2621440, 1310720, UpdateChecker.ProgressListener.DOWNLOAD_STATE_DOWNLOADING);
		AppHost.idle(0);
		progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("已下载 1.25MB / 2.50MB", shadowOf(progress).getMessage().toString());
		assertEquals(50, progress.getProgress());
	}

	@Test
	public void aCheckStartedAfterAStopChecksAgain() {
		// A one-element array lets the anonymous listener raise a count the test can read.
		int[] checks = {0};
		UpdateChecker checker = new UpdateChecker(host.app, new UpdateChecker.ProgressListener() {
			public int onCheckResult(int res, UpdateChecker.UpdateInfo info) {
				checks[0]++;
				return NOTIFY_STATE_CANCEL;
			}

			public int onDownloadProgress(long totallen, long already, int state) {
				return 0;
			}
		});
		String url = "http://www.stockapp.example/software/update/app_android.xml";
		checker.startChecking(url, 1);
		// stopped records any results that came in before the stop. The second start must raise
		// the count past it within 5000.
		checker.stopChecking(true);
		int stopped = checks[0];
		checker.startChecking(url, 1);
		assertTrue(AppHost.idleUntil(() -> checks[0] > stopped, 5000));
	}
}
