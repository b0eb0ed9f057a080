/*
 * Shows one stock's quote details and a chart image downloaded from the source named by its group.
 * A Timer posts a message to the handler every pollTime seconds, and the handler redraws price,
 * change, day values, volume, amount and the five ask and bid levels from the shared stock object.
 * A background thread downloads the chart for the spinner's selection and posts the bitmap to the
 * UI thread. It then waits on the activity's monitor until the refresh button or onDestroy sets
 * reloadRequested or destroyed and notifies; after a failed download it retries with a growing
 * delay instead of waiting.
 */
package com.bradania.quoteseye;

import model.Cell;
import model.Entry;
import model.Position;
import alerts.StockMonitor;
import app.io.QuoteSource;
import telrotia.ui.UiUtils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DetailData extends Activity
{
	private QuotesEyeApp app;
	private ImageView chartView;
	private Timer refreshTimer = new Timer();
	private Spinner spinner = null;
	private Button refreshButton = null;
	private ProgressDialog progressDialog = null;
	private QuoteSource chartData = null;
	private Position stock = null;
	/**
	 * Skips the first onItemSelected call, which Spinner delivers for its initial selection, so
	 * setup does not start a second load.
	 */
	private boolean firstSelection = true;
	/**
	 * Static, so the chart choice carries over to the next opening of this screen; onCreate resets
	 * it to 0 when the source has fewer charts.
	 */
	private static int lastSelection = 0;
	/**
	 * Seconds to wait after a failed download; it returns to 2 once a chart downloads.
	 */
	private int retryDelay = 2;
	/** Set under the activity's monitor: a chart asked for, and the screen's end, each wake the loader. */
	private boolean reloadRequested = false;
	/**
	 * Volatile because the loader thread reads it in its loop condition while onDestroy sets it on
	 * the UI thread.
	 */
	private volatile boolean destroyed = false;

	private Handler handler = new Handler()
	{
		// Runs on the UI thread that created the handler, so the timer thread triggers view
		// updates only through messages. Field 0 fills the price, fields 2 and 1 fill the change
		// text, and field 1 also picks both colors.
		public void handleMessage(Message msg) {
			((TextView)DetailData.this.findViewById(R.id.text_price)).setTextColor(AppSettings.changeColor(DetailData.this.stock.getField(1)));
			((TextView)DetailData.this.findViewById(R.id.text_change)).setTextColor(AppSettings.changeColor(DetailData.this.stock.getField(1)));

			((TextView)DetailData.this.findViewById(R.id.text_price)).setText(DetailData.this.stock.getField(0).format());
			((TextView)DetailData.this.findViewById(R.id.text_change)).setText(DetailData.this.stock.getField(2).format() + "/" + DetailData.this.stock.getField(1).format() + "%");

			DetailData.this.setFieldText(3, R.id.detail_prev_close);
			DetailData.this.setFieldText(4, R.id.detail_open);
			DetailData.this.setFieldText(5, R.id.detail_high);
			DetailData.this.setFieldText(6, R.id.detail_low);
			// Volume and amount use the chart source's own formatters rather than the cell's
			// format.
			DetailData.this.setTextField(13, R.id.detail_volume, DetailData.this.chartData.formatAmount(DetailData.this.stock.getCell(13).value));
			DetailData.this.setTextField(14, R.id.detail_amount, DetailData.this.chartData.formatYuanAmount(DetailData.this.stock.getCell(14).value));

			DetailData.this.setQuoteText(DetailData.this.stock.quote.ask5, R.id.detail_ask5);
			DetailData.this.setQuoteText(DetailData.this.stock.quote.ask3, R.id.detail_ask3);
			DetailData.this.setQuoteText(DetailData.this.stock.quote.ask2, R.id.detail_ask2);
			DetailData.this.setQuoteText(DetailData.this.stock.quote.ask1, R.id.detail_ask1);
			DetailData.this.setQuoteText(DetailData.this.stock.quote.bid1, R.id.detail_bid1);
			DetailData.this.setQuoteText(DetailData.this.stock.quote.bid2, R.id.detail_bid2);
			DetailData.this.setQuoteText(DetailData.this.stock.quote.bid3, R.id.detail_bid3);
			DetailData.this.setQuoteText(DetailData.this.stock.quote.bid4, R.id.detail_bid4);
			DetailData.this.setQuoteText(DetailData.this.stock.quote.bid5, R.id.detail_bid5);
			DetailData.this.setQuoteText(DetailData.this.stock.quote.ask4, R.id.detail_ask4);

			super.handleMessage(msg);
		}
	};

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_data);

		this.app = ((QuotesEyeApp)getApplicationContext());
		int groupIndex = getIntent().getIntExtra("Group", 0);
		int stockIndex = getIntent().getIntExtra("Stock", 0);
		StockMonitor group = this.app.stockList.getGroup(groupIndex);

		this.chartData = QuoteSource.create(group.getSource().getName());

		this.stock = group.getStock(stockIndex);

		if (lastSelection >= this.chartData.getCount()) {
			lastSelection = 0;
		}

		this.chartView = findViewById(R.id.detail_chart_image);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		ViewGroup.LayoutParams layoutParams = this.chartView.getLayoutParams();

		// Subtracts twice the screen width in inches, counted as pixels: 1080 pixels at 400 dpi
		// gives 1080 - 5.4 ≈ 1074. The height is that width divided by the source's scale.
		layoutParams.width = (int)(metrics.widthPixels - metrics.widthPixels / metrics.xdpi * 2.0F);
		layoutParams.height = (int)(layoutParams.width / this.chartData.getScale());

		this.chartView.setLayoutParams(layoutParams);

		((TextView)findViewById(R.id.app_caption_string)).setText(this.stock.getName() + "-" + this.stock.getCode());
		findViewById(R.id.button_for_refresh).setVisibility(View.INVISIBLE);
		findViewById(R.id.button_for_menu).setVisibility(View.INVISIBLE);

		findViewById(R.id.button_for_exit).setBackgroundResource(R.drawable.selector_for_caption_cancel_button);
		findViewById(R.id.button_for_exit).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view) {
				DetailData.this.finish();
			}
		});
		// This is the caption refresh button hidden above; the spinner reaches the loader by
		// calling performClick on it.
		this.refreshButton = findViewById(R.id.button_for_refresh);

		this.refreshButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view) {
				// The monitor on the activity is required for notify. notify wakes the loader
				// thread waiting below so it fetches the next image; reloadRequested keeps the
				// request when the loader is still busy with the last one.
				synchronized (DetailData.this) {
					DetailData.this.progressDialog = new ProgressDialog(DetailData.this);
					DetailData.this.progressDialog.setMessage(DetailData.this.getString(R.string.loading_chart));
					DetailData.this.progressDialog.show();
					DetailData.this.reloadRequested = true;
					DetailData.this.notify();
				}
			}
		});
		ArrayList<String> labels = new ArrayList<String>();

		for (int k = 0; k < this.chartData.getCount(); k++) {
			labels.add(this.chartData.getEntry(k).label);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, labels);

		this.spinner = findViewById(R.id.detail_chart_spinner);
		this.spinner.setAdapter(adapter);
		this.spinner.setSelection(lastSelection);
		this.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (!DetailData.this.firstSelection)
					DetailData.this.refreshButton.performClick();
				DetailData.this.firstSelection = false;
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// First run is immediate, then every AppSettings.pollTime seconds; run only posts a
		// message, so all view work happens in the handler.
		this.refreshTimer.scheduleAtFixedRate(new TimerTask()
		{
			public void run() {
				DetailData.this.handler.sendMessage(new Message());
			}
		}
		, 0L, AppSettings.pollTime * 1000);
		// The loader thread dismisses this dialog after its first download attempt.
		this.progressDialog = new ProgressDialog(this);
		this.progressDialog.setMessage(getString(R.string.loading_chart));
		this.progressDialog.show();
		new Thread()
		{
			public void run() {
				while (!DetailData.this.destroyed) {
					try {
						// Each pass sleeps half a second and then reads the spinner, so the chart
						// fetched is the one selected at that moment.
						Thread.sleep(500L);
					}
					catch (InterruptedException e) {
					}
					DetailData.lastSelection = DetailData.this.spinner.getSelectedItemPosition();
					final String chartFile = DetailData.this.chartData.downloadChart(DetailData.this.stock.quote.stockId, DetailData.lastSelection);
					if (DetailData.this.progressDialog != null) {
						DetailData.this.progressDialog.dismiss();
						DetailData.this.progressDialog = null;
					}
					// A null file counts as a failure: the toast shows only while the activity is
					// not finishing, and the loop retries without waiting for a click.
					if (chartFile == null) {
						DetailData.this.runOnUiThread(new Runnable() {
							public void run() {
								if (!DetailData.this.isFinishing()) {
									Log.e("DetailData", "Image faild, " + DetailData.this.stock.getCode() + ", sel=" + DetailData.lastSelection);
									UiUtils.showShortToast(DetailData.this, DetailData.this.getString(R.string.chart_load_failed));
								}
							}
						});
						try {
							Thread.sleep(DetailData.this.retryDelay * 1000);
						}
						catch (InterruptedException e) {
						}
						// Double the wait after each failure, up to 30 seconds
						DetailData.this.retryDelay += DetailData.this.retryDelay;
						if (DetailData.this.retryDelay > 30)
							DetailData.this.retryDelay = 30;
						continue;
					}
					DetailData.this.retryDelay = 2;
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 1;
					// An inSampleSize of 1 decodes the image at full size.
					final Bitmap bitmap = BitmapFactory.decodeFile(chartFile, options);
					DetailData.this.runOnUiThread(new Runnable() {
						public void run() {
							if (!DetailData.this.isFinishing()) {
								DetailData.this.chartView.setImageBitmap(bitmap);
								Log.d("DetailData", "setImageBitmap:" + chartFile);
							}
						}
					});
					// Wait until the refresh button asks for the next image, or the screen closes
					synchronized (DetailData.this) {
						try {
							while (!DetailData.this.reloadRequested && !DetailData.this.destroyed)
								DetailData.this.wait();
						} catch (InterruptedException e) {
						}
						// Cleared after waking, so one click yields one more download; a click
						// during a download still counts because the flag is checked before
						// waiting.
						DetailData.this.reloadRequested = false;
					}
				}
			}
		}.start();
	}

	protected void onDestroy()
	{
		// The timer is cancelled first so no more redraw messages are posted. destroyed is then
		// set under the monitor, and notify wakes a waiting loader so its loop condition ends it.
		this.refreshTimer.cancel();
		synchronized (this) {
			this.destroyed = true;
			notify();
		}
		super.onDestroy();
	}

	/**
	 * Shows the cell's label, a colon and the value's own format.
	 */
	private void setFieldText(int cellIndex, int viewId) {
		Cell cell = this.stock.getCell(cellIndex);
		String text = cell.label + ": " + cell.value.format();

		((TextView)findViewById(viewId)).setText(text);
	}

	private void setTextField(int cellIndex, int viewId, String value) {
		String text = this.stock.getCell(cellIndex).label + ": " + value;

		((TextView)findViewById(viewId)).setText(text);
	}

	/**
	 * Shows the entry's label, its formatted price, a tab and its volume.
	 */
	private void setQuoteText(Entry entry, int viewId) {
		String text = entry.label + ":  " + entry.price.format() + "\t   " + entry.volume;

		((TextView)findViewById(viewId)).setText(text);
	}
}
