/*
 * These Robolectric tests cover QuotesEyeActivity, the main screen: its options and popup menus,
 * Back, Home and exit, the three tabs, the web tab's navigation, and the crash handler. Each test
 * builds a fresh AppHost and clears the start's login start, so that later start checks see only
 * the test's own starts. popup() taps the menu button and checks that the popup closes after one
 * of its buttons is tapped. Results are read from started intents and request codes,
 * notifications, stopped services, killed-process flags, tab specs, WebView history, and the crash
 * report file.
 */
package com.bradania.quoteseye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TabHost;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The main screen's menus, leaving and exiting, its tabs, the web tab and the crash handler. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	AppHost host;
	QuotesEyeActivity main;

	@Before
	public void start() {
		host = new AppHost();
		main = host.main.get();
		shadowOf(host.app).clearNextStartedActivities(); // the start's auto-login
	}

	@After
	public void end() {
		host.close();
	}

	ShadowNotificationManager notifications() {
		// The shadow records every posted notification and what is still showing, so sizes show
		// both posting and cancelling.
		return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** Opens the popup menu from the menu button and taps one of its buttons. */
	void popup(int button) {
		main.findViewById(R.id.MenuButton).performClick();
		PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(button).performClick();
		// Each button closes the popup, so the next popup() call opens a new one.
		assertFalse(popup.isShowing());
	}

	@Test
	public void optionsMenuShowsTheWebsiteOpensOptionsAndExits() {
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		// The items are found by id, 1, 2 and 4, not by position.
		assertEquals(4, menu.size());

		main.onOptionsItemSelected(menu.findItem(1));
		AlertDialog website = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.website), shadowOf(website).getTitle().toString());
		// The negative button of the website dialog opens the site in a view intent.
		website.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// This runs the posted click handling before the started intent is read.
		AppHost.idle(0);
		Intent view = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://www.stockapp.example"), view.getData());

		main.onOptionsItemSelected(menu.findItem(2));
		ShadowActivity.IntentForResult options = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(AppOptionActivity.class.getName(), options.intent.getComponent().getClassName());
		// Request code 1 is the same one the popup's settings button uses.
		assertEquals(1, options.requestCode);

		main.onOptionsItemSelected(menu.findItem(4));
		// Menu item 4 kills the process and finishes, unlike the popup's exit, which leaves the
		// process alive.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertTrue(main.isFinishing());
	}

	@Test
	public void popupMenuButtonsDoWhatTheCodeGivesThem() {
		popup(R.id.history_btn);
		assertTrue(ShadowDialog.getLatestDialog() instanceof QuoteHistoryDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		popup(R.id.settings_btn);
		ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(AppOptionActivity.class.getName(), settings.intent.getComponent().getClassName());
		assertEquals(1, settings.requestCode);

		popup(R.id.website_btn);
		// The website button in the popup only shows a message and starts nothing.
		assertEquals("对不起，暂不支持此功能!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// With no login the backup button says there is no cloud backup (SavingTest tests the restore).
		popup(R.id.backup_btn);
		assertEquals(main.getString(R.string.no_cloud_backup_data), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		popup(R.id.login_btn);
		ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		// The popup's login uses request code 2 and leaves the main screen open.
		assertEquals(2, login.requestCode);
		assertFalse(main.isFinishing());
	}

	@Test
	public void backAndHomeLeaveTheAppRunningWithItsNotification() {
		// Back on the stock tab does not finish the app: it posts the running notification and
		// sets pendingExit.
		host.page1.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, notifications().size());
		Notification shown = notifications().getAllNotifications().get(0);
		assertEquals(main.getString(R.string.on_quit_tips), shown.extras.getString(Notification.EXTRA_TEXT));
		assertTrue(host.app.pendingExit);

		// Home opens the launcher and keeps the one notification and the service.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
		Intent home = shadowOf(main).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertEquals(1, notifications().size());
		assertFalse(main.isFinishing());
		assertNull(shadowOf(host.app).getNextStoppedService());
	}

	@Test
	public void exitSavesTheSettingsBacksUpAndStopsTheServiceAndTheMonitor() throws Exception {
		// The group must be loaded before the exit checks that it gets unloaded.
		AppHost.idleUntil(() -> host.app.stockList.getCurrentGroup().isLoaded(), 20000);
		// Writes the stock file that the exit's backup puts in the zip.
		host.app.saveMyStock();
		// A marker user name, to show that exit writes the settings.
		AppSettings.username = "exit-user";
		// Quote requests sent so far; after exit, a refresh must not add any.
		int quoteRequests = AppHost.server().count("/list=");

		popup(R.id.exit_btn);
		assertTrue(main.isFinishing());
		assertEquals("exit-user", host.app.getSharedPreferences("perference", 0).getString("pref_login_Username", ""));
		// The backup is a zip in the documents directory that holds the stock file.
		try (ZipFile zip = new ZipFile(new File(AppSettings.documentsDir, "quoteseye_data.que"))) {
			assertTrue(zip.getEntry("mystock.xml") != null);
		}
		assertEquals(QuotesEyeService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
		// Exit unloads the group, and the refresh below then sends no quote request.
		assertFalse(host.app.stockList.getCurrentGroup().isLoaded());
		host.app.stockList.getCurrentGroup().requestRefresh();
		AppHost.idle(500);
		assertEquals(quoteRequests, AppHost.server().count("/list="));
		// Exit also removes the running notification, yet, unlike menu item 4, does not kill the
		// process.
		assertEquals(0, notifications().size());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void theTabsAreTheStockListTheHoldingsAndTheWebPage() {
		TabHost tabs = main.getTabHost();
		ShadowTabHost shadow = (ShadowTabHost) Shadow.extract(tabs);
		Class<?>[] pages = { Page1Activity.class, Page2Activity.class, Page3Activity.class };
		int[] labels = { R.string.stock_tabpage, R.string.index_tabpage, R.string.web_tabpage };
		for (int i = 0; i < 3; i++) {
			// The tab tags are the indexes "0" to "2", each with an intent for its page class and
			// a label string.
			TabHost.TabSpec spec = shadow.getSpecByTag(Integer.toString(i));
			assertEquals(pages[i].getName(), shadowOf(spec).getContentAsIntent().getComponent().getClassName());
			assertEquals(main.getString(labels[i]), shadowOf(spec).getIndicatorLabel());
		}
		assertEquals(0, tabs.getCurrentTab());
		WebView web = host.page3.get().findViewById(R.id.web_view);
		// The web tab loads its start page as soon as it is created.
		assertEquals("http://www.gpydt.com/myext/stock_today_phone.php", web.getUrl());
	}

	@Test
	public void theWebTabGoesBackForwardAndReloads() {
		Page3Activity page3 = host.page3.get();
		WebView web = page3.findViewById(R.id.web_view);
		ShadowWebView shadow = (ShadowWebView) Shadow.extract(web);
		String start = "http://www.gpydt.com/myext/stock_today_phone.php", other = "http://www.gpydt.com/myext/other.php";
		shadow.pushEntryToHistory(start); // the page history, as a link followed on the start page leaves it
		shadow.pushEntryToHistory(other);
		// The three buttons are back, forward and reload, in that order; the first two move
		// through the pushed history.
		AppHost.tap(page3.findViewById(R.id.p3_layout1));
		assertEquals(start, web.getUrl());
		AppHost.tap(page3.findViewById(R.id.p3_layou2));
		assertEquals(other, web.getUrl());
		int reloads = shadow.getReloadInvocations();
		AppHost.tap(page3.findViewById(R.id.p3_layout3));
		assertEquals(reloads + 1, shadow.getReloadInvocations());

		// The Back key goes back through the pages, and from the start page leaves the app running.
		page3.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(start, web.getUrl());
		// Back while the web view can still go back stays in the app and posts nothing.
		assertEquals(0, notifications().size());
		page3.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// On the start page Back leaves the app running, as on the stock tab: a notification, no
		// finish.
		assertEquals(1, notifications().size());
		assertFalse(main.isFinishing());
	}

	@Test
	public void backBeforeTheWebTabsFirstPageCommitsStaysOnTheTab() {
		Page3Activity page3 = host.page3.get();
		// A web view has no address until its first page commits.
		ReflectionHelpers.setField(Shadow.extract(page3.findViewById(R.id.web_view)), "originalUrl", null);
		// The key is consumed, and the tab neither goes back nor posts the leave notification.
		assertTrue(page3.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(0, notifications().size());
	}

	/**
	 * Written by checkExit on the crashing thread and read on the test thread after the join, so
	 * it is volatile.
	 */
	static volatile int exitStatus = -1;

	@Test
	public void anUncaughtExceptionWritesAReportAndEndsTheApp() throws Exception {
		// System.exit must not end the test run: a test-only SecurityManager (Java 17) turns it into an exception.
		SecurityManager before = System.getSecurityManager();
		// The empty permission checks allow everything else, including putting back the earlier
		// manager in the finally block.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				exitStatus = status;
				// Throwing stops System.exit from ending the JVM and leaves the status for the
				// assertion.
				throw new SecurityException("exit " + status);
			}
		});
		try {
			Thread worker = new Thread(() -> {
				throw new IllegalStateException("crash of a worker");
			});
			worker.start();
			// The join waits up to 20000 for the app's uncaught-exception handler to write its
			// report and try to exit.
			worker.join(20000);
		} finally {
			System.setSecurityManager(before);
		}
		assertEquals(10, exitStatus);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		// Reports are files named crash_*.cr in the app's files directory; exactly one means the
		// handler wrote a single report.
		File[] reports = host.app.getFilesDir().listFiles((dir, name) -> name.startsWith("crash_") && name.endsWith(".cr"));
		assertEquals(1, reports.length);
		// ISO-8859-1 maps every byte to a character, so the report reads as text whatever its
		// bytes are.
		assertTrue(new String(Files.readAllBytes(reports[0].toPath()), "ISO-8859-1").contains("crash of a worker"));
		assertEquals(QuotesEyeService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
	}
}
