/*
 * Keeps the list of stock groups together with the fee and global alarm settings, saves and loads
 * them as XML, and runs a worker thread that scans the groups for alarms. startMonitoring stores
 * the AlertManager and starts the worker once. Each pass waits on sleepLock for interval seconds.
 * It then scans every loaded, non-empty group under stockLock and that group's own lock, and hands
 * the new alarms and an alive flag to the manager. Changes to the group list also take stockLock,
 * and currentIndex marks the group the rest of the program works on.
 */
package alerts;

import model.AlarmResult;
import model.AlarmSetting;
import model.Alarm;
import model.Position;

import app.io.QuoteSource;

import app.util.TextUtils2;
import app.util.XmlTreeParser;
import app.util.XmlWriter;

import java.util.ArrayList;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.Lock;

import org.xml.sax.helpers.AttributesImpl;

/**
 * Implements Runnable so that the worker thread created below runs this object's run method.
 */
public class StockList implements Runnable {

	/**
	 * Positions in this list are what currentIndex, getGroup, removeGroup and the save order refer
	 * to. Additions and removals take stockLock, while the getters and the bulk setters read the
	 * list without it.
	 */
	ArrayList<StockMonitor> groups;
	/**
	 * A TreeSet, so codes stay sorted and exact duplicates are dropped. Codes that differ only in
	 * case are both stored.
	 */
	Set<String> watchedCodes;
	/**
	 * Guards the groups list during monitoring passes, addGroup, removeGroup, clearGroups,
	 * clearAlarms and resetItemStates.
	 */
	Object stockLock = new Object();
	/**
	 * Volatile, because the flag is written by other threads and read by the worker.
	 */
	volatile boolean stopped = false;
	/**
	 * Created with this object as its body, but not started until startMonitoring.
	 */
	Thread worker = new Thread(this);
	/**
	 * Seconds between monitoring passes. run waits 1000 times this many milliseconds, so the
	 * default 10 gives a 10000 ms wait.
	 */
	int interval = 10;
	/**
	 * Used only for the timed wait in run and the wake-up in setSuspended.
	 */
	Object sleepLock = new Object();
	/**
	 * Written as the Root element's Version attribute and passed to every group's writeXml.
	 */
	public static String version = "4";
	/**
	 * Fee rates are percentages, so 0.1 here means 0.1 percent of the traded amount. minCommission
	 * and minTransfer are lower bounds applied to the computed fees.
	 */
	public double stampTaxRate = 0.1;
	public double commissionRate = 0.18;
	public int minCommission = 5;
	public double transferRate = 0.1;
	public int minTransfer = 1;
	public double otherFee = 0.0;
	/**
	 * When true, stamp tax counts once in calcBreakEvenPrice; otherwise it counts twice.
	 */
	public boolean singleTax = true;

	/**
	 * Saved with two decimals under GlobalMonitor/Difference, together with differenceAlarm.
	 */
	public double differenceThreshold = 5;
	public boolean differenceAlarm = false;
	public boolean popupEnabled = false;
	/**
	 * Both limits start disabled at 3.0 and 2.0, set by the constructor, and are saved as
	 * MaximumDrawup and MaximumDrawdown.
	 */
	public AlarmSetting maxChangeMonitor;
	public AlarmSetting rankMonitor;
	/**
	 * Saved with the rank flags and rankMonitor's limits as attributes of RiseFallRank.
	 */
	public int rankType = 5;
	public boolean onlyCurrentGroup = false;
	public boolean ignoreCloseGroup = false;
	/**
	 * Passed unchanged as the tag of the test notification.
	 */
	String alarmTag;
	/**
	 * When set, the first pass at or after this time sends one test notification. null means no
	 * test is pending.
	 */
	Date testAlarmTime = null;

	// * Runs in monitoring thread
	@Override
	public void run() {
		// One list serves the whole thread lifetime, and each pass clears it before collecting.
		ArrayList<Alarm> alarms = new ArrayList<Alarm>();
		// The check runs after the wait, and stopped is tested only at the end of a pass, so at
		// least one pass always runs.
		do {
			// The wait is on sleepLock so setSuspended can cut it short. An interrupt is only
			// printed and the pass continues.
			synchronized (sleepLock) {
				try {
					long waitMillis = 1000 * interval;
					sleepLock.wait(waitMillis);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// The test alarm fires once, then testAlarmTime is cleared.
			if (testAlarmTime != null && new Date().getTime() >= testAlarmTime.getTime()) {
				Alarm theAlarm = new Alarm();
				theAlarm.setStock("TestAlarm", "TestAlarm");
				// startMonitoring stores listener before starting the worker, so this delivery
				// goes to that manager.
				listener.deliver("Test Notify", alarmTag, 3, theAlarm);
				testAlarmTime = null;
			}
			alarms.clear();
			// Becomes true when any scanned position has a firing rule, and is reported to the
			// listener as the source state.
			boolean alives = false;
			// Lock order is stockLock first, then each group's lock. clearAlarms and
			// resetItemStates use the same order, so any new caller must keep it.
			synchronized (stockLock) {
				System.out.println("MyStockManager Check Alarm start");
				for (StockMonitor group : groups) {
					// Groups that are not loaded or hold no stocks are skipped and add nothing to
					// alives.
					if (group.isLoaded() && group.getCount() > 0) {
						alives |= checkGroupAlarms(group, alarms);
					}
				}
				System.out.println("MyStockManager Check Alarm: " + alives);
			}
			// Alarms are handed to the listener after stockLock is released. The list is reused
			// and cleared at the start of each pass.
			listener.addAlerts(alarms);
			// Sent on every pass under source index 0, including passes that found no alarms.
			listener.setSourceState(0, alives);
		} while (!stopped);
	}

	/**
	 * -1 means no group is current, and getCurrentGroup then fails.
	 */
	int currentIndex = -1;
	/**
	 * Per-group refresh period in seconds, pushed to each group by addGroup and
	 * setRefreshSettings.
	 */
	int refreshSeconds = 10;
	/**
	 * Holds interval while suspended so that setSuspended(false) can restore it.
	 */
	int savedInterval = 10;

	/**
	 * Set by startMonitoring; the worker reports alarms and state to it.
	 */
	AlertManager listener = null;
	/**
	 * Set to the current time by updateTime, which runs after group changes and after reset.
	 */
	private Date nextTime = new Date();

	/**
	 * normalRefresh becomes the per-group refresh period and updatePeriod the seconds between
	 * alarm passes. Both monitors start with their switches off, and the worker thread is created
	 * but not started.
	 */
	public StockList(int normalRefresh, int updatePeriod) {
		refreshSeconds = normalRefresh;
		interval = updatePeriod;
		maxChangeMonitor = new AlarmSetting("最大涨跌幅");
		maxChangeMonitor.hyperEnabled = false;
		maxChangeMonitor.underEnabled = false;
		maxChangeMonitor.hyperValue.setValue(3.0);
		maxChangeMonitor.underValue.setValue(2.0);
		rankMonitor = new AlarmSetting("涨跌榜监控");
		rankMonitor.hyperEnabled = false;
		rankMonitor.underEnabled = false;
		rankMonitor.hyperValue.setValue(3.0);
		rankMonitor.underValue.setValue(-3.0);
		watchedCodes = new TreeSet<String>();
		groups = new ArrayList<StockMonitor>();
	}

	/**
	 * The refresh period is set before the group joins the list, so it is in force when the worker
	 * next scans it. Example: with 2 groups, adding one gives count 3, makes index 2 current and
	 * returns 2.
	 */
	public int addGroup(StockMonitor group) {
		group.setRefreshSeconds(refreshSeconds);
		// The list changes under stockLock, which the monitoring pass holds while it walks it.
		synchronized (stockLock) {
			groups.add(group);
		}
		// A newly added group becomes the current one, and its index is returned.
		setCurrentIndex(getGroupCount() - 1);
		updateTime();
		return getGroupCount() - 1;
	}

	/**
	 * No range check, so an index outside 0 to count minus 1 throws from ArrayList.get.
	 */
	public StockMonitor getGroup(int gi) {
		return groups.get(gi);
	}

	public int getGroupCount() {
		return groups.size();
	}

	/**
	 * Each group is destroyed while still in the list and under stockLock, so no monitoring pass
	 * runs between the destroys and the clear. The current index then becomes -1.
	 */
	public void clearGroups() {
		synchronized (stockLock) {
			for (StockMonitor group : groups) {
				group.destroy();
			}
			groups.clear();
		}
		setCurrentIndex(-1);
	}

	/**
	 * Item flags and watched codes are cleared before the fired alarms, and then the time is
	 * refreshed.
	 */
	public void reset() {
		resetItemStates();
		clearWatchedCodes();
		clearAlarms();
		updateTime();
	}

	/**
	 * Writes the whole configuration as one document and returns whatever writer.finish reports.
	 * fromXml reads the same element and attribute names.
	 */
	public boolean toXml(String filePath) {
		XmlWriter writer = new XmlWriter(filePath, false);
		writer.writeElementWithAttrs("Root", "", XmlWriter.singleAttribute("Version", version));
		{
			writer.writeElement("BuyInfo");
			// Fee rates are saved with three decimals, so finer values are rounded on reload.
			AttributesImpl attrs = XmlWriter.singleAttribute("Value", String.format("%.3f", stampTaxRate));
			// singleTax is stored on the Stamptax element as its Single attribute.
			writer.writeElementOpt("Stamptax", "", XmlWriter.addAttribute("Single", TextUtils2.toFlagString(singleTax), attrs), true);
			attrs = XmlWriter.singleAttribute("Value", String.format("%.3f", commissionRate));
			// Element names here must match those fromXml selects, or saved values are not read
			// back.
			writer.writeElementOpt("Commision", "", XmlWriter.addAttribute("Least", Integer.toString(minCommission), attrs), true);
			attrs = XmlWriter.singleAttribute("Value", String.format("%.3f", transferRate));
			writer.writeElementOpt("Transfer", "", XmlWriter.addAttribute("Least", Integer.toString(minTransfer), attrs), true);
			writer.writeElementOpt("Other", "", XmlWriter.singleAttribute("Value", String.format("%.3f", otherFee)), true);
			writer.endElement("BuyInfo");
		}
		{
			writer.writeElement("GlobalMonitor");
			AttributesImpl attrs = XmlWriter.singleAttribute("Alarm", TextUtils2.toFlagString(maxChangeMonitor.hyperEnabled));
			// Amount.format keeps each limit's own decimal count, and Amount.parse restores that
			// count on load.
			writer.writeElementOpt("MaximumDrawup", "", XmlWriter.addAttribute("Value", maxChangeMonitor.hyperValue.format(), attrs), true);
			attrs = XmlWriter.singleAttribute("Alarm", TextUtils2.toFlagString(maxChangeMonitor.underEnabled));
			writer.writeElementOpt("MaximumDrawdown", "", XmlWriter.addAttribute("Value", maxChangeMonitor.underValue.format(), attrs), true);
			attrs = XmlWriter.singleAttribute("Alarm", TextUtils2.toFlagString(differenceAlarm));
			writer.writeElementOpt("Difference", "", XmlWriter.addAttribute("Value", String.format("%.2f", differenceThreshold), attrs), true);
			// Popup is stored as element text, not an attribute, and is read back with childText.
			writer.writeElementOpt("Popup", TextUtils2.toFlagString(popupEnabled), null, true);
			writer.endElement("GlobalMonitor");
		}
		{
			AttributesImpl attrs = XmlWriter.singleAttribute("Type", Integer.toString(rankType));
			attrs = XmlWriter.addAttribute("OnlyCurGroup", TextUtils2.toFlagString(onlyCurrentGroup), attrs);
			attrs = XmlWriter.addAttribute("IgnoreCloseGroup", TextUtils2.toFlagString(ignoreCloseGroup), attrs);
			attrs = XmlWriter.addAttribute("EnableHyper", TextUtils2.toFlagString(rankMonitor.hyperEnabled), attrs);
			attrs = XmlWriter.addAttribute("HyperValue", rankMonitor.hyperValue.format(), attrs);
			attrs = XmlWriter.addAttribute("EnableUnder", TextUtils2.toFlagString(rankMonitor.underEnabled), attrs);
			attrs = XmlWriter.addAttribute("UnderValue", rankMonitor.underValue.format(), attrs);
			writer.writeElementOpt("RiseFallRank", "", attrs, true);
		}
		writer.writeElement("StockList");
		// Groups are saved in list order and fromXml appends them in that order, so indexes
		// survive a save followed by a load into an empty list.
		for (StockMonitor group : groups) {
			AttributesImpl attrs = XmlWriter.singleAttribute("Name", group.getName());
			// The source's name is saved so that fromXml can rebuild it with QuoteSource.create.
			attrs = XmlWriter.addAttribute("DataSource", group.getSource().getName(), attrs);
			// reportPending is saved as Monitor and restored with setReportPending.
			attrs = XmlWriter.addAttribute("Monitor", TextUtils2.toFlagString(group.reportPending), attrs);
			writer.writeElementWithAttrs("Group", "", attrs);
			// The version written on Root is passed to each group. fromXml passes the Version it
			// read to readXmlFiltered.
			group.writeXml(writer, version);
			writer.endElement("Group");
		}
		writer.endElement("StockList");
		writer.endElement("Root");
		return writer.finish();
	}

	public StockMonitor getCurrentGroup() {
		// A current group is required. With index -1, ArrayList.get throws.
		return getGroup(getCurrentIndex());
	}

	/**
	 * No range check; callers pass -1 for none or an index below getGroupCount.
	 */
	public void setCurrentIndex(int gi) {
		currentIndex = gi;
	}

	/**
	 * Takes stockLock and then each group's lock, as the monitoring pass does. Only the two depot
	 * alarms are cleared, not the grid rules.
	 */
	public void clearAlarms() {
		synchronized (stockLock) {
			for (StockMonitor group : groups) {
				Lock gLock = group.getLock();
				try {
					gLock.lock();
					for (int gj = 0; gj < group.getCount(); ++gj) {
						Position stock = group.getStock(gj);
						// Clearing both fired flags lets each limit trigger again.
						stock.depot.alarm1.triggered = stock.depot.alarm2.triggered = false;
					}
				} finally {
					gLock.unlock();
				}
			}
		}
	}

	/**
	 * Forwards to each group without taking stockLock.
	 */
	public void setRefreshEnabled(boolean enable) {
		for (StockMonitor group : groups) {
			group.setRefreshEnabled(enable);
		}
	}

	public void setLoaded(boolean enable) {
		for (StockMonitor group : groups) {
			group.setLoaded(enable);
		}
	}

	/**
	 * Makes the first group current and selects its first stock, or sets selection -1 when that
	 * group is empty. With no groups the current index becomes -1.
	 */
	public void resetSelection() {
		if (getGroupCount() > 0) {
			setCurrentIndex(0);
			if (getCurrentGroup().getCount() > 0) {
				getCurrentGroup().setSelectedIndex(0);
			} else {
				getCurrentGroup().setSelectedIndex(-1);
			}
		} else {
			setCurrentIndex(-1);
		}
	}

	/**
	 * Example: with SH600000 stored, containsCode("sh600000") returns true, although the set's own
	 * lookup would not find it.
	 */
	public boolean containsCode(String code) {
		// The lookup ignores case, so every entry is scanned instead of using the set's own
		// lookup.
		for (String key : watchedCodes) {
			if (key.equalsIgnoreCase(code)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds the code as given, so a code that differs only in case from one already present is
	 * stored again.
	 */
	public void addCode(String code) {
		watchedCodes.add(code);
	}

	public void clearWatchedCodes() {
		watchedCodes.clear();
	}

	/**
	 * Suspending does not notify, so the wait already running finishes at the old interval before
	 * the long one starts.
	 */
	public void setSuspended(boolean suspend) {
		if (suspend) {
			setRefreshEnabled(false);
			// The current interval must be saved before it is overwritten, because resuming
			// restores exactly this value.
			savedInterval = interval;
			// a very long wait keeps the monitoring loop idle until resumed
			interval = Integer.MAX_VALUE >> 3;
		} else {
			setRefreshEnabled(true);
			interval = savedInterval;
			synchronized (sleepLock) {
				// The notify ends the long suspended wait at once, so the restored interval
				// applies from the next pass.
				sleepLock.notify();
			}
		}
	}

	public void updateTime() {
		nextTime = new Date();
	}

	/**
	 * An out-of-range index is ignored. The group is taken out under stockLock and destroyed after
	 * the lock is released, when it is no longer in the list a pass walks.
	 */
	public void removeGroup(int gi) {
		if (gi < 0 || gi >= getGroupCount()) {
			return;
		}
		StockMonitor group;
		synchronized (stockLock) {
			group = groups.remove(gi);
		}
		group.destroy();
		if (getGroupCount() <= 0) {
			// After a removal the current index is clamped to the last group, or -1 when none are
			// left. Example: removing index 2 of 3 leaves index 1.
			gi = -1;
		} else if (gi >= getGroupCount()) {
			gi = getGroupCount() - 1;
		}
		setCurrentIndex(gi);
		updateTime();
	}

	/**
	 * Returns the buy amount plus all fees on both sides, divided by volume, as a price per share.
	 */
	public double calcBreakEvenPrice(String code, double price, long volume) {
		// A zero or negative volume returns 0 instead of dividing by it.
		if (volume <= 0) {
			return 0.0;
		}
		double amount = price * volume;
		// Rates are percentages. Example: price 10, volume 1000, code starting with 6 gives amount
		// 10000, stamp tax 10, commission 36, transfer 2 and other 0, so the price is 10048 / 1000
		// = 10.048.
		double taxation = stampTaxRate * (singleTax ? 1.0 : 2.0) / 100.0 * amount;
		// Commission covers both the buy and the sell. The minimum is applied to that combined
		// amount.
		double commission = commissionRate / 100.0 * 2.0 * amount;
		if (commission < minCommission) {
			commission = minCommission;
		}
		double transfer = calcTransferFee(code, volume);
		// otherFee counts twice, once for each side; in the example above it adds 0.
		return (amount + taxation + commission + transfer + otherFee * 2.0) / volume;
	}

	/**
	 * Returns false only when the file cannot be parsed or has no Root. A missing section leaves
	 * the matching fields as they were, and groups already in the list stay, with loaded ones
	 * appended after them.
	 */
	public boolean fromXml(String filePath) {
		XmlTreeParser parser = new XmlTreeParser();
		if (!parser.parseFile(filePath)) {
			return false;
		}
		if (!parser.enterChild("Root")) {
			return false;
		}
		// Read once from Root and handed to every group's readXmlFiltered.
		String verNumber = parser.currentAttribute("Version");
		if (parser.descend("BuyInfo")) {
			if (parser.selectChild("Stamptax")) {
				stampTaxRate = TextUtils2.parseDouble(parser.childAttribute("Value"));
				singleTax = TextUtils2.parseBoolean(parser.childAttribute("Single"));
			}
			if (parser.selectChild("Commision")) {
				commissionRate = TextUtils2.parseDouble(parser.childAttribute("Value"));
				minCommission = TextUtils2.parseInt(parser.childAttribute("Least"));
			}
			if (parser.selectChild("Transfer")) {
				transferRate = TextUtils2.parseDouble(parser.childAttribute("Value"));
				minTransfer = TextUtils2.parseInt(parser.childAttribute("Least"));
			}
			if (parser.selectChild("Other")) {
				otherFee = TextUtils2.parseDouble(parser.childAttribute("Value"));
			}
		}
		if (parser.descend("GlobalMonitor")) {
			if (parser.selectChild("MaximumDrawup")) {
				maxChangeMonitor.hyperEnabled = TextUtils2.parseBoolean(parser.childAttribute("Alarm"));
				maxChangeMonitor.hyperValue.parse(parser.childAttribute("Value"));
			}
			if (parser.selectChild("MaximumDrawdown")) {
				maxChangeMonitor.underEnabled = TextUtils2.parseBoolean(parser.childAttribute("Alarm"));
				maxChangeMonitor.underValue.parse(parser.childAttribute("Value"));
			}
			if (parser.selectChild("Difference")) {
				differenceAlarm = TextUtils2.parseBoolean(parser.childAttribute("Alarm"));
				differenceThreshold = TextUtils2.parseDouble(parser.childAttribute("Value"));
			}
			if (parser.selectChild("Popup")) {
				popupEnabled = TextUtils2.parseBoolean(parser.childText());
			}
		}
		if (parser.descend("RiseFallRank")) {
			// These are attributes of RiseFallRank itself, as toXml writes them, so
			// currentAttribute is used instead of childAttribute.
			rankType = TextUtils2.parseInt(parser.currentAttribute("Type"));
			onlyCurrentGroup = TextUtils2.parseBoolean(parser.currentAttribute("OnlyCurGroup"));
			ignoreCloseGroup = TextUtils2.parseBoolean(parser.currentAttribute("IgnoreCloseGroup"));
			rankMonitor.hyperEnabled = TextUtils2.parseBoolean(parser.currentAttribute("EnableHyper"));
			rankMonitor.hyperValue.parse(parser.currentAttribute("HyperValue"));
			rankMonitor.underEnabled = TextUtils2.parseBoolean(parser.currentAttribute("EnableUnder"));
			rankMonitor.underValue.parse(parser.currentAttribute("UnderValue"));
		}
		if (parser.enterChild("StockList")) {

			// One pass per saved Group element, in file order.
			while (parser.descend("Group")) {
				String name = parser.currentAttribute("Name");
				String dataSource = parser.currentAttribute("DataSource");
				boolean report = TextUtils2.parseBoolean(parser.currentAttribute("Monitor"));
				StockMonitor group;
				// The parser position is saved around each group's read, so the next Group lookup
				// starts from the StockList level.
				parser.pushPosition();
				{
					// The data source is rebuilt from its saved name before the group is created
					// with it.
					QuoteSource source = QuoteSource.create(dataSource);
					group = new StockMonitor(name, source, false);
					group.setReportPending(report);
					group.readXmlFiltered(parser, verNumber);
				}
				// addGroup makes each loaded group current in turn. The index is set back to 0
				// after loading.
				addGroup(group);
				parser.popPosition();
			}
			parser.popPosition();
		}
		parser.popPosition();
		// After loading, the first group becomes current, undoing addGroup's switching. With no
		// groups the index keeps its earlier value.
		if (getGroupCount() > 0) {
			setCurrentIndex(0);
		}
		return true;
	}

	/**
	 * Exact, case-sensitive match on the name. The first match wins, and -1 is returned when there
	 * is none.
	 */
	public int indexOfGroup(String name) {
		for (int gi = 0; gi < getGroupCount(); ++gi) {
			if (getGroup(gi).getName().equals(name)) {
				return gi;
			}
		}
		return -1;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * A new interval takes effect only after the current wait ends.
	 */
	public void setRefreshSettings(int refreshSeconds, int interval) {
		// Both values are stored without checks. Groups get the new refresh period at once.
		this.refreshSeconds = refreshSeconds;
		this.interval = interval;
		for (StockMonitor group : groups) {
			group.setRefreshSeconds(refreshSeconds);
		}
	}

	/**
	 * Uses the same lock order as clearAlarms. Every item's flags are reset and its item flag is
	 * set to false.
	 */
	public void resetItemStates() {
		synchronized (stockLock) {
			for (StockMonitor group : groups) {
				Lock gLock = group.getLock();
				try {
					gLock.lock();
					for (int gj = 0; gj < group.getCount(); ++gj) {
						group.resetFlags(gj);
						group.setItemFlag(gj, false);
					}
				} finally {
					gLock.unlock();
				}
			}
		}
	}

	public void setAutoRefresh(boolean enabled) {
		for (StockMonitor group : groups) {
			group.setAutoRefresh(enabled);
		}
	}

	/**
	 * Storing listener before start makes it visible to the worker, because Thread.start orders
	 * earlier writes before the thread's actions. Always returns true.
	 */
	public boolean startMonitoring(AlertManager manager) {
		listener = manager;
		// A Thread can be started only once, so a second call throws IllegalThreadStateException.
		worker.start();
		return true;
	}

	/**
	 * This steps down in 0.001 increments until the break-even price is at or below base. A base
	 * within ±0.0001 of zero is returned unchanged.
	 */
	public double findBreakEvenPrice(String code, double base, long volume) {
		if (base >= -0.0001 && base <= 0.0001) {
			return base;
		}
		// Example: with the settings of calcBreakEvenPrice's example, base 10.048 and volume 1000
		// step down to about 10.000, where the break-even price first reaches 10.048 or less.
		double price = base;
		while (!(calcBreakEvenPrice(code, price, volume) <= base)) {
			price -= 0.001;
		}
		return price;
	}

	/**
	 * code needs at least one character, since its first character is parsed. Example: volume 1000
	 * at rate 0.1 gives 1000 × 0.002 = 2, while volume 100 gives 0.2, which is raised to
	 * minTransfer 1.
	 */
	protected double calcTransferFee(String code, long volume) {
		double transfer = 0;
		// The transfer fee applies only when the code's first digit is 5 or more. It scales with
		// volume, not amount.
		if (TextUtils2.parseInt(code.substring(0, 1)) >= 5) {
			transfer = volume * (transferRate / 100.0 * 2.0);
			if (transfer < minTransfer) {
				transfer = minTransfer;
			}
		}
		return transfer;
	}

	/**
	 * Positions with monitoring disabled are skipped and do not count toward the returned alive
	 * flag.
	 */
	protected boolean checkGroupAlarms(StockMonitor group, ArrayList<Alarm> alarms) {
		boolean alives = false;
		Lock gLock = group.getLock();
		try {
			// run calls this while holding stockLock, so this group lock is taken second, matching
			// clearAlarms and resetItemStates.
			gLock.lock();
			for (int gj = 0; gj < group.getCount(); ++gj) {
				Position stock = group.getStock(gj);
				if (!stock.grid.alarmEnabled) {
					continue;
				}

				AlarmResult result = group.scanAlerts(gj);
				alives |= result.triggered;
				if (result.changed) {
					// Only results marked changed become alarms. Their message and detail are
					// copied from the result.
					Alarm theAlarm = new Alarm(result.message, 0, 3, result.detail);
					theAlarm.setStock(stock.getCode(), stock.getName());
					theAlarm.setInfo(stock.quote);
					alarms.add(theAlarm);
				}
			}
		} finally {
			gLock.unlock();
		}
		return alives;
	}
}
