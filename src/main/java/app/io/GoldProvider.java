/*
 * Spot gold quote source built on the A-share source. Each code gets an uppercase SGE_ prefix for
 * the quote request. The response is split into comma fields and mapped onto 15 cells, and charts
 * are fetched from fully lowercased image URLs. The constructor copies the inherited columns into
 * its own list, changes two units and hides six columns. The stock and decimal maps stay empty, so
 * a quote's name comes from field 1 of the response.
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
 * 黄金现货
 */
class GoldProvider extends AShareSource {
    protected GoldProvider() {
        name = "黄金现货";
        stockCodeFile = "stockcode_gold1.dat";
        quoteUrlPrefix = "http://hq.sinajs.cn/list=";

        displayColumns = new ArrayList<>();
        // Copies are made so the unit and visibility changes below leave the inherited columns
        // untouched. The changes address columns by position.
        for (Column column : columns) displayColumns.add(new Column(column.name, column.width, column.unit, column.visible));
		displayColumns.get(15).unit = "";
		displayColumns.get(16).unit = "万";
		displayColumns.get(9).visible = false;
        displayColumns.get(10).visible = false;
        displayColumns.get(14).visible = false;
        displayColumns.get(11).visible = false;
        displayColumns.get(12).visible = false;
        displayColumns.get(13).visible = false;
    }

	@Override
	public ArrayList<String> getDefaultCodes(String market){
		ArrayList<String> codes = new ArrayList<>();
		codes.add("AUTD");
		codes.add("AGTD");
		codes.add("AU9999");
		return codes;
	}
	@Override
	protected String resolveCodes(String content, ArrayList<StockId> stockIds) {
        String[] codes = content.split(",");
        String result = "";
        for (String code : codes) {
			String sinaCode = "SGE_" + code;
			sinaCode = sinaCode.toUpperCase();
			result += sinaCode + ",";
            stockIds.add(new StockId(code, "", sinaCode));
        }
        return result.substring(0, result.length()-1);  //去掉末尾的","
    }
	@Override
	protected void initStockMap() {
		// Both maps are cleared with no entries added, so no gold code has a preset name or
		// decimal count.
		stockMap.clear();
		decimalPlaces.clear();
	}
	@Override
	protected void initChartTypes() {
        // The order of the addEntry calls sets the chartType index that downloadChart passes to
        // entries.get.
        entries.clear();
		addEntry("分时线", "http://image.sinajs.cn/newchart/spot/gold/min/");
		addEntry("日K线", "http://image.sinajs.cn/newchart/spot/gold/daily/");
		addEntry("周K线", "http://image.sinajs.cn/newchart/spot/gold/weekly/");
		addEntry("月K线", "http://image.sinajs.cn/newchart/spot/gold/monthly/");
	}
	@Override
	public String downloadChart(StockId stockId, int chartType) {
		if(chartType <= -1) return null;
		String imagePath = getImagePath();
		// The whole URL, prefix and code alike, is lowercased. For example, code AUTD with the
		// first entry requests a file named autd.gif under the min prefix.
		String urlString = (entries.get(chartType).url + stockId.code + ".gif").toLowerCase();
        if(downloadFile(urlString, imagePath))
            return imagePath;
        else return null;
	}
	@Override
	protected QuoteData parseQuote(String content, StockId stockId) {
		QuoteData quote = new QuoteData();
        quote.stockId = new StockId(stockId);
        // Fifteen blank cells are added first, so an early return still yields a full-length cell
        // list.
        for(int i=0; i<15; i++)
            quote.cells.add(new Cell("", new Amount(), true));
		content = content.toUpperCase();
		String dataStr = TextUtils2.substringAfter(content, "=\"");
		String dataFields[] = dataStr.substring(0, dataStr.length()-1).split(",");
		// At least 18 fields are required, although the highest index read is 16.
		if(dataFields.length < 18) return quote;
		// Field positions are: 1 name, 3 price, 6 open, 7 high, 8 low, 9 previous close, 14 volume
		// (zero decimals), 15 turnover and 16 timestamp.
		quote.stockId.name = dataFields[1];
		Amount price = new Amount(dataFields[3], -1);
		Amount open = new Amount(dataFields[6], -1);
		Amount high = new Amount(dataFields[7], -1);
		Amount low = new Amount(dataFields[8], -1);
		Amount preClose = new Amount(dataFields[9],-1);
		Amount volume = new Amount(dataFields[14], 0);
		// Turnover is divided by 10000 before display. For example, 1250000 becomes 125.
		Amount value = new Amount(TextUtils2.parseDouble(dataFields[15])/10000, 0);
		try {
			// If the timestamp does not parse, the exception is swallowed and quote.date keeps its
			// initial value.
			quote.date = new SimpleDateFormat("yy-MM-dd HH:mm:ss").parse(dataFields[16]);
		} catch (ParseException e) {}
		Amount change = new Amount(price);
		Amount rate = new Amount();
		// Change and rate use the previous close as the base. For example, price 450 and preClose
		// 440 give change 10 and rate ≈ 2.27. Below the threshold, change keeps the value copied
		// from price and rate keeps its default.
		if(price.getValue() >= 0.0001){                                  //只在有现价时计算
			change.setValue(price.getValue() - preClose.getValue());
			rate.setValue(change.getValue() / preClose.getValue() * 100);
		}
		quote.cells.set(0, new Cell("现价", price, true));
		quote.cells.set(1, new Cell("涨幅", rate, true));
		quote.cells.set(2, new Cell("涨跌", change, true));
		quote.cells.set(3, new Cell("昨收", preClose, true));
		quote.cells.set(4, new Cell("开盘", open, true));
		quote.cells.set(5, new Cell("最高", high, true));
		quote.cells.set(6, new Cell("最低", low, true));
		quote.cells.set(7, new Cell("涨停", new Amount(), false));  //"涨停"和"跌停"固定为空，不显示
		quote.cells.set(8, new Cell("跌停", new Amount(), false));
		// Cells 9 to 12 are blank and hidden. Volume and turnover at 13 and 14 carry parsed
		// values.
		quote.cells.set(9, new Cell("换手率", new Amount(), false));
		quote.cells.set(10, new Cell("委比", new Amount(), false));
		quote.cells.set(11, new Cell("委差", new Amount(), false));
		quote.cells.set(12, new Cell("振幅", new Amount(), false));
		quote.cells.set(13, new Cell("成交量", volume, true));
		quote.cells.set(14, new Cell("成交额", value, true));
		return quote;
	}
	@Override
	public String getUnitName() { return ""; }
}
