/*
 * One type serves both uses, and fields that a use does not need keep their defaults.
 */
package model;

/**
 * A labelled item: a chart type with its url, or an order-book level with its price and volume.
 */
public class Entry {
	public String label = "";
	public String url = "";
	public Amount price = new Amount();
	public long volume = 0;

	public Entry() {
	}

	public Entry(String label) {
		this.label = label;
	}

	/**
	 * The price gets its own Amount, so changing the copy's price leaves the source alone.
	 */
	public Entry(Entry other) {
		this.label = other.label;
		this.url = other.url;
		this.price = new Amount(other.price);
		this.volume = other.volume;
	}
}
