/*
 * Turns alerts into system notifications. deliver logs the message, applies the current sound and
 * vibration flags to the shared NotificationHelper, tags its intent with the alarm's stock code
 * and shows it. A change made with setFlags takes effect on the next deliver.
 */
package com.bradania.quoteseye;

import model.Alarm;

import alerts.AlertManager;

import android.app.Notification;
import android.content.Context;
import android.util.Log;

import telrotia.ui.NotificationHelper;

/**
 * Delivers alerts as system notifications.
 */
public class AlertNotifier extends AlertManager {
	protected Context context = null;
	protected NotificationHelper notifier;
	/**
	 * Sound and vibration are both on until setFlags replaces them.
	 */
	protected int flags = Notification.DEFAULT_SOUND
			| Notification.DEFAULT_VIBRATE;

	public AlertNotifier(Context context, NotificationHelper notifier) {
		this.notifier = notifier;
		this.context = context;
	}
	
	/**
	 * Set notification flags.
	 */
	public void setFlags(boolean useSound, boolean useVibrator) {
	    // Clearing first means a false argument removes that default, and with both false no sound
	    // or vibration is requested.
	    this.flags = 0;
		if (useSound) flags = flags | Notification.DEFAULT_SOUND;
		if (useVibrator) flags = flags | Notification.DEFAULT_VIBRATE;
	}
	
	@Override
	public void deliver(String title, String message, int roundNo, Alarm alarm) {
	    Log.d("Alertor", message);
		//Set notify properties.
		notifier.setDefaults(flags);
		notifier.getIntent().putExtra("Type", "Alertor");
		notifier.getIntent().putExtra("StockCode", alarm.code);
		notifier.showWithTicker(
				this.context.getString(R.string.dlg_alert_title), 
				title, message);
	}

	@Override
	public void onActiveChanged(boolean active) {
		//Nothing to do here.
	}
}
