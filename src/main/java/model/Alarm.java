/*
 * Carries one alarm from the monitoring pass to the alert manager, which receives these in lists.
 */
package model;

import java.util.Date;

/**
 * A fired alarm: its text and note, its type and flags, the stock it is about and when it fired.
 */
public class Alarm {
	public String text = "";
	public int type = 0;
	public int flags = 0;
	public String note = "";
	public String code = "";
	public String name = "";
	/**
	 * Defaults to the moment the alarm object is created.
	 */
	public Date time = new Date();
	public HoldingItem holding = null;
	public QuoteData quote = null;

	public Alarm() {
	}

	public Alarm(String text, int type, int flags, String note) {
		this.text = text;
		this.type = type;
		this.flags = flags;
		this.note = note;
	}

	/**
	 * time gets its own clone, but holding and quote are shared with the source alarm.
	 */
	public Alarm(Alarm other) {
		text = other.text;
		type = other.type;
		flags = other.flags;
		note = other.note;
		code = other.code;
		name = other.name;
		time = (Date) other.time.clone();
		holding = other.holding;
		quote = other.quote;
	}

	public void setStock(String code, String name) {
		this.code = code;
		this.name = name;
	}

	public void setHolding(HoldingItem holding) {
		this.holding = holding;
	}

	/**
	 * Keeps a copy, as the position's quote is replaced on each refresh.
	 */
	public void setInfo(QuoteData quote) {
		this.quote = new QuoteData(quote);
	}
}
