/*
 * Drives page1's stock list through the title bar's add and group buttons and each row's
 * long-press menu. After each action it checks the current group in memory, the saved stock file
 * and the rows shown. start waits up to 20000 for the three default rows, with names, so every
 * test begins from a loaded list. title() also refreshes the group field, so tests call it before
 * reading group. Menus are alert dialogs, and choose picks an entry by its exact title.
 */
package com.bradania.quoteseye;

import static com.bradania.quoteseye.AppHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import alerts.StockMonitor;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Stocks and groups, from the stock list: AddStock, the group menu on the title, the row menu. */
@RunWith(RobolectricTestRunner.class)
public class StocksAndGroupsTest {
	AppHost host;
	Page1Activity page1;
	StockMonitor group;

	@Before
	public void start() {
		host = new AppHost();
		page1 = host.page1.get();
		// rows() ends every code with a space, so the three defaults read "1A0001 399001 399300 ".
		assertTrue(AppHost.idleUntil(() -> rows().equals("1A0001 399001 399300 ") && row(0).name.length() > 0, 20000));
	}

	@After
	public void end() {
		host.close();
	}

	QuoteListAdapter.QuoteItem row(int i) {
		return (QuoteListAdapter.QuoteItem) host.stockList().getItem(i);
	}

	String rows() {
		String s = "";
		for (int i = 0; i < host.stockList().getCount(); i++) {
			s += row(i).code + " ";
		}
		return s;
	}

	String title() {
		// Besides reading the title, this refreshes group to the current group, which later
		// asserts read.
		group = host.app.stockList.getCurrentGroup();
		return AppHost.text(page1, R.id.StockTitle);
	}

	static String saved() throws Exception {
		return new String(Files.readAllBytes(new File(AppSettings.stockFilePath).toPath()), "UTF-8");
	}

	static AlertDialog latest() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// idle(0) lets work posted by the click run before the test reads its results.
		AppHost.idle(0);
	}

	/** Picks the entry titled so in the context menu that is showing, as a finger would. */
	static void choose(String title) {
		AlertDialog menu = latest();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			// Titles must match exactly. If none matches, the AssertionError names the missing
			// title.
			if (title.equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
				shadowOf(menu).clickOnItem(i);
				AppHost.idle(0);
				return;
			}
		}
		throw new AssertionError("no " + title + " in the menu");
	}

	void groupMenu(int title) {
		tap(page1.findViewById(R.id.title_group));
		choose(page1.getString(title));
	}

	AddStock openAddStock(Intent[] started) {
		tap(page1.findViewById(R.id.title_add));
		// The caller keeps the started intent so it can hand the result back to page1 later.
		started[0] = shadowOf(page1).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(AddStock.class, started[0]).setup().get();
	}

	@Test
	public void addStockCompletesSearchesAndAddsToTheCurrentGroup() throws Exception {
		Intent[] started = new Intent[1];
		AddStock add = openAddStock(started);
		AutoCompleteTextView code = add.findViewById(R.id.stock_search_input);
		code.setText("60000");
		// Completed from the A-share code list in the assets.
		assertTrue(AppHost.idleUntil(() -> code.getAdapter().getCount() == 1, 5000));
		assertEquals("600000-浦发银行", code.getAdapter().getItem(0));

		code.setText("600000-浦发银行");
		add.findViewById(R.id.main_add_stock_button).performClick();
		// The search fills this line with the name, code, price, percent change and change from
		// the quote.
		assertEquals("浦发银行（600000）\n现价：10.350 涨幅：1.47% 涨跌：0.150", AppHost.text(add, R.id.stock_name_input));
		// The preset rows: the price ±3 %, the change ±3 %, the change by 3 % of the price.
		String presets = "";
		for (int id : new int[] { R.id.high_warning_price, R.id.low_warning_price, R.id.high_warning_per,
				R.id.low_warning_per, R.id.high_warning_val, R.id.low_warning_val }) {
			presets += AppHost.text(add, id) + " ";
		}
		// From price 10.350: 10.350 × 1.03 = 10.6605 gives 10.66, and 10.350 × 0.97 = 10.0395
		// gives 10.04. The percent presets are ±3.00, and 3 % of 10.350 = 0.3105 gives ±0.31.
		assertEquals("10.66 10.04 3.00 -3.00 0.31 -0.31 ", presets);

		add.findViewById(R.id.main_add_button).performClick();
		assertEquals(String.format(add.getString(R.string.msg_waiting_for_adding), "600000"), ShadowToast.getTextOfLatestToast());
		title();
		assertEquals("1A0001,399001,399300,600000", group.joinCodes());
		assertTrue(group.getStock(3).grid.cells[0][0].hyperEnabled);
		// The new stock keeps the preset low alarm, 10.04, as its under value.
		assertEquals("10.04", group.getStock(3).grid.cells[0][0].underValue.format());

		add.findViewById(R.id.button_for_exit).performClick();
		// After exit, page1 receives the add screen's result as RESULT_CANCELED, and the saved
		// file then holds the new code.
		shadowOf(page1).receiveResult(started[0], Activity.RESULT_CANCELED, null);
		assertTrue(saved().contains("Code=\"600000\""));
		// Refresh fetches quotes now, so the new stock's row fills with its price without waiting
		// for a poll.
		tap(page1.findViewById(R.id.title_refresh));
		assertTrue(AppHost.idleUntil(() -> host.stockList().getCount() == 4 && "10.350".equals(row(3).price), 20000));
		assertEquals("浦发银行", row(3).name);
	}

	@Test
	public void addStockAsksForACodeAndSaysWhenItIsUnknown() {
		AddStock add = openAddStock(new Intent[1]);
		add.findViewById(R.id.main_add_button).performClick();
		assertEquals(add.getString(R.string.msg_please_input_stock_code), shadowOf(latest()).getMessage().toString());

		((TextView) add.findViewById(R.id.stock_search_input)).setText("601111");
		add.findViewById(R.id.main_add_stock_button).performClick();
		assertEquals(add.getString(R.string.msg_unknown_stock_code), ShadowToast.getTextOfLatestToast());
		assertEquals(3, host.app.stockList.getCurrentGroup().getCount());
	}

	/** Adds a group of the market at this place in the add dialog's market box, with its default codes. */
	void addGroup(int market) {
		groupMenu(R.string.txt_Add);
		AlertDialog dialog = latest();
		((Spinner) dialog.findViewById(R.id.addstock_spinner)).setSelection(market);
		AppHost.idle(0);
		ok(dialog);
	}

	@Test
	public void theGroupMenuAddsAGroupOfTheChosenMarket() throws Exception {
		addGroup(1);
		assertEquals("港股2", title());
		assertEquals(2, host.app.stockList.getGroupCount());
		// Position 1 gives a group named 港股2 on the 港股 source, with that source's three index
		// codes.
		assertEquals("港股2 港股 HSI,HSCEI,HSCCI", group.getName() + " " + group.getSource().getName() + " " + group.joinCodes());
		assertTrue(saved().contains("Name=\"港股2\" DataSource=\"港股\""));
		assertTrue(AppHost.idleUntil(() -> rows().equals("HSI HSCEI HSCCI ") && "19920.30".equals(row(0).price), 20000));
		assertEquals("恒生指数", row(0).name);
	}

	@Test
	public void theGroupMenuRenamesSwitchesAndClears() throws Exception {
		addGroup(1);
		String mine = page1.getString(R.string.new_depot);
		groupMenu(R.string.txt_RenameGroup);
		((EditText) shadowOf(latest()).getView()).setText(mine);
		ok(latest());
		// Renaming to a name that is already used is refused with a message, and the title stays
		// as it was.
		assertEquals(String.format(page1.getString(R.string.sse_format_name_used), mine), shadowOf(latest()).getMessage().toString());
		assertEquals("港股2", title());

		groupMenu(R.string.txt_RenameGroup);
		((EditText) shadowOf(latest()).getView()).setText("港股通");
		ok(latest());
		assertEquals("港股通", title());
		assertEquals("港股通", group.getName());
		assertTrue(saved().contains("Name=\"港股通\""));

		tap(page1.findViewById(R.id.title_group));
		// The title's group menu also lists the groups by name, and choosing one switches the
		// current group.
		choose(mine);
		assertEquals(mine, title());
		assertTrue(AppHost.idleUntil(() -> rows().equals("1A0001 399001 399300 "), 20000));

		// With two groups, clear removes the current one.
		groupMenu(R.string.txt_Clear);
		ok(latest());
		assertEquals("港股通", title());
		assertEquals(1, host.app.stockList.getGroupCount());
		assertFalse(saved().contains(mine));
		assertTrue(AppHost.idleUntil(() -> rows().equals("HSI HSCEI HSCCI "), 20000));

		// The last group is emptied and kept; the list follows at its next poll.
		groupMenu(R.string.txt_Clear);
		ok(latest());
		assertEquals("港股通", title());
		assertEquals(0, group.getCount());
		// Advancing the main looper by pollTime seconds lets the next poll run, so the list shows
		// the emptied group.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(AppSettings.pollTime));
		assertEquals("", rows());
		assertFalse(saved().contains("HSI"));
	}

	/** Long-presses the row at this position and picks the entry titled so in its menu. */
	void rowMenu(int position, int title) {
		// The long press goes to the list view's child at this position.
		host.stockListView().getChildAt(position).performLongClick();
		choose(page1.getString(title));
	}

	@Test
	public void theRowMenuDeletesAStockAndOpensTheRowsScreens() throws Exception {
		rowMenu(1, R.string.DeleteStock);
		assertEquals(String.format(page1.getString(R.string.txt_StockDeleted), "399001"), ShadowToast.getTextOfLatestToast());
		assertEquals("1A0001 399300 ", rows());
		assertFalse(saved().contains("399001"));
		assertTrue(saved().contains("399300"));

		// Each opens for the long-pressed row, now 399300 at position 1.
		rowMenu(1, R.string.alarm_setup);
		// The alarm screen is started for a result with request code 2.
		assertEquals(2, shadowOf(page1).getNextStartedActivityForResult().requestCode);
		assertEquals("沪深300-399300", caption(AlarmOption.class, R.id.app_caption_string));
		rowMenu(1, R.string.depot_setup);
		assertEquals("沪深300-399300", caption(DepotEdit.class, 2131165424));
		rowMenu(1, R.string.ShowDetails);
		assertEquals("沪深300-399300", caption(DetailData.class, 2131165424));
	}

	/** Opens the screen the row menu started, as the system would, and reads its caption. */
	String caption(Class<? extends Activity> screen, int captionId) {
		Intent started = shadowOf(page1).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, started).setup();
		String caption = AppHost.text(controller.get(), captionId);
		// The screen is paused, stopped and destroyed after its caption is read, so only one
		// opened screen is alive at a time.
		controller.pause().stop().destroy();
		return caption;
	}
}
