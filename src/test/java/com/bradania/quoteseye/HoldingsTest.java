/*
 * These Robolectric tests drive the holdings tab, Page2Activity, on a fresh AppHost. Before each
 * test, two stocks go into group 0, the test waits until both have a quote, and the first gets a
 * holding of 1000 at 10.00. backToTab replays the pause and resume that make the tab rebuild its
 * list, and can deliver a screen's result in between. choose drives the row or picker context
 * menu, and cell reads the adapter's item maps by key. Results are read back from list cells,
 * Position fields, toasts, notifications and the files at the AppSettings paths.
 */
package com.bradania.quoteseye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import model.Position;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

/** Holdings on the stand-in's 600000 at 10.350 (up) and 000001 at 11.380 (down); 10.00 x 1000 of 600000 breaks even at 10.048. */
@RunWith(RobolectricTestRunner.class)
public class HoldingsTest {
	AppHost host;
	Page2Activity page;
	/**
	 * JUnit makes a new instance for every test, so each test starts with new Position objects
	 * whose depot fields it sets directly.
	 */
	Position pufa = new Position("600000"), pingan = new Position("000001");

	@Before
	public void start() {
		host = new AppHost();
		page = host.page2.get();
		host.app.stockList.getGroup(0).addStock(pufa);
		host.app.stockList.getGroup(0).addStock(pingan);
		// This starts the quote fetch. The wait below needs field 0 of both stocks above zero,
		// because every expected profit depends on those prices being in.
		host.app.stockList.getGroup(0).requestRefresh();
		// idleUntil reports whether the condition held within the 20000 limit; if it fails, the
		// setup fails before any holding is set.
		assertTrue(AppHost.idleUntil(() -> pingan.getField(0).getValue() > 0 && pufa.getField(0).getValue() > 0, 20000));
		// The holding is set after the prices arrive, but the list is not rebuilt until a test
		// calls backToTab.
		hold(pufa, 10.00, 1000);
	}

	@After
	public void end() {
		host.close();
	}

	/**
	 * Writes a holding straight into the depot without any screen or file save. The clearing tests
	 * expect used to be false afterwards, so used marks a position as held, while cost and count
	 * carry its price and shares.
	 */
	static void hold(Position p, double cost, long count) {
		p.depot.used = true;
		p.depot.cost.setValue(cost);
		p.depot.count = count;
	}

	/** The tab comes to the front again, as when the screen it opened closes. */
	void backToTab(Intent opened, Activity closed) {
		// The pause comes first so that the resume runs the tab's resume code again; a result, if
		// any, is delivered between the two, as in a real return.
		host.page2.pause();
		// A null intent means only a refresh of the list, with no result from another screen.
		if (opened != null) {
			// The result code is copied from the finished screen, so the tab reacts to what that
			// screen actually set, such as the save button's result.
			shadowOf(page).receiveResult(opened, shadowOf(closed).getResultCode(), null);
		}
		host.page2.resume();
		// This lets work that the resume posted run before the test reads the list.
		AppHost.idle(100);
	}

	ListView list() {
		return page.findViewById(R.id.p2_listview);
	}

	Object cell(int row, String key) {
		// Each adapter item is a Map from column keys such as "extent" to display strings or
		// colour ids. The last row is a summary, so two holdings give a count of 3.
		return ((Map<?, ?>) list().getAdapter().getItem(row)).get(key);
	}

	/** Long-presses a row (row >= 0) or taps the picker above the list (row < 0), and chooses title. */
	void choose(int row, String title) {
		// A negative row selects the view above the list, whose context-menu listener builds the
		// stock picker; otherwise the list's own listener builds the row menu.
		View v = row < 0 ? page.findViewById(R.id.p2_layout5) : list();
		// The picker gets no menu info, while a row gets info whose position and id are both the
		// row index.
		AdapterView.AdapterContextMenuInfo info = row < 0 ? null : new AdapterView.AdapterContextMenuInfo(null, row, row);
		ContextMenuBuilder menu = new ContextMenuBuilder(page);
		// This is set before the listener adds items, so each item carries the row's info that
		// onContextItemSelected reads back.
		menu.setCurrentMenuInfo(info);
		((ShadowView) Shadow.extract(v)).getOnCreateContextMenuListener().onCreateContextMenu(menu, v, info);
		// Only an enabled item whose title matches exactly is selected, and the first match wins.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).isEnabled() && title.equals(menu.getItem(i).getTitle().toString())) {
				page.onContextItemSelected(menu.getItem(i));
				return;
			}
		}
		// Reached when no enabled item has that title; the message is the missing title.
		throw new AssertionError(title);
	}

	/**
	 * setText fires the field's text watchers, which is how DepotEdit recalculates its preview
	 * lines right after each call.
	 */
	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	static String file(String path) throws Exception {
		// Reads the whole file and decodes it as UTF-8, so the tests can search the saved XML for
		// attribute text.
		return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
	}

	static void confirm(AlertDialog d) {
		// Clicks the positive button, then idles so that the dialog's handler and any list refresh
		// it posted finish first.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle(100);
	}

	// 600000: (10.35 - 10.048) x 1000 = 302. 000001: break-even (6000 + 6 + 21.6) / 500 = 12.0552,
	// (11.38 - 12.0552) x 500 = -337.6. Summary: 10350 + 5690, and the average (302 - 337.6) / 2.
	@Test
	public void listShowsEachHoldingWithItsSummaryAndTheTimerRefreshesIt() {
		// A second holding, 12.00 x 500, for the loss row and the summary row.
		hold(pingan, 12.00, 500);
		backToTab(null, null);
		// Two holdings plus the summary row.
		assertEquals(3, list().getAdapter().getCount());
		assertEquals("现价：10.350", cell(0, "spotprice"));
		assertEquals("成本：10.00", cell(0, "CostPrice"));
		assertEquals("持有：1000股", cell(0, "buyCount"));
		assertEquals("市值：10350", cell(0, "quantity"));
		assertEquals("盈亏：302", cell(0, "extent"));
		// The row's colour follows the sign of the profit: 302 takes the up colour and -337.6
		// (shown as -338) the down colour.
		assertEquals(R.color.DepotItemFlagUp, cell(0, "img"));
		assertEquals("盈亏：-338", cell(1, "extent"));
		assertEquals(R.color.DepotItemFlagDown, cell(1, "img"));
		assertEquals("总市值：16040.00", cell(2, "quantity"));
		assertEquals("平均盈亏：-17.80", cell(2, "extent"));

		// Only the price of 600000 changes on the test server; the refresh below fetches it, and
		// the tab's timer, not backToTab, must redraw the cell.
		AppHost.server().setPrice("sh600000", 10.60); // (10.60 - 10.048) x 1000 = 552
		host.app.stockList.getGroup(0).requestRefresh();
		assertTrue(AppHost.idleUntil(() -> "盈亏：552".equals(cell(0, "extent")), 15000));
	}

	// 600000 is 302 / 10048 = 3.006% up (take-profit at 2%), 000001 5.601% down (stop-loss at 5%).
	@Test
	public void holdingAlarmsPostOneNotificationACode() {
		hold(pingan, 12.00, 500);
		// Take-profit on the first holding and stop-loss on the second, both in the percentage
		// alarm alarm1.
		pufa.depot.alarm1.hyperEnabled = pingan.depot.alarm1.underEnabled = true;
		pufa.depot.alarm1.hyperValue.setValue(2);
		pingan.depot.alarm1.underValue.setValue(5);
		// The resume runs the holding check that posts the notification.
		backToTab(null, null);
		NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Both alarms share one notification, with their messages joined by a blank line, so the
		// list holds exactly this one.
		Notification n = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("持仓报警", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("“浦发银行”已达到按比例的止盈设定。\n\n“平安银行”已达到按比例的止损设定。",
				n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Swiping away the notification must not post it again: the second pass adds nothing,
		// while the history keeps one entry per code, 2.
		manager.cancelAll();
		backToTab(null, null);
		assertEquals(0, shadowOf(manager).getAllNotifications().size());
		assertEquals(2, host.app.alertNotifier.historySize());
	}

	/*
	 * Adding 400 at 11.10: (4440 + 4.44 + 15.984 + 1) / 400 = 11.154 with the fees, so 10048 + 4461.6
	 * = 14509.6 for 1400, 10.364 each, profit (10.35 - 10.364) x 1400 = -19.6, -0.14%. Saved without
	 * the fees: the first 0.001 step down from 10.364 where (1.0046 p + 0.002) <= 10.364, 10.314.
	 */
	@Test
	public void pickerOpensTheHoldingScreenWhichRecalculatesAndSavesTheHolding() throws Exception {
		// A negative row uses the picker above the list, chosen by the stock's name rather than a
		// menu action.
		choose(-1, "浦发银行");
		Intent opened = shadowOf(page).getNextStartedActivityForResult().intent;
		DepotEdit edit = Robolectric.buildActivity(DepotEdit.class, opened).setup().get();
		// The cost shown is the break-even cost with fees, 10.048, not the stored 10.00.
		assertEquals("10.048元", AppHost.text(edit, R.id.depot_cost_price));
		type(edit, R.id.depot_trade_price, "11.10");
		type(edit, R.id.depot_trade_units, "400");
		assertEquals("1400股", AppHost.text(edit, R.id.depot_new_units));
		// 14509.6 rounded to whole yuan.
		assertEquals("14510元", AppHost.text(edit, R.id.depot_new_total_cost));
		assertEquals("10.364元", AppHost.text(edit, R.id.depot_new_average_cost));
		// -19.6 rounded to whole yuan.
		assertEquals("-20元", AppHost.text(edit, R.id.depot_new_profit));
		assertEquals("-0.14%", AppHost.text(edit, R.id.depot_new_profit_rate));
		edit.findViewById(R.id.alarm_save_button).performClick();
		assertEquals("持仓已更新", ShadowToast.getTextOfLatestToast());
		assertTrue(edit.isFinishing());
		// The saved cost leaves out the fees, so it is lower than the 10.364 shown.
		assertEquals(10.314, pufa.depot.cost.getValue(), 1e-6);
		// Saving also writes the stock file, with the new count of 1400.
		assertTrue(file(AppSettings.stockFilePath).contains("Count=\"1400\""));
		// The result goes back to the tab so its list rebuilds with the new count.
		backToTab(opened, edit);
		assertEquals("持有：1400股", cell(0, "buyCount"));
	}

	/*
	 * Reducing 400 at 11.10: 10048 - 4440 = 5608 for 600, 9.347 each, (10.35 - 9.347) x 600 = 601.8,
	 * 10.73%. Reducing all 1000: 11100 - 10048 = 1052, 10.47%; the trade is recorded at the cost
	 * with the fees, 10.048 (shown 10.05).
	 */
	@Test
	public void reducingRecalculatesRefusesMoreThanHeldAndReducingAllRecordsTheTrade() throws Exception {
		// setup set the holding after the last list build, so the list is rebuilt here before row
		// 0 is chosen.
		backToTab(null, null);
		choose(0, "减仓");
		Intent opened = shadowOf(page).getNextStartedActivityForResult().intent;
		DepotEdit edit = Robolectric.buildActivity(DepotEdit.class, opened).setup().get();
		type(edit, R.id.depot_trade_price, "11.10");
		type(edit, R.id.depot_trade_units, "400");
		assertEquals("600股", AppHost.text(edit, R.id.depot_new_units));
		assertEquals("9.347元", AppHost.text(edit, R.id.depot_new_average_cost));
		// 601.8 rounded to whole yuan.
		assertEquals("602元", AppHost.text(edit, R.id.depot_new_profit));
		assertEquals("10.73%", AppHost.text(edit, R.id.depot_new_profit_rate));
		// 1001 is more than the 1000 held; the save is refused with a toast and the screen stays
		// open.
		type(edit, R.id.depot_trade_units, "1001");
		edit.findViewById(R.id.alarm_save_button).performClick();
		assertEquals("减仓数量不能超过持有数量", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());

		type(edit, R.id.depot_trade_units, "1000");
		// Reducing the whole holding: profit 11100 - 10048, rate against the cost with fees,
		// 10048.
		assertEquals("1052元", AppHost.text(edit, R.id.depot_new_profit));
		assertEquals("10.47%", AppHost.text(edit, R.id.depot_new_profit_rate));
		edit.findViewById(R.id.alarm_save_button).performClick();
		assertEquals("已清仓", ShadowToast.getTextOfLatestToast());
		// Selling everything clears the holding instead of leaving a count of zero.
		assertFalse(pufa.depot.used);
		String history = file(AppSettings.depotHistoryPath);
		// Here ShopPrice is the cost with fees, rounded to 10.05.
		assertTrue(history.contains("Code=\"600000\"") && history.contains(
				"ShopPrice=\"10.05\" SalePrice=\"11.10\" BuyCount=\"1000\" Extent=\"10.47\" Quantity=\"1052\""));
		backToTab(opened, edit);
		// With no holdings left, only the summary row remains.
		assertEquals(1, list().getAdapter().getCount());
	}

	// Sold at 11.20 what cost 10.00 x 1000: 1200, 12%; the other holding is cleared without a trade.
	@Test
	public void rowMenuSellsAtAPriceRecordingTheTradeAndClears() throws Exception {
		hold(pingan, 12.00, 500);
		backToTab(null, null);
		choose(0, "按价卖出清仓");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("请输入卖出价格", shadowOf(ask).getTitle().toString());
		EditText price = (EditText) shadowOf(ask).getView();
		// The price field starts with the current quote.
		assertEquals("10.350", price.getText().toString());
		price.setText("11.20");
		confirm(ask);
		assertEquals("已按价卖出清仓", ShadowToast.getTextOfLatestToast());
		assertFalse(pufa.depot.used);
		String history = file(AppSettings.depotHistoryPath);
		// Unlike reducing all, this record uses the stored cost, 10.00, not the cost with fees.
		assertTrue(history.contains("ShopPrice=\"10.00\" SalePrice=\"11.20\" BuyCount=\"1000\" Extent=\"12.00\" Quantity=\"1200\""));
		// The sold holding drops out of the list, so the second holding moves up to row 0.
		assertEquals("平安银行", cell(0, "name"));

		choose(0, "清除持仓");
		AppHost.idle(100);
		assertEquals("持仓已清除", ShadowToast.getTextOfLatestToast());
		assertFalse(pingan.depot.used);
		// Clearing records no trade, so the history file is byte-for-byte unchanged.
		assertEquals(history, file(AppSettings.depotHistoryPath));
		assertEquals(1, list().getAdapter().getCount());
	}

	@Test
	public void editDialogRefusesAnEmptyFieldAndSavesPriceAndCount() throws Exception {
		backToTab(null, null);
		choose(0, "修改持仓");
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		EditText price = edit.findViewById(R.id.et_de_buyPrice), count = edit.findViewById(R.id.et_de_buyNum);
		assertEquals("10.00", price.getText().toString());
		count.setText("");
		confirm(edit);
		// An empty field makes a message dialog appear over the edit dialog, and the holding keeps
		// its old count.
		assertEquals("价格和数量都不能为空", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(1000, pufa.depot.count);

		// The same dialog, still open, is reused for the valid save.
		price.setText("9.80");
		count.setText("1500");
		confirm(edit);
		assertEquals("成本：9.80", cell(0, "CostPrice"));
		assertEquals("持有：1500股", cell(0, "buyCount"));
		// Price and count are saved together in the stock file, formatted with two decimals.
		assertTrue(file(AppSettings.stockFilePath).contains("Bargain=\"9.80\" Count=\"1500\""));
	}

	// Buying the held count again at 10.35 on 10.00: (10.00 + 10.35) / 2, (10.00 + 2 x 10.35) / 3, ...
	@Test
	public void rowMenuOpensTheAlarmSettingsOfTheHolding() {
		backToTab(null, null);
		choose(0, "预警设置");
		ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
		// Request code 2 is the one the tab's result handler takes for the alarm screen.
		assertEquals(2, started.requestCode);
		AlarmOption alarms = Robolectric.buildActivity(AlarmOption.class, started.intent).setup().get();
		// The ladder divides 10.00 plus n x 10.35 by n + 1: 20.35 / 2 = 10.175, 30.70 / 3 =
		// 10.233, 41.05 / 4 = 10.2625, shown as 10.263.
		assertEquals("补仓1倍后成本：10.175\n补仓2倍后成本：10.233\n补仓3倍后成本：10.263", AppHost.text(alarms, R.id.number));
	}
}
