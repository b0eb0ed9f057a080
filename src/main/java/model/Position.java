/*
 * Owned by a group. StockList reaches quote, grid and depot directly, and the alarm scan checks
 * grid.alarmEnabled before anything else.
 */
package model;

/**
 * A stock in a group: its latest quote, its alarm rules and its depot.
 */
public class Position {
	public QuoteData quote = new QuoteData();
	public AlertGrid grid = new AlertGrid();
	public DepotRecord depot = new DepotRecord();
	public boolean checked = true;
	public String flag = "";
	public String remark = "";
	/**
	 * Set by each alarm scan: true while a rule of this position fires.
	 */
	public boolean enabled = false;

	/**
	 * Starts with 15 empty cells, the ones every source fills (indexes 0 to 14), so that cached values
	 * can be kept before the first quote arrives.
	 */
	public Position(String code) {
		quote.stockId.code = code;
		for (int i = 0; i < 15; i++) {
			quote.cells.add(new Cell("", new Amount(), true));
		}
	}

	public String getCode() {
		return quote.stockId.code;
	}

	public String getName() {
		return quote.stockId.name;
	}

	/**
	 * An out-of-range index gives a fresh empty Amount from QuoteData.getPrice, so writes to it
	 * are lost.
	 */
	public Amount getField(int index) {
		return quote.getPrice(index);
	}

	/**
	 * An out-of-range index gives a new blank cell that is not stored in the quote.
	 */
	public Cell getCell(int index) {
		if (index < 0 || index >= quote.cells.size()) {
			return new Cell("", new Amount(), true);
		}
		return quote.cells.get(index);
	}

	/**
	 * The average cost after buying the held count once more (index 0), twice more (1), and so on,
	 * at the current price. With nothing held it is the price.
	 */
	public Amount getLadderCost(int index) {
		Amount price = getField(0);
		if (!depot.used || depot.count <= 0) {
			return new Amount(price);
		}
		// Example: cost 10, price 8 and index 0 give (10 + 8) / 2 = 9, while index 1 gives (10 +
		// 16) / 3 ≈ 8.67. The result keeps the price's decimals.
		double cost = (depot.cost.getValue() + price.getValue() * (index + 1)) / (index + 2);
		return new Amount(cost, price.getDecimals());
	}
}
