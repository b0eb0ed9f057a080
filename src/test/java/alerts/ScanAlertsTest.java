/*
 * These tests exercise StockMonitor and StockList without Android. They cover scanAlerts on a rule
 * limited to a time of day, a quote fetch at a one-second interval that fails and is retried once
 * the server recovers, and the list's monitoring worker meeting a group whose lock another thread
 * holds. Every test destroys its monitor or stops its list in finally, so no worker thread
 * outlives it.
 */
package alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.io.QuoteSource;

import com.bradania.quoteseye.AppHost;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import model.AlarmResult;
import model.AlarmSetting;
import model.Amount;
import model.Cell;
import model.Position;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** StockMonitor.scanAlerts: a rule with a time window of the day; the workers whose quotes and passes it rests on. */
public class ScanAlertsTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Builds a time of day with the deprecated Date constructor; the year and day are fixed, and
	 * only hours and minutes count.
	 */
	static Date at(int minuteOfDay) {
		return new Date(70, 0, 1, minuteOfDay / 60, minuteOfDay % 60, 0);
	}

	static int minuteOfDay() {
		Calendar now = Calendar.getInstance();
		return now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
	}

	@Test
	public void aWindowedRuleFiresOnlyInsideItsWindowOncePerEntry() throws InterruptedException {
		// No window of the day holds its first or last minutes with room either side.
		while (minuteOfDay() < 3 || minuteOfDay() > 1435) {
			Thread.sleep(1000);
		}
		// With no quote source, the test fills the price cell by hand.
		StockMonitor group = new StockMonitor("t", null, false);
		try {
			Position stock = new Position("sh000001");
			stock.quote.stockId.name = "上证指数";
			stock.quote.cells.set(0, new Cell("现价", new Amount(3400.0, 2), true));
			group.addStock(stock);
			AlarmSetting rule = stock.grid.cells[0][0];
			rule.hyperEnabled = true;
			rule.hyperValue.parse("3380");
			rule.limitEnabled = true;
			int now = minuteOfDay();

			// The window starts 2 minutes from now, so nothing fires and nothing is reported as
			// changed, and a triggered flag left over from before is cleared.
			rule.startTime = at(now + 2);
			rule.endTime = at(now + 5);
			rule.triggered = true;
			AlarmResult result = group.scanAlerts(0);
			assertFalse(result.triggered || result.changed || rule.triggered);

			// Now inside the window, 3400 is above 3380, so the rule fires, reports a change, and
			// gives its message and detail.
			rule.startTime = at(now - 2);
			rule.endTime = at(now + 2);
			result = group.scanAlerts(0);
			assertTrue(result.triggered && result.changed);
			assertEquals("\"上证指数\" 现价已高于3380元(3400.00元)", result.message);
			assertEquals("现价:3400.00元;", result.detail);

			// A second scan inside the same window finds the rule still triggered but unchanged,
			// with an empty message.
			result = group.scanAlerts(0);
			assertTrue(result.triggered && !result.changed);
			assertEquals("", result.message);
		} finally {
			group.destroy();
		}
	}

	/**
	 * Polls the condition every 10 ms until it holds or the time is up, then reads it once more
	 * and returns that result.
	 */
	static boolean within(long millis, java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean() && System.currentTimeMillis() < end;) {
			Thread.sleep(10);
		}
		return condition.getAsBoolean();
	}

	@Test
	public void aFailedFetchAtAOneSecondIntervalIsTriedAgain() throws Exception {
		// The JVM's proxy points at the stub server with quotes failing, and dataDir is a folder
		// kept only for this test.
		AppHost.server().useAsProxy().setQuotesDown(true);
		QuoteSource.dataDir = dir.getRoot().getPath();
		StockMonitor group = new StockMonitor("t", QuoteSource.create(""), false);
		try {
			group.addStock(new Position("600000"));
			group.setRefreshSeconds(1);
			// The pass asked for here fails, so the group stays unloaded. Once quotes work again,
			// a later one-second refresh must load it within 3 s.
			group.notifyOrWait(true);
			assertFalse(group.isLoaded());
			AppHost.server().setQuotesDown(false);
			assertTrue(within(3000, group::isLoaded));
		} finally {
			group.destroy();
		}
	}

	@Test
	public void aGroupAddedDuringAMonitoringPassWaitsForIt() throws Exception {
		StockList groups = new StockList(10, 1);
		StockMonitor group = new StockMonitor("a", null, false);
		// Auto refresh is off and loaded is set by hand, so the only thread touching the group is
		// the list's worker.
		group.setAutoRefresh(false);
		group.addStock(new Position("600000"));
		group.setLoaded(true);
		groups.addGroup(group);
		AtomicInteger passes = new AtomicInteger();
		// Holding the group's lock makes the worker's first pass block inside the group while it
		// holds the list.
		ReentrantLock lock = (ReentrantLock) group.getLock();
		lock.lock();
		try {
			groups.startMonitoring(new AlertManager() {
				@Override
				public void setSourceState(int index, boolean on) {
					passes.incrementAndGet();
				}
			});
			// The pass holds the list and waits for the group's lock.
			assertTrue(within(3000, () -> lock.hasQueuedThread(groups.worker)));
			// The adder must wait for that pass to finish. The 200 ms join gives it time to block
			// before the lock is released.
			Thread adder = new Thread(() -> groups.addGroup(new StockMonitor("b", null, false)));
			adder.start();
			adder.join(200);
			lock.unlock();
			adder.join();
			// Once the lock is released, the pass completes and calls setSourceState, and the
			// adder returns.
			assertTrue(within(3000, () -> passes.get() > 0));
		} finally {
			if (lock.isHeldByCurrentThread()) {
				lock.unlock();
			}
			// Sets stopped so the worker ends, then clears the groups.
			groups.stopped = true;
			groups.clearGroups();
		}
	}
}
