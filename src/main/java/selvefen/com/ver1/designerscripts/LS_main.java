package selvefen.com.ver1.designerscripts;

import anywheresoftware.b4a.keywords.LayoutBuilder;

import java.util.LinkedHashMap;

public class LS_main
{
	public static void LS_general(LinkedHashMap<String, LayoutBuilder.ViewWrapperAndAnchor> views, int width, int height, float scale) {
		// Must run before scaleAll below, so every view is scaled with this rate.
		LayoutBuilder.setScaleRate(0.3); // Set the scale rate used by the automatic scaling.
		LayoutBuilder.scaleAll(views); // Automatically scale all the views based on the screen size difference compared to the design dimensions.
	}
}
