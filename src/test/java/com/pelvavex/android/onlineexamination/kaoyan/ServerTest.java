package com.pelvavex.android.onlineexamination.kaoyan;

import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Looper;

import examserver.ExamServer;

/** Tests that run the app against the exam server's replacement, started afresh for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
	static ExamServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new ExamServer().start();
	}

	@After
	public void freshServer() throws Exception {
		server.stop();
		server = new ExamServer().start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds, as the device would while the network answers. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}
}
