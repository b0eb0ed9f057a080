/*
 * Cancels the app's status notification and clears its pending exit flag. If the intent's Type
 * extra is Alertor, it forwards all of the intent's extras in a broadcast with the
 * QEALERTOR_RECEIVER action. It shows no layout and finishes at once.
 */
package com.bradania.quoteseye;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class DestoryNotification extends Activity
{
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		QuotesEyeApp app = (QuotesEyeApp)getApplicationContext();
		if (app != null) {
			app.statusNotification.cancel();
			app.pendingExit = false;
		}
		String title = getIntent().getStringExtra("contentTitle");
		String text = getIntent().getStringExtra("contentText");
		String type = getIntent().getStringExtra("Type");
		String stockCode = getIntent().getStringExtra("StockCode");
		Log.d("DestoryNotification1", ("Title=" + title + ",Text=" + text + ",Type=" + type + ",StockCode=" + stockCode).replace("\n", ""));
		// Any other Type value only cancels the notification and finishes.
		if (type.equals("Alertor")) {
			Intent intent = new Intent();
			intent.setAction("android.intent.action.QEALERTOR_RECEIVER");
			intent.putExtras(getIntent().getExtras());
			sendBroadcast(intent);
		}
		finish();
	}
}
