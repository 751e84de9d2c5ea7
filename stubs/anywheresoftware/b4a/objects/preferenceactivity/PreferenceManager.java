// Stand-in for the app runtime's preference manager, which no registry serves.
package anywheresoftware.b4a.objects.preferenceactivity;

import anywheresoftware.b4a.BA;

public class PreferenceManager {
	public String GetString(String key) {
		return android.preference.PreferenceManager.getDefaultSharedPreferences(BA.applicationContext).getString(key, "");
	}
}
