/*
 * Tests that the stock file keeps groups, alarms and depots across a new start, and that a save to
 * a path that cannot be opened returns false. It also tests that closing the host zips the stock
 * and history files, that a start without them restores them from that zip, and that a cloud
 * restore downloads a zip and reloads the groups. Helpers drive the alarm and depot screens for
 * the first stock of group 0, and the main menu's backup button.
 */
package com.bradania.quoteseye;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alerts.StockMonitor;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import model.Position;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The stock file, the local backup and restore, and the cloud restore. */
@RunWith(RobolectricTestRunner.class)
public class SavingTest {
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
		// These two are static and set by loginWithBackup, so they outlive the host. Resetting
		// them keeps a login from leaking into the next test.
		AppSettings.lastSelection = "-1";
		AppSettings.sessionToken = null;
	}

	/** A new start over the same files: Android makes the application again, then the launcher's activity. */
	void restart() {
		// Closing comes first because closing is what writes the zip (see the leaving test), and
		// the new onCreate reads the files left behind.
		host.close();
		host.app.onCreate();
		host = new AppHost();
	}

	/** Opens a screen of the stock list's row menu for the first row, with the extras the menu passes. */
	<T extends Activity> T rowScreen(Class<T> screen, int operateType) {
		// Group 0 and Stock 0 select the first stock of the first group. OperateType selects the
		// screen's mode; trade passes 0 and 1.
		Intent intent = new Intent(host.app, screen).putExtra("Group", 0).putExtra("Stock", 0).putExtra("OperateType", operateType);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	void setPriceAlarm(String high, String low) {
		AlarmOption alarm = rowScreen(AlarmOption.class, 0);
		((ToggleButton) alarm.findViewById(R.id.high_warning_chk)).setChecked(true);
		((EditText) alarm.findViewById(R.id.high_warning_price)).setText(high);
		((EditText) alarm.findViewById(R.id.low_warning_price)).setText(low);
		alarm.findViewById(R.id.alarm_save_button).performClick();
	}

	void trade(int operateType, String price, String units) {
		DepotEdit depot = rowScreen(DepotEdit.class, operateType);
		((EditText) depot.findViewById(R.id.depot_trade_price)).setText(price);
		((EditText) depot.findViewById(R.id.depot_trade_units)).setText(units);
		depot.findViewById(R.id.alarm_save_button).performClick();
	}

	@Test
	public void everyChangeIsSavedAndANewStartLoadsTheSameGroups() {
		setPriceAlarm("3500", "3000");
		trade(0, "10.00", "1000");
		// The cost is read before the restart, so the restored value is compared with what the app
		// computed rather than with a hand-worked figure.
		double cost = host.app.stockList.getGroup(0).getStock(0).depot.cost.getValue();

		restart();
		assertEquals(1, host.app.stockList.getGroupCount());
		StockMonitor group = host.app.stockList.getCurrentGroup();
		assertEquals(host.app.getString(R.string.new_depot), group.getName());
		assertEquals("1A0001,399001,399300", group.joinCodes());
		Position stock = group.getStock(0);
		assertTrue(stock.grid.cells[0][0].hyperEnabled);
		assertEquals(3500, stock.grid.cells[0][0].hyperValue.getValue(), 0);
		assertEquals(3000, stock.grid.cells[0][0].underValue.getValue(), 0);
		assertTrue(stock.depot.used);
		assertEquals(1000, stock.depot.count);
		assertEquals(cost, stock.depot.cost.getValue(), 0.001);
		assertFalse(group.getStock(1).depot.used);
	}

	@Test
	public void aSaveWhoseFileCannotBeOpenedFailsWithoutACrash() {
		// The directory "none" is never created in the temporary folder, so the file cannot be
		// opened and toXml must return false rather than throw.
		assertFalse(host.app.stockList.toXml(new File(files.getRoot(), "none/mystock.xml").getPath()));
	}

	@Test
	public void leavingZipsTheFilesAndAStartWithoutTheStockFileRestoresThem() throws Exception {
		setPriceAlarm("3600", "3100");
		trade(0, "10.00", "1000");
		trade(1, "11.00", "1000");
		File stockFile = new File(AppSettings.stockFilePath), history = new File(AppSettings.depotHistoryPath);
		assertTrue(history.isFile());

		File zip = new File(AppSettings.documentsDir, "quoteseye_data.que");
		// Before close the zip does not exist, which shows that close makes it and the earlier
		// saves do not.
		assertFalse(zip.exists());
		host.close();
		List<String> names = new ArrayList<String>();
		try (ZipFile z = new ZipFile(zip)) {
			z.stream().forEach(e -> names.add(e.getName()));
		}
		// Both entries must be present, in this order: the stock file first, then the history.
		assertEquals("[mystock.xml, depothistory.xml]", names.toString());

		// The && also asserts that both deletions succeeded. With both files gone, the next start
		// has to restore them from the zip.
		assertTrue(stockFile.delete() && history.delete());
		host.app.onCreate();
		host = new AppHost();
		assertTrue(stockFile.isFile() && history.isFile());
		// 3600 is the high alarm set before leaving, so the restored file carries the old content
		// and not a fresh default.
		assertEquals(3600, host.app.stockList.getGroup(0).getStock(0).grid.cells[0][0].hyperValue.getValue(), 0);
	}

	void tapBackup() {
		host.main.get().findViewById(R.id.MenuButton).performClick();
		// The menu button shows a popup window, and the backup button is looked up in the latest
		// popup's content view.
		shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.backup_btn).performClick();
	}

	boolean dialogSays(int message) {
		String text = host.app.getString(message);
		// Polls for up to 10000 until the latest alert dialog's message equals the resource text,
		// and returns false on timeout.
		return AppHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& text.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 10000);
	}

	/** Logs in as a login would (the user id, and the session's answer holding the backup's address), the stand-in serving the zip. */
	void loginWithBackup(String name, int length) throws Exception {
		// Builds the zip in memory with one entry: a stock list of two groups, the first holding
		// the single stock 600000.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("MyStock.xml"));
			zip.write(("<Root Version=\"4\"><StockList><Group Name=\"云端\" DataSource=\"\" Monitor=\"1\">"
					+ "<Stock Code=\"600000\" Name=\"浦发银行\" Check=\"1\" Flage=\"\"/></Group>"
					+ "<Group Name=\"云端二\" DataSource=\"\" Monitor=\"1\"/></StockList></Root>").getBytes(StandardCharsets.UTF_8));
		}
		File served = new File(files.getRoot(), "www.stockapp.example/backup/" + name);
		served.getParentFile().mkdirs();
		// The file is cut to at most length bytes. Integer.MAX_VALUE keeps the whole zip, while 45
		// leaves a truncated one.
		Files.write(served.toPath(), Arrays.copyOf(bytes.toByteArray(), Math.min(length, bytes.size())));
		// The served file's path is the host and path of the session token's address, so only a
		// file named 12.zip answers the login.
		AppHost.server().setFilesDir(files.getRoot());
		AppSettings.lastSelection = "12";
		AppSettings.sessionToken = "url=http://www.stockapp.example/backup/12.zip";
	}

	@Test
	public void cloudRestoreWithoutALoginSaysThereIsNoBackup() {
		tapBackup();
		assertTrue(dialogSays(R.string.no_cloud_backup_data));
	}

	@Test
	public void cloudRestoreDownloadsTheZipAndReloadsTheGroups() throws Exception {
		loginWithBackup("12.zip", Integer.MAX_VALUE);
		File local = new File(AppSettings.dataDir, "qeye_backup.zip");
		// This 5000-byte file is larger than the served zip. The byte comparison below fails if
		// the download only overwrote its start and left old bytes at the end.
		Files.write(local.toPath(), new byte[5000]); // an older, larger download
		tapBackup();

		// The toast marks the end of the restore; the asserts after it check its results.
		assertTrue(AppHost.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
		assertArrayEquals(Files.readAllBytes(new File(files.getRoot(), "www.stockapp.example/backup/12.zip").toPath()), Files.readAllBytes(local.toPath()));
		assertEquals(host.app.getString(R.string.cloud_restore_successfully), ShadowToast.getTextOfLatestToast());
		assertEquals(2, host.app.stockList.getGroupCount());
		assertEquals("600000", host.app.stockList.getCurrentGroup().joinCodes());
		assertTrue(new String(Files.readAllBytes(new File(AppSettings.stockFilePath).toPath()), StandardCharsets.UTF_8).contains("云端二"));
		// The list view follows the reload on its own schedule, so the test waits until it shows
		// the one stock.
		assertTrue(AppHost.idleUntil(() -> host.stockList().getCount() == 1, 10000));
		assertEquals("云端", ((TextView) host.page1.get().findViewById(R.id.StockTitle)).getText().toString());
	}

	@Test
	public void aFailedDownloadOrABadZipIsSaid() throws Exception {
		// The session names 12.zip, so fetching its address finds nothing.
		loginWithBackup("other.zip", Integer.MAX_VALUE); // not the session's address
		tapBackup();
		assertTrue(dialogSays(R.string.cannot_download_backup_file));

		// At 45 bytes the download succeeds but the zip cannot be read, and the group count of 1
		// shows that a failed restore leaves the groups untouched.
		loginWithBackup("12.zip", 45);
		tapBackup();
		assertTrue(dialogSays(R.string.cannot_restore_backup_file));
		assertEquals(1, host.app.stockList.getGroupCount());
	}
}
