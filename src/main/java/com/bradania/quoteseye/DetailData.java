package com.bradania.quoteseye;

import model.Cell;
import model.Entry;
import model.Position;
import alerts.StockMonitor;
import app.io.QuoteSource;
import telrotia.ui.UiUtils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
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

/**
 * Shows quote details for one position, refreshed on a timer, plus a chart image that a background
 * thread loads for the type picked in the spinner.
 */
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
	private boolean firstSelection = true;
	/**
	 * Static, so the chosen chart type carries over to the next time this screen opens.
	 */
	private static int lastSelection = 0;
	private int retryDelay = 2;
	/** Set under the activity's monitor: a chart asked for, and the screen's end, each wake the loader. */
	private boolean reloadRequested = false;
	private volatile boolean destroyed = false;

	/**
	 * Runs on the UI thread that created the activity. The timer thread only posts messages here,
	 * since it cannot touch views.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message paramAnonymousMessage) {
			((TextView)DetailData.this.findViewById(2131165408)).setTextColor(AppSettings.changeColor(DetailData.this.stock.getField(1)));
			((TextView)DetailData.this.findViewById(2131165409)).setTextColor(AppSettings.changeColor(DetailData.this.stock.getField(1)));

			((TextView)DetailData.this.findViewById(2131165408)).setText(DetailData.this.stock.getField(0).format());
			((TextView)DetailData.this.findViewById(2131165409)).setText(DetailData.this.stock.getField(2).format() + "/" + DetailData.this.stock.getField(1).format() + "%");

			DetailData.this.setFieldText(3, 2131165192);
			DetailData.this.setFieldText(4, 2131165193);
			DetailData.this.setFieldText(5, 2131165194);
			DetailData.this.setFieldText(6, 2131165195);
			DetailData.this.setTextField(13, 2131165196, DetailData.this.chartData.formatAmount(DetailData.this.stock.getCell(13).value));
			DetailData.this.setTextField(14, 2131165197, DetailData.this.chartData.formatYuanAmount(DetailData.this.stock.getCell(14).value));

			DetailData.this.setQuoteText(DetailData.this.stock.quote.ask5, 2131165198);
			DetailData.this.setQuoteText(DetailData.this.stock.quote.ask3, 2131165200);
			DetailData.this.setQuoteText(DetailData.this.stock.quote.ask2, 2131165201);
			DetailData.this.setQuoteText(DetailData.this.stock.quote.ask1, 2131165202);
			DetailData.this.setQuoteText(DetailData.this.stock.quote.bid1, 2131165203);
			DetailData.this.setQuoteText(DetailData.this.stock.quote.bid2, 2131165204);
			DetailData.this.setQuoteText(DetailData.this.stock.quote.bid3, 2131165205);
			DetailData.this.setQuoteText(DetailData.this.stock.quote.bid4, 2131165206);
			DetailData.this.setQuoteText(DetailData.this.stock.quote.bid5, 2131165207);
			DetailData.this.setQuoteText(DetailData.this.stock.quote.ask4, 2131165199);

			super.handleMessage(paramAnonymousMessage);
		}
	};

	public void onCreate(Bundle paramBundle)
	{
		super.onCreate(paramBundle);
		setContentView(2131296293);

		this.app = ((QuotesEyeApp)getApplicationContext());
		Intent localIntent = getIntent();
		int i = localIntent.getIntExtra("Group", 0);
		int j = getIntent().getIntExtra("Stock", 0);
		StockMonitor localStockMonitor = this.app.stockList.getGroup(i);

		this.chartData = QuoteSource.create(localStockMonitor.getSource().getName());

		this.stock = localStockMonitor.getStock(j);

		// The remembered index may come from a source with more entries, so it is reset when out
		// of range.
		if (lastSelection >= this.chartData.getCount()) {
			lastSelection = 0;
		}

		this.chartView = ((ImageView)findViewById(2131165310));
		DisplayMetrics localDisplayMetrics = getResources().getDisplayMetrics();
		ViewGroup.LayoutParams localLayoutParams = this.chartView.getLayoutParams();

		// Subtracts twice the screen width in inches, as pixels. For example, 1080 px at 420 xdpi
		// loses about 5.14, leaving 1074. The height then follows the chart's scale.
		localLayoutParams.width = (int)(localDisplayMetrics.widthPixels - localDisplayMetrics.widthPixels / localDisplayMetrics.xdpi * 2.0F);
		localLayoutParams.height = (int)(localLayoutParams.width / this.chartData.getScale());

		this.chartView.setLayoutParams(localLayoutParams);

		((TextView)findViewById(2131165424)).setText(this.stock.getName() + "-" + this.stock.getCode());
		((Button)findViewById(2131165423)).setVisibility(4);
		((Button)findViewById(2131165422)).setVisibility(4);

		((Button)findViewById(2131165421)).setBackgroundResource(2131099789);
		((Button)findViewById(2131165421)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View paramAnonymousView) {
				DetailData.this.finish();
			}
		});
		this.refreshButton = ((Button)findViewById(2131165423));

		this.refreshButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View paramAnonymousView) {
				// The monitor on the activity is required for notify. notify wakes the loader
				// thread waiting below so it fetches the next image; reloadRequested keeps the
				// request when the loader is still busy with the last one.
				synchronized (DetailData.this) {
					DetailData.this.progressDialog = new ProgressDialog(DetailData.this);
					DetailData.this.progressDialog.setMessage(DetailData.this.getString(2131361963));
					DetailData.this.progressDialog.show();
					DetailData.this.reloadRequested = true;
					DetailData.this.notify();
				}
			}
		});
		ArrayList localArrayList = new ArrayList();

		for (int k = 0; k < this.chartData.getCount(); k++) {
			localArrayList.add(this.chartData.getEntry(k).label);
		}
		ArrayAdapter localArrayAdapter = new ArrayAdapter(this, 17367049, localArrayList);

		this.spinner = ((Spinner)findViewById(2131165388));
		this.spinner.setAdapter(localArrayAdapter);
		this.spinner.setSelection(lastSelection);
		this.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> paramAnonymousAdapterView, View paramAnonymousView, int paramAnonymousInt, long paramAnonymousLong) {
				// The first callback comes from the initial selection, which the loader thread
				// already loads. Only later changes trigger a reload.
				if (!DetailData.this.firstSelection)
					DetailData.this.refreshButton.performClick();
				DetailData.this.firstSelection = false;
			}

			public void onNothingSelected(AdapterView<?> paramAnonymousAdapterView) {
			}
		});
		// The first tick is immediate, then one follows every pollTime seconds until onDestroy
		// cancels the timer.
		this.refreshTimer.scheduleAtFixedRate(new TimerTask()
		{
			public void run() {
				DetailData.this.handler.sendMessage(new Message());
			}
		}
		, 0L, AppSettings.pollTime * 1000);
		this.progressDialog = new ProgressDialog(this);
		this.progressDialog.setMessage(getString(2131361963));
		this.progressDialog.show();
		new Thread()
		{
			public void run() {
				while (!DetailData.this.destroyed) {
					try {
						Thread.sleep(500L);
					}
					catch (InterruptedException localInterruptedException) {
					}
					// The static selection is updated here, so retries and the next screen both
					// use the current choice.
					DetailData.lastSelection = DetailData.this.spinner.getSelectedItemPosition();
					final String str = DetailData.this.chartData.downloadChart(DetailData.this.stock.quote.stockId, DetailData.lastSelection);
					if (DetailData.this.progressDialog != null) {
						DetailData.this.progressDialog.dismiss();
						DetailData.this.progressDialog = null;
					}
					// On failure the loop retries by itself after retryDelay seconds (2, 4, 8, 16,
					// then 30), without waiting for the refresh button.
					if (str == null) {
						DetailData.this.runOnUiThread(new Runnable() {
							public void run() {
								if (!DetailData.this.isFinishing()) {
									Log.e("DetailData", "Image faild, " + DetailData.this.stock.getCode() + ", sel=" + DetailData.lastSelection);
									UiUtils.showShortToast(DetailData.this, DetailData.this.getString(2131361897));
								}
							}
						});
						try {
							Thread.sleep(DetailData.this.retryDelay * 1000);
						}
						catch (InterruptedException localInterruptedException) {
						}
						// Double the wait after each failure, up to 30 seconds
						DetailData.this.retryDelay += DetailData.this.retryDelay;
						if (DetailData.this.retryDelay > 30)
							DetailData.this.retryDelay = 30;
						continue;
					}
					// A successful load resets the backoff.
					DetailData.this.retryDelay = 2;
					BitmapFactory.Options localOptions = new BitmapFactory.Options();
					// 1 decodes the image at full resolution.
					localOptions.inSampleSize = 1;
					final Bitmap localBitmap = BitmapFactory.decodeFile(str, localOptions);
					DetailData.this.runOnUiThread(new Runnable() {
						public void run() {
							// The activity may have closed while the image was loading.
							if (!DetailData.this.isFinishing()) {
								DetailData.this.chartView.setImageBitmap(localBitmap);
								Log.d("DetailData", "setImageBitmap:" + str);
							}
						}
					});
					// Wait until the refresh button asks for the next image, or the screen closes
					synchronized (DetailData.this) {
						try {
							while (!DetailData.this.reloadRequested && !DetailData.this.destroyed)
								DetailData.this.wait();
						} catch (InterruptedException localInterruptedException1) {
						}
						DetailData.this.reloadRequested = false;
					}
				}
			}
		}.start();
	}

	protected void onDestroy()
	{
		this.refreshTimer.cancel();
		synchronized (this) {
			this.destroyed = true;
			notify();
		}
		super.onDestroy();
	}

	private void setFieldText(int paramInt1, int paramInt2) {
		Cell localCell = this.stock.getCell(paramInt1);
		String str = localCell.label + ": " + localCell.value.format();

		((TextView)findViewById(paramInt2)).setText(str);
	}

	private void setTextField(int paramInt1, int paramInt2, String paramString) {
		String str = this.stock.getCell(paramInt1).label + ": " + paramString;

		((TextView)findViewById(paramInt2)).setText(str);
	}

	private void setQuoteText(Entry paramEntry, int paramInt) {
		// Label, value and volume, separated by spaces and a tab.
		String str = paramEntry.label + ":  " + paramEntry.price.format() + "\t   " + paramEntry.volume;

		((TextView)findViewById(paramInt)).setText(str);
	}
}
