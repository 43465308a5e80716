package com.pelvavex.android.onlineexamination.kaoyan;

import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowPackageManager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import examserver.ExamServer;

/** Tests that run the app against the exam server's replacement, started afresh for each test. */
@RunWith(ServerTest.Runner.class)
public abstract class ServerTest {
	/**
	 * Shared by every test of a class and replaced after each one; a test that starts its own
	 * server must store it here so it gets stopped.
	 */
	static ExamServer server;

	/** Robolectric's runner with Apache HttpClient kept whole: android-all holds a few older classes of it (SSLSocketFactory
	 * among them) that break its https calls, so the app's client comes from its own jar alone. Every Robolectric class of the
	 * suite runs on it: Robolectric tells its sandboxes apart without the packages left out, so a class on the plain runner,
	 * run first, would hand this runner a sandbox that holds android-all's HttpClient classes. */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http.").build();
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		server = new ExamServer().start();
	}

	/** Opens screens only as the manifest declares them, as a device does, whose browser and launcher take web pages and home. */
	@Before
	public void enforceManifest() throws Exception {
		// From here on, starting an activity that no declared activity resolves throws instead of
		// passing silently.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		home.addCategory(Intent.CATEGORY_DEFAULT);
		deviceActivity("com.android.browser.BrowserActivity", web);
		deviceActivity("com.android.launcher.Launcher", home);
	}

	static void deviceActivity(String name, IntentFilter filter) throws Exception {
		// The package is the name up to its last dot: "com.android.launcher.Launcher" gives
		// "com.android.launcher".
		ComponentName activity = new ComponentName(name.substring(0, name.lastIndexOf('.')), name);
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// This runs before every test, so the activity is added only if absent.
		packages.addActivityIfNotPresent(activity);
		packages.addIntentFilterForActivity(activity, filter);
	}

	@After
	public void freshServer() throws Exception {
		server.stop();
		// Each test gets a fresh server, so recorded practice, wrong answers and feedback start
		// empty.
		server = new ExamServer().start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Waits until the application holds the session id the server issued and has stored it, as its thread does both;
	 * returns the application. */
	static MyOnlineExamination_Application sessionIdArrived() throws Exception {
		final MyOnlineExamination_Application app = MyOnlineExamination_Application.getInstance();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The thread sets the field and the preference separately, so both are required.
				return app.getSidNoMD5() != null && app.getSharedPreferences("online", Context.MODE_PRIVATE).getString("sid", null) != null;
			}
		});
		return app;
	}

	/** Runs the main looper until the condition holds, as the device would while the network answers. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// A wall-clock limit of ten seconds, because the server answers on real threads.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			// The check follows the idle, so a condition met during the final idle still passes
			// after the deadline.
			if (condition.call()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			// Gives the network threads time to post their results before the next idle.
			Thread.sleep(20);
		}
	}
}
