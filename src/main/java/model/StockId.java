/*
 * A plain identifier of a stock made of three strings. The copy constructor copies the references.
 */
package model;

public class StockId {
	public String code;
	public String name;
	public String sinaCode;

	public StockId(String code, String name, String sinaCode) {
		this.code = code;
		this.name = name;
		this.sinaCode = sinaCode;
	}

	public StockId(StockId other) {
		this(other.code, other.name, other.sinaCode);
	}
}
