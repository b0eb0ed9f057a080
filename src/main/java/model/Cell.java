/*
 * An entry in QuoteData.cells. The constructor keeps the given Amount object itself.
 */
package model;

/**
 * One labelled value of a quote.
 */
public class Cell {
	public String label;
	public Amount value;
	public boolean visible;

	public Cell(String label, Amount value, boolean visible) {
		this.label = label;
		this.value = value;
		this.visible = visible;
	}
}
