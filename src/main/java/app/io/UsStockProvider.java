/*
 * Supplies US stock quotes for the quote-source framework it extends, with the three major US
 * indices preset and everything else fetched by code. resolveCodes turns typed codes into
 * lowercase "gb_" request ids. parseQuote splits each response line into a fixed 28-cell QuoteData
 * whose order matches the display columns the constructor builds. The decimalPlaces map filled by
 * initStockMap is shared state: membership marks a code as an index for chart URLs, and the stored
 * value sets price precision. Volumes are scaled down to ten-thousands when parsed and scaled back
 * up in formatAmount.
 */
package app.io;

import app.util.TextUtils2;
import model.Amount;
import model.Cell;
import model.Column;
import model.QuoteData;
import model.StockId;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

class UsStockProvider extends AShareSource
{
    protected UsStockProvider()
    {
        name = "美股";
        stockCodeFile = "stockcode_us.dat";
        quoteUrlPrefix = "http://hq.sinajs.cn/list=";
        // Charts and the index map must be filled before any quote or chart request, because both
        // lists are cleared and rebuilt here.
        initChartTypes();
        initStockMap();


        //显示列在StockType基础上新增：市值 市盈率 平均成交量 52周最高 52周最低 每股收益 贝塔系数 股息 收益率 总股本 盘后价 盘后涨幅 盘后涨跌
        ArrayList<Column> cs = new ArrayList<>();
        // Each Column is copied, so these name, unit and visibility edits stay with this source.
        for (Column column : QuoteSource.columns) cs.add(new Column(column.name, column.width, column.unit, column.visible));
        // Base column 4 becomes a dollar change, columns 15 and 16 get 万 and 亿 units, and columns
        // 11, 12, 13 and 16 are hidden; these indices assume the shared base list has at least 17
        // entries.
        cs.get(4).name = "涨跌$";
        cs.get(15).unit = "万";
        cs.get(16).unit = "亿";

        cs.get(11).visible = false;
        cs.get(12).visible = false;
        cs.get(13).visible = false;
        cs.get(16).visible = false;
        // The thirteen appended columns follow the same order and names as the cells parseQuote
        // writes at indices 15 to 27, and their units match its scaling: market value in 亿,
        // average volume and total shares in 万.
        cs.add(new Column("市值", 60, "亿", true));
        cs.add(new Column("市盈率", 50, "", true));
        cs.add(new Column("平均成交量", 100, "万", true));
        cs.add(new Column("52周最高", 60, "", true));
        cs.add(new Column("52周最低", 60, "", true));

        cs.add(new Column("每股收益", 60, "", true));
        cs.add(new Column("贝塔系数", 60, "", true));
        cs.add(new Column("股息", 50, "", true));
        cs.add(new Column("收益率", 50, "", true));
        cs.add(new Column("总股本", 70, "万", true));

        cs.add(new Column("盘后价", 60, "", true));
        cs.add(new Column("盘后涨幅%", 68, "", true));
        cs.add(new Column("盘后涨跌$", 68, "", true));

        this.displayColumns = cs;
    }

    @Override
    public ArrayList<String> getDefaultCodes(String market)
    {
        // The market argument is ignored; the defaults are always the three index codes registered
        // in initStockMap.
        ArrayList<String> defaults = new ArrayList<>();
        defaults.add("DJI"); //道琼斯
        defaults.add("IXIC"); //纳斯达克
        defaults.add("INX"); //标普指数

        return defaults;
    }

    @Override
    public boolean isTradingTime(boolean autoRefresh)
    {
        Date date = new Date();
        // "HHmm" is zero-padded, so the string comparisons below order times correctly; for
        // example "0504" < "0505" keeps 05:04 inside the window. The time uses the JVM default
        // time zone.
        String stime = new SimpleDateFormat("HHmm").format(date); //北京时间

        Calendar cal = Calendar.getInstance();
        // Before noon the window is the end of the previous evening's session, so the weekday is
        // the previous day's: Saturday 02:00 is Friday's session, Monday 02:00 is none.
        if (stime.compareTo("1200") < 0)
            cal.add(Calendar.DAY_OF_MONTH, -1);
        int wday = cal.get(Calendar.DAY_OF_WEEK);
        if (wday == Calendar.SUNDAY || wday == Calendar.SATURDAY)
            return false;

        // The normal window opens at 21:01 and stays open until 05:04 inclusive. With autoRefresh
        // it is 21:26–05:14.
        if (!autoRefresh)
        {
            //21:01-次日05:04
            if ((stime.compareTo("2100") > 0 && stime.compareTo("2359") <= 0) ||
                    (stime.compareTo("0000") >= 0 && stime.compareTo("0505") < 0))
                return true;
        }
        else
        {
            //21:26-次日05:14
            if ((stime.compareTo("2125") > 0 && stime.compareTo("2359") <= 0) ||
                    (stime.compareTo("0000") >= 0 && stime.compareTo("0515") < 0))
                return true;
        }
        return false;
    }

    @Override
    protected void initStockMap()
    {
        // Both maps are cleared first so repeated calls leave exactly the three indices.
        stockMap.clear();
        decimalPlaces.clear();

        StockId stockId = new StockId("DJI", "道琼斯", "DJI");
        stockMap.put("DJI", stockId);
        stockId = new StockId("IXIC", "纳斯达克", "IXIC");
        stockMap.put("IXIC", stockId);
        stockId = new StockId("INX", "标普指数", "INX");
        stockMap.put("INX", stockId);

        // Being present in decimalPlaces is what marks a code as an index: downloadChart prefixes
        // it with a dot, and parseQuote uses the stored 2 as its precision instead of -1.
        decimalPlaces.put("DJI", 2);
        decimalPlaces.put("IXIC", 2);
        decimalPlaces.put("INX", 2);
    }

    @Override
    protected void initChartTypes()
    {
        // Entry order defines chartIndex: 0 is intraday, 1 is five-day, then daily, weekly and
        // monthly K lines.
        entries.clear();
        addEntry("当日", "http://image.sinajs.cn/newchart/v5/usstock/min/");
        addEntry("5日", "http://image.sinajs.cn/newchart/v5/usstock/min_week/");
        addEntry("日K", "http://image.sinajs.cn/newchart/usstock/daily/");
        addEntry("周K", "http://image.sinajs.cn/newchart/usstock/weekly/");
        addEntry("月K", "http://image.sinajs.cn/newchart/usstock/monthly/");
    }

    @Override
    public String downloadChart(final StockId stock, int chartIndex)
    {
        // Negative indices mean no chart and return null; positive ones must be below the five
        // registered entries.
        if (chartIndex <= -1)
            return null;
        String code = stock.code;
        if (decimalPlaces.get(code) != null) //指数
            code = "." + stock.code;

        final String imagePath = getImagePath();
        // For example index 0 with "DJI" builds the min URL plus ".DJI.gif", which is lowercased
        // to ".dji.gif"; a stock such as "AAPL" gives "aapl.gif".
        String url = (entries.get(chartIndex).url + code + ".gif");
        url = url.toLowerCase(); //图片名称为小写
        if (downloadFile(url, imagePath))
        {
            return imagePath;
        }
        return null;
    }

    @Override
    protected String resolveCodes(String codeText, final ArrayList<StockId> stocks)
    {
        //先分析codeText
        String urlCodes = "";
        // "AAPL,BIDU" yields request ids "gb_aapl,gb_bidu" and two StockIds that keep the typed
        // case for code and an empty name.
        String[] codes = codeText.split(",");
        for (String code : codes)
        {
            String id = ("gb_" + code).toLowerCase(); //转小写
            urlCodes += (id + ",");
            stocks.add(new StockId(code, "", id));
        }
        return urlCodes.substring(0, urlCodes.length() - 1); //去掉末尾逗号
    }

    @Override
    public String formatAmount(Amount amount)
    {
        // Volumes arrive from parseQuote divided by 10000, so 1.5 is restored to 15000 before the
        // inherited formatting.
        amount = new Amount(amount.getValue() * 10000);
        return super.formatAmount(amount);
    }

    @Override
    protected QuoteData parseQuote(final String content, final StockId stockId)
    {
        QuoteData data = new QuoteData();
        // All 28 cells are blank placeholders, so a short or malformed line still returns a
        // full-size row.
        data.stockId = new StockId(stockId);
        for (int i = 0; i < 28; ++i)
        {
            data.cells.add(new Cell("", new Amount(), true));
        }

        String codeContent = TextUtils2.substringAfter(content.toUpperCase(), "=\""); //大写
        // The payload after =" is taken from uppercased text and its last character is dropped
        // before splitting on commas.
        String stockContent = codeContent.substring(0, codeContent.length() - 1); //去除末尾一个字符
        String[] fields = stockContent.split(",");
        // Fewer than 26 fields returns the blank row with only the copied stock id.
        if (fields.length < 26)
            return data;

        int digitFactor = -1;
        Integer factor = decimalPlaces.get(data.stockId.code);
        if (factor != null)
            digitFactor = factor;

        // Known indices take their registered name; any other code takes the name from field 0.
        StockId info = stockMap.get(data.stockId.code);
        if (info != null)
            data.stockId = new StockId(info);
        else
            data.stockId.name = fields[0];

        Amount newPrice = new Amount(fields[1], digitFactor);
        Amount changePercentage = new Amount(fields[2], 2);

        try
        {
            SimpleDateFormat format = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
            // A bad time leaves data.date unchanged because the exception is swallowed.
            data.date = format.parse(fields[3]); //时间
        }
        catch (ParseException e)
        {
        }
        // Fields are read in a fixed order from index 4; field 15 is read but discarded, and after
        // total shares at 19, i is 20.
        int i = 4;
        Amount changePrice = new Amount(fields[i++], digitFactor);
        Amount openPrice = new Amount(fields[i++], digitFactor);
        Amount highPrice = new Amount(fields[i++], digitFactor);
        Amount lowPrice = new Amount(fields[i++], digitFactor);
        Amount highPrice52 = new Amount(fields[i++], digitFactor);
        Amount lowPrice52 = new Amount(fields[i++], digitFactor);
        // Dividing by 10000 with 0 decimals stores volume in 万; for example 12345678 shares
        // becomes 1234.5678. Market value is divided by 100000000 into 亿.
        Amount volume = new Amount(TextUtils2.parseDouble(fields[i++]) / 10000, 0);
        Amount avgVolume = new Amount(TextUtils2.parseDouble(fields[i++]) / 10000, 0);
        Amount marketValue = new Amount(TextUtils2.parseDouble(fields[i++]) / 100000000, 0);
        Amount eps = new Amount(fields[i++], digitFactor);
        Amount pe = new Amount(fields[i++], 2);
        new Amount(fields[i++], digitFactor); //该字段不显示
        Amount beta = new Amount(fields[i++], digitFactor);

        Amount dividend = new Amount(fields[i++], digitFactor);
        Amount dividendYield = new Amount(fields[i++], digitFactor);
        Amount totalShares = new Amount(TextUtils2.parseDouble(fields[i++]) / 10000, 0);
        // The after-hours fields are read at offsets 21, 22 and 23, so field 20 is skipped.
        Amount aftermarketPrice = new Amount(fields[i + 1], digitFactor);
        Amount aftermarketChangePercentage = new Amount(fields[i + 2], 2);
        Amount aftermarketChangePrice = new Amount(fields[i + 3], digitFactor);

        // The previous close is always the last field, whatever the line length.
        Amount lastEndPrice = new Amount(fields[fields.length - 1], digitFactor);

        // Limits are ±10% of the previous close at its own precision: a close of 100 gives 110 and
        // 90.
        Amount highLimit = new Amount(lastEndPrice.getValue() * 1.1, lastEndPrice.getDecimals());
        Amount lowLimit = new Amount(lastEndPrice.getValue() * 0.9, lastEndPrice.getDecimals()); //数值改变精度不更改
        Amount amplitude = new Amount();
        if (newPrice.getValue() >= 0.0001 & highPrice.getValue() >= 0.0001)
            amplitude.setValue(highPrice.getValue() / lowPrice.getValue() * 100 - 100); //最高价相对最低价的振幅
        Amount turnoverRatio = new Amount(0d);
        // These names all refer to one zero Amount, so cells 9, 10, 11 and 14 share a single
        // instance.
        Amount equalPrice = turnoverRatio;
        Amount equalAmount = turnoverRatio;

        data.cells.set(0, new Cell("现价", newPrice, true));
        data.cells.set(1, new Cell("涨幅", changePercentage, true));
        data.cells.set(2, new Cell("涨跌", changePrice, true));
        data.cells.set(3, new Cell("昨收", lastEndPrice, true));
        data.cells.set(4, new Cell("开盘", openPrice, true));
        data.cells.set(5, new Cell("最高", highPrice, true));
        data.cells.set(6, new Cell("最低", lowPrice, true));
        data.cells.set(7, new Cell("涨停", highLimit, true));
        data.cells.set(8, new Cell("跌停", lowLimit, true));
        data.cells.set(9, new Cell("换手率", turnoverRatio, false));
        data.cells.set(10, new Cell("委比", equalPrice, false));
        data.cells.set(11, new Cell("委差", equalAmount, false));
        data.cells.set(12, new Cell("振幅", amplitude, true));
        data.cells.set(13, new Cell("成交量", volume, true));
        data.cells.set(14, new Cell("成交额", equalAmount, false));

        //美股新增的各项
        i = 15;

        // Cells 15 to 27 fill the remaining placeholders in the same order as the extra display
        // columns.
        data.cells.set(i++, new Cell("市值", marketValue, true));
        data.cells.set(i++, new Cell("市盈率", pe, true));
        data.cells.set(i++, new Cell("平均成交量", avgVolume, true));
        data.cells.set(i++, new Cell("52周最高", highPrice52, true));
        data.cells.set(i++, new Cell("52周最低", lowPrice52, true));

        data.cells.set(i++, new Cell("每股收益", eps, true));
        data.cells.set(i++, new Cell("贝塔系数", beta, true));
        data.cells.set(i++, new Cell("股息", dividend, true));
        data.cells.set(i++, new Cell("收益率", dividendYield, true));
        data.cells.set(i++, new Cell("总股本", totalShares, true));

        data.cells.set(i++, new Cell("盘后价", aftermarketPrice, true));
        data.cells.set(i++, new Cell("盘后涨幅", aftermarketChangePercentage, true));
        data.cells.set(i++, new Cell("盘后涨跌", aftermarketChangePrice, true));

        return data;
    }

    @Override
    public String getUnitName()
    {
        // Volumes are labelled in shares.
        return "股";
    }
}
