/*
 * Watches a list of stock positions by polling a quote source on a background thread and turns
 * each position's nine-by-three grid of alarm rules into alert text. The worker started by the
 * constructor sleeps on waitLock for refreshSeconds, takes the codes under stocksLock, fetches
 * outside that lock, and copies the results back in applyQuotes. After each pass it wakes a caller
 * blocked in notifyOrWait(true). Callers then run scanAlerts per index, which latches each rule's
 * triggered flag so only rules that newly fire are reported. writeXml and readXmlFiltered/readXml
 * persist the list, the alarm grid and the depot data, and destroy stops and joins the worker.
 */
package alerts;

import model.AlarmResult;
import model.AlarmSetting;
import model.AlertGrid;
import model.Cell;
import model.DepotRecord;
import model.Position;
import model.QuoteData;

import app.io.QuoteSource;

import app.util.TextUtils2;
import app.util.XmlTreeParser;
import app.util.XmlWriter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.xml.sax.helpers.AttributesImpl;

public class StockMonitor implements Runnable {

	/**
	 * Outcome of one rule check. triggered starts false, so a check that does not fire returns an
	 * object whose text fields are still null.
	 */
	private class AlertMessage {
		String message;
		String remark;
		String detail;
		boolean triggered = false;
	}
	
	/**
	 * Static, so shared by every instance, and used both to write and to parse the ST/ET and
	 * StartTime/EndTime attributes, so stored times round-trip through the same pattern.
	 */
	static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * Maps a grid row (0 to 8) to the quote field index passed to getField and quote.cells, e.g.
	 * row 3 reads field 9. Its nine entries match the nine rows that scanAlerts and writeXml walk.
	 */
	static int[] ruleIndexes = new int[]{ 0, 1, 2, 9, 10, 11, 12, 13, 14 };
	
	/**
	 * -1 means no selection. run sets it to 0 after the first successful fetch, and removeStock
	 * sets it back to -1 when the list empties.
	 */
	int selectedIndex = -1;
	
	boolean started = false;
	/**
	 * Read into the worker's timeout once at the start of run, and recomputed only after a fetch
	 * succeeds or fails, so a new value waits for the next fetch.
	 */
	int refreshSeconds = 10;
	/**
	 * Set after a successful fetch. Cleared by a failed fetch, by clear, by removing the last
	 * stock, or by setLoaded. While false the worker fetches even outside trading time.
	 */
	boolean loaded = false;
	boolean autoRefresh = true;
	boolean refreshEnabled = true;
	boolean reportPending = true;
	
	ArrayList<Position> stocks  = new ArrayList<Position>();
	
	/**
	 * Volatile because destroy writes it on another thread and the worker's loop condition reads
	 * it.
	 */
	volatile boolean stopped = false;
	/**
	 * Set under waitLock by requestRefresh and cleared by the worker. It forces the next pass to
	 * fetch even when the trading-time check would skip it.
	 */
	boolean refreshRequested = false;
	/**
	 * The worker sleeps on this monitor between passes. requestRefresh and destroy notify it to
	 * cut the sleep short.
	 */
	Object waitLock = new Object();
	/**
	 * The worker notifies this monitor at the end of every pass, so notifyOrWait(true) can block
	 * until one pass has run.
	 */
	Object notifyLock = new Object();
	
	Lock stocksLock = new ReentrantLock();
	/**
	 * Built with this class as its Runnable, but only started at the end of the constructor.
	 */
	Thread worker = new Thread(this);
	
	String name;
	QuoteSource source;

	/**
	 * With loadDefaults, adds the source's default codes before the worker starts, so they are
	 * already listed when the first pass runs after one timeout, 10 s by default.
	 */
	public StockMonitor(String name, QuoteSource source, boolean loadDefaults) {
		this.name = name;
		this.started = true;
		
		this.source = source;
		
		if (loadDefaults) {
			for (String code : source.getDefaultCodes("")) {
				addStock(new Position(code));
			}
		}
		
		worker.start();
	}
	
	public void setAutoRefresh(boolean autoRefresh) {
		this.autoRefresh = autoRefresh;
	}

	public void clear() {
		stocksLock.lock();
		try {
			this.stocks.clear();
			this.selectedIndex = -1;
			this.loaded = false;	
		}
		finally {
			stocksLock.unlock();
		}
	}

	/**
	 * Only acts if the constructor ran. refreshEnabled is cleared before stopped, so a pass woken
	 * here skips the fetch, and the loop then sees stopped and exits. Both monitors are notified
	 * so that neither the sleeping worker nor a caller in notifyOrWait(true) stays blocked. The
	 * join waits for the worker to leave run, and an interrupt during the join is ignored.
	 */
	public void destroy() {
		if (started) {
			System.out.println("MyStock Destroy start");
			this.refreshEnabled = false;
			this.stopped = true;

			synchronized(notifyLock) { notifyLock.notify(); }
			synchronized(waitLock) { waitLock.notify(); }
			try{this.worker.join();} catch (InterruptedException ex) { }
			
			System.out.println("MyStock Destroy end");
		}
	}

	public void setReportPending(boolean reportPending) {
		this.reportPending = reportPending;
	}

	public QuoteSource getSource() {
		return this.source;
	}

	public void setRefreshSeconds(int refreshSeconds) {
		this.refreshSeconds = refreshSeconds;
	}
	
	public String getName() {
		return this.name;
	}
	
	/**
	 * Does not take stocksLock. Callers needing a stable size should hold getLock().
	 */
	public int getCount() {
		return stocks.size();
	}
	
	/**
	 * Builds a comma-separated code list such as "A,B" by appending "A," and "B," and trimming the
	 * last comma. It takes no lock itself; run holds stocksLock around the call.
	 */
	public String joinCodes() {
		
		Iterator<Position> iter = stocks.iterator();
		String list = "";
		
		while(iter.hasNext()) {
			
			list = list + iter.next().getCode() +",";
		}
		return TextUtils2.trimSuffix(list, ",");
	}

	public boolean isLoaded() {
		return this.loaded;
	}
	
	/**
	 * Each pass waits up to timeout ms on waitLock. It wakes early on requestRefresh or destroy.
	 */
	public void run() {
		
		// Reused for every pass and cleared before each fetch.
		ArrayList<QuoteData> tempQuotes = new ArrayList<QuoteData>();
		int timeout = this.refreshSeconds * 1000;
		
		while(!this.stopped) {
			
			synchronized(waitLock) {
				try {
					this.waitLock.wait(timeout);
				} catch (InterruptedException e) {
					
					e.printStackTrace();
				}
			}
			
			// Skips the fetch only when nothing requested one, data is already loaded, auto
			// refresh is on and the source reports it is outside trading time. Waiters are still
			// notified so notifyOrWait(true) does not sit out its full 30 s.
			if (!this.refreshRequested && this.loaded && this.autoRefresh && !this.source.isTradingTime(false)) {
				
				notifyOrWait(false);
				continue;
			}
			
			this.refreshRequested = false;
			
			if (this.refreshEnabled && this.stocks.size() > 0) {
				
				System.out.println("股票对象["+ getName() +"]底层数据刷新: 开始");
				
				// Only the code snapshot is taken under the lock. The fetch below runs without it,
				// so the list stays usable while quotes load.
				stocksLock.lock();
				String codeList = joinCodes();
				stocksLock.unlock();
								
				tempQuotes.clear();
				
				if (!this.source.loadQuotes(codeList, tempQuotes)) {
					
					System.out.println("股票对象["+ getName() +"]底层数据刷新: 失败");
					// After a failed fetch the next try comes after half the interval, e.g. 10 s
					// gives 5 s and 1 s gives 0.5 s.
					timeout = this.refreshSeconds * 1000 / 2;
					this.loaded = false;
					notifyOrWait(false);
					continue;					
				}
				else {
					
					timeout = this.refreshSeconds * 1000;
					System.out.println("股票对象["+ getName() +"]底层数据刷新: 成功");
				}
				
				// Stocks removed while the fetch ran simply find no match in applyQuotes.
				applyQuotes(tempQuotes);
				this.loaded = true;
				
				if (-1 == selectedIndex) {
					
					selectedIndex = 0;
				}
			}
			
			notifyOrWait(false);
		}
	}

	/**
	 * Setting the flag under the same monitor as the notify means a worker that is already
	 * sleeping wakes and sees it. If the worker is mid-pass, the notify is lost but the flag is
	 * still read on the next pass.
	 */
	public void requestRefresh() {
		
		synchronized(waitLock) {
			
			this.refreshRequested = true;
			waitLock.notify();
		}
	}

	/**
	 * Clears the latch on all 27 cells of one stock, so each rule that fires on the next
	 * scanAlerts counts as new and is reported again.
	 */
	public void resetFlags(int stockIndex) {
		
		AlertGrid grid = this.stocks.get(stockIndex).grid;
		
		for (int row=0; row<9; row++) {
			
			for (int col=0; col<3; col++) {
				
				grid.cells[row][col].triggered = false;
			}
		}
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	/**
	 * Exposes the list lock so callers can keep the list stable across getCount, getStock,
	 * indexOfCode or scanAlerts, which do not lock on their own.
	 */
	public Lock getLock() {
		
		return this.stocksLock;
	}
	
	/**
	 * With wait true, requests a refresh while holding notifyLock and then waits on it for up to
	 * 30 s. The worker must take notifyLock to notify, so its signal cannot arrive between the
	 * request and the wait. The method returns the same way whether a pass finished or the wait
	 * timed out. With wait false, it wakes one such waiter.
	 */
	public void notifyOrWait(boolean wait) {
		
		synchronized(notifyLock) {
			
			if (wait) {
				
				requestRefresh();
				
				try {
					notifyLock.wait(1000 * 30); }
				catch (InterruptedException ex) { ex.printStackTrace(); }
			}
			else {
				notifyLock.notify();
			}
		}
	}
	
	public int getSelectedIndex() {
		return this.selectedIndex;
	}
	
	/**
	 * Adds without checking for a duplicate code; the XML readers check with indexOfCode first.
	 * The returned size is read after the lock is released.
	 */
	public int addStock(Position stock) {
		
		stocksLock.lock();
		try {
			stocks.add(stock);
		}
		finally {
			stocksLock.unlock();
		}
		return this.stocks.size();
	}

	public void setRefreshEnabled(boolean enabled) {
		this.refreshEnabled = enabled;
	}
	
	/**
	 * Removes the entry and moves the selection to the item that took its place, or to the last
	 * one. E.g. with three stocks, removing index 2 leaves size 2, so the selection becomes 1.
	 * Removing the only stock gives -1 and clears loaded. An index outside the list makes
	 * ArrayList.remove throw before the selection changes.
	 */
	public void removeStock(int index) {
		
		stocksLock.lock();
		try {
			stocks.remove(index);
			
			if (stocks.size() <= 0) {
				index = -1;
				this.loaded = false;
			}
			else if (index >= stocks.size()) {				
				index = stocks.size()-1;
			}
			
			setSelectedIndex(index);
		}
		finally {
			stocksLock.unlock();
		}
	}

	/**
	 * Case-insensitive linear search that returns the first match or -1. applyQuotes and both
	 * readers rely on it to match and dedupe codes.
	 */
	public int indexOfCode(String code) {
		
		for (int i=0; i< stocks.size(); i++) {

			if (stocks.get(i).getCode().equalsIgnoreCase(code)) {
				return i;
			}
		}
		return -1;
	}


	public void setName(String name) {
		this.name = name;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}
	
	/**
	 * scanAlerts uses this field as the position's "some rule is firing" marker.
	 */
	public void setItemFlag(int listIndex, boolean value) {
		
		this.stocks.get(listIndex).enabled = value;
	}

	public Position getStock(int stockIndex) {
		return this.stocks.get(stockIndex);
	}

	/**
	 * Writes the short attribute names that readXmlFiltered reads back. Stock and Alarm are opened
	 * here and closed by endElement after their children. Leaf elements pass true as
	 * writeElementOpt's last argument, while Stock passes false and is closed at the end.
	 */
	public void writeXml(XmlWriter writer, String version) {
		
		AttributesImpl attributes;
		
		for (Position stock : stocks) {
			
			AlertGrid grid = stock.grid;
			DepotRecord depot = stock.depot;
			
			attributes = XmlWriter.singleAttribute("Code", stock.getCode());
			attributes = XmlWriter.addAttribute("Name", stock.getName(), attributes);
			attributes = XmlWriter.addAttribute("Check", TextUtils2.toFlagString(stock.checked), attributes);
			attributes = XmlWriter.addAttribute("Flage", stock.flag, attributes);
			writer.writeElementOpt("Stock", "", attributes, false);
			writer.writeElementOpt("Remarks", stock.remark, null, true);
			
			attributes = XmlWriter.singleAttribute("Currently", stock.getField(0).format());
			attributes = XmlWriter.addAttribute("Extent", stock.getField(1).format(), attributes);
			attributes = XmlWriter.addAttribute("eIQuantity", stock.getField(2).format(), attributes);
			writer.writeElementOpt("QCache", "", attributes, true);
			
			attributes = XmlWriter.singleAttribute("Enable", TextUtils2.toFlagString(grid.alarmEnabled));
			writer.writeElementWithAttrs("Alarm", "", attributes);
			
			// The CallProgram block is written only when a program is set.
			if (grid.callProgram.program.length() >= 1) {
							
				attributes = XmlWriter.singleAttribute("Enable", TextUtils2.toFlagString(grid.callProgram.enabled));
				attributes = XmlWriter.addAttribute("CalledClose", TextUtils2.toFlagString(grid.callProgram.calledClose), attributes);
				writer.writeElementWithAttrs("CallProgram", "", attributes);
				writer.writeElementOpt("Program", grid.callProgram.program, null, true);
				writer.writeElementOpt("Parameter", grid.callProgram.parameter, null, true);
				writer.endElement("CallProgram");
			}

			if (!grid.bargain.isEmpty()) {
				
				attributes = XmlWriter.singleAttribute("ZIN", TextUtils2.toFlagString(grid.bargain.zoomIn));
				attributes = XmlWriter.addAttribute("ZOU", TextUtils2.toFlagString(grid.bargain.zoomOut), attributes);
				attributes = XmlWriter.addAttribute("ZIV", grid.bargain.zoomInValue.format(), attributes);
				attributes = XmlWriter.addAttribute("ZOV", grid.bargain.zoomOutValue.format(), attributes);
				attributes = XmlWriter.addAttribute("CYE", Integer.toString(grid.bargain.cycle), attributes);
				writer.writeElementOpt("BargainAmount", "", attributes, true);
			}
			
			if (!grid.priceCycle.isEmpty()) {
				
				attributes = XmlWriter.singleAttribute("ZIN", TextUtils2.toFlagString(grid.priceCycle.zoomIn));
				attributes = XmlWriter.addAttribute("ZOU", TextUtils2.toFlagString(grid.priceCycle.zoomOut), attributes);
				attributes = XmlWriter.addAttribute("ZIV", grid.priceCycle.zoomInValue.format(), attributes);
				attributes = XmlWriter.addAttribute("ZOV", grid.priceCycle.zoomOutValue.format(), attributes);
				attributes = XmlWriter.addAttribute("CYE", Integer.toString(grid.priceCycle.cycle), attributes);
				writer.writeElementOpt("PriceCycle", "", attributes, true);
			}
			
			writer.writeElement("Kernel");
			
			// The grid is written sparsely: only non-empty rows, each carrying its index in IT,
			// and only non-empty cells, each carrying its column index as element text. The reader
			// places cells by these numbers, not by order.
			for (int row=0; row<9; row++) {

				if (!grid.isRowEmpty(row)) {
					
					writer.writeElementWithAttrs("Row", "", XmlWriter.singleAttribute("IT", Integer.toString(row)));

					for (int col=0; col<3; col++) {
						
						if (!grid.cells[row][col].isEmpty()) {
								
							attributes = XmlWriter.singleAttribute("Name", grid.cells[row][col].name);
							attributes = XmlWriter.addAttribute("EH", TextUtils2.toFlagString(grid.cells[row][col].hyperEnabled), attributes);
							attributes = XmlWriter.addAttribute("HV", grid.cells[row][col].hyperValue.format(), attributes);
							attributes = XmlWriter.addAttribute("EU", TextUtils2.toFlagString(grid.cells[row][col].underEnabled), attributes);
							attributes = XmlWriter.addAttribute("UV", grid.cells[row][col].underValue.format(), attributes);
							attributes = XmlWriter.addAttribute("LT", TextUtils2.toFlagString(grid.cells[row][col].limitEnabled), attributes);
							attributes = XmlWriter.addAttribute("ST", timeFormat.format(grid.cells[row][col].startTime), attributes);
							attributes = XmlWriter.addAttribute("ET", timeFormat.format(grid.cells[row][col].endTime), attributes);
							attributes = XmlWriter.addAttribute("RK", grid.cells[row][col].remark, attributes);
							
							writer.writeElementOpt("Col", Integer.toString(col), attributes, true);
						}
					}

					writer.endElement("Row");
				}
			}

			writer.endElement("Kernel");
			writer.endElement("Alarm");
			
			// The Depot block is written only for a used depot, so unused depot data is not saved.
			if (depot.used) {
				
				writer.writeElementWithAttrs("Depot", "", XmlWriter.singleAttribute("Use", TextUtils2.toFlagString(depot.used)));

				attributes = XmlWriter.singleAttribute("Date", dateFormat.format(depot.date));
				attributes = XmlWriter.addAttribute("Bargain", depot.cost.format(), attributes);
				attributes = XmlWriter.addAttribute("Count", Long.toString(depot.count), attributes);
				writer.writeElementOpt("Shop", "", attributes, true);				
				
								
				attributes = XmlWriter.singleAttribute("PO", TextUtils2.toFlagString(depot.alarm1.hyperEnabled));
				attributes = XmlWriter.addAttribute("POV", depot.alarm1.hyperValue.format(), attributes);
				attributes = XmlWriter.addAttribute("TB", TextUtils2.toFlagString(depot.alarm1.underEnabled), attributes);
				attributes = XmlWriter.addAttribute("TBV", depot.alarm1.underValue.format(), attributes);
				writer.writeElementOpt("A1", "", attributes, true);		

				attributes = XmlWriter.singleAttribute("PO", TextUtils2.toFlagString(depot.alarm2.hyperEnabled));
				attributes = XmlWriter.addAttribute("POV", depot.alarm2.hyperValue.format(), attributes);
				attributes = XmlWriter.addAttribute("TB", TextUtils2.toFlagString(depot.alarm2.underEnabled), attributes);
				attributes = XmlWriter.addAttribute("TBV", depot.alarm2.underValue.format(), attributes);
				writer.writeElementOpt("A2", "", attributes, true);		
				writer.writeElementOpt("Records", depot.records, null, true);

				writer.endElement("Depot");
			}
			
			writer.endElement("Stock");
		}
	}

	/**
	 * Same case-insensitive first-match search as indexOfCode, but by display name.
	 */
	public int indexOfName(String stockName) {
		
		for (int i=0; i< stocks.size(); i++) {

			if (stocks.get(i).getName().equalsIgnoreCase(stockName)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Fires when the under threshold is enabled and the field for this row is below underValue.
	 * detail is "label:value" plus unit, and message quotes the stock name, then the label, the
	 * below wording, the threshold with unit, and the current value with unit in parentheses.
	 * Which rule fired shows only in the wording and the threshold.
	 */
	protected AlertMessage checkBelow(Position stock, int row, int col, String unit) {
		
		AlertMessage alert = new AlertMessage();
		
		AlarmSetting rule = stock.grid.cells[row][col];
		
		if (rule.underEnabled) {
			
			if (stock.getField(ruleIndexes[row]).isBelow(rule.underValue)) {
				
				Cell cell = stock.quote.cells.get(ruleIndexes[row]);
				
				alert.remark = rule.remark;
				
				alert.detail = String.format("%1$s:%2$s%3$s", cell.label, cell.value.format(), unit);
				
				alert.message = String.format("\"%1$s\"", stock.getName());
				alert.message += " " + cell.label;
				alert.message += "已低于" + rule.underValue.format();
				alert.message += unit + "(" + cell.value.format() + unit + ")";
				alert.triggered = true;
			}
		}
		return alert;
	}
	
	/**
	 * Files from an older version than StockList.version use the long attribute names and go
	 * through readXml. Others use the short names that writeXml produces.
	 */
	public void readXmlFiltered(XmlTreeParser xml, String version) {
		
		if (TextUtils2.parseInt(version) < TextUtils2.parseInt(StockList.version)) {
			
			readXml(xml);
			return;
		}
		
		String temp;
		
		while(xml.descend("Stock")) {
			
			Position stock = new Position("");
			AlertGrid grid = stock.grid;
			DepotRecord depot = stock.depot;
			
			stock.flag = xml.currentAttribute("Flage");
			stock.checked = TextUtils2.parseBoolean(xml.currentAttribute("Check"));

			stock.quote.stockId.code = xml.currentAttribute("Code");
			stock.quote.stockId.name = xml.currentAttribute("Name");
			
			// A code already in the list skips the whole element before pushPosition, so no
			// matching pop is needed.
			if (indexOfCode(stock.getCode()) >= 0) {
				continue;
			}
			
			xml.pushPosition();
			
			if (xml.descend("Remarks")) {
				stock.remark = xml.currentText();
			}

			if (xml.descend("QCache")) {
				
				stock.getField(0).parse(xml.currentAttribute("Currently"));
				stock.getField(1).parse(xml.currentAttribute("Extent"));
				stock.getField(2).parse(xml.currentAttribute("eIQuantity"));
			}

			if (xml.descend("Alarm")) {
				
				temp = xml.currentAttribute("Enable");
				// A missing or empty Enable leaves alarms on, so a file without that attribute
				// does not silence its rules.
				grid.alarmEnabled = TextUtils2.isEmpty(temp) ? true : TextUtils2.parseBoolean(temp);
				
				xml.pushPosition();
				
				if (xml.descend("CallProgram")) {
					
					grid.callProgram.enabled = TextUtils2.parseBoolean(xml.currentAttribute("Enable"));
					grid.callProgram.calledClose = TextUtils2.parseBoolean(xml.currentAttribute("CalledClose"));
					
					if (xml.selectChild("Program")) {
						grid.callProgram.program = xml.childText();
					}
					
					if (xml.selectChild("Parameter")) {
						grid.callProgram.parameter = xml.childText();
					}
				}
				
				if (xml.descend("BargainAmount")) {
					
					grid.bargain.zoomIn = TextUtils2.parseBoolean(xml.currentAttribute("ZIN"));
					grid.bargain.zoomOut = TextUtils2.parseBoolean(xml.currentAttribute("ZOU"));
					
					grid.bargain.zoomInValue.parse(xml.currentAttribute("ZIV"));
					grid.bargain.zoomOutValue.parse(xml.currentAttribute("ZOV"));
					
					grid.bargain.cycle = TextUtils2.parseInt(xml.currentAttribute("CYE"));
					// Cycles below 10 are raised to 10, so a stored 3 loads as 10.
					grid.bargain.cycle = grid.bargain.cycle < 10 ? 10 : grid.bargain.cycle;
				}
				
				if (xml.descend("PriceCycle")) {
					
					grid.priceCycle.zoomIn = TextUtils2.parseBoolean(xml.currentAttribute("ZIN"));
					grid.priceCycle.zoomOut = TextUtils2.parseBoolean(xml.currentAttribute("ZOU"));
					
					grid.priceCycle.zoomInValue.parse(xml.currentAttribute("ZIV"));
					grid.priceCycle.zoomOutValue.parse(xml.currentAttribute("ZOV"));
					
					grid.priceCycle.cycle = TextUtils2.parseInt(xml.currentAttribute("CYE"));
					grid.priceCycle.cycle = grid.priceCycle.cycle < 10 ? 10 : grid.priceCycle.cycle;
				}

				if (xml.enterChild("Kernel")) {
					
					int row,col;
					
					while (xml.descend("Row")) {
						
						row = TextUtils2.parseInt(xml.currentAttribute("IT"));
						
						// A Row with IT of 9 or more stops reading the remaining rows, and a Col
						// of 3 or more stops the rest of that row.
						if (row >= 9) break;
						else {
						
							while (xml.selectChild("Col")) {
								
								col = TextUtils2.parseInt(xml.childText());
								
								if (col >= 3) break;
								else {
									
									grid.cells[row][col].hyperEnabled = TextUtils2.parseBoolean(xml.childAttribute("EH"));		
									grid.cells[row][col].hyperValue.parse(xml.childAttribute("HV"));
									
									grid.cells[row][col].underEnabled = TextUtils2.parseBoolean(xml.childAttribute("EU"));
									grid.cells[row][col].underValue.parse(xml.childAttribute("UV"));
									
									grid.cells[row][col].limitEnabled = TextUtils2.parseBoolean(xml.childAttribute("LT"));
									
									// If ST fails to parse, ET is not attempted, and both keep the
									// values the new Position started with.
									try {
										grid.cells[row][col].startTime = timeFormat.parse(xml.childAttribute("ST"));
										grid.cells[row][col].endTime = timeFormat.parse(xml.childAttribute("ET"));
									} catch (ParseException e) { }
									grid.cells[row][col].remark = xml.childAttribute("RK");
								}
							}
						}
					}
					// This pop is reached only after entering Kernel succeeded.
					xml.popPosition();
				}
				xml.popPosition();
			}
			
			if (xml.descend("Depot")) {
				
				depot.used = TextUtils2.parseBoolean(xml.currentAttribute("Use"));
				
				xml.pushPosition();
				
				if (xml.descend("Shop")) {
					
					try {
						depot.date = dateFormat.parse(xml.currentAttribute("Date"));
					} catch (ParseException e) {}
								
					depot.cost.parse(xml.currentAttribute("Bargain"));
					depot.count = TextUtils2.parseLong(xml.currentAttribute("Count"));	
				}
				
				if (xml.descend("A1")) {
					
					depot.alarm1.hyperEnabled = TextUtils2.parseBoolean(xml.currentAttribute("PO"));
					depot.alarm1.hyperValue.parse(xml.currentAttribute("POV"));
					depot.alarm1.underEnabled = TextUtils2.parseBoolean(xml.currentAttribute("TB"));
					depot.alarm1.underValue.parse(xml.currentAttribute("TBV"));
				}
				
				if (xml.descend("A2")) {
					
					depot.alarm2.hyperEnabled = TextUtils2.parseBoolean(xml.currentAttribute("PO"));
					depot.alarm2.hyperValue.parse(xml.currentAttribute("POV"));
					depot.alarm2.underEnabled = TextUtils2.parseBoolean(xml.currentAttribute("TB"));
					depot.alarm2.underValue.parse(xml.currentAttribute("TBV"));
					}
				
				if (xml.descend("Records")) {
					
					depot.records = xml.currentText();
				}
				
				xml.popPosition();
			}
			xml.popPosition();
			// The stock is added only after every pushPosition here has been matched by a pop.
			addStock(stock);
		}
	}
	
	/**
	 * Reads the older layout: a QuotesCache element, long attribute names, Alarm1/Alarm2 in the
	 * depot, and one Kernel Row per grid row with no IT. It ends by clamping the selection.
	 */
	public void readXml(XmlTreeParser xml) {
		
		String temp;
		
		while(xml.descend("Stock")) {
			
			Position stock = new Position("");
			AlertGrid grid = stock.grid;
			DepotRecord depot = stock.depot;
			
			stock.flag = xml.currentAttribute("Flage");
			stock.checked = TextUtils2.parseBoolean(xml.currentAttribute("Check"));

			stock.quote.stockId.code = xml.currentAttribute("Code");
			stock.quote.stockId.name = xml.currentAttribute("Name");
			
			if (indexOfCode(stock.getCode()) >= 0) {
				continue;
			}
			
			xml.pushPosition();

			if (xml.descend("QuotesCache")) {
				
				stock.getField(0).parse(xml.currentAttribute("Currently"));
				stock.getField(1).parse(xml.currentAttribute("Extent"));
				stock.getField(2).parse(xml.currentAttribute("eIQuantity"));
			}

			if (xml.descend("Alarm")) {
				
				temp = xml.currentAttribute("Enable");
				grid.alarmEnabled = TextUtils2.isEmpty(temp) ? true : TextUtils2.parseBoolean(temp);
				
				xml.pushPosition();
				
				if (xml.descend("CallProgram")) {
					
					grid.callProgram.enabled = TextUtils2.parseBoolean(xml.currentAttribute("Enable"));
					grid.callProgram.calledClose = TextUtils2.parseBoolean(xml.currentAttribute("CalledClose"));
					
					if (xml.selectChild("Program")) {
						grid.callProgram.program = xml.childText();
					}
					
					if (xml.selectChild("Parameter")) {
						grid.callProgram.parameter = xml.childText();
					}
				}
				
				if (xml.descend("BargainAmount")) {
					
					grid.bargain.zoomIn = TextUtils2.parseBoolean(xml.currentAttribute("ZoomIn"));
					grid.bargain.zoomOut = TextUtils2.parseBoolean(xml.currentAttribute("ZoomOut"));
					
					grid.bargain.zoomInValue.parse(xml.currentAttribute("ZoomInValue"));
					grid.bargain.zoomOutValue.parse(xml.currentAttribute("ZoomOutValue"));
					
					grid.bargain.cycle = TextUtils2.parseInt(xml.currentAttribute("Cycle"));
					grid.bargain.cycle = grid.bargain.cycle < 10 ? 10 : grid.bargain.cycle;
				}
				
				if (xml.descend("PriceCycle")) {
					
					grid.priceCycle.zoomIn = TextUtils2.parseBoolean(xml.currentAttribute("ZoomIn"));
					grid.priceCycle.zoomOut = TextUtils2.parseBoolean(xml.currentAttribute("ZoomOut"));
					
					grid.priceCycle.zoomInValue.parse(xml.currentAttribute("ZoomInValue"));
					grid.priceCycle.zoomOutValue.parse(xml.currentAttribute("ZoomOutValue"));
					
					grid.priceCycle.cycle = TextUtils2.parseInt(xml.currentAttribute("Cycle"));
					grid.priceCycle.cycle = grid.priceCycle.cycle < 10 ? 10 : grid.priceCycle.cycle;
				}

				if (xml.enterChild("Kernel")) {
					
					int row = 0;
					// Rows fill column 0 in document order, up to nine, and each remark comes from
					// a child Remark element instead of an attribute.
					while (xml.descend("Row") && row < 9) {

						grid.cells[row][0].hyperEnabled = TextUtils2.parseBoolean(xml.currentAttribute("EnableHyper"));
						grid.cells[row][0].hyperValue.parse(xml.currentAttribute("HyperValue"));
						
						grid.cells[row][0].underEnabled = TextUtils2.parseBoolean(xml.currentAttribute("EnableUnder"));
						grid.cells[row][0].underValue.parse(xml.currentAttribute("UnderValue"));
						
						grid.cells[row][0].limitEnabled = TextUtils2.parseBoolean(xml.currentAttribute("LimitTime"));
						try {
							grid.cells[row][0].startTime = timeFormat.parse(xml.currentAttribute("StartTime"));
							grid.cells[row][0].endTime = timeFormat.parse(xml.currentAttribute("EndTime"));
						} catch (ParseException e) { }
						
						if (xml.selectChild("Remark")) {
							grid.cells[row][0].remark = xml.childText();
						}
						row++;
					}
					xml.popPosition();
				}
				xml.popPosition();
			}
			
			if (xml.descend("Depot")) {
				
				depot.used = TextUtils2.parseBoolean(xml.currentAttribute("Use"));
				
				xml.pushPosition();
				
				if (xml.descend("Shop")) {

					try {
						depot.date = dateFormat.parse(xml.currentAttribute("Date"));
					} catch (ParseException e) {}
								
					depot.cost.parse(xml.currentAttribute("Bargain"));
					depot.count = TextUtils2.parseLong(xml.currentAttribute("Count"));
				}
				
				if (xml.descend("Alarm1")) {
					
					depot.alarm1.hyperEnabled = TextUtils2.parseBoolean(xml.currentAttribute("Payoff"));
					depot.alarm1.hyperValue.parse(xml.currentAttribute("PayoffValue"));
					depot.alarm1.underEnabled = TextUtils2.parseBoolean(xml.currentAttribute("Tothebad"));
					depot.alarm1.underValue.parse(xml.currentAttribute("TothebadValue"));
					}
				
				if (xml.descend("Alarm2")) {
					
					depot.alarm2.hyperEnabled = TextUtils2.parseBoolean(xml.currentAttribute("Payoff"));
					depot.alarm2.hyperValue.parse(xml.currentAttribute("PayoffValue"));
					depot.alarm2.underEnabled = TextUtils2.parseBoolean(xml.currentAttribute("Tothebad"));
					depot.alarm2.underValue.parse(xml.currentAttribute("TothebadValue"));
					// Alarm2 thresholds are parsed and then set to 0, so an old-format file always
					// loads them as zero.
					depot.alarm2.hyperValue.setValue(0);
					depot.alarm2.underValue.setValue(0);
				}
				xml.popPosition();
			}
			xml.popPosition();
			addStock(stock);
		}
		
		// Clamps an out-of-range selection to 0, including when the list is empty. Files read
		// through the newer path are not clamped here.
		if (this.selectedIndex < 0 || this.selectedIndex >= getCount() ) {
			this.selectedIndex = 0;
		}
	}

	/**
	 * Returns a default AlarmResult without checking any rule when field 0 is at or below 0.0001,
	 * i.e. before any price is known.
	 */
	public AlarmResult scanAlerts(int index) {
		
		AlarmResult result = new AlarmResult();
		
		Position stock = stocks.get(index);
		AlertMessage message = null; 
		
		String units[] = { "元","%","元","%","%","","%","","" };
		String ruleRemarks = "";
		String ruleDetail = "";
		
		if (!(stock.getField(0).getValue() <= 0.0001)) {

			// Current time as minutes since midnight, e.g. 14:35 gives 14*60+35 = 875.
			Date now = new Date();
			int nowMinutes = now.getHours() *60;
 			nowMinutes += now.getMinutes();
						
 			setItemFlag(index, false);
			
			// Cells in a row are tried in column order, and the first one that fires ends that
			// row, so later cells in the row are neither checked nor reset on this scan.
			for (int row=0; row<9; row++) {
			
				for (int col=0; col<3; col++) {

					AlarmSetting rule = stock.grid.cells[row][col];
					
					if (rule.limitEnabled) {
						
						int startMinutes = rule.startTime.getHours()*60 + rule.startTime.getMinutes();	
						int endMinutes = rule.endTime.getHours()*60 + rule.endTime.getMinutes();
						
						// The window is strict at both ends. With 09:30 to 15:00 (570 to 900), a
						// rule is checked at 571 through 899 but not at exactly 570 or 900.
						if (startMinutes < nowMinutes && endMinutes > nowMinutes) {
							
							message = checkAbove(stock, row, col, units[row]);
							
						}
						else {
							
							// Outside its window, a rule's latch is reset, so it is reported as
							// new when it fires inside the next window.
							rule.triggered = false;
							continue;
						}
					}
					else {
						
						message = checkAbove(stock, row, col, units[row]);
					}	
					
					// Above is checked before below, so a rule whose above threshold fires never
					// has its below threshold checked on that scan.
					if (message.triggered) {
										
						// Only a rule whose latch was clear adds text and sets changed. A rule
						// still firing keeps result.triggered set but adds no new text.
						if (!rule.triggered) {
	
							result.changed = true;
							result.message += message.message + "\n";
							ruleDetail += message.detail + ";";

							if (!TextUtils2.isEmpty(message.remark)) {
								
								ruleRemarks += message.remark + ";";
							}
						}
						
						result.triggered = true;
						rule.triggered = true;
						break;
					}

					message = checkBelow(stock, row, col, units[row]);
					
					if (message.triggered) {
										
						if (!rule.triggered) {
	
							result.changed = true;
							result.message += message.message + "\n";
							ruleDetail += message.detail + ";";
							
							if (!TextUtils2.isEmpty(message.remark)) {
								
								ruleRemarks += message.remark + ";";
							}
						}
						
						result.triggered = true;
						rule.triggered = true;
						break;
					}
					// Reached only when neither threshold fired, so a cleared rule can be reported
					// again later.
					rule.triggered = false;					
				}
			}

			result.message = TextUtils2.trimSuffix(result.message, "\n");
			setItemFlag(index, result.triggered);
			ruleRemarks = TextUtils2.trimSuffix(ruleRemarks, ";");
			
			// When any fired rule has a remark, the joined remarks replace the measured-value
			// details as the result's detail.
			if (TextUtils2.isEmpty(ruleRemarks)) {
				result.detail = ruleDetail;
			}
			else {
				
				result.detail = ruleRemarks;
			}
		}
		return result;
	}

	/**
	 * Holds the list lock for the whole merge. Each fetched quote replaces the matching stock's
	 * quote as a new QuoteData built from it, but the stock keeps a clone of its previous
	 * updateTime. Fetched codes that match no stock are dropped.
	 */
	protected void applyQuotes(ArrayList<QuoteData> quotes) {
		
		int index;
		Date updateTime;
		
		stocksLock.lock();
		try {
			for (int i=0; i< quotes.size(); i++) {

				index= indexOfCode(quotes.get(i).stockId.code);
				
				if (-1 != index) {
			
					updateTime = this.stocks.get(index).quote.updateTime;
					this.stocks.get(index).quote = new QuoteData(quotes.get(i));
					this.stocks.get(index).quote.updateTime = (Date) updateTime.clone();									
				}
			}
		}
		finally {
			stocksLock.unlock();
		}
	}

	/**
	 * Mirror of checkBelow for hyperEnabled and hyperValue, with the above wording. scanAlerts
	 * calls it first for each cell.
	 */
	protected AlertMessage checkAbove(Position stock, int row, int col, String unit) {
		
		AlertMessage alert = new AlertMessage();
		
		AlarmSetting rule = stock.grid.cells[row][col];
		
		if (rule.hyperEnabled) {
			
			if (stock.getField(ruleIndexes[row]).isAbove(rule.hyperValue)) {
				
				Cell cell = stock.quote.cells.get(ruleIndexes[row]);

				alert.remark = rule.remark;
				alert.detail = String.format("%1$s:%2$s%3$s", cell.label, cell.value.format(), unit);
				
				alert.message = String.format("\"%1$s\"", stock.getName());
				alert.message += " " + cell.label;
				alert.message += "已高于" + rule.hyperValue.format();
				alert.message += unit + "(" + cell.value.format() + unit + ")";
				alert.triggered = true;
			}
		}		
		return alert;
	}
}
