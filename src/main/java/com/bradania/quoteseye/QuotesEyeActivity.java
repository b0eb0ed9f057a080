/*
 * Acts as the main tab screen of the quote app. On creation it attaches itself to the shared
 * QuotesEyeApp, holds a partial wake lock, builds three tab pages and registers a broadcast
 * receiver. That receiver's alert action makes onResume show the quote history dialog. Touches
 * pass through a GestureDetector whose fling callback drives tab switching in TabAnimator. The
 * options menu and a popup menu open the settings and login screens with request codes 1 and 2,
 * which onActivityResult answers by refreshing quotes or saving settings. Every exit path ends in
 * exitApp, which the exiting flag lets run only once.
 */
package com.bradania.quoteseye;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import app.util.Downloader;
import app.util.FileUtil;
import app.util.TextUtils2;
import app.util.ZipUtils;

import telrotia.ui.TabAnimator;
import telrotia.ui.UiUtils;

import java.io.File;
import java.io.IOException;

import retrofit2.Call;

public class QuotesEyeActivity extends TabActivity implements TabHost.OnTabChangeListener, GestureDetector.OnGestureListener
{
	private QuotesEyeApp app;
	private PowerManager.WakeLock wakeLock;
	private ScreenReceiver screenReceiver;
	private TabHost tabHost;
	private TabAnimator gestureHelper;
	/**
	 * Set by ScreenReceiver when the alert broadcast arrives and consumed by onResume, which shows
	 * the history dialog once and clears it.
	 */
	private boolean alertPending = false;
	/**
	 * Guards exitApp so its teardown runs only once; onDestroy calls exitApp again after the menu
	 * and popup exit paths have already called it.
	 */
	private boolean exiting = false;
	/**
	 * Holds the popup opened by the menu button; dismissPopup dismisses it and clears this field,
	 * and the next menu press fills it again.
	 */
	private PopupWindow popupWindow = null;
	private Button menuButton = null;
	private GestureDetector gestureDetector;

	/**
	 * Waits five seconds on a background thread, then sends a blocking Retrofit request and
	 * ignores both the response and any IOException; the blocking execute is why this stays off
	 * the main thread.
	 */
	private void reportUserCount()
	{
		new Thread()
		{
			public void run()
			{
				try
				{
					Thread.sleep(5000);
				}
				catch (InterruptedException e)
				{
				}

				Call<RESTfulDataResult> call = AppSettings.userService.getUserByDevice("usercount", "mobile", 6);
				try
				{
					call.execute();
				}
				catch (IOException e)
				{
				}
			}
		}.start();
	}

	/**
	 * Intercepts the Home key: the app posts its quit-tip notification and sends the task to the
	 * desktop, and returning true stops the default dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		if (event.getKeyCode() == KeyEvent.KEYCODE_HOME)
		{
			app.handleNotificationAction(KeyEvent.KEYCODE_HOME);
			return true;
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * Every touch goes to the gesture detector first; when the detector reports the event as
	 * handled, the event becomes ACTION_CANCEL so the tab content drops the gesture it had
	 * started.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		if (gestureDetector.onTouchEvent(ev))
		{
			ev.setAction(MotionEvent.ACTION_CANCEL);
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Request code 1 comes back from the settings screen and 2 from the login screen; both are
	 * handled whatever resultCode the child returned.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (1 == requestCode)
		{ // 刷新设置
			app.refreshQuotes(true);
		}
		else if (2 == requestCode)
		{
			AppSettings.saveSettings(app);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_tab);

		// attachActivity loads settings and starts the service, so it must run before
		// AppSettings.autoLogin is read at the end of this method.
		app = (QuotesEyeApp)this.getApplicationContext();
		app.attachActivity(this);
		// A partial wake lock keeps the CPU running while the screen is off; exitApp releases it
		// when asked to shut the service down.
		acquireWakeLock();
		setupTabs();

		reportUserCount();

		Log.d("MainWnd", "onCreate, (" + app.stockList.getCurrentIndex() + ", " + app.stockList.getCurrentGroup().getSelectedIndex() + ")");

		// 注册屏幕广播监听器
		screenReceiver = new ScreenReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		// Besides screen on and off, listens for the app's own alert action, which only sets
		// alertPending.
		filter.addAction("android.intent.action.QEALERTOR_RECEIVER");
		registerReceiver(screenReceiver, filter);

		// 左右滑动监听器
		gestureDetector = new GestureDetector(this);
		View.OnTouchListener gestureListener = new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent even)
			{
				return gestureDetector.onTouchEvent(even);
			}
		};

		menuButton = findViewById(R.id.MenuButton);
		menuButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				LayoutInflater layoutInflater = getLayoutInflater();
				View popupView = layoutInflater.inflate(R.layout.popup_menu, null);
				bindPopupButtons(popupView);

				// Focusable popup sized to its content; the background drawable together with
				// setOutsideTouchable lets a tap outside dismiss it, and it drops 10 pixels below
				// the menu button.
				popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
				popupWindow.setOutsideTouchable(true);
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				popupWindow.showAsDropDown(menuButton, 0, 10);
			}
		});

		// With auto login on, the login screen opens at once with request code 2, so settings are
		// saved when it returns.
		if (AppSettings.autoLogin)
		{
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("EnableAutoLogin", true);
			startActivityForResult(intent, 2);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		// Item ids 1 to 4 are the cases matched in onOptionsItemSelected.
		MenuItem website = menu.add(0, 1, Menu.NONE, getString(R.string.launch_website));
		MenuItem option = menu.add(0, 2, Menu.NONE, getString(R.string.options));
		MenuItem email = menu.add(0, 3, Menu.NONE, getString(R.string.email));
		MenuItem exit = menu.add(0, 4, Menu.NONE, getString(R.string.exit));

		website.setIcon(android.R.drawable.star_big_on);
		option.setIcon(android.R.drawable.ic_menu_manage);
		exit.setIcon(android.R.drawable.ic_lock_power_off);
		email.setIcon(android.R.drawable.sym_action_email);

		return true;
	}

	@Override
	protected void onDestroy()
	{
		Log.d("MainWnd", "onDestroy, (" + app.stockList.getCurrentIndex() + ", " + app.stockList.getCurrentGroup().getSelectedIndex() + ")");
		// Runs the exit teardown without killing the process but releasing the wake lock; if a
		// menu exit already ran it, the exiting flag makes this a no-op.
		exitApp(false, true);
		super.onDestroy();
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		// Only flings are acted on: TabAnimator receives the start and end events and decides
		// whether to switch tabs.
		gestureHelper.handleFling(e1, e2);
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		switch (item.getItemId())
		{
			case 1:
				app.showWebsiteDialog(this);
				break;
			case 2:
				startActivityForResult(new Intent(this, AppOptionActivity.class), 1);
				break;
			case 3:
				app.sendFeedback(this);
				break;
			case 4:
				// Menu exit passes terminate true, so killProcess ends the process inside exitApp.
				exitApp(true, true);
				this.finish();
				break;
		}
		return true;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Coming back to the foreground cancels the exit state set by handleNotificationAction.
		app.pendingExit = false;
		if (alertPending)
		{
			alertPending = false;
			QuoteHistoryDialog dlg = new QuoteHistoryDialog(this, R.style.Theme_QuoteHistoryDialog);
			dlg.show();
		}
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		return false;
	}

	@Override
	public void onTabChanged(String tabId)
	{
	}

	/**
	 * Creates and acquires the lock only when the field is null, so repeated calls don't stack
	 * acquisitions.
	 */
	private void acquireWakeLock()
	{
		if (null == wakeLock)
		{
			PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, QuotesEyeActivity.class.getCanonicalName());
			wakeLock.acquire();
		}
	}

	private void dismissPopup()
	{
		popupWindow.dismiss();
		popupWindow = null;
	}

	/**
	 * Hides the add button, wires TabAnimator with its four slide animations, adds three
	 * intent-backed tabs with ids "0" to "2", then restyles each tab indicator.
	 */
	private void setupTabs()
	{
		Button addButton = this.findViewById(R.id.AddButton);
		addButton.setVisibility(View.INVISIBLE);

		Resources res = getResources();
		tabHost = getTabHost();
		gestureHelper = new TabAnimator(tabHost);
		int anims[] = {R.anim.slide_right_in, R.anim.slide_left_out, R.anim.slide_left_in, R.anim.slide_right_out};
		gestureHelper.loadAnimations(anims);

		// 股市行情
		tabHost.addTab(tabHost.newTabSpec("0")
				.setContent(new Intent(this, Page1Activity.class))
				.setIndicator(getString(R.string.stock_tabpage), res.getDrawable(R.drawable.tab_index_stockbase)));

		// 大盘指数
		tabHost.addTab(tabHost.newTabSpec("1")
				.setContent(new Intent(this, Page2Activity.class))
				.setIndicator(getString(R.string.index_tabpage), res.getDrawable(R.drawable.tab_index_monitor)));

		// 今日股市
		tabHost.addTab(tabHost.newTabSpec("2")
				.setContent(new Intent(this, Page3Activity.class))
				.setIndicator(getString(R.string.web_tabpage), res.getDrawable(R.drawable.tab_index_web)));

		tabHost.setOnTabChangedListener(this);

		// 设置tab样式
		TabWidget tabWidget = tabHost.getTabWidget();
		tabWidget.setStripEnabled(false);

		int count = tabWidget.getChildCount();
		// Each indicator is laid out in a RelativeLayout: the icon is pinned left with a 20 pixel
		// margin, and the title loses its bottom alignment and starts 80 pixels in, so it sits
		// beside the icon rather than under it.
		for (int i = 0; i < count; i++)
		{
			ImageView icon = tabWidget.getChildAt(i).findViewById(android.R.id.icon);
			RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams)icon.getLayoutParams();
			imageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			imageParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			imageParams.setMargins(20, 0, 0, 0);
			icon.setLayoutParams(imageParams);

			TextView text = tabWidget.getChildAt(i).findViewById(android.R.id.title);
			RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams)text.getLayoutParams();
			textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			textParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			textParams.setMargins(80, 3, 0, 0);
			text.setLayoutParams(textParams);
			text.setTextColor(Color.WHITE);
			text.setTextSize(16);
			// Two leading spaces push the title text a little further from the icon.
			text.setText("  " + text.getText().toString());
		}
		// Selecting tab 1 and then tab 0 leaves the first page showing, while tab 1's activity has
		// also been started along the way.
		tabHost.setCurrentTab(1);
		tabHost.setCurrentTab(0);
	}

	/**
	 * Releases only a lock that is still held, then clears the field so acquireWakeLock could take
	 * a new one.
	 */
	private void releaseWakeLock()
	{
		if (null != wakeLock && wakeLock.isHeld())
		{
			wakeLock.release();
			wakeLock = null;
		}
	}

	/**
	 * Wires the popup's six buttons; each handler closes the popup before doing its own work.
	 */
	private void bindPopupButtons(View parent)
	{
		Button historyBtn = parent.findViewById(R.id.history_btn);
		historyBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismissPopup();
				QuoteHistoryDialog dlg = new QuoteHistoryDialog(QuotesEyeActivity.this, R.style.Theme_QuoteHistoryDialog);
				dlg.show();
			}
		});

		Button settingsBtn = parent.findViewById(R.id.settings_btn);
		settingsBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismissPopup();
				startActivityForResult(new Intent(QuotesEyeActivity.this, AppOptionActivity.class), 1);
			}
		});

		Button exitBtn = parent.findViewById(R.id.exit_btn);
		exitBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismissPopup();
				((QuotesEyeActivity)app.currentActivity).exitApp(false, true);
				app.currentActivity.finish();
			}
		});

		Button webSiteBtn = parent.findViewById(R.id.website_btn);
		webSiteBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismissPopup();
				UiUtils.showDialogWithTitle(QuotesEyeActivity.this,
						getString(R.string.app_name),
						"对不起，暂不支持此功能!",
						getString(R.string.dialog_ok));
			}
		});

		Button backupBtn = parent.findViewById(R.id.backup_btn);
		backupBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismissPopup();
				// A lastSelection that parses to zero or less means there is no cloud backup to
				// restore.
				if (TextUtils2.parseInt(AppSettings.lastSelection) <= 0)
				{
					UiUtils.showDialogWithTitle(QuotesEyeActivity.this,
							getString(R.string.app_name),
							getString(R.string.no_cloud_backup_data),
							getString(R.string.dialog_ok));
					return;
				}

				// Download, unzip and reload run on a worker thread, and every dialog or toast is
				// posted back with runOnUiThread.
				new Thread()
				{
					public void run()
					{
						// The download address is sessionToken without its first four characters.
						String url = AppSettings.sessionToken.substring(4);

						String localpath = AppSettings.dataDir + "/qeye_backup.zip";
						// A failed download shows a message and returns before anything is
						// unzipped.
						if (!Downloader.downloadFile(url, localpath))
						{
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									UiUtils.showDialogWithTitle(QuotesEyeActivity.this,
											getString(R.string.app_name),
											getString(R.string.cannot_download_backup_file),
											getString(R.string.dialog_ok));
								}
							});
							return;
						}

						try
						{
							// The archive is unpacked into the data directory and its MyStock.xml
							// copied over the live stock file; any exception from here through the
							// reload shows the restore-failed dialog.
							ZipUtils.unzip(localpath, AppSettings.dataDir);
							FileUtil.copyFile(AppSettings.dataDir + "/MyStock.xml", AppSettings.stockFilePath);

							// 重新载入我的自选
							app.stockList.clearGroups();
							app.stockList.fromXml(AppSettings.stockFilePath);
							app.stockList.resetSelection();
							Page1Activity.refreshTitle();

							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									UiUtils.showToast(QuotesEyeActivity.this, getString(R.string.cloud_restore_successfully), Toast.LENGTH_SHORT);
								}
							});
						}
						catch (Exception e)
						{
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									UiUtils.showDialogWithTitle(QuotesEyeActivity.this,
											getString(R.string.app_name),
											getString(R.string.cannot_restore_backup_file),
											getString(R.string.dialog_ok));
								}
							});
						}
					}
				}.start();
			}
		});

		Button loginBtn = parent.findViewById(R.id.login_btn);
		loginBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismissPopup();
				Intent intent = new Intent(QuotesEyeActivity.this, LoginActivity.class);
				startActivityForResult(intent, 2);
			}
		});
	}

	/**
	 * Teardown shared by all exit paths. It resets the app (saving settings, writing the backup
	 * archive, stopping the service), unregisters the receiver, and optionally drops the wake lock
	 * and kills the process. The flag makes a second call return early, so the receiver is never
	 * unregistered twice, which would throw.
	 */
	public void exitApp(boolean terminate, boolean shutdownService)
	{
		if (exiting)
		{
			return;
		}

		app.resetApp();

		exiting = true;
		unregisterReceiver(screenReceiver);
		if (shutdownService)
		{
			releaseWakeLock();
		}

		Log.d("MainWnd", "Call ExitMainActivity()");
		if (terminate)
		{
			android.os.Process.killProcess(android.os.Process.myPid());
		}

	}

	/**
	 * Hands the package at AppSettings.apkPath to the system installer through an ACTION_VIEW
	 * intent; the update service calls this once a download completes.
	 */
	public void installApk()
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(AppSettings.apkPath)), "application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * Screen on and off broadcasts are received but ignored; only the alert action changes state.
	 */
	private class ScreenReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_SCREEN_OFF))
			{
			}
			else if (action.equals(Intent.ACTION_SCREEN_ON))
			{
			}
			else if (action.equals("android.intent.action.QEALERTOR_RECEIVER"))
			{
				alertPending = true;
			}
		}
	}
}
