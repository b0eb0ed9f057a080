/*
 * Fetches A-share quotes and chart images as text from a remote service. loadQuotes first has
 * resolveCodes turn the comma-separated codes into service codes, recording one StockId per code
 * in input order. It then downloads the reply to this source's temp file. readQuoteFile pairs each
 * record in that file with the StockId at the same position, and parseQuote turns each record into
 * a QuoteData of 17 cells. stockMap and decimalPlaces are filled in the constructor and looked up
 * by code while resolving and parsing.
 */
package app.io;

import model.Amount;
import model.Cell;
import model.Column;
import model.QuoteData;
import model.StockId;
import app.util.FileUtil;
import app.util.TextUtils2;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

class AShareSource extends QuoteSource {
	/**
	 * Runs after the base constructor has built the shared 17 columns, so displayColumns ends with
	 * 19; the two added columns line up with the last two cells set in parseQuote.
	 */
	protected AShareSource() {
		super();
		name = LABEL_AN;
		quoteUrlPrefix = "http://hq.sinajs.cn/list=";
		initStockMap();
		initChartTypes();
		
		//A股在默认列基础上增加“叫买”和“叫卖”2列
		displayColumns = new ArrayList<Column>(columns);
		displayColumns.add(new Column(CELL_BID_P, 60, "", true));
		displayColumns.add(new Column(CELL_ASK_P, 60, "", true));
	}

	@Override
	public boolean loadQuotes(String codes, ArrayList<QuoteData> quotes) {
		ArrayList<StockId> stocks = new ArrayList<StockId>();
		// Uppercasing lets a Latin alias such as SZZS match its uppercase key in stockMap; Chinese
		// aliases are unaffected.
		codes = codes.toUpperCase();
		quotes.clear();
		// The non-random path is built from sourceId, so each instance reuses one file named after
		// its own id, deleted after every load.
		String path = getTempPath(false);
		boolean success = downloadFile(quoteUrlPrefix + resolveCodes(codes, stocks), path);
		if (success) {
			success = readQuoteFile(path, stocks, quotes);
		}
		FileUtil.deleteFile(path);
		
		return success;
	}

	/**
	 * Known codes and aliases take sinaCode from stockMap, so 1A0001 becomes sh000001; others are
	 * prefixed by first digit, so 600000 becomes sh600000 and 399001 becomes sz399001. The StockId
	 * list must stay in input order, since readQuoteFile matches records to it by position.
	 */
	protected String resolveCodes(String codes, ArrayList<StockId> stocks) {  
		String[] codeArray = codes.split(",");
		StockId stock;
		String sinaCode;
		String firstDigit;
		String result = "";
		
		for (String code : codeArray) {
			firstDigit = code.substring(0, 1);
			stock = stockMap.get(code);
			if (stock != null) {
				sinaCode = stock.sinaCode;
			} else {
				sinaCode = (TextUtils2.parseInt(firstDigit) >= 5) ? "sh" + code : "sz" + code;
			}
			result += sinaCode + ",";
			stocks.add(new StockId(code, "", sinaCode));
		}
		// Drops the trailing comma, so input 1A0001,399001 yields sh000001,sz399001.
		return result.substring(0, result.length() - 1);
	}

	/**
	 * Each of the eight 1A000n codes shares one StockId with its aliases, and decimalPlaces pins
	 * two places for these plus 399001 and 399300. Clearing first makes a repeated call rebuild
	 * the maps instead of adding to them.
	 */
	protected void initStockMap() {
		stockMap.clear();
		decimalPlaces.clear();
		StockId stock;
		stock = new StockId("1A0001", "上证指数", "sh000001");
		stockMap.put("1A0001", stock);
		stockMap.put("SZZS", stock);
		stockMap.put("上证指数", stock);
		stockMap.put("上证综合指数", stock);
		stock = new StockId("1A0002", "上证A股", "sh000002");
		stockMap.put("1A0002", stock);
		stockMap.put("上证A股", stock);
		stockMap.put("上证A股指数", stock);
		stock = new StockId("1A0003", "上证B股", "sh000003");
		stockMap.put("1A0003", stock);
		stockMap.put("上证B股", stock);
		stockMap.put("上证B股指数", stock);
		stock = new StockId("1A0004", "上证工业股", "sh000004");
		stockMap.put("1A0004", stock);
		stockMap.put("上证工业股", stock);
		stockMap.put("上证工业股指数", stock);
		stock = new StockId("1A0005", "上证商业股", "sh000005");
		stockMap.put("1A0005", stock);
		stockMap.put("上证商业股", stock);
		stockMap.put("上证商业股指数", stock);
		stock = new StockId("1A0006", "上证地产股", "sh000006");
		stockMap.put("1A0006", stock);
		stockMap.put("上证地产股", stock);
		stockMap.put("上证地产股指数", stock);
		stock = new StockId("1A0007", "上证公用股", "sh000007");
		stockMap.put("1A0007", stock);
		stockMap.put("上证公用股", stock);
		stockMap.put("上证公用事业股指数", stock);
		stock = new StockId("1A0008", "上证综合股", "sh000008");
		stockMap.put("1A0008", stock);
		stockMap.put("上证综合股", stock);
		stockMap.put("上证综合股指数", stock);

		decimalPlaces.put("1A0001", 2);
		decimalPlaces.put("1A0002", 2);
		decimalPlaces.put("1A0003", 2);
		decimalPlaces.put("1A0004", 2);
		decimalPlaces.put("1A0005", 2);
		decimalPlaces.put("1A0006", 2);
		decimalPlaces.put("1A0007", 2);
		decimalPlaces.put("1A0008", 2);
		decimalPlaces.put("399001", 2);
		decimalPlaces.put("399300", 2);
	}

	/**
	 * The position of each entry is the chartType index that downloadChart accepts, so reordering
	 * or inserting lines changes which chart an existing index selects.
	 */
	protected void initChartTypes() {
		entries.clear();
		addEntry("分时线", "http://image2.sinajs.cn/newchart/min/n/");
		addEntry("日K线", "http://image2.sinajs.cn/newchart/daily/n/");
		addEntry("月K线", "http://image2.sinajs.cn/newchart/monthly/n/");
		addEntry("1年线", "http://image2.sinajs.cn/newchart/daily_3/n/");
		addEntry("MACD", "http://image2.sinajs.cn/newchart/macd/n/");
		addEntry("KDJ", "http://image2.sinajs.cn/newchart/kdj/n/");
		addEntry("BOLL", "http://image2.sinajs.cn/newchart/boll/n/");
		addEntry("5分钟K线", "http://image2.sinajs.cn/newchart/mink5/n/");
		addEntry("15分钟K线", "http://image2.sinajs.cn/newchart/mink15/n/");
		addEntry("30分钟K线", "http://image2.sinajs.cn/newchart/mink30/n/");
		addEntry("周K线", "http://image2.sinajs.cn/newchart/weekly/n/");
		addEntry("1月K线", "http://image2.sinajs.cn/newchart/daily_0/n/");
		addEntry("3月K线", "http://image2.sinajs.cn/newchart/daily_1/n/");
		addEntry("半年K线", "http://image2.sinajs.cn/newchart/daily_2/n/");
		addEntry("2年K线", "http://image2.sinajs.cn/newchart/daily_4/n/");
		addEntry("3年K线", "http://image2.sinajs.cn/newchart/daily_5/n/");
		addEntry("复权1月K线", "http://image2.sinajs.cn/newchart/fq_daily_0/n/");
		addEntry("复权3月K线", "http://image2.sinajs.cn/newchart/fq_daily_1/n/");
		addEntry("复权半年K线", "http://image2.sinajs.cn/newchart/fq_daily_2/n/");
		addEntry("复权1年K线", "http://image2.sinajs.cn/newchart/fq_daily_3/n/");
		addEntry("复权2年K线", "http://image2.sinajs.cn/newchart/fq_daily_4/n/");
		addEntry("复权3年K线", "http://image2.sinajs.cn/newchart/fq_daily_5/n/");
		addEntry("TRIX", "http://image2.sinajs.cn/newchart/trix/n/");
		addEntry("DMI", "http://image2.sinajs.cn/newchart/dmi/n/");
		addEntry("EXPMA", "http://image2.sinajs.cn/newchart/expma/n/");
		addEntry("BRAR", "http://image2.sinajs.cn/newchart/brar/n/");
		addEntry("CR", "http://image2.sinajs.cn/newchart/cr/n/");
		addEntry("VR", "http://image2.sinajs.cn/newchart/vr/n/");
		addEntry("PSY", "http://image2.sinajs.cn/newchart/psy/n/");
		addEntry("OBV", "http://image2.sinajs.cn/newchart/obv/n/");
		addEntry("ASI", "http://image2.sinajs.cn/newchart/asi/n/");
		addEntry("EMV", "http://image2.sinajs.cn/newchart/emv/n/");
		addEntry("WVAD", "http://image2.sinajs.cn/newchart/wvad/n/");
		addEntry("RSI", "http://image2.sinajs.cn/newchart/rsi/n/");
		addEntry("W%R", "http://image2.sinajs.cn/newchart/wr/n/");
		addEntry("ROC", "http://image2.sinajs.cn/newchart/roc/n/");
		addEntry("MIKE", "http://image2.sinajs.cn/newchart/mike/n/");
		addEntry("DMA", "http://image2.sinajs.cn/newchart/dma/n/");
		addEntry("BIAS", "http://image2.sinajs.cn/newchart/bias/n/");
		addEntry("CCI", "http://image2.sinajs.cn/newchart/cci/n/");
	}

	@Override
	public String downloadChart(StockId stock, int chartType) {
		// A negative chartType returns null without downloading.
		if (chartType <= -1) {
			return null;
		}
		// Every chart is written to the one path from getImagePath, replacing the previous image.
		String fileName = getImagePath();
		String url = entries.get(chartType).url + stock.sinaCode + ".gif";
		if (downloadFile(url, fileName)) {
			return fileName;
		}
		return null;
	}

	@Override
	public ArrayList<String> getDefaultCodes(String market) {
		ArrayList<String> lines = new ArrayList<String>();
		lines.add("1A0001");
		lines.add("399001");
		lines.add("399300");
		return lines;
	}

	/**
	 * The reply is read as GB2312; a line may hold several records split by semicolons, and index
	 * runs across lines so the nth record overall is paired with the nth StockId.
	 */
	protected boolean readQuoteFile(String fileName, ArrayList<StockId> stocks, ArrayList<QuoteData> quotes) {
		FileInputStream in;
		BufferedReader fr = null;
		try {
			in = new FileInputStream(fileName);
			fr = new BufferedReader(new InputStreamReader(in, "GB2312"), 1024);
			int index = 0;
			do {
				String line = fr.readLine();
				if (line == null) {
					break;
				}
				for (String item : line.split(";")) {
					QuoteData quote = parseQuote(item, stocks.get(index++));
					quotes.add(quote);
				};
			} while (true);
			fr.close();
		} catch (IOException e) {
		} finally {
		    if (fr != null) {
		    	try {
		    		fr.close();
				} catch (IOException e1) {
				}
		    }
		}
		return true;
	}

	/**
	 * The 17 empty cells are added before parsing, so a record with fewer than 32 fields still
	 * returns a quote with the full cell count and the given StockId.
	 */
	protected QuoteData parseQuote(String line, StockId preStock) {
		QuoteData quote = new QuoteData();
		quote.stockId = new StockId(preStock);
		for (int i = 0; i < 17; i++) {
			quote.cells.add(new Cell("", new Amount(), true));
		}
		line = line.toUpperCase();
		// Keeps the text after =" and drops the last character, which in a well-formed record is
		// the closing quote, leaving the comma-separated fields.
		line = TextUtils2.substringAfter(line, "=\"");
		line = line.substring(0, line.length() - 1);
		String[] items = line.split(",");
		if (items.length < 32) {
			return quote;
		}
		
		// Codes missing from decimalPlaces pass -1 to Amount; fields 0 to 8 are name, open,
		// previous close, current, high, low, bid, ask and volume.
		int decimals = -1;
		Integer places = decimalPlaces.get(quote.stockId.code);
		if (places != null) {
			decimals = places;
		}

		quote.stockId.name = items[0];
		Amount openPrice = new Amount(items[1], decimals);
		Amount lastPrice = new Amount(items[2], decimals);
		Amount price = new Amount(items[3], decimals);
		Amount highPrice = new Amount(items[4], decimals);
		Amount lowPrice = new Amount(items[5], decimals);
		Amount bidPrice = new Amount(items[6], decimals);
		Amount askPrice = new Amount(items[7], decimals);
		Amount volume = new Amount(items[8], 0);
		// Field 9 is divided by 10000 to match the unit of the amount column, so 123456789 becomes
		// 12345.6789.
		Amount amount = new Amount(TextUtils2.parseDouble(items[9]) / 10000.0, 0);
		
		//除上证指数外，成交量除以100换算为“手”
		if (!quote.stockId.code.equalsIgnoreCase("1A0001")) {
			volume.setValue(volume.getValue() / 100);
		}

		// Fields 10 to 29 are five bid levels, then five ask levels, each a volume followed by a
		// price; integer division turns 1250 into 12 and anything under 100 into 0.
		quote.bid1.volume = TextUtils2.parseLong(items[10]) / 100;
		quote.bid1.price.parse(items[11]);
		quote.bid2.volume = TextUtils2.parseLong(items[12]) / 100;
		quote.bid2.price.parse(items[13]);
		quote.bid3.volume = TextUtils2.parseLong(items[14]) / 100;
		quote.bid3.price.parse(items[15]);
		quote.bid4.volume = TextUtils2.parseLong(items[16]) / 100;
		quote.bid4.price.parse(items[17]);
		quote.bid5.volume = TextUtils2.parseLong(items[18]) / 100;
		quote.bid5.price.parse(items[19]);
		quote.ask1.volume = TextUtils2.parseLong(items[20]) / 100;
		quote.ask1.price.parse(items[21]);
		quote.ask2.volume = TextUtils2.parseLong(items[22]) / 100;
		quote.ask2.price.parse(items[23]);
		quote.ask3.volume = TextUtils2.parseLong(items[24]) / 100;
		quote.ask3.price.parse(items[25]);
		quote.ask4.volume = TextUtils2.parseLong(items[26]) / 100;
		quote.ask4.price.parse(items[27]);
		quote.ask5.volume = TextUtils2.parseLong(items[28]) / 100;
		quote.ask5.price.parse(items[29]);
		// Fields 30 and 31 are date and time; on a pattern mismatch the exception is ignored and
		// quote.date keeps its prior value.
		try {
			String timeStr = items[30] + " " + items[31];
			quote.date = new SimpleDateFormat("yy-MM-dd HH:mm:ss").parse(timeStr);
		} catch (ParseException e) {
		}

		// Limits are ten percent either side of the previous close, so a close of 10 gives about
		// 11 and 9.
		Amount limitUp = new Amount(lastPrice.getValue() * 1.1, lastPrice.getDecimals());
		Amount limitDown = new Amount(lastPrice.getValue() * 0.9, lastPrice.getDecimals());
		Amount change = new Amount(price);
		Amount rate = new Amount();
		Amount amplitude = new Amount();
		// Change, rate and amplitude are derived only when the price is at least 0.0001. For
		// example, price 10.5 with close 10 gives change 0.5 and rate 5.0, and high 10.8 with low
		// 10.2 gives amplitude about 5.88.
		if (price.getValue() >= 0.0001) {
			change.setValue(price.getValue() - lastPrice.getValue());
			rate.setValue(change.getValue() / lastPrice.getValue() * 100.0);
			if (highPrice.getValue() >= 0.0001) {
				amplitude.setValue(highPrice.getValue() / lowPrice.getValue() * 100.0 - 100.0);
			}
		}
		
		// Sums run over the five levels after the division by 100: bid 300 and ask 100 give vd 200
		// and vr 200 / 400 * 100 = 50; equal sums leave vr at its default.
		long bidVolume = quote.bid1.volume + quote.bid2.volume + quote.bid3.volume + quote.bid4.volume + quote.bid5.volume;
		long askVolume = quote.ask1.volume + quote.ask2.volume + quote.ask3.volume + quote.ask4.volume + quote.ask5.volume;
		Amount vr = new Amount();
		Amount vd = new Amount(bidVolume - askVolume, 0);
		if (vd.getValue() >= 0.0001 || vd.getValue() <= -0.0001) {
			vr.setValue((bidVolume - askVolume) / (double)(bidVolume + askVolume) * 100.0);
		}
		
		// Cell order mirrors displayColumns without its first two entries, code and name: cell 0
		// sits under the price column and cells 15 and 16 under the columns added in the
		// constructor.
		quote.cells.set(0, new Cell(CELL_PRICE, price, true));
		quote.cells.set(1, new Cell(CELL_RATE, rate, true));
		quote.cells.set(2, new Cell(CELL_CHANGE, change, true));
		quote.cells.set(3, new Cell(CELL_LASTPX, lastPrice, true));
		quote.cells.set(4, new Cell(CELL_OPEN, openPrice, true));
		quote.cells.set(5, new Cell(CELL_HIGH, highPrice, true));
		quote.cells.set(6, new Cell(CELL_LOW, lowPrice, true));
		quote.cells.set(7, new Cell(CELL_LIMIT_U, limitUp, true));
		quote.cells.set(8, new Cell(CELL_LIMIT_D, limitDown, true));
		quote.cells.set(9, new Cell(CELL_TR + "率", new Amount(), false));
		quote.cells.set(10, new Cell(CELL_VR, vr, true));
		quote.cells.set(11, new Cell(CELL_VD, vd, true));
		quote.cells.set(12, new Cell(CELL_AMPLTD, amplitude, true));
		quote.cells.set(13, new Cell(CELL_VOLUME, volume, true));
		quote.cells.set(14, new Cell(CELL_AMOUNT, amount, true));
		quote.cells.set(15, new Cell(CELL_BID_P, bidPrice, true));
		quote.cells.set(16, new Cell(CELL_ASK_P, askPrice, true));
		
		return quote;
	}
}
