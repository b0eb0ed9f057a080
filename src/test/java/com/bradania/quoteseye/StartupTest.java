/*
 * Checks a first start with no saved files: one group under the default name holding the three
 * index codes, and the first row priced as the server reports it.
 */
package com.bradania.quoteseye;

import static org.junit.Assert.assertEquals;

import alerts.StockMonitor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	AppHost host;

	@Before
	public void start() {
		host = new AppHost();
	}

	@After
	public void end() {
		host.close();
	}

	@Test
	public void firstRunMakesTheDefaultGroupAndListsItsQuotes() {
		assertEquals(1, host.app.stockList.getGroupCount());
		StockMonitor group = host.app.stockList.getCurrentGroup();
		assertEquals(host.app.getString(R.string.new_depot), group.getName());
		assertEquals("1A0001,399001,399300", group.joinCodes());

		// The wait's result is not asserted. The asserts below check the same row and fail if the
		// wait ran out.
		AppHost.idleUntil(() -> host.stockList().getCount() == 3
				&& "3371.45".equals(((QuoteListAdapter.QuoteItem) host.stockList().getItem(0)).price), 20000);
		QuoteListAdapter.QuoteItem row = (QuoteListAdapter.QuoteItem) host.stockList().getItem(0);
		assertEquals("上证指数", row.name);
		assertEquals("3371.45", row.price);
	}
}
