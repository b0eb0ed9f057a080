/*
 * Builds a snapshot of held positions with break-even, market value, profit figures and
 * stop-profit or stop-loss trigger states, then turns triggered holdings into alarms for an
 * AlertManager. evaluate must run before notifyAlerts, because notifyAlerts only reads the results
 * list that evaluate fills. evaluate also writes trigger flags and profit figures back into each
 * position's depot. notifyAlerts uses the StockList's watched codes so that each code raises
 * alarms only once, until no holding triggers at all and the codes are cleared.
 */
package alerts;

import model.Alarm;
import model.HoldingItem;
import model.Amount;
import model.Position;

import java.util.ArrayList;
import java.util.Date;

public class AlertEvaluator {
	/**
	 * Rebuilt on every evaluate call and read by resultCount, getResult and notifyAlerts.
	 */
	ArrayList<HoldingItem>	results = new ArrayList<HoldingItem>();

	public AlertEvaluator() {
	}

	public int resultCount() {
		return results.size();
	}

	public HoldingItem getResult(int index) {
		return results.get(index);
	}

	// Calculate all indicators used by alerts for the held stocks of every group.
	public void evaluate(StockList groups) {
		results.clear();

		for (int i = 0; i < groups.getGroupCount(); ++i) {
			StockMonitor	group = groups.getGroup(i);
			
			// Each group's stocks are read and their depots updated while holding that group's
			// lock.
			synchronized (group.getLock()) {
				for (int j = 0; j < group.getCount(); ++j) {
					Position	stock = group.getStock(j);

					// Only stocks whose depot is marked used produce an item; all others are
					// skipped.
					if (stock.depot.used) {
						HoldingItem	item = new HoldingItem();

						item.groupIndex = i;
						item.code = stock.getCode();
						item.name = stock.getName();
						item.date = (Date) stock.depot.date.clone();
						item.price = new Amount(stock.getField(0));
						item.changeRate = new Amount(stock.getField(1));
						item.change = new Amount(stock.getField(2));
						item.costPrice = new Amount(stock.depot.cost);

						item.quantity = stock.depot.count;
						// Break-even comes from StockList using cost and quantity, and costValue
						// below is based on it rather than on the raw cost.
						double cost = groups.calcBreakEvenPrice(item.code, item.costPrice.getValue(), item.quantity);
						item.breakEven = new Amount(cost, item.price.getDecimals());
						// Example: price 10.50 and quantity 200 give a market value of 2100 with 0
						// decimals.
						item.marketValue = new Amount(item.price.getValue() * item.quantity, 0);
						item.costValue = new Amount(item.breakEven.getValue() * item.quantity, 0);

						// Prices below 0.0001 skip profit and trigger work, so the item keeps
						// default profit fields and the depot alarm flags are left as they were;
						// the item is still added.
						if (item.price.getValue() >= 0.0001) {
							double diff = Amount.diff(item.price, item.breakEven) * item.quantity;

							item.profitAmount.setValue(diff);
							// Example: price 11, break-even 10, quantity 100 gives a diff of 100
							// and a rate of 100 / 1000 * 100 = 10.
							item.profitRate.setValue(diff / (item.breakEven.getValue() * item.quantity) * 100.0);
							item.rateTrigger = triggerKind(stock, item, 1);
							item.amountTrigger = triggerKind(stock, item, 2);
							// Flags are overwritten each time, so they are cleared again once a
							// threshold is no longer met.
							stock.depot.alarm1.triggered = item.rateTrigger != 0;
							stock.depot.alarm2.triggered = item.amountTrigger != 0;
							
							// Rounding to 0 decimals happens after both triggers were computed.
							item.profitAmount.setDecimals(0);
							stock.depot.profitRate.setValue(item.profitRate.getValue());
							stock.depot.profitAmount.setValue(item.profitAmount.getValue());
						}

						results.add(item);
					}
				}
			}
		}
	}

	public void notifyAlerts(StockList monitor, AlertManager am) {
		String		rateMsg, amountMsg, detail;
		Alarm		alert;
		boolean		active = false;
		ArrayList<Alarm> alerts = new ArrayList<Alarm>();

		// active records whether any holding has an alert, including holdings whose code is
		// already watched.
		for (HoldingItem item : results) {
			active |= item.hasAlert();
			// Codes already watched are skipped, which stops repeat alarms for the same holding.
			if (item.hasAlert() && !monitor.containsCode(item.code)) {
				monitor.addCode(item.code);

				rateMsg = "";
				if (item.rateTrigger == 1) {
					rateMsg = String.format("“%s”已达到按比例的止盈设定。", item.name);
				}
				else if (item.rateTrigger == 2) {
					rateMsg = String.format("“%s”已达到按比例的止损设定。", item.name);
				}

				amountMsg = "";
				if (item.amountTrigger == 1) {
					amountMsg = String.format("“%s”已达到按金额的止盈设定。", item.name);
				}
				else if (item.amountTrigger == 2) {
					amountMsg = String.format("“%s”已达到按金额的止损设定。", item.name);
				}

				// Rate and amount triggers give separate alarms, so one holding can produce two;
				// type 1 maps to the holding category in describeType and flags 3 set both bits
				// tested in dispatch.
				if (rateMsg.length() > 0) {
					detail = String.format("现  价：%s\n        盈亏率：%s%%\n        盈亏额：%s元",
							item.price.format(), item.profitRate.format(), item.profitAmount.format());

					alert = new Alarm(rateMsg, 1, 3, detail);
					alert.setStock(item.code, item.name);
					alert.setHolding(item);

					alerts.add(alert);
				}
				if (amountMsg.length() > 0) {
					detail = String.format("现  价：%s\n        盈亏率：%s%%\n        盈亏额：%s元",
							item.price.format(), item.profitRate.format(), item.profitAmount.format());
					alert = new Alarm(amountMsg, 1, 3, detail);
					alert.setStock(item.code, item.name);
					alert.setHolding(item);

					alerts.add(alert);
				}
			}
		}

		// No holding has an alert now.
		if (!active) {
			// Clearing the watched codes lets holdings raise alarms again once they trigger anew.
			monitor.clearWatchedCodes();
		}

		am.addAlerts(alerts);
		// Source index 1 stands for holding alerts in the manager's active-source set.
		am.setSourceState(1, active);
	}

	/**
	 * Report 1 tests profitRate against alarm1 and report 2 tests profitAmount against alarm2;
	 * returns 1 when the upper threshold is reached, 2 for the lower one, else 0. The upper check
	 * wins if both apply. Example for the lower check: underValue 5 triggers at -6 but not at -4.
	 */
	private int triggerKind(Position stock, HoldingItem item, int report) {
		int result = 0;
		if (report == 1) {
			if (stock.depot.alarm1.hyperEnabled && item.profitRate.reaches(stock.depot.alarm1.hyperValue)) {
				result = 1;
			}
			else if (stock.depot.alarm1.underEnabled && item.profitRate.getValue() < 0.0001
					&& item.profitRate.getValue() < -stock.depot.alarm1.underValue.getValue()) {
				result = 2;
			}
		}
		else if (report == 2) {
			if (stock.depot.alarm2.hyperEnabled && item.profitAmount.reaches(stock.depot.alarm2.hyperValue)) {
				result = 1;
			}
			else if (stock.depot.alarm2.underEnabled && item.profitAmount.getValue() < 0.0001
					&& item.profitAmount.getValue() < -stock.depot.alarm2.underValue.getValue()) {
				result = 2;
			}
		}
		return result;
	}
}
