/*
 * Test classes extend this to share setup. mountStorage() runs before each test so external
 * storage reads as mounted, and clearSingletons() afterwards nulls the app's static instances by
 * reflection and zeroes GetEpisodeList.mFaultNum. server() starts one ComicServer lazily for every
 * test in the JVM until stopServer() is called. waitFor() and pull() drive the main looper and
 * touch events for UI tests.
 */
package net.nornevo.reader;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import comicserver.ComicServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.nornevo.reader.db.ComicDBHelper;
import net.nornevo.reader.download.GetEpisodeList;
import net.nornevo.reader.utils.ComicSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Base of the app's tests: each test runs like a fresh process of the app (Robolectric keeps the
 * static fields of app classes between tests, so the singletons and the download fault count are
 * cleared after each one).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * Static, so it is shared across test classes in the same JVM, and a server started by one
	 * test keeps running for the next.
	 */
	private static ComicServer sServer;

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void clearSingletons() throws Exception {
		// The static fields are nulled by name, so renaming one of them makes every test fail in
		// this method.
		clear(ComicDBHelper.class, "mDB");
		clear(ComicDBHelper.class, "mInstance");
		clear(ComicSettings.class, "instance");
		clear(ImageAgent.class, "instance");
		GetEpisodeList.mFaultNum = 0;
	}

	/** The comic server stand-in, started once on the port that res/raw/config.json names. */
	protected static synchronized ComicServer server() {
		if (sServer == null) {
			sServer = ComicServer.start(8443);
		}
		return sServer;
	}

	/** Stops the comic server stand-in; the next server() starts it again. */
	protected static synchronized void stopServer() {
		if (sServer != null) {
			sServer.stop();
			sServer = null;
		}
	}

	/** Runs the main looper until the condition holds; false if it did not within the time. */
	protected static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		// Uses real wall-clock time, not the paused Robolectric clock, so background threads get
		// the full span.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// Runs every task due on the main looper, so results posted by background work reach
			// the UI before the check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			// The pause gives worker threads real time between checks; the condition is tested
			// about every 20 ms plus idle time.
			Thread.sleep(20);
		}
		return false;
	}

	/** Drags a pull-to-refresh view down from its top, past its header, and lets it go. */
	protected static void pull(View v) {
		// Lets 100 ms of pending main-thread work, such as layout, run before the gesture starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		long t = SystemClock.uptimeMillis();
		// Down at y 10, moves to 60, 70 and 600, then up at 600: a 590-pixel drag at x 100 with 20
		// ms between events.
		float[] ys = { 10, 60, 70, 600, 600 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < ys.length; i++) {
			// Every event shares downTime t, and eventTime grows by 20 ms per step.
			MotionEvent e = MotionEvent.obtain(t, t + i * 20, actions[i], 100, ys[i], 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	private static void clear(Class<?> cls, String name) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		// The null receiver targets the static field.
		field.set(null, null);
	}
}
