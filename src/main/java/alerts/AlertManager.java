/*
 * Keeps a bounded history of recent alarms, drops any alarm that repeats an earlier one within a
 * time window, and passes the rest to deliver, either one at a time or merged into compound
 * alarms. Separately, it tracks which alert sources are on in a bitset and reports on/off
 * transitions of the whole set through onActiveChanged. deliver and onActiveChanged are empty
 * here, so subclasses can override them. Adding, reading and source updates synchronize on this
 * instance.
 */
package alerts;

import model.Alarm;
import model.MatchHolder;

import app.util.TextUtils2;

import java.util.ArrayList;
import java.util.BitSet;

public class AlertManager {
	/**
	 * Upper bound on the history; the oldest entries are removed first.
	 */
	int				maxHistory = 200;
	/**
	 * Duplicate window in seconds; zero or less turns duplicate checks off.
	 */
	int				dedupeSeconds = 1800;
	/**
	 * Number of input positions per compound alarm when immediate is false.
	 */
	int				batchSize = 9999;
	boolean			active = false;
	boolean			immediate = false;
	boolean			codeEnabled = true;
	boolean			detailEnabled = true;
	BitSet			sources = new BitSet(5);
	ArrayList<Alarm>	recent = new ArrayList<Alarm>();

	public AlertManager() {
	}

	public int historySize() {
		return recent.size();
	}

	public Alarm getAlert(int index) {
		synchronized (this) {
			if (index < 0 || index >= historySize()) {
				return null;
			}
			return recent.get(index);
		}
	}

	public void addAlert(Alarm item) {
		synchronized (this) {
			// Duplicates are neither stored nor dispatched, so the window keeps counting from the
			// earlier stored alarm.
			if (dedupeSeconds <= 0 || !isDuplicateWithin(recent, item, dedupeSeconds)) {
				addToHistory(item);
				dispatch(item, true);
			}
		}
	}

	protected void addToHistory(Alarm item) {
		int i, n;

		recent.add(item);
		// Example: maxHistory 200 and size 203 give n = 3, removing index 0 three times.
		for (i = 0, n = recent.size() - maxHistory; i < n; ++i) {
			recent.remove(0);
		}
	}

	public void addAlerts(ArrayList<Alarm> alerts) {
		if (alerts.size() == 0) {
			return;
		}
		else if (alerts.size() <= 1) {
			// A single alarm is always dispatched on its own, even when immediate is false.
			addAlert(alerts.get(0));
			return;
		}

		synchronized (this) {
			Alarm	compound = null;
			Alarm	item;
			boolean	added;
			boolean	anyAdded = false;

			for (int i = 0; i < alerts.size(); ++i) {
				item = alerts.get(i);
				if (dedupeSeconds > 0 && isDuplicateWithin(recent, item, dedupeSeconds)) {
					added = false;
				}
				else {
					added = true;
				}

				anyAdded |= added;
				if (added) {
					addToHistory(item);
					if (immediate) {
						dispatch(item, true);
					}
					else {
						// Merge the new alerts into one, dispatched every batchSize entries.
						if (compound == null) {
							compound = new Alarm(item);
							compound.text = "";
							compound.code = "";
							compound.name = "";
						}

						compound.code += item.code + ",";
						compound.name += item.name + ",";
						compound.text += item.text + "\n\n";

						// The boundary uses the input index, not the count of added alarms, so
						// skipped duplicates still count; with batchSize 3, a compound is sent
						// after index 2.
						if ((i + 1) % batchSize == 0) {
							compound.code = TextUtils2.trimSuffix(compound.code, ",");
							compound.name = TextUtils2.trimSuffix(compound.name, ",");
							// Trailing separators are trimmed through TextUtils2.trimSuffix before
							// sending.
							compound.text = TextUtils2.trimSuffix(compound.text, "\n");
							dispatch(compound, true);
							compound = null;
						}
					}
				}
			}

			if (compound != null) {
				compound.code = TextUtils2.trimSuffix(compound.code, ",");
				compound.name = TextUtils2.trimSuffix(compound.name, ",");
				compound.text = TextUtils2.trimSuffix(compound.text, "\n");
			}

			// Sends the last partial batch, if any text was collected.
			if (compound != null && anyAdded && !immediate && compound.text.length() > 0) {
				dispatch(compound, true);
			}
		}
	}

	public void setSourceState(int index, boolean on) {
		synchronized (this) {
			sources.set(index, on);
			// onActiveChanged fires only on transitions: when the first source turns on, or when
			// the last one turns off.
			if (!active && sources.cardinality() > 0) {
				onActiveChanged(active = true);
			}
			else if (active && sources.cardinality() == 0) {
				onActiveChanged(active = false);
			}
		}
	}

	protected void dispatch(Alarm item, boolean store) {
		String	title = item.text;
		String	category = describeType(item.type);
		// Bit 1 needs codeEnabled and flag bit 1, bit 2 needs detailEnabled and flag bit 2; flags
		// 3 with codeEnabled false give 2.
		int		type = (codeEnabled && (item.flags & 1) != 0 ? 1 : 0)
				| (detailEnabled && (item.flags & 2) != 0 ? 2 : 0);

		deliver(category, title, type, item);
	}

	// Texts are compared with their parenthesized parts removed.
	protected boolean findDuplicate(ArrayList<Alarm> recent, Alarm item, MatchHolder matched) {
		for (int i = recent.size() - 1; i >= 0; --i) {
			Alarm recentItem = recent.get(i);
			if (recentItem.code.equals(item.code) && recentItem.name.equals(item.name) && recentItem.type == item.type
					&& recentItem.flags == item.flags && recentItem.text.replaceAll("(\\(.*?\\))", "").equals(
							item.text.replaceAll("(\\(.*?\\))", ""))) {

				matched.match = recentItem;
				return true;
			}
		}
		return false;
	}

	protected boolean isDuplicateWithin(ArrayList<Alarm> recent, Alarm item, int seconds) {
		MatchHolder	matched = new MatchHolder();
		Alarm		prev;

		if (!findDuplicate(recent, item, matched)) {
			return false;
		}
		prev = matched.match;
		// Compares milliseconds; 1800 seconds means a gap of up to 1,800,000 ms counts as a
		// duplicate, and so does any negative gap.
		return item.time.getTime() - prev.time.getTime() <= seconds * 1000;
	}

	/**
	 * Unknown types map to an empty category.
	 */
	public String describeType(int atype) {
		switch (atype) {
		case 0:
			return "个股报警";
		case 1:
			return "持仓报警";
		case 2:
			return "全局监控";
		case 3:
			return "成交量预警";
		case 4:
			return "价格预警";
		default:
			return "";
		}
	}

	public void onActiveChanged(boolean active) {
	}

	public void deliver(String category, String title, int type, Alarm item) {
	}
}
