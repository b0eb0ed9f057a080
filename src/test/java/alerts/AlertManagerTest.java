/*
 * These tests drive an AlertManager whose deliver and onActiveChanged are overridden to append to
 * one shared list, so each test checks deliveries and activity changes in the order they happened.
 * JUnit builds a fresh instance for every test, so every test starts with a new manager, an empty
 * list and an empty history.
 */
package alerts;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import model.Alarm;

import org.junit.Test;

/** AlertManager's rules: the repeat window, batching, and the sources' state. */
public class AlertManagerTest {
	final ArrayList<String> delivered = new ArrayList<String>();
	final AlertManager manager = new AlertManager() {
		@Override
		public void deliver(String category, String title, int type, Alarm item) {
			// Category, code, title and type are packed into one string, so an assertion compares
			// whole deliveries in order.
			delivered.add(category + "|" + item.code + "|" + title + "|" + type);
		}

		@Override
		public void onActiveChanged(boolean active) {
			delivered.add("active " + active);
		}
	};

	static Alarm alarm(String code, String text, long seconds) {
		Alarm a = new Alarm(text, 0, 3, "");
		a.setStock(code, code);
		// Times are whole seconds from the epoch, which places each alarm exactly against the
		// repeat window.
		a.time = new Date(seconds * 1000);
		return a;
	}

	@Test
	public void aRepeatWithinTheWindowIsDropped() {
		manager.addAlert(alarm("A", "A 现价已高于10(10.50)", 0));
		// A's second alarm, 1800 s after the first, is dropped even though its bracketed price
		// differs. B's alarm with the same text is kept, so repeats are judged per code. At 1801 s
		// A gets through again, so the window runs through 1800 s.
		manager.addAlert(alarm("A", "A 现价已高于10(10.80)", 1800));
		manager.addAlert(alarm("B", "A 现价已高于10(10.80)", 1800));
		manager.addAlert(alarm("A", "A 现价已高于10(10.90)", 1801));
		assertEquals(Arrays.asList("个股报警|A|A 现价已高于10(10.50)|3", "个股报警|B|A 现价已高于10(10.80)|3",
				"个股报警|A|A 现价已高于10(10.90)|3"), delivered);
		assertEquals(3, manager.historySize());

		// With no window and detail switched off, the same alarm goes through again, and its type
		// is delivered as 1 instead of the alarm's 3.
		manager.dedupeSeconds = 0;
		manager.detailEnabled = false;
		manager.addAlert(alarm("A", "A 现价已高于10(10.90)", 1802));
		assertEquals("个股报警|A|A 现价已高于10(10.90)|1", delivered.get(3));
	}

	@Test
	public void newAlarmsOfAPassAreBatchedAndRepeatsLeftOut() {
		manager.addAlert(alarm("B", "b", 0));
		delivered.clear();
		// B already went out at 0 s, so only A and C of this pass are delivered. They arrive as
		// one item, with codes joined by commas and texts by a blank line, and B adds nothing to
		// the history.
		manager.addAlerts(new ArrayList<Alarm>(Arrays.asList(alarm("A", "a", 10), alarm("B", "b", 10), alarm("C", "c", 10))));
		assertEquals(Arrays.asList("个股报警|A,C|a\n\nc|3"), delivered);
		assertEquals(3, manager.historySize());

		// A second pass inside the window delivers nothing and records nothing.
		manager.addAlerts(new ArrayList<Alarm>(Arrays.asList(alarm("A", "a", 20), alarm("C", "c", 20))));
		assertEquals(1, delivered.size());
		assertEquals(3, manager.historySize());
	}

	@Test
	public void activeChangesOnlyWithTheFirstSourceOnAndTheLastOff() {
		// Sources are tracked one by one. A repeated off for a source that is already off changes
		// nothing, so activity flips only on the first source on and the last source off.
		manager.setSourceState(0, true);
		manager.setSourceState(1, true);
		manager.setSourceState(0, false);
		manager.setSourceState(0, false);
		manager.setSourceState(1, false);
		manager.setSourceState(1, false);
		assertEquals(Arrays.asList("active true", "active false"), delivered);
	}
}
