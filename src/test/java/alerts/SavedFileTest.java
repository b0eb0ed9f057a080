/*
 * These tests write XML into temporary files and load them with StockList.fromXml. They check
 * which reader a file's Version selects, what each legacy attribute turns into, and that toXml
 * output reads back. Legacy BuyInfo fee settings land on the StockList itself, and each Group
 * becomes a StockMonitor holding Positions. A missing, truncated or foreign file makes fromXml
 * return false and adds no group.
 */
package alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.io.QuoteSource;
import model.Position;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The stock file's readers (StockList.fromXml and the legacy StockMonitor.readXml). */
public class SavedFileTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	StockList groups = new StockList(10, 10);

	@After
	public void end() {
		groups.clearGroups();
	}

	/**
	 * Writes the text as UTF-8 to a new file in the rule's folder, which is removed after the
	 * test, and returns the file's path.
	 */
	String file(String xml) throws Exception {
		File f = dir.newFile();
		Files.write(f.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	/**
	 * A legacy stock list: one group holding a fully specified stock, followed by a second stock
	 * with the same code.
	 */
	static final String OLD_STOCKS = "<StockList><Group Name=\"老分组\" DataSource=\"\" Monitor=\"1\">"
			+ "<Stock Code=\"600000\" Name=\"浦发银行\" Check=\"1\" Flage=\"\">"
			+ "<QuotesCache Currently=\"8.50\" Extent=\"1.20\" eIQuantity=\"0.10\"/>"
			+ "<Alarm Enable=\"1\"><Kernel>"
			+ "<Row EnableHyper=\"1\" HyperValue=\"9.00\" EnableUnder=\"0\" UnderValue=\"8.00\" LimitTime=\"1\" StartTime=\"10:00:00\" EndTime=\"11:00:00\"><Remark>突破</Remark></Row>"
			+ "<Row EnableHyper=\"0\" HyperValue=\"5.00\" EnableUnder=\"1\" UnderValue=\"-5.00\" LimitTime=\"0\" StartTime=\"09:30:00\" EndTime=\"15:00:00\"/>"
			+ "</Kernel></Alarm>"
			+ "<Depot Use=\"1\"><Shop Date=\"2020-01-02\" Bargain=\"8.00\" Count=\"500\"/>"
			+ "<Alarm1 Payoff=\"1\" PayoffValue=\"10\" Tothebad=\"1\" TothebadValue=\"5\"/>"
			+ "<Alarm2 Payoff=\"1\" PayoffValue=\"1000\" Tothebad=\"0\" TothebadValue=\"200\"/></Depot>"
			+ "</Stock><Stock Code=\"600000\" Name=\"重复\" Check=\"1\" Flage=\"\"/>"
			+ "</Group></StockList>";

	@Test
	public void anOlderFileGoesThroughTheLegacyReader() throws Exception {
		// Version 3 is read as legacy: the Stamptax value 0.050 becomes stampTaxRate 0.05, and
		// Single 0 clears singleTax.
		assertTrue(groups.fromXml(file("<Root Version=\"3\"><BuyInfo><Stamptax Value=\"0.050\" Single=\"0\"/></BuyInfo>" + OLD_STOCKS + "</Root>")));
		assertEquals(0.05, groups.stampTaxRate, 1e-9);
		assertFalse(groups.singleTax);
		StockMonitor group = groups.getCurrentGroup();
		assertEquals("老分组", group.getName());
		// The second 600000 entry is not added, so the group holds one stock.
		assertEquals(1, group.getCount());
		Position stock = group.getStock(0);
		// Cell 0 takes the QuotesCache Currently value of 8.50.
		assertEquals(8.5, stock.getField(0).getValue(), 1e-9);
		// one rule a row, in column 0, rows in document order
		assertTrue(stock.grid.cells[0][0].hyperEnabled && stock.grid.cells[0][0].limitEnabled);
		assertEquals(9.0, stock.grid.cells[0][0].hyperValue.getValue(), 1e-9);
		assertEquals("突破", stock.grid.cells[0][0].remark);
		assertTrue(stock.grid.cells[1][0].underEnabled);
		assertEquals(-5.0, stock.grid.cells[1][0].underValue.getValue(), 1e-9);
		// Depot Use, Shop Count and Bargain become used, count and cost. Alarm1's PayoffValue and
		// TothebadValue become the rate alarm's hyper and under values.
		assertTrue(stock.depot.used);
		assertEquals(500, stock.depot.count);
		assertEquals(8.0, stock.depot.cost.getValue(), 1e-9);
		assertEquals(10.0, stock.depot.alarm1.hyperValue.getValue(), 1e-9);
		assertEquals(5.0, stock.depot.alarm1.underValue.getValue(), 1e-9);
		// the legacy amount alarm keeps its switches and loses its limits
		assertTrue(stock.depot.alarm2.hyperEnabled);
		assertEquals(0.0, stock.depot.alarm2.hyperValue.getValue(), 1e-9);
		assertEquals(0.0, stock.depot.alarm2.underValue.getValue(), 1e-9);
	}

	@Test
	public void aCurrentFileIsNotReadWithTheLegacyNames() throws Exception {
		// Under the current version the legacy element and attribute names are not recognised. The
		// stock is still created, but it keeps its defaults: no rule, price 0 and rate alarm off.
		assertTrue(groups.fromXml(file("<Root Version=\"" + StockList.version + "\">" + OLD_STOCKS + "</Root>")));
		Position stock = groups.getCurrentGroup().getStock(0);
		assertFalse(stock.grid.cells[0][0].hyperEnabled);
		assertEquals(0.0, stock.getField(0).getValue(), 1e-9);
		assertFalse(stock.depot.alarm1.hyperEnabled);
	}

	@Test
	public void aHoldingsRecordsAreSavedAndReadBack() throws Exception {
		// A held stock with a records text is saved, the groups are cleared, and the file is read
		// back, so records must survive the round trip.
		StockMonitor group = new StockMonitor("持仓", QuoteSource.create(""), false);
		Position stock = new Position("600000");
		stock.depot.used = true;
		stock.depot.records = "2020-01-02 买入 500";
		group.addStock(stock);
		groups.addGroup(group);
		String path = new File(dir.getRoot(), "mystock.xml").getPath();
		assertTrue(groups.toXml(path));
		groups.clearGroups();
		assertTrue(groups.fromXml(path));
		assertEquals("2020-01-02 买入 500", groups.getCurrentGroup().getStock(0).depot.records);
	}

	@Test
	public void aMissingOrBrokenFileIsNotLoaded() throws Exception {
		// A file that does not exist, an unclosed document and a root other than Root all return
		// false, and none of them adds a group.
		assertFalse(groups.fromXml(new File(dir.getRoot(), "mystock.xml").getPath()));
		assertFalse(groups.fromXml(file("<Root Version=\"4\"><StockList>")));
		assertFalse(groups.fromXml(file("<Stocks/>")));
		assertEquals(0, groups.getGroupCount());
	}
}
