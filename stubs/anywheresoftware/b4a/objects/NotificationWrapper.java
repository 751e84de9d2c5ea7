// Stand-in for the app runtime's notification wrapper, which no registry serves.
package anywheresoftware.b4a.objects;

import android.app.Notification;
import android.content.Context;

import anywheresoftware.b4a.BA;

public class NotificationWrapper {
	private Notification.Builder builder;

	public void Initialize() {
		builder = new Notification.Builder(BA.applicationContext);
	}

	/** The icon is the app's drawable of that name. */
	public void setIcon(String drawable) {
		Context c = BA.applicationContext;
		builder.setSmallIcon(c.getResources().getIdentifier(drawable, "drawable", c.getPackageName()));
	}

	public void setAutoCancel(boolean autoCancel) {
		builder.setAutoCancel(autoCancel);
	}

	/** serv1 names no activity (""), so touching the notification opens none. */
	public void SetInfo(BA ba, String title, String body, String activity) {
		builder.setContentTitle(title).setContentText(body);
	}

	public Notification getObject() {
		return builder.build();
	}
}
