/*
 * Drives the watch list through one AppHost per test, against a quote server whose prices and
 * state the tests change between fetches. Each test waits, with a time limit, for the first fill
 * of three rows, then changes a price or the server's state and waits again for the rows to show
 * it. Two tests take the current group's fetch lock before the host exists, so no fetch runs until
 * the settings or the server are set up. The host is the only state the methods share, and @After
 * closes it.
 */
package com.bradania.quoteseye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.concurrent.locks.Lock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The stock list (Page1Activity): rows from the stand-in's quotes, refreshed by its timer and by the title bar. */
@RunWith(RobolectricTestRunner.class)
public class WatchListTest {
	/**
	 * Set by each test; it stays null only if the test failed before assigning it.
	 */
	AppHost host;

	@After
	public void end() {
		// Skipped when the test failed before host was assigned, for example if new AppHost()
		// threw.
		if (host != null) {
			host.close();
		}
	}

	QuoteListAdapter.QuoteItem row(int i) {
		return (QuoteListAdapter.QuoteItem) host.stockList().getItem(i);
	}

	boolean firstPriceIs(String price) {
		// The && keeps row(0) from being read while the list is still empty; all these tests
		// expect exactly three rows.
		return host.stockList().getCount() == 3 && price.equals(row(0).price);
	}

	/**
	 * The group's worker takes this lock before each fetch: held while the app starts, it keeps the
	 * first fetch back until the test has set the scene.
	 */
	static Lock holdFirstFetch() {
		// This runs before any AppHost exists, so the group is reached through the application
		// object alone; the caller must unlock once the scene is set, or the worker never fetches
		// and every idleUntil runs out its time.
		Lock lock = ((QuotesEyeApp) RuntimeEnvironment.getApplication()).stockList.getCurrentGroup().getLock();
		lock.lock();
		return lock;
	}

	@Test
	public void theListRefreshesItselfEveryPollTime() {
		// A poll time of 1 s, kept as the settings screen keeps it and applied on its return.
		RuntimeEnvironment.getApplication().getSharedPreferences("perference", Activity.MODE_PRIVATE).edit()
				.putString("pref_data_poll_time", "1").commit();
		// Taken before the host starts, so the 1 s poll time is in place before the first fetch.
		Lock firstFetch = holdFirstFetch();
		host = new AppHost();
		// Menu item 2 is expected to start the settings screen for a result; handing its intent
		// straight back with RESULT_OK makes the app reread the poll time without showing that
		// screen.
		shadowOf(host.main.get()).clickMenuItem(2);
		Intent options = shadowOf(host.main.get()).getNextStartedActivityForResult().intent;
		shadowOf(host.main.get()).receiveResult(options, Activity.RESULT_OK, null);
		firstFetch.unlock();
		// Without this the worker skips the timed fetches outside trading hours (QuoteSource.isTradingTime).
		host.app.stockList.getCurrentGroup().setAutoRefresh(false);
		// Allows up to 20 s for the first fill.
		assertTrue(AppHost.idleUntil(() -> firstPriceIs("3371.45"), 20000));

		AppHost.server().setPrice("sh000001", 3400);
		// No tap: the worker's fetch and the list's timer, each every second, show the new price.
		assertTrue(AppHost.idleUntil(() -> firstPriceIs("3400.00"), 6000));
		// The change is not measured from the price shown before: 3371.45 to 3400 alone would be
		// (3400 − 3371.45) / 3371.45 ≈ 0.85%, so 1.49% comes from a fixed previous close.
		assertEquals("1.49%", row(0).change);
	}

	@Test
	public void theTitleBarsRefreshFetchesAtOnce() {
		// No lock here: the first fetch may run at once with the default poll time.
		host = new AppHost();
		assertTrue(AppHost.idleUntil(() -> firstPriceIs("3371.45"), 20000));
		AppHost.server().setPrice("sh000001", 3300);
		AppHost.tap(host.page1.get().findViewById(R.id.title_refresh));
		// Read right after the tap and before any idling, since the spinner is expected to close
		// once the fetch ends (checked below).
		Dialog spinner = ShadowDialog.getLatestDialog();
		assertTrue(spinner instanceof ProgressDialog && spinner.isShowing());
		// Well inside the 10 s poll time: only the tap can have brought it.
		assertTrue(AppHost.idleUntil(() -> firstPriceIs("3300.00"), 5000));
		// Against the same fixed base: from the last shown price, 3371.45 to 3300, it would be
		// about −2.12%.
		assertEquals("-1.50%", row(0).change);
		assertFalse(spinner.isShowing());
	}

	@Test
	public void aTapHighlightsTheRowUntilTappedAgain() {
		host = new AppHost();
		assertTrue(AppHost.idleUntil(() -> firstPriceIs("3371.45"), 20000));
		ListView list = host.stockListView();
		// Position 1 is the second row; the view passed is that row's child.
		list.performItemClick(list.getChildAt(1), 1, 1);
		// Lets the main looper run whatever the click posted before the row state is read.
		AppHost.idle(0);
		assertTrue(row(1).highlighted && !row(0).highlighted);
		// The selection is kept on the group as well as on the row, so it must agree in both
		// places.
		assertEquals(1, host.app.stockList.getCurrentGroup().getSelectedIndex());
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.left_vertical_bar).getVisibility());

		// A second tap on the same row clears the highlight instead of keeping it.
		list.performItemClick(list.getChildAt(1), 1, 1);
		AppHost.idle(0);
		assertFalse(row(1).highlighted);
		// GONE rather than INVISIBLE, so the bar takes no room once cleared.
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.left_vertical_bar).getVisibility());
	}

	@Test
	public void withNoQuotesTheListSaysTheyAreNotReadyAndTheAppRunsOn() {
		// Held so the server is already down when the first fetch runs.
		Lock firstFetch = holdFirstFetch();
		host = new AppHost();
		AppHost.server().setQuotesDown(true);
		firstFetch.unlock();
		// The not-ready toast is expected once page 1 gains window focus with nothing loaded.
		host.page1.windowFocusChanged(true);
		String notReady = host.app.getString(R.string.sse_stock_not_ready);
		assertTrue(AppHost.idleUntil(() -> notReady.equals(ShadowToast.getTextOfLatestToast()), 20000));
		assertFalse(host.app.stockList.getCurrentGroup().isLoaded());
		// The list still shows three placeholder rows with a zero price, so later reads of row(0)
		// stay valid.
		assertTrue(firstPriceIs("0.00"));
		assertEquals("1A0001", row(0).code);
		assertEquals(R.drawable.red_camera, row(0).iconRes);

		AppHost.server().setQuotesDown(false);
		// Recovery goes through the same title-bar refresh; the server coming back alone is not
		// relied on.
		AppHost.tap(host.page1.get().findViewById(R.id.title_refresh));
		assertTrue(AppHost.idleUntil(() -> firstPriceIs("3371.45"), 20000));
		// The server sends names as GB2312 bytes, so this also checks that the name survives
		// decoding.
		assertEquals("上证指数", row(0).name);
	}
}
