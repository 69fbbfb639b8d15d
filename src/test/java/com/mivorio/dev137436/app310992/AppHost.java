/*
 * Stands in for the Android system during Robolectric tests. start must run first in each test. It
 * resets per-app state, starts the stub server, mounts storage, makes every media source a
 * 60-second clip, and registers the audio and cache services' binders so binding returns them.
 * Started services are only recorded until pump runs them, alternating with main-looper idles, and
 * waitUntil repeats pump until a condition holds. The remaining helpers drive and read the UI:
 * context menus, launcher clicks, on-screen texts and screenshots.
 */
package com.mivorio.dev137436.app310992;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Environment;
import android.os.IBinder;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

/**
 * Does the system's part for the app under Robolectric: runs the services that the app starts,
 * and runs the main looper until what is awaited happens.
 */
final class AppHost {
	/** The services that stay alive between starts, and the app they belong to. */
	private static final Map<Class<?>, Service> live = new HashMap<Class<?>, Service>();
	/**
	 * The application that live belongs to. When Robolectric hands out a different one, the map is
	 * stale.
	 */
	private static Application liveApp;

	private AppHost() {}

	/**
	 * Gets the system ready: outside hosts answered by the stub server, storage mounted, media
	 * playable, and the bound services created so that binding them hands over their binders.
	 */
	static void start() throws IOException {
		forCurrentApp();
		StubServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every data source reports a 60000 ms duration and a 0 ms preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Only intents carrying one of these actions get the binder. Binding with any other action
		// gets none.
		bind(AudioService.class, "audio.action.START", "audio.action.PLAY");
		bind(AudioCacheService.class, "AudioCache.action.START");
	}

	/** Binding the service with these actions hands over its binder. */
	private static void bind(Class<? extends Service> cls, String... actions) {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName component = new ComponentName(app, cls);
		// The binder comes from the same instance that service() gives tests, so the app and the
		// test share one service object.
		IBinder binder = service(cls).onBind(new Intent());
		for (String action : actions) {
			// Robolectric matches the whole intent, so each action needs its own entry. Each gets
			// the package prefix, so "audio.action.PLAY" becomes
			// "com.mivorio.dev137436.app310992.audio.action.PLAY".
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
					new Intent("com.mivorio.dev137436.app310992." + action).setComponent(component), component, binder);
		}
	}

	/**
	 * Each test has an app of its own: the services and the local broadcast manager of the one
	 * before are dropped, as a new process would.
	 */
	private static void forCurrentApp() {
		// Each test gets a new Application object, so an identity comparison detects the switch.
		if (liveApp != RuntimeEnvironment.getApplication()) {
			live.clear();
			liveApp = RuntimeEnvironment.getApplication();
			try {
				// Clears LocalBroadcastManager's singleton by reflection so that the next
				// getInstance builds a manager for the new app. Receivers registered by the
				// previous test then get nothing.
				Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
				instance.setAccessible(true);
				instance.set(null, null);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The running instance of a service, created on first use. */
	@SuppressWarnings("unchecked")
	static <T extends Service> T service(Class<T> cls) {
		forCurrentApp();
		Service service = live.get(cls);
		if (service == null) {
			// create() runs onCreate once. Later calls return the same instance, so its state
			// lasts across starts until the app changes.
			service = Robolectric.buildService(cls).create().get();
			live.put(cls, service);
		}
		return (T) service;
	}

	/** Runs each recorded start of a service, then the main looper; repeated until nothing is left. */
	static void pump() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// At most 20 rounds per call. Each round first idles the main looper so posted work runs,
		// then runs one recorded start. Starts still waiting after 20 rounds stay for the next
		// pump.
		for (int round = 0; round < 20; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = app.getNextStartedService();
			if (intent == null) {
				return;
			}
			runService(intent);
		}
	}

	static void runService(Intent intent) {
		try {
			Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			// An IntentService is built fresh for each intent, and its protected onHandleIntent is
			// called by reflection on this thread, so the work finishes before this method
			// returns.
			if (IntentService.class.isAssignableFrom(cls)) {
				IntentService service = (IntentService) Robolectric.buildService(cls, intent).create().get();
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			} else {
				// Other services reuse the live instance, with flags 0 and start id 1 for every
				// start.
				service(cls).onStartCommand(intent, 0, 1);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Pumps until the condition holds, or fails after ten seconds. */
	static void waitUntil(BooleanSupplier condition) {
		// The deadline is wall-clock time and is checked only after the condition. The 20 ms sleep
		// gives background threads, such as the stub server's, time to move on between pumps.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			pump();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Long-presses a view as Android does: builds its context menu, then picks the item with the
	 * group and id, as the user would (-1 matches any), and returns the menu.
	 */
	static ContextMenu contextMenu(Activity activity, View view, int pickGroup, int pickId) {
		try {
			// The platform's menu builder is not public API, so it is built by reflection. The
			// view's listeners fill it just as a real long press would.
			ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
					.getConstructor(Context.class).newInstance(activity);
			view.createContextMenu(menu);
			for (int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				// Every matching item is selected in turn. With -1 for both group and id, every
				// item is picked.
				if ((pickGroup == -1 || item.getGroupId() == pickGroup) && (pickId == -1 || item.getItemId() == pickId)) {
					activity.onContextItemSelected(item);
				}
			}
			return menu;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Clicks the row of the launcher's list and returns the intent it starts. */
	static Intent launch(int row) {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Expects the launcher's content view to have the ListView as its first child.
		ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		// The row index serves as both position and id.
		list.performItemClick(list.getChildAt(row), row, row);
		return shadowOf(home).getNextStartedActivity();
	}

	/** The texts of the shown TextViews under the view, in layout order. */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// A view that is not VISIBLE is skipped together with its whole subtree. The walk is
		// depth-first, so texts come in view-tree order, and empty texts are left out.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	static List<String> texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	/** Draws the activity's window into a PNG file. */
	static void screenshot(Activity activity, File file) throws IOException {
		View decor = activity.getWindow().getDecorView();
		// Width and height are clamped to at least 1, so a window not yet laid out still gets a
		// valid 1×1 bitmap instead of a zero size, which createBitmap rejects.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// Creates the parent directories first. This needs a file path that has a parent.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
