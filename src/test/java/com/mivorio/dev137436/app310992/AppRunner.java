/*
 * A Robolectric test used as the app's entry point. It starts AppHost, builds the chosen activity
 * and pumps for a set time. It then prints the texts shown and saves a screenshot. Native graphics
 * mode makes the draw produce real pixels.
 */
package com.mivorio.dev137436.app310992;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start command (see README): launches the launcher, or the screen named by
 * -Dscreen=ClassName, with the stub server standing in for outside hosts, prints the texts on
 * screen and saves target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {
	@Test
	public void run() throws Exception {
		AppHost.start();
		// Takes a simple class name in this package, so -Dscreen=HomeActivity gives the launcher
		// explicitly. An empty value also gives the launcher. A class that is not an Activity
		// fails in asSubclass.
		String screen = System.getProperty("screen", "");
		Class<? extends Activity> cls = screen.isEmpty() ? HomeActivity.class
				: Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, new Intent()).setup().get();
		// -Dseconds sets how long to pump, 2 by default. -Dseconds=5 gives at most about 100
		// rounds of pump followed by a 50 ms sleep.
		long end = System.currentTimeMillis() + Long.getLong("seconds", 2) * 1000;
		while (System.currentTimeMillis() < end) {
			AppHost.pump();
			Thread.sleep(50);
		}
		System.out.println("== " + cls.getSimpleName() + " ==");
		for (String text : AppHost.texts(activity)) {
			System.out.println(text);
		}
		AppHost.screenshot(activity, new File("target/screenshot.png"));
	}
}
