/*
 * These Robolectric tests cover the DetailData screen, started through AppHost and opened as
 * Page1Activity's row menu would open it. They check the quote, order book and chart shown for a
 * row, the chart type picker and refresh button, and prices updated by the screen's timer. They
 * also check whole names at a 360 dp width, a refresh asked while the chart loader is about to
 * wait, the loader ending with the screen, and a failed chart download reported and retried. The
 * stub server counts requests by URL fragment, so each test can tell how many charts were fetched.
 */
package com.bradania.quoteseye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Map;

import alerts.StockMonitor;
import app.io.QuoteSource;

import model.Position;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The details screen, opened from the stock list's row menu. */
@RunWith(RobolectricTestRunner.class)
public class DetailDataTest {
	AppHost host;
	ActivityController<DetailData> detail;

	@Before
	public void start() {
		// A poll time of 1 s, as the settings screen would save it, so the screen's timer ticks each second.
		RuntimeEnvironment.getApplication().getSharedPreferences("perference", 0).edit().putString("pref_data_poll_time", "1").commit();
		host = new AppHost();
	}

	@After
	public void end() {
		// detail is null when a test never opened the screen or already closed it; host.close then
		// ends the rest of the app.
		if (detail != null) {
			detail.pause().stop().destroy();
		}
		host.close();
	}

	/** The row menu's details for a row of the current group, once its quotes are in. */
	DetailData openDetails(int row) {
		StockMonitor group = host.app.stockList.getCurrentGroup();
		// Waits up to 20 s for the group's quotes so the row has data. Item 2 of group 0 is the
		// row menu's details entry, and the intent it starts builds the screen.
		assertTrue(AppHost.idleUntil(group::isLoaded, 20000));
		host.page1.get().onContextItemSelected(AppHost.rowItem(2, row));
		Intent intent = shadowOf(host.page1.get()).getNextStartedActivity();
		detail = Robolectric.buildActivity(DetailData.class, intent).setup();
		return detail.get();
	}

	static Drawable chart(DetailData d) {
		// Null until a chart has been set on the image view.
		return ((ImageView) d.findViewById(R.id.detail_chart_image)).getDrawable();
	}

	@Test
	public void showsTheQuoteTheOrderBookAndTheChartOfTheChosenType() {
		// Row 1 of the starting group is 399001.
		DetailData d = openDetails(1);
		assertTrue(AppHost.idleUntil(() -> chart(d) != null, 10000));
		// The chart is 240 px wide, at least one chart was requested, and the loading dialog has
		// closed.
		assertEquals(240, chart(d).getIntrinsicWidth());
		assertTrue(AppHost.server().count("image2.sinajs.cn/newchart/") >= 1);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("深证成指-399001", AppHost.text(d, R.id.app_caption_string));
		assertEquals("10488.62", AppHost.text(d, R.id.text_price));
		assertEquals("-21.68/-0.21%", AppHost.text(d, R.id.text_change));
		assertEquals("昨收: 10510.30", AppHost.text(d, R.id.detail_prev_close));
		assertEquals("最低: 10488.62", AppHost.text(d, R.id.detail_low));
		// Order book lines show the price with three decimals, then the volume after a tab.
		assertEquals("成交额: 34717亿元", AppHost.text(d, R.id.detail_amount));
		assertEquals("卖五:  10488.670\t   15", AppHost.text(d, R.id.detail_ask5));
		assertEquals("卖一:  10488.630\t   19", AppHost.text(d, R.id.detail_ask1));
		assertEquals("买一:  10488.610\t   11", AppHost.text(d, R.id.detail_bid1));
		assertEquals("买五:  10488.570\t   15", AppHost.text(d, R.id.detail_bid5));

		// The type picker loads that chart; the refresh button loads it again.
		Drawable first = chart(d);
		((Spinner) d.findViewById(R.id.detail_chart_spinner)).setSelection(3);
		assertTrue(AppHost.idleUntil(() -> chart(d) != first, 10000));
		// Entry 3 of the picker requests that chart for sz399001 once; the refresh button requests
		// the same URL a second time.
		assertEquals(1, AppHost.server().count("/newchart/daily_3/n/sz399001.gif"));
		d.findViewById(R.id.button_for_refresh).performClick();
		assertTrue(AppHost.idleUntil(() -> AppHost.server().count("/newchart/daily_3/n/sz399001.gif") == 2, 10000));

		// The timer shows the quotes that the group fetches next.
		AppHost.server().setPrice("sz399001", 10600.5);
		// The new server price reaches the screen only through the group's next fetch and the
		// screen's one-second timer.
		host.app.stockList.getCurrentGroup().requestRefresh();
		assertTrue(AppHost.idleUntil(() -> "10600.50".equals(AppHost.text(d, R.id.text_price)), 10000));
	}

	/** Drawn as on a 360 dp screen: every A-share name of the stand-in whole in the list, then the details with their chart. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void atThreeHundredSixtyDpTheListShowsWholeNamesAndTheDetailsDrawWithTheirChart() {
		// Six codes join the starting group, making nine rows; the wait ends once the ninth row
		// shows the expected name.
		for (String code : new String[] {"600000", "000001", "600519", "159915", "184721", "502036"}) {
			host.app.stockList.getCurrentGroup().addStock(new Position(code));
		}
		host.app.stockList.getCurrentGroup().requestRefresh();
		ListView list = host.stockListView();
		assertTrue(AppHost.idleUntil(() -> list.getChildCount() == 9
				&& "长盛同庆".equals(((TextView) list.getChildAt(8).findViewById(R.id.tv_QuoteItem_Name)).getText().toString()), 20000));
		// Each name's first line ends at its full length, so no name wraps or is cut at this
		// width.
		for (int i = 0; i < 9; i++) {
			TextView name = list.getChildAt(i).findViewById(R.id.tv_QuoteItem_Name);
			assertEquals(name.getText().toString(), name.getText().length(), name.getLayout().getLineEnd(0));
		}

		DetailData d = openDetails(0);
		assertTrue(AppHost.idleUntil(() -> chart(d) != null, 10000));
		View screen = d.getWindow().getDecorView();
		// Draws the whole window into a bitmap in native graphics mode, so any view that throws
		// while drawing fails the test.
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** The chart loader: the thread whose own run is DetailData's. */
	static Thread loader() {
		// Finds the thread whose bottom stack frame, its run method, belongs to DetailData or a
		// class nested in it; returns null when no such thread is alive.
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			StackTraceElement[] s = t.getValue();
			if (s.length > 0 && s[s.length - 1].getClassName().startsWith(DetailData.class.getName())) {
				return t.getKey();
			}
		}
		return null;
	}

	@Test
	public void aRefreshAskedWhileTheLastChartIsStillShowingIsLoadedAndClosingEndsTheLoader() {
		DetailData d = openDetails(1);
		assertTrue(AppHost.idleUntil(() -> chart(d) != null, 10000));
		View refresh = d.findViewById(R.id.button_for_refresh);
		refresh.performClick();
		// After the first refresh the loader sits in a timed wait. loads is the number of chart
		// requests so far.
		assertTrue(AppHost.idleUntil(() -> loader().getState() == Thread.State.TIMED_WAITING, 5000));
		int loads = AppHost.server().count("image2.sinajs.cn/newchart/");
		// The loader fetches and shows that chart, then meets the screen's monitor, held here, on its way to wait.
		synchronized (d) {
			// While this thread holds the screen's monitor, a second refresh is clicked. The
			// request in flight and this new one must both be fetched, giving loads + 2, and the
			// dialog must close.
			assertTrue(AppHost.idleUntil(() -> loader().getState() == Thread.State.BLOCKED, 10000));
			refresh.performClick();
		}
		assertTrue(AppHost.idleUntil(() -> AppHost.server().count("image2.sinajs.cn/newchart/") == loads + 2
				&& !ShadowDialog.getLatestDialog().isShowing(), 10000));

		// Destroying the screen must end the loader thread within 5 s. detail is set to null so
		// end does not destroy it a second time.
		detail.pause().stop().destroy();
		detail = null;
		assertTrue(AppHost.idleUntil(() -> loader() == null, 5000));
	}

	@Test
	public void aFailedChartDownloadIsSaidAndRetried() {
		// Charts fail from the start, while quotes still load.
		AppHost.server().setChartsDown(true);
		// A Hong Kong group with its default codes, added through the group menu.
		RoboMenuItem add = new RoboMenuItem(0);
		add.setGroupId(1);
		host.page1.get().onContextItemSelected(add);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) dialog.findViewById(R.id.addstock_spinner)).setSelection(1);
		((CheckBox) dialog.findViewById(R.id.autohide)).setChecked(true);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dialog hands the click to its listener through the main looper.
		AppHost.idle(100);
		// The new group becomes the current one and uses the Hong Kong source.
		assertEquals(QuoteSource.LABEL_GJ, host.app.stockList.getCurrentGroup().getSource().getName());

		DetailData d = openDetails(0);
		assertEquals("恒生指数-HSI", AppHost.text(d, R.id.app_caption_string));
		// The failure is shown as a toast and no chart is set. Once charts work again the retry
		// loads one, so the Hong Kong chart path was requested at least twice.
		assertTrue(AppHost.idleUntil(() -> ShadowToast.showedToast(d.getString(R.string.chart_load_failed)), 10000));
		assertNull(chart(d));
		AppHost.server().setChartsDown(false);
		assertTrue(AppHost.idleUntil(() -> chart(d) != null, 10000));
		assertTrue(AppHost.server().count("image.sinajs.cn/newchart/hk_stock/") >= 2);
		assertEquals("19920.30", AppHost.text(d, R.id.text_price));
	}
}
