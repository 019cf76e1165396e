/*
 * Runs as a single test that launches the app, can tap an item by its shown label, then prints the
 * view tree of the window and of the drawer and saves a screenshot. Native graphics mode and the
 * fixed screen qualifiers give the screenshot real pixels at a set size.
 */
package com.lorlazo.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: `mvn -B test -Dtest=LaunchApp`. Launches the app against the stand-in servers, prints
 * what the screen shows and saves a picture of it to target/app-screenshot.png. With
 * `-Dlaunch.tap=LABEL` it then taps the shown item with that label, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

	@Test
	public void start() throws Exception {
		ActivityController<MainActivity> controller = AppHost.launch();
		AppHost.settle();
		android.view.View decor = controller.get().getWindow().getDecorView();
		// With no launch.tap property, or an empty one, the tap step is skipped.
		String label = System.getProperty("launch.tap");
		if (label != null && !label.isEmpty()) {
			android.view.View item = AppHost.findText(decor, label);
			// The view found may be a label inside a clickable row, so the walk climbs parents
			// until one is clickable; reaching a parent that is not a View ends with null.
			while (item != null && !item.isClickable())
				item = item.getParent() instanceof android.view.View ? (android.view.View) item.getParent() : null;
			if (item == null)
				throw new AssertionError("nothing shown to tap: " + label);
			item.performClick();
			// Settling after the tap makes the printed tree and the screenshot show the screen the
			// tap led to.
			AppHost.settle();
		}
		System.out.println("=== The app's screen ===");
		System.out.println(AppHost.viewTree(decor));
		System.out.println("=== The drawer ===");
		System.out.println(AppHost.viewTree(controller.get().findViewById(R.id.container_leftDrawer)));
		System.out.println("Screenshot: " + AppHost.screenshot(decor, "app-screenshot.png").getAbsolutePath());
	}
}
