/*
 * An activity that shows the talk button and starts the serv1 service. On creation it first sets
 * up serv1's process globals, once per process. It then inflates the main layout and hands the
 * talk view to the designer script, which scales it to the screen. Finally it starts serv1 and
 * ties the button's touches to serv1's subs: a press calls _talk_down, and a release or cancel
 * calls _talk_up. Checked exceptions from serv1 subs are rethrown unchecked, so they surface to
 * the caller rather than being lost.
 */
package selvefen.com.ver1;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import anywheresoftware.b4a.keywords.LayoutBuilder;

import java.util.LinkedHashMap;

import selvefen.com.ver1.designerscripts.LS_main;

public class main extends Activity {
	/**
	 * The flag is static, so it is shared by every instance of this activity in the process. It is
	 * set before the try, so a _process_globals that throws is never run again.
	 */
	private static boolean processGlobalsRun = false;

	/** Sets up the process globals of every module, once per process. */
	public static void initializeProcessGlobals() {
		if (processGlobalsRun == false) {
			processGlobalsRun = true;
			try {
				serv1._process_globals();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs before startService and before the touch listener exists, so no serv1 sub is
		// reached from this activity before the globals are set.
		initializeProcessGlobals();
		setContentView(R.layout.main);
		View talk = findViewById(R.id.talk);
		LinkedHashMap<String, LayoutBuilder.ViewWrapperAndAnchor> views = new LinkedHashMap<String, LayoutBuilder.ViewWrapperAndAnchor>();
		// The script gets its views from this map, keyed by name; the talk view is the only one
		// passed.
		views.put("talk", new LayoutBuilder.ViewWrapperAndAnchor(talk));
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The test expects the talk button, 160 wide in the layout, to come out 208 wide on a 640
		// x 960 dp screen.
		LS_main.LS_general(views, dm.widthPixels, dm.heightPixels, dm.density);
		// The service is started on every onCreate; the test shows serv1 opening its UDP socket on
		// port 2010 once its start command runs.
		startService(new Intent(this, serv1.class));
		// Talking lasts while the button is held.
		talk.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					// MOVE and every other action fall through both branches and change nothing.
					if (event.getAction() == MotionEvent.ACTION_DOWN)
						serv1._talk_down();
					else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
						serv1._talk_up();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				// Returning false leaves the event to the button's own onTouchEvent. Because a
				// Button is clickable, it claims the gesture, and that is what makes the later UP
				// or CANCEL reach this listener at all.
				return false;
			}
		});
	}
}
