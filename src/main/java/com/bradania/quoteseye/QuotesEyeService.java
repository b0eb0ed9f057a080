/*
 * Runs the update check in the background: each start with a non-empty apkPath asks UpdateChecker
 * to poll, and its listener callbacks drive the UI on the current activity. A new version brings
 * up a dialog whose download button starts the package download. Progress states then create,
 * update and dismiss one ProgressDialog, and finally hand the file to
 * QuotesEyeActivity.installApk. The dialog field is created at the begin state and reused by later
 * states, so they rely on that order.
 */
package com.bradania.quoteseye;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.IBinder;

import app.util.TextUtils2;
import app.util.UpdateChecker;

import telrotia.ui.UiUtils;

public class QuotesEyeService extends Service implements UpdateChecker.ProgressListener
{
	private QuotesEyeApp app = null;
	private UpdateChecker updater;
	private ProgressDialog pd = null;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		// Publishes the running service on the app object.
		app = (QuotesEyeApp)getApplicationContext();
		app.service = this;
		updater = new UpdateChecker(this, this);
	}

	@Override
	public void onDestroy()
	{
		updater.stopChecking(false);
		stopSelf();
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		if (!TextUtils2.isEmpty(AppSettings.apkPath))
		{
			// 检查程序更新
			updater.startChecking("http://www.stockapp.example/software/update/app_android.xml", 10);
		}
	}

	/**
	 * Any result other than a new version returns 0 untouched; otherwise the prompt is posted to
	 * the current activity's UI thread and NOTIFY_STATE_CANCEL is returned.
	 */
	@Override
	public int onCheckResult(final int result, final UpdateChecker.UpdateInfo info)
	{
		// only a found new version is handled here
		if (NOTIFY_STATE_NEW != result)
		{
			return 0;
		}

		app.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(app.currentActivity);
				builder.setTitle(getString(R.string.app_update));
				builder.setMessage(String.format(getString(R.string.app_update_msg), info.version, info.explain));
				builder.setPositiveButton(getString(R.string.app_download), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						updater.downloadApk(info.netAddress, AppSettings.apkPath);
					}
				});
				// A forced update gets no cancel button, so the only button offered is the
				// download.
				if (!info.forceUpdate)
				{
					builder.setNegativeButton(getString(R.string.dialog_cancel), null);
				}
				builder.show();
			}
		});

		return NOTIFY_STATE_CANCEL;
	}

	@Override
	public int onDownloadProgress(long totalLength, long received, final int state)
	{
		if (DOWNLOAD_STATE_BEGIN == state)
		{
			app.currentActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run() {
					pd = new ProgressDialog(app.currentActivity);
					pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					pd.setTitle(getString(R.string.download_from_indeximon));
					pd.setMessage(getString(R.string.prepare_updating));
					pd.setCancelable(false);
					pd.show();
				}
			});
		}
		else if (DOWNLOAD_STATE_DOWNLOADING == state)
		{
			// sizes in MB: the updater hands the package's length first, then what has arrived
			final float totalMb = totalLength / 1024.0F / 1024.0F;
			final float receivedMb = received / 1024.0F / 1024.0F;
			// Percent comes from the megabyte sizes: 2097152 bytes total and 1048576 received give
			// 2.0 and 1.0 MB, so 50.
			final int percent = (int)((receivedMb / totalMb) * 100);
			final String msg = String.format(getString(R.string.update_downloading), totalMb, receivedMb);

			app.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					pd.setProgress(percent);
					pd.setMessage(msg);
				}
			});
		}
		else if (DOWNLOAD_STATE_ABORT == state)
		{
			app.currentActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run() {
					pd.dismiss();
					UiUtils.showDialogWithTitle(app.currentActivity,
							getString(R.string.app_update),
							getString(R.string.cant_load_apk),
							getString(R.string.dialog_confirm));
				}
			});
		}
		else if (DOWNLOAD_STATE_COMPLETE == state)
		{
			// Completion dismisses the dialog and installs through the current activity, cast to
			// QuotesEyeActivity.
			app.currentActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run() {
					pd.dismiss();
					((QuotesEyeActivity)app.currentActivity).installApk();
				}
			});
		}
		return -1;
	}
}
