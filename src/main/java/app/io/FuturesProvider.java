/*
 * Domestic futures quote source built on the A-share source. Codes are uppercased and sent
 * unchanged as request symbols. Each response is split into comma fields and mapped onto 21 cells,
 * and chart entries point at futures image prefixes. The constructor builds its own column list
 * from copies of the inherited columns, relabels or hides some, and appends six whose names match
 * cells 15 to 20 of parseQuote. The stock and decimal maps are left empty, so no futures code has
 * a preset name or precision.
 */
package app.io;

import model.Amount;
import model.Cell;
import model.Column;
import model.QuoteData;
import model.StockId;
import app.util.TextUtils2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * 国内期货
 */
class FuturesProvider extends AShareSource {
    protected FuturesProvider() {
        name = "国内期货";
        stockCodeFile = "stockcode_futures1.dat";
        quoteUrlPrefix = "http://hq.sinajs.cn/list=";

        displayColumns = new ArrayList<>();
        // Each inherited column is copied into a new Column, so the renames, unit changes and
        // hidden flags below change only this provider's list, not the inherited columns.
        for (Column column : columns) displayColumns.add(new Column(column.name, column.width, column.unit, column.visible));
		// The edits address columns by position, so reordering the inherited columns would change
		// which ones get relabelled, lose their unit or are hidden.
		displayColumns.get(5).name = "昨结算";
		displayColumns.get(15).unit = "";
		displayColumns.get(16).unit = "";
		displayColumns.get(9).visible = false;
        displayColumns.get(10).visible = false;
        displayColumns.get(14).visible = false;
        displayColumns.get(11).visible = false;
        displayColumns.get(12).visible = false;
        displayColumns.get(13).visible = false;
        displayColumns.get(16).visible = false;
		// These are appended after the copies, in the same order and with the same names as cells
		// 15 to 20 filled by parseQuote.
		displayColumns.add(new Column("买价", 50, "", true));
		displayColumns.add(new Column("卖价", 50, "", true));
		displayColumns.add(new Column("结算价", 60, "", true));
		displayColumns.add(new Column("买量", 50, "", true));
		displayColumns.add(new Column("卖量", 50, "", true));
		displayColumns.add(new Column("持仓量", 60, "", true));
    }

	@Override
	public ArrayList<String> getDefaultCodes(String market){
		ArrayList<String> codes = new ArrayList<>();
		codes.add("AU0");
		codes.add("RB0");
		codes.add("CU0");
		return codes;
	}
	@Override
	protected String resolveCodes(String content, ArrayList<StockId> stockIds) {
        String[] codes = content.split(",");
        String result = "";
        for (String code : codes) {
            code = code.toUpperCase();
            result += code + ",";
            stockIds.add(new StockId(code, "", code));
        }
        return result.substring(0, result.length()-1);  //去掉末尾的","
    }
	@Override
	protected void initStockMap() {
		// Both maps are cleared and nothing is added, so every futures code resolves the same way
		// with no preset entry.
		stockMap.clear();
		decimalPlaces.clear();
	}
	@Override
	protected void initChartTypes() {
        // The order of the addEntry calls fixes each chart type's position in entries.
        entries.clear();
		addEntry("分时线", "http://image.sinajs.cn/newchart/v5/futures/min/");
		addEntry("30分钟", "http://image.sinajs.cn/newchart/v5/futures/mink30/");
		addEntry("60分钟", "http://image.sinajs.cn/newchart/v5/futures/mink60/");
		addEntry("日K线", "http://image.sinajs.cn/newchart/v5/futures/daily/");
		addEntry("周K线", "http://image.sinajs.cn/newchart/v5/futures/weekly/");
		addEntry("月K线", "http://image.sinajs.cn/newchart/v5/futures/monthly/");
	}
	@Override
	protected QuoteData parseQuote(String content, StockId stockId) {
		QuoteData quote = new QuoteData();
        quote.stockId = new StockId(stockId);
        // Twenty-one blank cells are added first, so the quote carries the full cell list even
        // when the early return below fires.
        for(int i=0; i<21; i++)
            quote.cells.add(new Cell("", new Amount(), true));
		// Uppercasing the whole response also uppercases the contract name taken from field 0.
		content = content.toUpperCase();
		String dataStr = TextUtils2.substringAfter(content, "=\"");
		String dataFields[] = dataStr.substring(0, dataStr.length()-1).split(",");
		// With fewer than 18 fields, the name and all values stay blank. Eighteen is enough
		// because the highest index read is 17.
		if(dataFields.length < 18) return quote;
		quote.stockId.name = dataFields[0];
		// Field positions are: 0 name, 2 open, 3 high, 4 low, 6 buy, 7 sell, 8 last price, 9
		// settlement, 10 previous settlement, 11 buy volume, 12 sell volume, 13 open interest, 14
		// volume and 17 timestamp. Fields 1, 5, 15 and 16 are not read.
		Amount open = new Amount(dataFields[2], -1);
		Amount high = new Amount(dataFields[3], -1);
		Amount low = new Amount(dataFields[4], -1);
		Amount buy = new Amount(dataFields[6], -1);
		Amount sell = new Amount(dataFields[7], -1);
		Amount now = new Amount(dataFields[8], -1);
		Amount settle = new Amount(dataFields[9], -1);
		Amount preSettle = new Amount(dataFields[10], -1);
		Amount buyVol = new Amount(dataFields[11], -1);
		Amount sellVol = new Amount(dataFields[12], -1);
		Amount holdVol = new Amount(dataFields[13], -1);
		Amount volume = new Amount(dataFields[14], -1);
		try {
			// A timestamp that fails to parse is ignored, and quote.date keeps its initial value.
			quote.date = new SimpleDateFormat("yy-MM-dd HH:mm:ss").parse(dataFields[17]);
		} catch (ParseException e) {}
		Amount change = new Amount(now);
		Amount rate = new Amount();
		// Change and rate use the previous settlement as the base. For example, now 400 and
		// preSettle 395 give change 5 and rate 5/395*100 ≈ 1.27. When now is below the threshold,
		// change keeps the value copied from now and rate keeps its default.
		if(now.getValue() >= 0.0001){                                  //只在有现价时计算
			change.setValue(now.getValue() - preSettle.getValue());
			rate.setValue(change.getValue() / preSettle.getValue() * 100);
		}
		quote.cells.set(0, new Cell("现价", now, true));
		quote.cells.set(1, new Cell("涨幅", rate, true));
		quote.cells.set(2, new Cell("涨跌", change, true));
		// The 昨收 cell holds the previous settlement price, not a previous close.
		quote.cells.set(3, new Cell("昨收", preSettle, true));
		quote.cells.set(4, new Cell("开盘", open, true));
		quote.cells.set(5, new Cell("最高", high, true));
		quote.cells.set(6, new Cell("最低", low, true));
		quote.cells.set(7, new Cell("涨停", new Amount(), false));  //"涨停"和"跌停"固定为空，不显示
		quote.cells.set(8, new Cell("跌停", new Amount(), false));
		// Cells 9 to 12 are blank and hidden, while 成交额 at index 14 is blank but still visible.
		quote.cells.set(9, new Cell("换手率", new Amount(), false));
		quote.cells.set(10, new Cell("委比", new Amount(), false));
		quote.cells.set(11, new Cell("委差", new Amount(), false));
		quote.cells.set(12, new Cell("振幅", new Amount(), false));
		quote.cells.set(13, new Cell("成交量", volume, true));
		quote.cells.set(14, new Cell("成交额", new Amount(), true));
		quote.cells.set(15, new Cell("买价", buy, true));
		quote.cells.set(16, new Cell("卖价", sell, true));
		quote.cells.set(17, new Cell("结算价", settle, true));
		quote.cells.set(18, new Cell("买量", buyVol, true));
		quote.cells.set(19, new Cell("卖量", sellVol, true));
		quote.cells.set(20, new Cell("持仓量", holdVol, true));
		return quote;
	}
	@Override
	public String getUnitName() { return ""; }
}
