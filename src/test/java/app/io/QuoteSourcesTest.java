/*
 * For each market label, these tests load one quote with QuoteSource.create(label).loadQuotes from
 * the stub server reached through AppHost.server(). They check the code, the name and selected
 * cells as formatted text. They also check an index found by its lowercase alias, the decimals of
 * one US field, and that building several sources leaves each with its own display columns.
 * dataDir is set to the test's own folder before every load.
 */
package app.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradania.quoteseye.AppHost;

import java.util.ArrayList;

import model.Column;
import model.QuoteData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each market's source asks the stand-in for its line and turns it into the cells the stock list reads. */
public class QuoteSourcesTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/** label, code, then the name and cells 0 to 3 (price, change %, change, previous close), 5, 6 (high, low). */
	static final String[][] MARKETS = {
		{ QuoteSource.LABEL_AN, "600000", "浦发银行", "10.350", "1.47", "0.150", "10.200", "10.350", "10.200" },
		{ QuoteSource.LABEL_GJ, "00700", "腾讯控股", "385.600", "1.42", "5.400", "380.200", "385.600", "380.200" },
		{ QuoteSource.LABEL_MG, "AAPL", "苹果", "242.550", "1.02", "2.450", "240.100", "242.550", "240.100" },
		{ QuoteSource.LABEL_HJ, "AUTD", "黄金延期", "624.800", "0.69", "4.300", "620.500", "624.800", "620.500" },
		{ QuoteSource.LABEL_QH, "RB0", "螺纹钢连续", "3432.000", "-0.52", "-18.000", "3450.000", "3450.000", "3432.000" },
		{ QuoteSource.LABEL_JJ, "159915", "创业板ETF", "2.172", "1.02", "0.022", "2.150", "2.172", "2.150" },
	};

	@Test
	public void eachMarketsLineBecomesTheListsCells() throws Exception {
		AppHost.server().setQuotesDown(false);
		QuoteSource.dataDir = dir.getRoot().getPath();
		// The expected text is the code and name followed by columns 3 onward of the market's row.
		// It is compared with cells 0, 1, 2, 3, 5 and 6 formatted, so a wrong cell or decimal
		// count fails under that market's label.
		for (String[] m : MARKETS) {
			ArrayList<QuoteData> quotes = new ArrayList<QuoteData>();
			assertTrue(m[0], QuoteSource.create(m[0]).loadQuotes(m[1], quotes));
			assertEquals(m[0], 1, quotes.size());
			QuoteData q = quotes.get(0);
			String got = q.stockId.code + " " + q.stockId.name;
			String want = m[1] + " " + m[2];
			for (int i : new int[] { 0, 1, 2, 3, 5, 6 }) {
				got += " " + q.getPrice(i).format();
			}
			for (int i = 3; i < m.length; i++) {
				want += " " + m[i];
			}
			assertEquals(m[0], want, got);
		}
	}

	/**
	 * Loads one code of a market with quotes up and returns the first quote; the test fails if
	 * loading returns false.
	 */
	QuoteData quote(String market, String code) {
		AppHost.server().setQuotesDown(false);
		QuoteSource.dataDir = dir.getRoot().getPath();
		ArrayList<QuoteData> quotes = new ArrayList<QuoteData>();
		assertTrue(QuoteSource.create(market).loadQuotes(code, quotes));
		return quotes.get(0);
	}

	@Test
	public void theIndexIsFoundByItsLowercaseAlias() {
		QuoteData q = quote(QuoteSource.LABEL_AN, "szzs");
		assertEquals("上证指数", q.stockId.name);
		assertEquals(3371.45, q.getPrice(0).getValue(), 1e-9);
	}

	@Test
	public void usEarningsPerShareKeepTheirDecimals() {
		// Cell 20 formats with two decimals.
		assertEquals("6.10", quote(QuoteSource.LABEL_MG, "AAPL").getPrice(20).format());
	}

	/**
	 * Joins each display column's name, unit and visibility into one string, so columns can be
	 * compared as a snapshot.
	 */
	static String columns(QuoteSource source) {
		String text = "";
		for (Column c : source.displayColumns) {
			text += c.name + " " + c.unit + " " + c.visible + ",";
		}
		return text;
	}

	@Test
	public void eachMarketKeepsItsColumnsWhenTheOthersAreBuilt() {
		QuoteSource[] sources = new QuoteSource[MARKETS.length];
		String[] built = new String[MARKETS.length];
		// All sources are built before any is checked again. If a later create altered columns
		// that an earlier source holds, the snapshot would differ.
		for (int i = 0; i < MARKETS.length; i++) {
			sources[i] = QuoteSource.create(MARKETS[i][0]);
			built[i] = columns(sources[i]);
		}
		for (int i = 0; i < MARKETS.length; i++) {
			assertEquals(MARKETS[i][0], built[i], columns(sources[i]));
		}
	}
}
