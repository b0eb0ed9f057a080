/*
 * Used for the grid cells, the depot alarms and the global monitors. Its Amount limits keep their
 * decimal counts for saving.
 */
package model;

import java.util.Date;

/**
 * One alarm rule: an upper and a lower limit, each with its switch, optionally only inside a time
 * window of the day.
 */
public class AlarmSetting {
	public String name;
	public boolean hyperEnabled = false;
	public Amount hyperValue = new Amount();
	public boolean underEnabled = false;
	public Amount underValue = new Amount();
	public boolean limitEnabled = false;
	/**
	 * The year argument 70 means 1970, so both dates fall on 1 January 1970, at 09:30 and 15:00
	 * local time.
	 */
	public Date startTime = new Date(70, 0, 1, 9, 30, 0);
	public Date endTime = new Date(70, 0, 1, 15, 0, 0);
	public String remark = "";
	/**
	 * For the depot alarms, StockList.clearAlarms resets this to false.
	 */
	public boolean triggered = false;

	public AlarmSetting(String name) {
		this.name = name;
	}

	/**
	 * True while no switch is on, both limits are 0 and there is no remark.
	 */
	public boolean isEmpty() {
		return !hyperEnabled && !underEnabled && !limitEnabled
				&& hyperValue.getValue() == 0 && underValue.getValue() == 0
				&& (remark == null || remark.length() == 0);
	}
}
