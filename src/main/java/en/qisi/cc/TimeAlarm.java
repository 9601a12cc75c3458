/*
 * Reacts to an alarm broadcast by posting notification id 0, which opens MainActivity when tapped;
 * because the id is fixed, a later alarm replaces the notice rather than adding another.
 */
package en.qisi.cc;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Posts the reminder notification 0, which MainActivity clears when it starts.
 */
public class TimeAlarm extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent main = new Intent(context, MainActivity.class);
		// Request code 0 with no flags, so repeated alarms get the same pending intent to
		// MainActivity.
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, main, 0);
		Notification notification = new Notification.Builder(context)
			.setSmallIcon(R.drawable.infoicon)
			.setContentTitle(context.getString(R.string.app_name))
			.setContentText(context.getString(R.string.tixing))
			.setContentIntent(pIntent)
			.build();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(0, notification);
	}
}
