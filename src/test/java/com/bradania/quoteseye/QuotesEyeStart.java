/*
 * Runs the whole app inside AppHost and prints the stock list's title and rows each time they
 * differ from the last print, so only changes show. Each loop pass idles 500, so the run makes
 * seconds × 2 passes. When start.price holds an "=", the server's price for that code is set once
 * at the midpoint and refresh is tapped, so its effect shows in the later prints.
 */
package com.bradania.quoteseye;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app in its host with the stand-in server and prints what the stock list
 * shows as quotes arrive, for start.seconds (30), then ends. start.price=CODE=PRICE (a code as the
 * app requests it, e.g. sh000001=3400) changes a price on the stand-in half-way through, and then
 * taps the title bar's refresh, as a user would outside trading hours.
 * Run it with: mvn -q test -Dtest=QuotesEyeStart [-Dstart.seconds=60] [-Dstart.price=sh000001=3400]
 */
@RunWith(RobolectricTestRunner.class)
public class QuotesEyeStart {
	@Test
	public void run() {
		AppHost host = new AppHost();
		long seconds = Long.getLong("start.seconds", 30);
		String price = System.getProperty("start.price", "");
		String shown = "";
		// With the default 30 the loop makes 60 passes, and the price change fires at pass 30,
		// half-way.
		for (long t = 0; t < seconds * 2; t++) {
			AppHost.idle(500);
			// "sh000001=3400" splits into the code "sh000001" and the price 3400. The empty
			// default has no "=", so no change is ever made.
			if (t == seconds && price.contains("=")) {
				String[] kv = price.split("=");
				AppHost.server().setPrice(kv[0], Double.parseDouble(kv[1]));
				System.out.println("[start] stand-in price of " + kv[0] + " set to " + kv[1] + "; refresh tapped");
				AppHost.tap(host.page1.get().findViewById(R.id.title_refresh));
			}
			String now = screen(host);
			if (!now.equals(shown)) {
				System.out.println(now);
				shown = now;
			}
		}
		host.close();
	}

	static String screen(AppHost host) {
		// The title line followed by one fixed-width line per row. Any change in a row's code,
		// name, price or change gives a new string, which triggers a print.
		StringBuilder sb = new StringBuilder("== " + AppHost.text(host.page1.get(), R.id.StockTitle) + " ==\n");
		QuoteListAdapter rows = host.stockList();
		for (int i = 0; i < rows.getCount(); i++) {
			QuoteListAdapter.QuoteItem row = (QuoteListAdapter.QuoteItem) rows.getItem(i);
			sb.append(String.format("%-8s %-8s %10s %10s%n", row.code, row.name, row.price, row.change));
		}
		return sb.toString();
	}
}
