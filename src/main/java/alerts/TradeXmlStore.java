/*
 * Records closed trades from held positions, computing profit amount and percentage, and saves or
 * loads them as an XML file. writeXml emits a Root with one Item per trade, each holding Result
 * attributes and a Remark text. readXml replaces the in-memory list with the parsed items, but
 * only after the file parses and Root is found.
 */
package alerts;

import model.Amount;
import model.Position;
import model.TradeItem;

import app.util.TextUtils2;
import app.util.XmlTreeParser;
import app.util.XmlWriter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.helpers.AttributesImpl;

public class TradeXmlStore {
	static
	SimpleDateFormat	dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	ArrayList<TradeItem>	items = new ArrayList<TradeItem>();

	public TradeXmlStore() {
	}

	public void addItem(Position stock, double filledprice, String comment) {
		TradeItem	item = new TradeItem();

		item.code = stock.getCode();
		item.name = stock.getName();
		item.remark = comment;
		item.shopPrice = new Amount(stock.depot.cost);
		item.salePrice = new Amount(filledprice);
		item.buyCount = stock.depot.count;

		// quantity holds the profit amount and extent the percent; example: cost 10, sale 12,
		// count 100 give 200 and 20.
		item.quantity.setValue(Amount.diff(item.salePrice, item.shopPrice) * item.buyCount);
		item.extent.setValue(Amount.diff(item.salePrice, item.shopPrice) / item.shopPrice.getValue() * 100);
		// The sale date is the moment of recording; the purchase date is cloned from the depot.
		item.saleDate = new Date();
		item.shopDate = (Date) stock.depot.date.clone();
		item.quantity.setDecimals(0);

		items.add(item);
	}

	public boolean writeXml(String filepath) {
		XmlWriter	writer = new XmlWriter(filepath, false);

		writer.writeElement("Root");
		for (TradeItem item : items) {

			AttributesImpl	attrs, attrs2;

			attrs = XmlWriter.singleAttribute("Code", item.code);
			writer.writeElementOpt("Item", "", XmlWriter.addAttribute("Name", item.name, attrs), false);

			attrs2 = XmlWriter.singleAttribute("ShopPrice", item.shopPrice.format());
			attrs2 = XmlWriter.addAttribute("SalePrice", item.salePrice.format(), attrs2);
			attrs2 = XmlWriter.addAttribute("BuyCount", Long.toString(item.buyCount), attrs2);
			attrs2 = XmlWriter.addAttribute("Extent", item.extent.format(), attrs2);
			attrs2 = XmlWriter.addAttribute("Quantity", item.quantity.format(), attrs2);
			attrs2 = XmlWriter.addAttribute("ShopDate", dateFormat.format(item.shopDate), attrs2);
			// Result carries every numeric field and both dates as attributes.
			writer.writeElementOpt("Result", "", XmlWriter.addAttribute("SaleDate", dateFormat.format(item.saleDate),
					attrs2), true);
			writer.writeElementOpt("Remark", item.remark, null, true);
			writer.endElement("Item");
		}
		writer.endElement("Root");
		return writer.finish();
	}

	public boolean readXml(String filepath) {
		XmlTreeParser	parser = new XmlTreeParser();

		if (!parser.parseFile(filepath)) {
			return false;
		}
		if (!parser.enterChild("Root")) {
			return false;
		}

		// A failed parse or missing Root returns before this, keeping the old list.
		items.clear();

		while (parser.descend("Item")) {
			TradeItem	item = new TradeItem();

			item.code = parser.currentAttribute("Code");
			item.name = parser.currentAttribute("Name");

			// Items without a Result element keep TradeItem defaults.
			if (parser.selectChild("Result")) {
				item.shopPrice.parse(parser.childAttribute("ShopPrice"));
				item.salePrice.parse(parser.childAttribute("SalePrice"));
				item.buyCount = TextUtils2.parseLong(parser.childAttribute("BuyCount"));
				item.extent.parse(parser.childAttribute("Extent"));
				item.quantity.parse(parser.childAttribute("Quantity"));

				// If ShopDate fails to parse, SaleDate is not read; the error is ignored and the
				// item is still added.
				try {
					item.shopDate = dateFormat.parse(parser.childAttribute("ShopDate"));
					item.saleDate = dateFormat.parse(parser.childAttribute("SaleDate"));
				}
				catch (ParseException e) {

				}
			}
			if (parser.selectChild("Remark")) {
				item.remark = parser.childText();
			}

			// Decimals are forced after parsing, 2 for the percentage and 0 for the amount.
			item.extent.setDecimals(2);
			item.quantity.setDecimals(0);
			items.add(item);
		}

		return true;
	}
}
