// Stand-in for the app runtime's event hub, which no registry serves: it finds each module's subs by
// name and raises events on them.
package anywheresoftware.b4a;

import android.app.Service;
import android.content.Context;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;

public class BA {
	public static Context applicationContext;
	public HashMap<String, Method> htSubs = new HashMap<String, Method>();
	public Service service;
	public Exception lastException;
	private boolean paused;

	public BA(Context context, Object unused, BA parent, String packageName, String className) {
		applicationContext = context.getApplicationContext();
	}

	/** Maps each sub _name of the module to the key name. */
	public void loadHtSubs(Class<?> module) {
		for (Method m : module.getDeclaredMethods()) {
			if (m.getName().startsWith("_"))
				htSubs.put(m.getName().substring(1), m);
		}
	}

	public Object raiseEvent(Object sender, String event, Object... params) {
		return raiseEvent2(sender, false, event, false, params);
	}

	public Object raiseEvent2(Object sender, boolean allowDuringPause, String event, boolean throwErrorIfMissingSub,
			Object... params) {
		if (paused && !allowDuringPause)
			return null;
		Method sub = htSubs.get(event.toLowerCase(Locale.ROOT));
		if (sub == null) {
			if (throwErrorIfMissingSub)
				throw new RuntimeException("Sub " + event + " was not found.");
			return null;
		}
		try {
			return sub.invoke(null, params);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	public void setActivityPaused(boolean value) {
		paused = value;
	}

	/** No debugger shell runs here. */
	public static boolean isShellModeRuntimeCheck(BA ba) {
		return false;
	}

	public static void LogInfo(String message) {
		Log.i("B4A", message);
	}

	public void setLastException(Exception e) {
		lastException = e;
		Log.w("B4A", e);
	}

	public static String NumberToString(int value) {
		return String.valueOf(value);
	}
}
