/*
 * Hong Kong quote source built on the A-share source. Three index codes are preset with display
 * names, hk-prefixed request symbols and two decimal places, and any other code is requested as hk
 * plus the code. The constructor fills those maps and the chart entries, then builds its own
 * column list from copies of the inherited columns with five columns appended. isTradingTime
 * reports weekday clock windows. resolveCodes builds the request list, and parseQuote maps at
 * least 19 response fields onto 20 cells, deriving 10% limit prices and the high–low swing.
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
import java.util.Calendar;
import java.util.Date;

/**
 * 香港大盘
 */
class HkStockProvider extends AShareSource {
    protected HkStockProvider() {
        name = "港股";
        stockCodeFile = "stockcode_hk.dat";
        quoteUrlPrefix = "http://hq.sinajs.cn/list=";
        // These are called here, so stockMap, decimalPlaces and entries are filled as soon as the
        // provider is constructed.
        initStockMap();
        initChartTypes();

		displayColumns = new ArrayList<>();
		// The inherited columns are copied so the relabel, unit and visibility edits below affect
		// only this list. Those edits address columns by position.
		for (Column column : columns) displayColumns.add(new Column(column.name, column.width, column.unit, column.visible));
        displayColumns.get(4).name = "涨跌$";
        displayColumns.get(15).unit = "股";
        displayColumns.get(11).visible = false;
        displayColumns.get(12).visible = false;
        displayColumns.get(13).visible = false;
		// The five appended columns carry the same names, in the same order, as cells 15 to 19 in
		// parseQuote.
		displayColumns.add(new Column("买入", 50, "", true));
		displayColumns.add(new Column("卖出", 50, "", true));
		displayColumns.add(new Column("市盈率", 50, "", true));
		displayColumns.add(new Column("52周最高", 60, "", true));
		displayColumns.add(new Column("52周最低", 60, "", true));
    }

	@Override
	public ArrayList<String> getDefaultCodes(String market){
		ArrayList<String> codes = new ArrayList<>();
		codes.add("HSI");
		codes.add("HSCEI");
		codes.add("HSCCI");
		return codes;
	}

	@Override
	public boolean isTradingTime(boolean autoRefresh){
		// Both the time string and the weekday come from the default time zone, read in two
		// separate calls.
		Date date = new Date();
		SimpleDateFormat format = new SimpleDateFormat("HHmm");
		String timeStr = format.format(date);
		int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		// Saturday and Sunday return false before any time window is checked.
		if(dayOfWeek == Calendar.SUNDAY || dayOfWeek == Calendar.SATURDAY) return false;
		// Times are zero-padded HHmm strings, so string comparison orders them like numbers. Both
		// bounds are exclusive: with autoRefresh the windows are 0956–1245 and 1430–1615, otherwise
		// 0931–1249 and 1426–1619.
		if(autoRefresh) {
			if ((timeStr.compareTo("0955") > 0 && timeStr.compareTo("1246") < 0)
				|| (timeStr.compareTo("1429") > 0 && timeStr.compareTo("1616") < 0))
				return true;
			else return false;
		} else {
			if ((timeStr.compareTo("0930") > 0 && timeStr.compareTo("1250") < 0)
				|| (timeStr.compareTo("1425") > 0 && timeStr.compareTo("1620") < 0))
				return true;
			else return false;
		}
	}
	@Override
	protected void initStockMap() {
		stockMap.clear();
		decimalPlaces.clear();
		// Each index maps its code to a display name and a request symbol with the hk prefix.
		// resolveCodes and parseQuote look these up by code.
		StockId hsi = new StockId("HSI", "恒生指数", "hkHSI");
		stockMap.put("HSI", hsi);
		StockId hscei = new StockId("HSCEI", "国企指数", "hkHSCEI");
		stockMap.put("HSCEI", hscei);
		StockId hscci = new StockId("HSCCI", "红筹指数", "hkHSCCI");
		stockMap.put("HSCCI", hscci);

		// parseQuote uses these two decimal places for the three indices. Codes without an entry
		// fall back to -1 there.
		decimalPlaces.put("HSI", 2);
		decimalPlaces.put("HSCEI", 2);
		decimalPlaces.put("HSCCI", 2);
	}
	@Override
	protected void initChartTypes() {
        // The order of the addEntry calls fixes the chartType index used by downloadChart.
        entries.clear();
		addEntry("分时线", "http://image.sinajs.cn/newchart/hk_stock/min/");
		addEntry("日K线", "http://image.sinajs.cn/newchart/hk_stock/daily/");
		addEntry("周K线", "http://image.sinajs.cn/newchart/hk_stock/weekly/");
		addEntry("月K线", "http://image.sinajs.cn/newchart/hk_stock/monthly/");
	}
	@Override
	public String downloadChart(StockId stockId, int chartType) {
		// This returns null for a negative chartType. Unlike a lowercased URL, it keeps the code's
		// case, so HSI with the first entry requests HSI.gif under the min prefix.
		if(chartType <= -1) return null;
		String imagePath = getImagePath();
		String urlString = entries.get(chartType).url + stockId.code + ".gif";
        if(downloadFile(urlString, imagePath))
            return imagePath;
        else return null;
	}
	@Override
	protected String resolveCodes(String content, ArrayList<StockId> stockIds) {
		String[] codes = content.split(",");
		String result = "";
		for (String code : codes) {
			String sinaCode;
			StockId stockId = stockMap.get(code);
			if(stockId != null)
				sinaCode = stockId.sinaCode;
			else sinaCode = "hk" + code;
			result += sinaCode + ",";
			stockIds.add(new StockId(code, "", sinaCode));
		}
		return result.substring(0, result.length() - 1);  //去掉末尾的","
	}
	@Override
	protected QuoteData parseQuote(String content, StockId stockId) {
		QuoteData quote = new QuoteData();
		quote.stockId = new StockId(stockId);
		// Twenty blank cells are added first, so an early return still yields the full cell list.
		for(int i=0; i<20; i++)
			quote.cells.add(new Cell("", new Amount(), true));
		content = content.toUpperCase();
		String dataStr = TextUtils2.substringAfter(content, "=\"");
		String dataFields[] = dataStr.substring(0, dataStr.length()-1).split(",");
		// At least 19 fields are needed because the date and time sit at indices 17 and 18.
		if(dataFields.length < 19) return quote;
		// This local variable shadows the decimalPlaces map. It stays -1 unless the code has a
		// preset count, which is 2 for the three indices.
		int decimalPlaces = -1;
		Integer places = this.decimalPlaces.get(quote.stockId.code);
		if(places != null)
			decimalPlaces = places;
		// A preset code replaces the whole StockId with a copy of the preset, giving its Chinese
		// name. Any other code takes its name from field 1, which is uppercased along with the
		// rest.
		StockId mapped = stockMap.get(quote.stockId.code);
		if(mapped != null) quote.stockId = new StockId(mapped);
		else quote.stockId.name = dataFields[1];
		// Field positions are: 2 open, 3 previous close, 4 high, 5 low, 6 now, 7 change, 8 rate, 9
		// buy, 10 sell, 11 turnover, 12 volume, 13 P/E, 15 and 16 the 52-week high and low. Rate
		// and P/E always use two decimals.
		Amount open = new Amount(dataFields[2], decimalPlaces);
		Amount preClose = new Amount(dataFields[3], decimalPlaces);
		Amount high = new Amount(dataFields[4], decimalPlaces);
		Amount low = new Amount(dataFields[5], decimalPlaces);
		Amount now = new Amount(dataFields[6], decimalPlaces);
		Amount change = new Amount(dataFields[7], decimalPlaces);
		Amount rate = new Amount(dataFields[8], 2);
		Amount buy = new Amount(dataFields[9], decimalPlaces);
		Amount sell = new Amount(dataFields[10], decimalPlaces);
		Amount value = new Amount(TextUtils2.parseDouble(dataFields[11]));
		Amount volume = new Amount(TextUtils2.parseDouble(dataFields[12]));
		Amount pe = new Amount(dataFields[13], 2);
		new Amount(dataFields[14], decimalPlaces);
		Amount high52 = new Amount(dataFields[15], decimalPlaces);
		Amount low52 = new Amount(dataFields[16], decimalPlaces);
		// Turnover is divided by 10 for the three preset indices and by 10000 for any other code.
		// For example, 5000000 becomes 500000 for HSI and 500 for a stock.
		if(quote.stockId.code.equals("HSI") || quote.stockId.code.equals("HSCEI")
			|| quote.stockId.code.equals("HSCCI"))
			value.setValue(value.getValue()/10);
		else
			value.setValue(value.getValue()/10000);
		try {
			// The date and time fields are joined with a space to match yy-MM-dd HH:mm:ss. A parse
			// failure leaves quote.date unchanged.
			String timeString = dataFields[17] + " " + dataFields[18];
			quote.date = new SimpleDateFormat("yy-MM-dd HH:mm:ss").parse(timeString);
		} catch (ParseException e) {}
		// Limit prices are 10% above and below the previous close, with its decimal count. For
		// example, preClose 100 gives 110 and 90.
		Amount highLimit = new Amount(preClose.getValue() * 1.1, preClose.getDecimals());
		Amount lowLimit = new Amount(preClose.getValue() * 0.9, preClose.getDecimals());
		Amount swing = new Amount();
		// Swing is the percentage by which high exceeds low, and is set only when now and high are
		// positive. For example, high 105 and low 100 give 5. Both tests run, since & does not
		// short-circuit.
		if(now.getValue() >= 0.0001 & high.getValue() >= 0.0001){
			swing.setValue((high.getValue() / low.getValue()) * 100 - 100);
		}
		quote.cells.set(0, new Cell("现价", now, true));
		quote.cells.set(1, new Cell("涨幅", rate, true));
		quote.cells.set(2, new Cell("涨跌", change, true));
		quote.cells.set(3, new Cell("昨收", preClose, true));
		quote.cells.set(4, new Cell("开盘", open, true));
		quote.cells.set(5, new Cell("最高", high, true));
		quote.cells.set(6, new Cell("最低", low, true));
		quote.cells.set(7, new Cell("涨停", highLimit, true));
		quote.cells.set(8, new Cell("跌停", lowLimit, true));
		quote.cells.set(9, new Cell("换手率", new Amount(), false));  //"换手率"和"委比"固定为空，不显示
		quote.cells.set(10, new Cell("委比", new Amount(), false));
		quote.cells.set(11, new Cell("委差", new Amount(), false));
		quote.cells.set(12, new Cell("振幅", swing, true));
		quote.cells.set(13, new Cell("成交量", volume, true));
		quote.cells.set(14, new Cell("成交额", value, true));
		quote.cells.set(15, new Cell("买入", buy, true));
		quote.cells.set(16, new Cell("卖出", sell, true));
		quote.cells.set(17, new Cell("市盈率", pe, true));
		quote.cells.set(18, new Cell("52周最高", high52, true));
		quote.cells.set(19, new Cell("52周最低", low52, true));
		return quote;
	}

	@Override
	public String getUnitName() { return "股"; }
}
