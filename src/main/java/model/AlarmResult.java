/*
 * Produced per position by StockMonitor.scanAlerts. StockList.checkGroupAlarms ORs triggered into
 * its alive flag and turns changed results into alarms.
 */
package model;

/**
 * The outcome of one alarm scan of a position: message holds the alarm texts, detail the rule
 * remarks or the values.
 */
public class AlarmResult {
	public boolean triggered = false;
	public boolean changed = false;
	public String message = "";
	public String detail = "";
}
