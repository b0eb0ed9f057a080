/*
 * A plain holder. StockList.clearAlarms clears the triggered flags of alarm1 and alarm2.
 */
package model;

import java.util.Date;

/**
 * The held part of a position: when it was bought, its cost and count, and its take-profit and
 * stop-loss alarms by rate (alarm1) and by amount (alarm2).
 */
public class DepotRecord {
	public boolean used = false;
	public Date date = new Date();
	public Amount cost = new Amount();
	public long count = 0;
	public AlarmSetting alarm1 = new AlarmSetting("盈亏率");
	public AlarmSetting alarm2 = new AlarmSetting("盈亏额");
	public String records = "";
	public Amount profitRate = new Amount();
	/**
	 * Shown with 0 decimals, unlike the other amounts here.
	 */
	public Amount profitAmount = new Amount(0, 0);
	public Amount highPrice = new Amount();
	public Amount lowPrice = new Amount();
}
