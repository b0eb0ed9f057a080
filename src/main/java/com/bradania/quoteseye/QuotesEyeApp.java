/*
 * Holds app-wide state shared by the main activity and the update service: the stock list, its
 * alert notifier, the status notification, the current activity and the service instance. onCreate
 * loads settings and the saved stock list, falling back to the backup archive, makes sure at least
 * one group exists and starts monitoring. attachActivity later binds the main screen and starts
 * the service. resetApp is the counterpart on exit, saving settings, writing the backup archive
 * and stopping the service.
 */
package com.bradania.quoteseye;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;

import alerts.StockMonitor;
import alerts.StockList;

import app.io.QuoteSource;

import app.util.CrashHandler;
import app.util.ZipUtils;

import telrotia.ui.NotificationHelper;
import telrotia.ui.UiUtils;

import java.util.ArrayList;

public class QuotesEyeApp extends Application implements CrashHandler.CrashReporter
{
	private CrashHandler crashHandler = null;
	public StockList stockList;
	public NotificationHelper statusNotification;
	/**
	 * Set by attachActivity; the crash callback, the update service and the popup exit button cast
	 * it to QuotesEyeActivity.
	 */
	public Activity currentActivity;
	public QuotesEyeService service;
	public AlertNotifier alertNotifier;
	/**
	 * Set when the quit-tip notification is shown and cleared by the main activity's onResume.
	 */
	public boolean pendingExit = false;

	/**
	 * Re-reads paths and settings, un-suspends the stock list and resets its selection, then
	 * starts the service.
	 */
	public void attachActivity(Activity activityInstance)
	{
		currentActivity = activityInstance;
		AppSettings.initPaths(this);
		AppSettings.loadSettings(this);
		stockList.setSuspended(false);
		stockList.resetSelection();
		toggleService(true);
	}

	/**
	 * Cancelling the matching PendingIntent first leaves at most one alarm pending. Unless cancel
	 * is true, a one-shot wake-up alarm then starts the service 15000 ms later; a call at time T
	 * fires at T plus 15 seconds.
	 */
	public void scheduleService(boolean cancel)
	{
		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(this, QuotesEyeService.class);
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
		am.cancel(pi);

		if (!cancel)
		{
			long quickFirstTime = System.currentTimeMillis() + 15000;
			am.set(AlarmManager.RTC_WAKEUP, quickFirstTime, pi);
		}
	}

	public void refreshQuotes(boolean refreshAlarms)
	{
		AppSettings.loadSettings(this);
		if (refreshAlarms)
		{
			// The same poll time is passed for both refresh arguments.
			stockList.setRefreshSettings(AppSettings.pollTime, AppSettings.pollTime);
			alertNotifier.setFlags(AppSettings.alarmUseSound, AppSettings.alarmUseVibrate);
		}
	}

	public void toggleService(boolean onoff)
	{
		if (onoff)
		{
			Log.d("QuotesEyeApp", "QuotesEyeService Start");
			startService(new Intent(this, QuotesEyeService.class));
		}
		else
		{
			stopService(new Intent(this, QuotesEyeService.class));
			Log.d("QuotesEyeApp", "QuotesEyeService Stop");
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		AppSettings.initPaths(this);
		AppSettings.loadSettings(this);

		crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext(), true);
		crashHandler.callback = this;

		statusNotification = new NotificationHelper(this, R.string.app_name, R.drawable.quote_eye_alert);
		statusNotification.setIntent(new Intent(this, DestoryNotification.class));
		QuoteSource.dataDir = AppSettings.dataDir;

		stockList = new StockList(AppSettings.pollTime, AppSettings.pollTime);
		// If the stock file can't be loaded, the backup archive is unpacked and, when that
		// succeeds, the file is read again.
		if (!stockList.fromXml(AppSettings.stockFilePath))
		{
			// 加载失败或者文件不存在,尝试还原我的自选
			Log.w("QuotesEyeApp", "load my stock faild");
			String result = backupOrRestore(false);
			if (null != result)
			{
				stockList.fromXml(AppSettings.stockFilePath);
			}
		}

		// An empty list gets one default group, so monitoring never starts with zero groups.
		if (0 == stockList.getGroupCount())
		{
			QuoteSource quoteSource = QuoteSource.create("");
			StockMonitor newDepot = new StockMonitor(getString(R.string.new_depot), quoteSource, true);
			stockList.addGroup(newDepot);
		}

		alertNotifier = new AlertNotifier(this, statusNotification);
		alertNotifier.setFlags(AppSettings.alarmUseSound, AppSettings.alarmUseVibrate);
		stockList.setAutoRefresh(true);
		stockList.startMonitoring(alertNotifier);
	}

	public void saveMyStock()
	{
		stockList.toXml(AppSettings.stockFilePath);
	}

	/**
	 * Settings are saved and the list suspended before the backup archive is written; the backup
	 * result is ignored.
	 */
	public void resetApp()
	{
		AppSettings.saveSettings(this);
		stockList.setSuspended(true);
		stockList.setLoaded(false);
		backupOrRestore(true);
		toggleService(false);
		statusNotification.cancel();
	}

	public void handleNotificationAction(int action)
	{
		// The flag and notification come first; then Home goes to the desktop and Back moves the
		// task behind others, while any other action code only posts the notification.
		pendingExit = true;
		statusNotification.setDefaults(0);
		statusNotification.getIntent().putExtra("Type", "System");
		statusNotification.getIntent().putExtra("StockCode", "");
		statusNotification.show(getString(R.string.app_name), getString(R.string.on_quit_tips));

		if (KeyEvent.KEYCODE_HOME == action)
		{
			UiUtils.backToDesktop(currentActivity, false);
		}
		else if (KeyEvent.KEYCODE_BACK == action)
		{
			currentActivity.moveTaskToBack(true);
		}
	}

	/**
	 * Backup zips the stock file and depot history into documentsDir, and restore unzips that same
	 * archive into dataDir. Returns the archive path on success and null on any exception.
	 */
	public String backupOrRestore(boolean backup)
	{
		String zipPath = AppSettings.documentsDir + "/quoteseye_data.que";
		if (backup)
		{
			ArrayList<String> srcFileList = new ArrayList<String>();
			srcFileList.add(AppSettings.stockFilePath);
			srcFileList.add(AppSettings.depotHistoryPath);

			try
			{
				ZipUtils.zipFiles(srcFileList, zipPath);
				Log.d("QuotesEyeApp", "Backup file:" + zipPath + " succeed");
			}
			catch (Exception e)
			{
				Log.e("QuotesEyeApp", "Backup file:" + zipPath + " faild");
				return null;
			}
		}
		else
		{
			try
			{
				ZipUtils.unzip(zipPath, AppSettings.dataDir);
				Log.d("QuotesEyeApp", "Restore file:" + zipPath + " succeed");
			}
			catch (Exception e)
			{
				Log.e("QuotesEyeApp", "Restore file:" + zipPath + " faild");
				return null;
			}
		}
		return zipPath;
	}

	public void showWebsiteDialog(Context ctx)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(R.string.website);
		builder.setMessage(R.string.website_welcome);
		builder.setPositiveButton(getString(R.string.dialog_confirm), null);
		builder.setNegativeButton(getString(R.string.dialog_view), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Uri uri = Uri.parse("http://www.stockapp.example");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				// Needed because startActivity here runs on the Application context, which has no
				// task of its own.
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(it);
			}
		});
		builder.show();
	}

	public void sendFeedback(Context ctx)
	{
		Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.feedback_address)));
		ctx.startActivity(Intent.createChooser(it, getString(R.string.email)));
	}

	/**
	 * A crash triggers the exit teardown through the current activity without killing the process.
	 */
	@Override
	public void onCrashReport(String ex)
	{
		((QuotesEyeActivity)currentActivity).exitApp(false, true);
	}
}
