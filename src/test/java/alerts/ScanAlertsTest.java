package alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;

import model.AlarmResult;
import model.AlarmSetting;
import model.Amount;
import model.Cell;
import model.Position;

import org.junit.Test;

/** StockMonitor.scanAlerts: a rule with a time window of the day. */
public class ScanAlertsTest {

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

			rule.startTime = at(now + 2);
			rule.endTime = at(now + 5);
			rule.triggered = true;
			AlarmResult result = group.scanAlerts(0);
			assertFalse(result.triggered || result.changed || rule.triggered);

			rule.startTime = at(now - 2);
			rule.endTime = at(now + 2);
			result = group.scanAlerts(0);
			assertTrue(result.triggered && result.changed);
			assertEquals("\"上证指数\" 现价已高于3380元(3400.00元)", result.message);
			assertEquals("现价:3400.00元;", result.detail);

			result = group.scanAlerts(0);
			assertTrue(result.triggered && !result.changed);
			assertEquals("", result.message);
		} finally {
			group.destroy();
		}
	}
}
