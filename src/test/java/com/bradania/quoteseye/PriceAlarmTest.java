/*
 * These Robolectric tests cover price alarms. AlarmOption writes limits onto a Position and into
 * the stock file, a monitor in stockList compares quotes with those limits and posts through
 * alertNotifier, and QuoteHistoryDialog pages through alertNotifier's history. Each test builds a
 * fresh AppHost. monitorPass forces one monitor pass so that notification checks don't depend on
 * the monitor's timing, and screens are opened from the first row's menu with their results handed
 * back to the tab as the app would.
 */
package com.bradania.quoteseye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.CheckBoxPreference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.List;

import alerts.StockList;

import model.Alarm;
import model.Position;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import telrotia.ui.TiScrollTextView;

/** Price alarms: the settings screen, the monitor, the notification and the alert history. */
@RunWith(RobolectricTestRunner.class)
public class PriceAlarmTest {
	AppHost host;

	@Before
	public void start() {
		host = new AppHost();
	}

	@After
	public void end() {
		host.close();
	}

	/** Opens the row menu's alarm settings for the first row. */
	ShadowActivity.IntentForResult openAlarmOption() {
		// AppHost.rowItem(0, 0) is the menu item used here for row 0's alarm settings, and the
		// start it causes is returned with its request code.
		host.page1.get().onContextItemSelected(AppHost.rowItem(0, 0));
		return shadowOf(host.page1.get()).getNextStartedActivityForResult();
	}

	List<Notification> notifications() {
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getAllNotifications();
	}

	String price0() {
		// The first row's displayed price string, which the waits compare with the expected
		// quotes.
		return ((QuoteListAdapter.QuoteItem) host.stockList().getItem(0)).price;
	}

	/** Ends the monitor's wait as the app's own resume does, and waits for its pass over the row. */
	void monitorPass() {
		Position stock = host.app.stockList.getGroup(0).getStock(0);
		// The flag is cleared here and set again by the monitor's pass over the row, so seeing it
		// true again shows that the pass ran.
		stock.enabled = false;
		host.app.stockList.setSuspended(true);
		// Suspending and resuming the stock list ends the monitor's wait, as the app's own resume
		// does.
		host.app.stockList.setSuspended(false);
		assertTrue(AppHost.idleUntil(() -> stock.enabled, 15000));
	}

	@Test
	public void aPriceAcrossASavedLimitPostsOneNotification() {
		// Waits for the three rows and the first row's starting quote before any limit is set.
		assertTrue(AppHost.idleUntil(() -> host.stockList().getCount() == 3 && "3371.45".equals(price0()), 20000));
		ShadowActivity.IntentForResult started = openAlarmOption();
		ActivityController<AlarmOption> option = Robolectric.buildActivity(AlarmOption.class, started.intent).setup();
		AlarmOption screen = option.get();
		((ToggleButton) screen.findViewById(R.id.high_warning_chk)).setChecked(true);
		((EditText) screen.findViewById(R.id.high_warning_price)).setText("3380");
		screen.findViewById(R.id.alarm_save_button).performClick();
		assertTrue(screen.isFinishing());
		// The tab receives the screen's result, as it would when the screen closes.
		shadowOf(host.page1.get()).receiveResult(started.intent, shadowOf(screen).getResultCode(), null);
		// Destroying the controller ends the screen before the price changes.
		option.pause().stop().destroy();

		// 3400 is above the saved limit of 3380.
		AppHost.server().setPrice("sh000001", 3400);
		View refresh = host.page1.get().findViewById(R.id.title_refresh);
		// A touch down and up on the refresh view starts the quote refresh.
		refresh.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		refresh.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertTrue(AppHost.idleUntil(() -> "3400.00".equals(price0()), 20000));
		// The price is in; one monitor pass posts the notification.
		monitorPass();
		assertTrue(AppHost.idleUntil(() -> notifications().size() == 1, 5000));
		Notification first = notifications().get(0);
		assertEquals("个股报警", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("\"上证指数\" 现价已高于3380元(3400.00元)", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Swiped away; two more passes while the price stays above post nothing new.
		((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		monitorPass();
		monitorPass();
		assertEquals(0, notifications().size());
		// The one alarm stays in the history, and a price that stays above the limit does not
		// trigger it again.
		assertEquals(1, host.app.alertNotifier.historySize());
	}

	@Test
	public void alarmOptionShowsAndSavesTheRowsAndOffersTheHoldingScreen() {
		Position stock = host.app.stockList.getGroup(0).getStock(0);
		// Row 1 of the grid holds the percentage limits, so they show in the _per fields.
		stock.grid.cells[1][0].hyperEnabled = true;
		stock.grid.cells[1][0].hyperValue.parse("2.5");
		// The depot's alarm2 lower value shows in the volume low field.
		stock.depot.alarm2.underValue.parse("-500");
		ActivityController<AlarmOption> option = Robolectric.buildActivity(AlarmOption.class, openAlarmOption().intent).setup();
		AlarmOption screen = option.get();
		// Earlier starts are cleared, so the later check sees only the holding screen started from
		// the note.
		shadowOf(screen).clearNextStartedActivities();
		assertTrue(((ToggleButton) screen.findViewById(R.id.high_warning_chk_per)).isChecked());
		assertEquals("2.5", ((EditText) screen.findViewById(R.id.high_warning_per)).getText().toString());
		assertEquals("-500", ((EditText) screen.findViewById(R.id.volume_low_warning_price)).getText().toString());

		// A holding rate alarm with no shares held: saved, then the holding screen is offered.
		((EditText) screen.findViewById(R.id.high_warning_per)).setText("3");
		((ToggleButton) screen.findViewById(R.id.shock_high_warning_chk)).setChecked(true);
		((EditText) screen.findViewById(R.id.shock_high_warning_price)).setText("10");
		((EditText) screen.findViewById(R.id.shock_low_warning_price)).setText("-5");
		screen.findViewById(R.id.alarm_save_button).performClick();
		assertTrue(stock.depot.alarm1.hyperEnabled && stock.depot.alarm1.underEnabled);
		assertEquals(-5, stock.depot.alarm1.underValue.getValue(), 0);
		// A separate StockList reads the saved file back, showing that the save reached the file
		// and not just the Position in memory.
		StockList saved = new StockList(10, 10);
		assertTrue(saved.fromXml(AppSettings.stockFilePath));
		Position reread = saved.getGroup(0).getStock(0);
		// The reread Position is kept in a local, so its values can still be checked after the
		// groups are cleared.
		saved.clearGroups();
		assertEquals(3, reread.grid.cells[1][0].hyperValue.getValue(), 0);
		// Because no shares are held, a note dialog offers the holding screen.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(host.app.getString(R.string.alarm_note_message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle(0);
		Intent depotEdit = shadowOf(screen).getNextStartedActivity();
		assertEquals(DepotEdit.class.getName(), depotEdit.getComponent().getClassName());
		// The holding screen gets the stock's index in the Stock extra.
		assertEquals(0, depotEdit.getIntExtra("Stock", -1));
		// The result code is the save button's id, which is the value the holdings tab acts on.
		assertEquals(R.id.alarm_save_button, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
		option.pause().stop().destroy();

		// The holdings tab resets the alarm state on that result.
		stock.grid.cells[0][0].triggered = stock.depot.alarm1.triggered = true;
		// Request code 2 with the save button's result is what makes the holdings tab clear the
		// triggered flags.
		host.page2.get().onActivityResult(2, shadowOf(screen).getResultCode(), null);
		assertFalse(stock.grid.cells[0][0].triggered || stock.depot.alarm1.triggered);
	}

	/** The text's offset, as the view saves it. */
	static float offset(TiScrollTextView view) {
		// The offset is read through the view's saved state, which is how the view exposes it.
		return ((TiScrollTextView.SavedState) view.onSaveInstanceState()).scrollOffset;
	}

	@Test
	public void aTapScrollsTheLadderCostsHalfAPixelAFrameAndASecondTapStopsThem() {
		AlarmOption screen = Robolectric.buildActivity(AlarmOption.class, openAlarmOption().intent).setup().get();
		TiScrollTextView costs = screen.findViewById(R.id.number);
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 200, Bitmap.Config.ARGB_8888));
		// The tap starts scrolling; idle(0) runs what the tap posted before drawing.
		AppHost.tap(costs);
		AppHost.idle(0);
		for (int i = 0; i < 10; i++) {
			costs.draw(canvas);
		}
		// Ten draws at 0.5 each give an offset of 5.
		assertEquals(5, offset(costs), 0);
		AppHost.tap(costs);
		AppHost.idle(0);
		costs.draw(canvas);
		// After the second tap, a further draw leaves the offset at 5.
		assertEquals(5, offset(costs), 0);
	}

	@Test
	public void openingTheNotificationShowsTheAlertHistoryOnResume() {
		Alarm alarm = new Alarm("\"上证指数\" 现价已高于3380元(3400.00元)", 0, 3, "现价:3400.00元;");
		alarm.setStock("1A0001", "上证指数");
		// addAlert both posts the notification and adds the alarm to the history.
		host.app.alertNotifier.addAlert(alarm);
		Notification posted = notifications().get(0);
		// The notification's content intent opens DestoryNotification.
		Intent opened = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals(DestoryNotification.class.getName(), opened.getComponent().getClassName());

		ActivityController<DestoryNotification> destroyer = Robolectric.buildActivity(DestoryNotification.class, opened).create();
		// That screen finishes as soon as it is created and cancels the notification.
		assertTrue(destroyer.get().isFinishing());
		assertEquals(0, notifications().size());
		AppHost.idle(0);
		// The main screen's resume then shows the history dialog on the newest alarm.
		host.main.pause().resume();
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown instanceof QuoteHistoryDialog && shown.isShowing());
		assertEquals("股票：上证指数 - 1A0001", ((TextView) shown.findViewById(R.id.tv_Alertor_QuoteStatus)).getText().toString());
		assertEquals("现价:3400.00元;", ((EditText) shown.findViewById(R.id.edit_Alertor_TrendCond)).getText().toString());
		destroyer.destroy();
	}

	@Test
	public void thePopupMenusHistoryPagesBackAndForth() {
		for (int i = 1; i <= 3; i++) {
			Alarm alarm = new Alarm("alarm " + i, 0, 3, "note " + i);
			alarm.setStock("1A0001", "上证指数");
			host.app.alertNotifier.addAlert(alarm);
		}
		host.main.get().findViewById(R.id.MenuButton).performClick();
		shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.history_btn).performClick();
		Dialog history = ShadowDialog.getLatestDialog();
		TextView title = history.findViewById(R.id.tv_Alertor_Title);
		View prev = history.findViewById(R.id.bt_Alertor_Prev), next = history.findViewById(R.id.bt_Alertor_Next);
		// The title shows the shown entry's number, starting at the newest, 3; prev is enabled
		// only above entry 1 and next only below the newest.
		assertEquals("预警历史 - 3", title.getText().toString());
		assertTrue(prev.isEnabled() && !next.isEnabled());
		prev.performClick();
		prev.performClick();
		assertEquals("预警历史 - 1", title.getText().toString());
		assertEquals("note 1", ((EditText) history.findViewById(R.id.edit_Alertor_TrendCond)).getText().toString());
		assertTrue(!prev.isEnabled() && next.isEnabled());
		next.performClick();
		assertEquals("预警历史 - 2", title.getText().toString());
		assertTrue(prev.isEnabled() && next.isEnabled());
	}

	@Test
	public void theSettingsSoundAndVibrateChoicesReachTheNotifications() {
		host.main.get().findViewById(R.id.MenuButton).performClick();
		shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.settings_btn).performClick();
		ShadowActivity.IntentForResult started = shadowOf(host.main.get()).getNextStartedActivityForResult();
		ActivityController<AppOptionActivity> settings = Robolectric.buildActivity(AppOptionActivity.class, started.intent).setup();
		((CheckBoxPreference) settings.get().findPreference("pref_alarm_use_sound")).setChecked(false);
		settings.pause().stop().destroy();
		shadowOf(host.main.get()).receiveResult(started.intent, 0, null);

		Alarm alarm = new Alarm("alarm", 0, 3, "note");
		alarm.setStock("1A0001", "上证指数");
		host.app.alertNotifier.addAlert(alarm);
		// With sound off, the notification's defaults keep only vibration.
		assertEquals(Notification.DEFAULT_VIBRATE, notifications().get(0).defaults);
	}
}
