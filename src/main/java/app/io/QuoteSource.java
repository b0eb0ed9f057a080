/*
 * Provides the common base for per-market quote sources. create picks a subclass from a market
 * label and stamps it with the next sourceId from a static counter, which getTempPath uses in a
 * per-instance file name. The default column list, data directory and single chart image file are
 * static, shared by all instances. Subclasses fill stockMap, decimalPlaces and the chart entries
 * and implement loading, chart download and default codes; formatting and trading-time helpers are
 * common.
 */
package app.io;

import model.Amount;
import model.Column;
import model.Entry;
import model.IndexInfo;
import model.QuoteData;
import model.StockId;
import app.util.Downloader;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class QuoteSource {
	public static final String LABEL_AN = "A股";
	public static final String LABEL_GJ = "港股";
	public static final String LABEL_MG = "美股";
	public static final String LABEL_HJ = "黄金现货";
	public static final String LABEL_QH = "国内期货";
	public static final String LABEL_JJ = "基金行情";

	public static final String CELL_CODE    = "代码";
	public static final String CELL_NAME    = "名称";
	public static final String CELL_PRICE   = "现价";
	public static final String CELL_RATE    = "涨幅";
	public static final String CELL_CHANGE  = "涨跌";
	public static final String CELL_LASTPX  = "昨收";
	public static final String CELL_OPEN    = "开盘";	
	public static final String CELL_HIGH    = "最高";
	public static final String CELL_LOW     = "最低";
	public static final String CELL_LIMIT_U = "涨停";
	public static final String CELL_LIMIT_D = "跌停";	
	public static final String CELL_TR      = "换手";
	public static final String CELL_VR      = "委比";
	public static final String CELL_VD      = "委差";
	public static final String CELL_AMPLTD  = "振幅";
	public static final String CELL_VOLUME  = "成交量";
	public static final String CELL_AMOUNT  = "成交额";
	public static final String CELL_BID_P   = "叫买";
	public static final String CELL_ASK_P   = "叫卖";
	
	String name;
	int sourceId = 0;  //每一个行情源指定一个惟一的id，用于文件名
	public static String dataDir = "";
	
	static String imageFileName = "target.img";
	String stockCodeFile = "stockcode.dat";
	Map<String, StockId> stockMap = new HashMap<String, StockId>();
	Map<String, Integer> decimalPlaces = new HashMap<String, Integer>();
	String quoteUrlPrefix;
	ArrayList<Entry> entries = new ArrayList<Entry>();

	/**
	 * Shared by every source and built once. Subclasses must copy it before adding columns, and
	 * copy its Column objects before changing them, or the changes show up in every market.
	 */
	static ArrayList<Column> columns;
	ArrayList<Column> displayColumns;

	/**
	 * Only incremented in create, so ids run 0, 1, 2 in creation order.
	 */
	static int instanceCount = 0;
	
	/**
	 * initColumns returns at once once columns exists, so only the first construction builds the
	 * shared list.
	 */
	protected QuoteSource() {
		initColumns();
	}
	
	/**
	 * 创建行情源
	 * @param name 行情源名称
	 */
	public static QuoteSource create(String name) {
		// Any label other than the five checked, LABEL_AN included, yields an AShareSource.
		QuoteSource provider = null;
		if (name.equals(LABEL_GJ)) {
			provider = new HkStockProvider();
		} else
		if (name.equals(LABEL_MG)) {
			provider = new UsStockProvider();
		} else
		if (name.equals(LABEL_HJ)) {
			provider = new GoldProvider();
		} else
		if (name.equals(LABEL_QH)) {
			provider = new FuturesProvider();
		} else
		if (name.equals(LABEL_JJ)) {
			provider = new FundProvider();
		} else {
			provider = new AShareSource();
		}
		provider.sourceId = instanceCount++;
		return provider;
	}
	
	public static IndexInfo[] getMarkets() {
		IndexInfo[] items = {
			new IndexInfo(LABEL_AN, "本数据为实时数据"), 
			new IndexInfo(LABEL_GJ, "本数据为非实时数据，延时15分钟"), 
			new IndexInfo(LABEL_MG, "本数据为非实时数据，延时15分钟"),
			new IndexInfo(LABEL_HJ, "上海黄金交易所行情"), 
			new IndexInfo(LABEL_QH, "国内期货行情"),
			new IndexInfo(LABEL_JJ, "封闭式基金, ETF基金, LOF基金, 创新型基金")
		}; 
		return items;
	}

	public static void initColumns() {
		if (columns != null) {
			return;
		}
		columns = new ArrayList<Column>();
		columns.add(new Column(CELL_CODE  , 85, "", true));
		columns.add(new Column(CELL_NAME  , 65, "", true));
		columns.add(new Column(CELL_PRICE , 60, "", true));
		columns.add(new Column(CELL_RATE + "％", 55, "", true));
		columns.add(new Column(CELL_CHANGE + "￥", 60, "", true));
		columns.add(new Column(CELL_LASTPX, 60, "", true));
		columns.add(new Column(CELL_OPEN  , 60, "", true));
		columns.add(new Column(CELL_HIGH  , 60, "", true));
		columns.add(new Column(CELL_LOW   , 60, "", true));
		columns.add(new Column(CELL_LIMIT_U, 60, "", true));
		columns.add(new Column(CELL_LIMIT_D, 60, "", true));
		columns.add(new Column(CELL_TR + "％", 55, "", true));
		columns.add(new Column(CELL_VR + "％", 55, "", true));
		columns.add(new Column(CELL_VD    , 60, "", true));
		columns.add(new Column(CELL_AMPLTD + "％", 55, "", true));
		columns.add(new Column(CELL_VOLUME, 70, "手", true));
		columns.add(new Column(CELL_AMOUNT, 82, "万元", true));
	}
	
	public double getScale() {
		return 1.8;
	}
	
	/**
	 * An out-of-range index, including -1, returns a fresh empty Entry instead of throwing.
	 */
	public Entry getEntry(int index) {
		if (index < 0 || index >= entries.size()) {
			return new Entry();
		}
		return entries.get(index);
	}

	public int getCount() {
		return entries.size();
	}

	public String getName() {
		return name;
	}

	/**
	 * imageFileName is static, so every source writes its charts to the same path under dataDir.
	 */
	String getImagePath() {
		return dataDir + "/" + imageFileName;
	}

	/**
	 * Scales by 1e8 or 1e4 with fewer decimals as the value grows, then appends getUnitName:
	 * 1234567890 gives 12.3亿手, 56789 gives 5.68万手, 9999 gives 9999手.
	 */
	public String formatAmount(Amount amount) {
		double v = amount.getValue();
		return ((v >= 10000000000.0)      ? String.format("%.0f亿", v / 100000000.0) 
				: (v >= 1000000000.0)     ? String.format("%.1f亿", v / 100000000.0) 
			    : (v >= 100000000.0)      ? String.format("%.2f亿", v / 100000000.0)
			    : (v >= 1000000.0)        ? String.format("%.0f万", v / 10000.0)
				: (v >= 100000.0)         ? String.format("%.1f万", v / 10000.0)
				: (v >= 10000.0)          ? String.format("%.2f万", v / 10000.0)
				: String.format("%.0f", v)) + getUnitName();
	}

	/**
	 * An entry's index is its call order, which is the chartType later passed to downloadChart.
	 */
	void addEntry(String label, String url) {
		Entry entry = new Entry();
		entry.label = label;
		entry.url = url;
		entries.add(entry);
	}
	
	public String getStockCodeFile() {
		return stockCodeFile;
	}
	
	public boolean downloadFile(String url, String fileName) {
		return Downloader.downloadFile(url, fileName);
	}
	
	/**
	 * 将以万元为单位的金额格式化为带单位的字符串
	 * @param amount 成交金额，单位为万元
	 * @return 格式化后的带单位字符串
	 */
	public String formatYuanAmount(Amount amount) {
		// For example, 123456 gives 12.3亿元 and 5000 gives 5000万元.
		double v = amount.getValue();
		//原始值单位为万元，除以10000转换为亿元
		return (v >= 1000000.0)        ? String.format("%.0f亿元", v / 10000.0)
			 : (v >= 100000.0)         ? String.format("%.1f亿元", v / 10000.0)
			 : (v >= 10000.0)          ? String.format("%.2f亿元", v / 10000.0)
			 : String.format("%.0f万元", v);
	}
	
	/**
	 * random true uses File.createTempFile and yields null if that fails; otherwise the path is
	 * fixed per instance, e.g. dataDir/qeye007.dat for sourceId 7.
	 */
	String getTempPath(boolean random) {
		String path;
		if (random) {
			try {
				File f = File.createTempFile("qeye", ".dat");
				path = f.getPath();
			} catch (IOException e) {
				e.printStackTrace();
				path = null;
			}
		} else {
			path = String.format("%1$s/qeye%2$03d.dat", dataDir, sourceId);
		}
		return path;
	}
	
	/**
	 * 返回当前时间是否为交易时段
	 * @param autoRefresh true 自动定时刷新状态
	 * @return  true，交易时间
	 */
	public boolean isTradingTime(boolean autoRefresh) {
		Date date = new Date();
		// Fixed-width HHmm strings compare in clock order, so compareTo serves as a time
		// comparison.
		String time = new SimpleDateFormat("HHmm").format(date);
		Calendar calendar = Calendar.getInstance();
		//1=周日 7=周六
		int week = calendar.get(Calendar.DAY_OF_WEEK);
		String morningStart = "0925";
		String morningEnd = "1131";
		String afternoonStart = "1259";
		String afternoonEnd = "1501";
		if (!autoRefresh) {
			morningStart = "0910";
			morningEnd = "1135";
			afternoonStart = "1255";
			afternoonEnd = "1505";
		}
		// && binds tighter than ||, so the result is false on weekends, at or before the start,
		// from morning end to afternoon start inclusive, and at or after the close. With
		// autoRefresh, 1130 and 1300 count as trading but 1131 and 1501 do not.
		if (week == Calendar.SUNDAY || week == Calendar.SATURDAY ||
			time.compareTo(morningStart) <= 0 || time.compareTo(morningEnd) >= 0 &&
			time.compareTo(afternoonStart) <= 0 || time.compareTo(afternoonEnd) >= 0) {
			return false;
		}
		return true;
	}

	public abstract boolean loadQuotes(String codes, ArrayList<QuoteData> quotes);
	public abstract String downloadChart(StockId stock, int chartType);
	public abstract ArrayList<String> getDefaultCodes(String market);
	
	/**
	 * 返回交易成交数量的单位
	 * @return "手"
	 */
	public String getUnitName() {
		return "手";
	}
}
