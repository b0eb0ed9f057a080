/*
 * These tests check StockList's fee arithmetic and AlertEvaluator's holding profits and triggers
 * against numbers worked by hand, using the fees a new StockList starts with. The evaluator test
 * then passes the results to an AlertManager with no repeat window. It shows that a trigger is
 * announced once while it holds and again only after it clears and returns.
 */
package alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.io.QuoteSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import model.HoldingItem;
import model.Position;

import org.junit.After;
import org.junit.Test;

/** The rules the holdings rest on, on numbers worked out by hand (fees as StockList starts). */
public class HoldingRulesTest {
	StockList stocks = new StockList(10, 10);

	@After
	public void end() {
		// Clears the groups a test added, so none carries over into the next test.
		stocks.clearGroups();
	}

	// 10.00 x 1000 = 10000: stamp tax 0.1% 10, commission 0.18% both ways 36, transfer 2 x 1000 x 0.1/100 = 2.
	@Test
	public void breakEvenPriceAddsTheFees() {
		assertEquals(10.048, stocks.calcBreakEvenPrice("600000", 10.00, 1000), 1e-9);
		assertEquals(10.046, stocks.calcBreakEvenPrice("000001", 10.00, 1000), 1e-9); // no transfer fee below 5
		assertEquals(10.06, stocks.calcBreakEvenPrice("000001", 10.00, 100), 1e-9); // 1000 + 1 + least commission 5
		// A count of zero gives a break-even of 0.
		assertEquals(0, stocks.calcBreakEvenPrice("600000", 10.00, 0), 0);
		// With the tax charged on both sides and 1.5 other fee per side, the break-even is (10000
		// + 20 + 36 + 3) / 1000 = 10.059.
		stocks.singleTax = false;
		stocks.otherFee = 1.5;
		assertEquals(10.059, stocks.calcBreakEvenPrice("000001", 10.00, 1000), 1e-9); // tax 20, other 2 x 1.5
	}

	@Test
	public void transferFeeIsByVolumeWithALeastFee() {
		assertEquals(2.0, stocks.calcTransferFee("600000", 1000), 1e-9);
		assertEquals(1.0, stocks.calcTransferFee("510050", 300), 1e-9); // 0.6, least 1
		assertEquals(0.0, stocks.calcTransferFee("399001", 1000), 0); // only codes from 5 up
	}

	// break-even(p, 1000) = 1.0046 p + 0.002 <= 10.40 for p <= 10.35039: the first 0.001 step at or below is 10.350.
	@Test
	public void findBreakEvenPriceGoesBackToTheBuyPrice() {
		assertEquals(10.350, stocks.findBreakEvenPrice("600000", 10.40, 1000), 1e-6);
		// A target price of zero gives 0.
		assertEquals(0.0, stocks.findBreakEvenPrice("600000", 0.0, 1000), 0);
	}

	/**
	 * Adds a position with the given name, first-cell price text, cost and count to the group.
	 * Setting depot.used is what makes the evaluator count it: the unheld index added below yields
	 * no result.
	 */
	Position held(StockMonitor group, String code, String name, String price, double cost, long count) {
		Position p = new Position(code);
		p.quote.stockId.name = name;
		p.quote.cells.get(0).value.parse(price);
		p.depot.used = true;
		p.depot.cost.setValue(cost);
		p.depot.count = count;
		group.addStock(p);
		return p;
	}

	/*
	 * 600000: 10.35 against break-even 10.048 x 1000: profit 302, rate 302 / 10048 = 3.006%.
	 * 000001: 11.38 against break-even (6000 + 6 + 21.6) / 500 = 12.0552: profit -337.6, rate -5.601%.
	 */
	@Test
	public void evaluatorProfitsTriggersAndOneAlarmACode() {
		// Four positions go in: three held (one of them with price 0) and one index that is not
		// held.
		StockMonitor group = new StockMonitor("g", QuoteSource.create(""), false);
		stocks.addGroup(group);
		Position a = held(group, "600000", "浦发银行", "10.350", 10.00, 1000);
		Position b = held(group, "000001", "平安银行", "11.380", 12.00, 500);
		Position noQuote = held(group, "600519", "贵州茅台", "0", 1500, 100);
		group.addStock(new Position("399001"));
		// For 600000 the rate of 3.006% reaches the 3.0 take-profit. The amount of 302 is below
		// the 303 take-profit and is no loss, so only alarm1 fires, with rateTrigger 1.
		a.depot.alarm1.hyperEnabled = true;
		a.depot.alarm1.hyperValue.setValue(3.0);
		a.depot.alarm2.hyperEnabled = a.depot.alarm2.underEnabled = true;
		a.depot.alarm2.hyperValue.setValue(303);
		a.depot.alarm2.underValue.setValue(100);
		// For 000001 the rate of -5.601% passes the 5% stop, giving rateTrigger 2. The amount of
		// -337.6 is above the -400 take-profit and is also a loss beyond 300, so both amount rules
		// apply.
		b.depot.alarm1.underEnabled = true;
		b.depot.alarm1.underValue.setValue(5);
		b.depot.alarm2.hyperEnabled = b.depot.alarm2.underEnabled = true;
		b.depot.alarm2.hyperValue.setValue(-400); // take-profit wins where both apply
		b.depot.alarm2.underValue.setValue(300);
		noQuote.depot.alarm1.triggered = true;

		AlertEvaluator ev = new AlertEvaluator();
		ev.evaluate(stocks);
		// Only the three used positions yield results, in the group's order. The zero-price one
		// yields a result with no alert.
		assertEquals(3, ev.resultCount());
		HoldingItem x = ev.getResult(0), y = ev.getResult(1), z = ev.getResult(2);
		assertEquals(10.048, x.breakEven.getValue(), 1e-9);
		assertEquals(10350, x.marketValue.getValue(), 1e-9);
		// The profit is 10350 - 10048, and format shows it without decimals.
		assertEquals("302", x.profitAmount.format());
		assertEquals(3.0056, x.profitRate.getValue(), 1e-4);
		assertEquals(-337.6, y.profitAmount.getValue(), 1e-6);
		assertEquals(-5.6009, y.profitRate.getValue(), 1e-4);
		assertEquals(1, x.rateTrigger);
		assertEquals(0, x.amountTrigger);
		assertEquals(2, y.rateTrigger);
		assertEquals(1, y.amountTrigger);
		assertTrue(a.depot.alarm1.triggered && !a.depot.alarm2.triggered && b.depot.alarm2.triggered);
		assertFalse(z.hasAlert());
		assertTrue(noQuote.depot.alarm1.triggered); // left untouched without a price

		List<Boolean> states = new ArrayList<Boolean>();
		AlertManager am = new AlertManager() {
			@Override
			public void onActiveChanged(boolean active) {
				states.add(active);
			}
		};
		am.dedupeSeconds = 0; // repeats are held back by the evaluator alone
		// Each triggered rule becomes its own alert, so 000001's rate stop and amount take-profit
		// make two alerts.
		ev.notifyAlerts(stocks, am);
		assertEquals(3, am.historySize());
		assertEquals("“浦发银行”已达到按比例的止盈设定。", am.getAlert(0).text);
		assertEquals("“平安银行”已达到按比例的止损设定。", am.getAlert(1).text);
		assertEquals("“平安银行”已达到按金额的止盈设定。", am.getAlert(2).text);
		ev.notifyAlerts(stocks, am); // still across: nothing new
		assertEquals(3, am.historySize());

		a.depot.alarm1.hyperValue.setValue(3.01); // 3.006 no longer reaches it
		b.depot.alarm1.underEnabled = b.depot.alarm2.hyperEnabled = b.depot.alarm2.underEnabled = false;
		ev.evaluate(stocks);
		ev.notifyAlerts(stocks, am);
		assertFalse(stocks.containsCode("600000"));
		// The manager went active with the first announcements and inactive once no trigger was
		// left.
		assertEquals(Arrays.asList(true, false), states);
		a.depot.alarm1.hyperValue.setValue(3.0); // across again: announced again
		ev.evaluate(stocks);
		ev.notifyAlerts(stocks, am);
		// Because the trigger cleared, 600000's crossing counts as new again and becomes the
		// fourth alert.
		assertEquals(4, am.historySize());
	}
}
