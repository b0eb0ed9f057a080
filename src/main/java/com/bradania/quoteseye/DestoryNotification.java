package com.bradania.quoteseye;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Activity launched from the status notification. It cancels the notification, forwards alert
 * notifications, then closes at once.
 */
public class DestoryNotification extends Activity
{
	public void onCreate(Bundle paramBundle)
	{
		super.onCreate(paramBundle);

		QuotesEyeApp localQuotesEyeApp = (QuotesEyeApp)getApplicationContext();
		if (localQuotesEyeApp != null) {
			localQuotesEyeApp.statusNotification.cancel();
			localQuotesEyeApp.pendingExit = false;
		}
		String str1 = getIntent().getStringExtra("contentTitle");
		String str2 = getIntent().getStringExtra("contentText");
		String str3 = getIntent().getStringExtra("Type");
		String str4 = getIntent().getStringExtra("StockCode");
		Log.d("DestoryNotification1", ("Title=" + str1 + ",Text=" + str2 + ",Type=" + str3 + ",StockCode=" + str4).replace("\n", ""));
		// Only "Alertor" notifications are forwarded. All original extras are re-broadcast
		// unchanged under the alert receiver action.
		if (str3.equals("Alertor")) {
			Intent localIntent = new Intent();
			localIntent.setAction("android.intent.action.QEALERTOR_RECEIVER");
			localIntent.putExtras(getIntent().getExtras());
			sendBroadcast(localIntent);
		}
		finish();
	}
}
