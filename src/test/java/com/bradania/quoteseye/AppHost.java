/*
 * Starts the app under Robolectric as a launcher would: the main activity, the service it asks
 * for, and the three tab pages built from the tab host's own intents. Quotes and charts come from
 * one StubServer set as the JVM's HTTP proxy, and each new host resets it. idle and idleUntil move
 * the main looper's clock along with real time while the app's threads run. close ends the
 * activities, the service and the groups' threads, so nothing runs into the next test.
 */
package com.bradania.quoteseye;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowTabHost;

import stubs.StubServer;

/** Does the host's part for the app in Robolectric: what Android would do, and no more. */
public class AppHost {
	private static StubServer server;
	public final ActivityController<QuotesEyeActivity> main;
	public final QuotesEyeApp app;
	public ServiceController<QuotesEyeService> service;
	public ActivityController<Page1Activity> page1;
	public ActivityController<Page2Activity> page2;
	public ActivityController<Page3Activity> page3;

	/**
	 * The stand-in server, started once for each of Robolectric's sandboxes (each loads this class anew)
	 * and set as the JVM's HTTP proxy; each start points the proxy back at its own sandbox's server.
	 */
	public static synchronized StubServer server() {
		// Created lazily inside the synchronized method, so concurrent callers share one server. A
		// failed start is rethrown unchecked and leaves the field null, so the next call tries
		// again.
		if (server == null) {
			try {
				server = new StubServer(new File("stubs")).useAsProxy();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return server;
	}

	/** Starts the app as its launcher would: the main activity, the service it asks for, its tabs. */
	public AppHost() {
		try {
			// The proxy is pointed back at this sandbox's server, and the state earlier tests left
			// in it is reset before the app starts.
			server().useAsProxy().reset();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		main = Robolectric.buildActivity(QuotesEyeActivity.class).setup();
		app = (QuotesEyeApp) main.get().getApplication();
		// The service is built only if the activity asked for one; startCommand passes flags 0 and
		// start id 1.
		Intent started = shadowOf(app).getNextStartedService();
		if (started != null) {
			service = Robolectric.buildService(QuotesEyeService.class, started).create().startCommand(0, 1);
		}
		// Each page is built from the intent its tab would start, so it opens as it would under
		// the tab host.
		page1 = Robolectric.buildActivity(Page1Activity.class, tabIntent("0")).setup();
		page2 = Robolectric.buildActivity(Page2Activity.class, tabIntent("1")).setup();
		page3 = Robolectric.buildActivity(Page3Activity.class, tabIntent("2")).setup();
	}

	/**
	 * Looks up the tab's spec by its tag through the shadow and returns the intent set as its
	 * content.
	 */
	Intent tabIntent(String tag) {
		TabHost tabs = main.get().getTabHost();
		ShadowTabHost shadow = (ShadowTabHost) org.robolectric.shadow.api.Shadow.extract(tabs);
		return shadowOf(shadow.getSpecByTag(tag)).getContentAsIntent();
	}

	/**
	 * Lets the app's threads work for a while, delivering what they post to the main looper, whose
	 * clock runs on with real time as a device's does (the list's timer needs it).
	 */
	public static void idle(long millis) {
		// The loop runs at least once, so idle(0) still advances time. Each step moves the
		// looper's clock 20 ms and sleeps 20 ms so other threads can work, and the final idle runs
		// whatever is already due.
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles until the condition holds or the time is up; returns the condition. */
	public static boolean idleUntil(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			// Each round idles at least 50 ms. The condition is read once more at the end, so a
			// success that came in the last round is still returned.
			idle(50);
		}
		return condition.getAsBoolean();
	}

	/** The stock list's view, which Page1Activity adds to its table. */
	public ListView stockListView() {
		RelativeLayout table = page1.get().findViewById(R.id.StockTableLayout);
		// Walks the table's children in order and returns the first ListView among them.
		for (int i = 0;; i++) {
			if (table.getChildAt(i) instanceof ListView) {
				return (ListView) table.getChildAt(i);
			}
		}
	}

	/** The rows of the stock list, as Page1Activity's adapter holds them. */
	public QuoteListAdapter stockList() {
		return (QuoteListAdapter) stockListView().getAdapter();
	}

	/** The row menu's item (group 0) as Android hands it over for a long-pressed row. */
	static RoboMenuItem rowItem(int id, int row) {
		// Overrides getMenuInfo to carry the row as both position and id, as a long press on that
		// row would. Group 0 sends the item to the row menu's handling.
		RoboMenuItem item = new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, row, row);
			}
		};
		item.setGroupId(0);
		return item;
	}

	/** A finger's tap: down, then up. */
	public static void tap(View view) {
		// Both events carry zero times and coordinates; the view sees only a press followed by a
		// release.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** The text that a screen's TextView shows. */
	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Ends the app's activities, service and threads, so nothing of it runs into the next test. */
	public void close() {
		// Pages close first, then the service, then the main activity, then the groups through
		// clearGroups. The default uncaught-exception handler is removed so that one set during
		// the test does not outlive it.
		page1.pause().stop().destroy();
		page2.pause().stop().destroy();
		page3.pause().stop().destroy();
		if (service != null) {
			service.destroy();
		}
		main.pause().stop().destroy();
		app.stockList.clearGroups();
		Thread.setDefaultUncaughtExceptionHandler(null);
	}
}
