/*
 * Runs the python city server as a child process on a working copy of the server folder, so a test
 * can read and rewrite the data file and read the request log in the state file. start() must come
 * first in each test: it replaces any earlier server and clears the framework's static fields.
 * startApp() then drives the launcher until the main menu intent appears. The click, open and
 * waitFor helpers build on Robolectric's activity shadows and the main looper.
 */
package com.zalvolin.szlakpiastowski;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.dratarel.cityguide.models.JsonDataImporter;
import com.dratarel.cityguide.utils.CommonHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Test support: runs the city server replacement (stubs/server) on 127.0.0.1:443, which the test
 * JVM reaches as cityguide-server.example (hosts file and trust store set in the pom), on a copy
 * of the city data file that a test may change; resets the framework's static state between tests.
 */
public final class CityServer {
	/**
	 * Working copy under target, rebuilt by every start(); DATA and STATE live inside it.
	 */
	public static final File DIR = new File("target/city-server");
	public static final File DATA = new File(DIR, "city_data.json");
	public static final File STATE = new File(DIR, "state.json");
	/**
	 * The running server, or null; start() and stop() share the class lock that guards it.
	 */
	private static Process process;

	/**
	 * A fresh server on the original data, a device with free space and a clean framework.
	 */
	public static synchronized void start() throws Exception {
		stop();
		copy(new File("stubs/server"), DIR);
		// The copy only adds and overwrites files, so a state file left by an earlier run has to
		// be removed here.
		STATE.delete();
		process = new ProcessBuilder("python3", "stubs/server/city_server.py", "--data", DATA.getPath(), "--state", STATE.getPath(),
				"--cert", "target/server.crt", "--key", "target/server.key", "--host", System.getProperty("city.server.ip", "127.0.0.1")).redirectErrorStream(true).start();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		// The first output line must be exactly "ready". Stderr is merged into that stream, so a
		// start-up error becomes the exception message, and a server that exits at once gives null
		// here.
		String line = reader.readLine();
		if (!"ready".equals(line)) {
			throw new IllegalStateException("city server: " + line);
		}
		Runtime.getRuntime().addShutdownHook(new Thread(CityServer::stop));
		// Registers free space for the data directory with Robolectric's StatFs shadow, for code
		// that checks room before writing.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
		// Static fields outlive a test in the same JVM, so the cached objects of the helper and
		// the importer are cleared before the launcher runs again.
		resetStatics(CommonHelper.class);
		resetStatics(JsonDataImporter.class);
	}

	/**
	 * Starts the app as its user does (the launcher, first start) and returns the intent of the
	 * main menu it opens, once the import and the update are done.
	 */
	public static Intent startApp() throws Exception {
		final SzlakPiastowskiActivity launcher = Robolectric.buildActivity(SzlakPiastowskiActivity.class).setup().get();
		// The launcher starts the menu only after its import and update, so waiting for its next
		// started activity also waits for that work.
		Intent menu = waitFor(() -> shadowOf(launcher).getNextStartedActivity());
		// the launcher's update thread still stores the update date and the language after opening the menu
		joinThreads();
		return menu;
	}

	/**
	 * How many requests the server has had for the path.
	 */
	public static int requests(String path) throws Exception {
		// Each entry of the state's requests array is one request; the whole path string must
		// match.
		JSONArray requests = state().getJSONArray("requests");
		int count = 0;
		for (int i = 0; i < requests.length(); i++) {
			if (requests.getJSONObject(i).getString("path").equals(path)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Waits for the app's worker threads to end.
	 */
	public static void joinThreads() throws InterruptedException {
		// Unnamed Java threads get default names starting with "Thread-". This joins each of them
		// for up to 30 s and returns even if one is still running.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("Thread-")) {
				thread.join(30000);
			}
		}
	}

	/**
	 * The main menu that the launcher opens on the app's first start.
	 */
	public static MainMenuActivity startMenu() throws Exception {
		return Robolectric.buildActivity(MainMenuActivity.class, startApp()).setup().get();
	}

	/**
	 * Clicks the view that shows the label, as its user does, and returns the intent it starts.
	 */
	public static Intent click(Activity activity, String label) {
		ArrayList<View> found = new ArrayList<View>();
		// findViewsWithText matches any text that contains the label, ignoring case, so the loop
		// keeps exact matches only. Every exact match is clicked.
		activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		for (View view : found) {
			if (((TextView) view).getText().toString().equals(label)) {
				view.performClick();
			}
		}
		// Null when no click started an activity; a test uses this to check a button that does
		// nothing.
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Clicks the view that shows the label and builds the screen it starts.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Activity from, String label) throws Exception {
		Intent intent = click(from, label);
		// The class is loaded by the name in the intent's component, so the click must have
		// started an explicit intent.
		return (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
	}

	public static synchronized void stop() {
		if (process != null) {
			process.destroy();
			try {
				process.waitFor();
			} catch (InterruptedException e) {
			}
			process = null;
		}
	}

	public static JSONObject data() throws Exception {
		// Reads the working copy the server answers from. writeData replaces it, so later requests
		// see the change.
		return new JSONObject(new String(Files.readAllBytes(DATA.toPath()), "UTF-8"));
	}

	public static void writeData(JSONObject data) throws Exception {
		Files.write(DATA.toPath(), data.toString().getBytes("UTF-8"));
	}

	public static JSONObject state() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(STATE.toPath()), "UTF-8"));
	}

	/**
	 * Runs the main looper until the condition holds (worker threads post to it), or fails after
	 * 30 s.
	 */
	public static <T> T waitFor(Callable<T> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.shadowMainLooper().idle();
			T result = condition.call();
			// Boolean.FALSE counts as "not yet", so a condition may return a Boolean or any
			// non-null result.
			if (result != null && !Boolean.FALSE.equals(result)) {
				return result;
			}
			// Each pass idles the main looper before checking, so callbacks posted by worker
			// threads have run first.
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	private static void resetStatics(Class<?> type) throws Exception {
		for (Field field : type.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && !field.getType().isPrimitive()
					&& !field.getType().isEnum() && !field.getType().isArray() && field.getType() != String.class) {
				field.setAccessible(true);
				field.set(null, null);
			}
		}
		if (type == JsonDataImporter.class) {
			// Clears these two by name, on top of the loop, so the importer's SERVER_URL and
			// cityUUID from one test do not carry into the next.
			for (String name : new String[] { "SERVER_URL", "cityUUID" }) {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				field.set(null, null);
			}
		}
	}

	/**
	 * Recursive copy of a file tree. Existing files are replaced, and extra files already in the
	 * target stay.
	 */
	private static void copy(File from, File to) throws Exception {
		if (from.isDirectory()) {
			to.mkdirs();
			for (File child : from.listFiles()) {
				copy(child, new File(to, child.getName()));
			}
		} else {
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
