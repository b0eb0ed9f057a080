/*
 * Plain holder for one closed trade. Every field starts non-null: empty strings, fresh Amounts and
 * the current time for both dates, so readers need no null checks.
 */
package model;

import java.util.Date;

/**
 * A closed trade: bought at shopPrice on shopDate, sold at salePrice on saleDate. quantity holds
 * the profit and extent the profit in percent.
 */
public class TradeItem {
	public String code = "";
	public String name = "";
	public String remark = "";
	public Amount shopPrice = new Amount();
	public Amount salePrice = new Amount();
	public long buyCount = 0;
	public Amount quantity = new Amount(0, 0);
	public Amount extent = new Amount();
	public Date shopDate = new Date();
	public Date saleDate = new Date();
}
