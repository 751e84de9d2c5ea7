// Stand-in for the app runtime's keywords, which no registry serves.
package anywheresoftware.b4a.keywords;

import anywheresoftware.b4a.BA;

import java.io.UnsupportedEncodingException;

public class Common {
	public static final boolean True = true;
	public static final boolean False = false;

	public static void Log(String message) {
		BA.LogInfo(message);
	}

	public static String BytesToString(byte[] data, int offset, int length, String charset)
			throws UnsupportedEncodingException {
		return new String(data, offset, length, charset);
	}
}
