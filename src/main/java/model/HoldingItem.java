/*
 * Public fields only, plus a check for whether either trigger is set.
 */
package model;

import java.util.Date;

/**
 * The figures of one held position, as AlertEvaluator computes them.
 */
public class HoldingItem {
	public int groupIndex = 0;
	public String code = "";
	public String name = "";
	public Date date = new Date();
	public Amount price = new Amount();
	public Amount changeRate = new Amount();
	public Amount change = new Amount();
	public Amount costPrice = new Amount();
	public long quantity = 0;
	public Amount breakEven = new Amount();
	/**
	 * Money totals are shown with 0 decimals and the other amounts with 2.
	 */
	public Amount marketValue = new Amount(0, 0);
	public Amount costValue = new Amount(0, 0);
	public Amount profitAmount = new Amount();
	public Amount profitRate = new Amount();
	/**
	 * 0 none, 1 take-profit, 2 stop-loss.
	 */
	public int rateTrigger = 0;
	public int amountTrigger = 0;

	/**
	 * True when rateTrigger or amountTrigger is not 0.
	 */
	public boolean hasAlert() {
		return rateTrigger != 0 || amountTrigger != 0;
	}
}
