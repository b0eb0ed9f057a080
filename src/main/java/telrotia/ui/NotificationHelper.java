/*
 * Posts and cancels one status-bar notification under a fixed id, opening a stored intent when
 * tapped. setIntent must come before any show call, because showWithIcon writes the title, text
 * and id into that intent as extras and wraps it in a PendingIntent. One Notification.Builder is
 * reused, and each show posts under the same id, replacing the previous notification.
 */
package telrotia.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class NotificationHelper {

	private int smallIcon;
	private Intent intent;
	private int notifyId;
	Context context;
	private NotificationManager notificationManager;
	private boolean autoCancel;
	private int defaults;
	private int pendingFlags;

	private Notification.Builder builder = null;

	public NotificationHelper(Context context, int notifyId, int smallIcon) {
		this.smallIcon = smallIcon;
		this.notifyId = notifyId;
		this.autoCancel = true;
		// Sound only by default; setDefaults changes this for the next show.
		this.defaults = Notification.DEFAULT_SOUND;
		// With request code 0, every show reuses one PendingIntent and overwrites its extras with
		// the latest ones.
		this.pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
		this.context = context;
		this.builder = new Notification.Builder(context);
		notificationManager = (NotificationManager) this.context
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	public void setIntent(Intent intent){
		this.intent=intent;
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// The target is set to a fixed activity class name in this app's package, so the passed
		// intent keeps its action, data and extras but always opens that class.
		ComponentName c=new ComponentName(context.getPackageName(),"com.bradania.quoteseye.DestoryNotification");
		this.intent.setComponent(c);
		this.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	}

	public Intent getIntent(){
		return intent;
	}
	public void setDefaults(int defaults) {
		this.defaults = defaults;
	}

	public void show(String contentTitle, String contentText) {
		showWithIcon(smallIcon, null, contentTitle, contentText);
	}

	public void showWithTicker(String ticker, String contentTitle,
			String contentText) {
		showWithIcon(smallIcon, ticker, contentTitle, contentText);
	}

	public void showWithIcon(int icon, String ticker, String contentTitle,
			String contentText) {
		intent.putExtra("contentTitle",  contentTitle);
		intent.putExtra("contentText", contentText);
		// The id travels as a string, so the receiving side must parse it back.
		intent.putExtra("notifyId", Integer.toString(notifyId));
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				this.intent, pendingFlags);
		builder.setSmallIcon(icon);
		builder.setDefaults(defaults);
		builder.setTicker(ticker);
		builder.setAutoCancel(true);
		builder.setContentTitle(contentTitle);
		builder.setContentText(contentText);
		builder.setContentIntent(contentIntent);
		// This later call decides the flag, so autoCancel, which the constructor sets to true,
		// overrides the line above.
		builder.setAutoCancel(autoCancel);
		builder.setWhen(System.currentTimeMillis());
		notificationManager.notify(notifyId, builder.build());
	}

	public void cancel() {
		// Removes only the notification with this helper's id.
		notificationManager.cancel(notifyId);
	}

}
