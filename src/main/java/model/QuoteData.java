/*
 * Held by each Position. Alarm.setInfo takes a snapshot of it through the copy constructor.
 */
package model;

import java.util.ArrayList;
import java.util.Date;

/**
 * One quote of a stock: its cells in display order, its time and the order book.
 */
public class QuoteData {
	public StockId stockId = new StockId("", "", "");
	public ArrayList<Cell> cells = new ArrayList<Cell>();
	public Date date = new Date();
	public Date updateTime = new Date();

	/**
	 * Five bid and five ask levels, each an Entry named for its level.
	 */
	public Entry bid1 = new Entry("买一");
	public Entry bid2 = new Entry("买二");
	public Entry bid3 = new Entry("买三");
	public Entry bid4 = new Entry("买四");
	public Entry bid5 = new Entry("买五");
	public Entry ask1 = new Entry("卖一");
	public Entry ask2 = new Entry("卖二");
	public Entry ask3 = new Entry("卖三");
	public Entry ask4 = new Entry("卖四");
	public Entry ask5 = new Entry("卖五");

	public QuoteData() {
	}

	/**
	 * A deep copy: the id, every cell, both dates and all order-book entries are new objects, so
	 * later changes to the source do not reach the copy.
	 */
	public QuoteData(QuoteData other) {
		stockId = new StockId(other.stockId);
		for (Cell cell : other.cells) {
			cells.add(new Cell(cell.label, new Amount(cell.value), cell.visible));
		}
		date = (Date) other.date.clone();
		updateTime = (Date) other.updateTime.clone();
		bid1 = new Entry(other.bid1);
		bid2 = new Entry(other.bid2);
		bid3 = new Entry(other.bid3);
		bid4 = new Entry(other.bid4);
		bid5 = new Entry(other.bid5);
		ask1 = new Entry(other.ask1);
		ask2 = new Entry(other.ask2);
		ask3 = new Entry(other.ask3);
		ask4 = new Entry(other.ask4);
		ask5 = new Entry(other.ask5);
	}

	/**
	 * The value of cell index, or an empty Amount when there is no such cell.
	 */
	public Amount getPrice(int index) {
		if (index < 0 || index >= cells.size()) {
			return new Amount();
		}
		// Returns the stored Amount itself, so a caller that changes it changes the cell.
		return cells.get(index).value;
	}
}
