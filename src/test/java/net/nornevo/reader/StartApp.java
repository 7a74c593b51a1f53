/*
 * Launches the app in Robolectric the way a launcher would and records what it shows. It resolves
 * the launcher activity from the package manager, builds it with an explicit intent, runs the main
 * looper for about three seconds, prints every shown non-empty text depth-first, and renders the
 * window into a 480 by 800 PNG. The comic server runs on port 8443 for the whole test and is
 * stopped at the end.
 */
package net.nornevo.reader;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import comicserver.ComicServer;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: with the comic server stand-in running, does the host's part for the launcher
 * activity that the manifest declares (creates it, runs its event loop for a few seconds), then
 * prints the texts on screen and saves a picture of it to target/start.png.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		ComicServer server = ComicServer.start(8443);
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Takes the first activity in this package that matches ACTION_MAIN with
		// CATEGORY_LAUNCHER; a manifest without one makes get(0) throw.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		Class<? extends Activity> cls = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		// setClassName makes the intent explicit for the resolved class; setup() takes the
		// activity through create, start, resume and visible.
		Activity activity = Robolectric.buildActivity(cls, main.setClassName(launcher.activityInfo.packageName, cls.getName())).setup().get();
		// 150 rounds of draining the main looper with 20 ms sleeps give about 3 s of real time for
		// network and database work to reach the screen.
		for (int i = 0; i < 150; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		View root = activity.getWindow().getDecorView();
		System.out.println("On screen (" + cls.getSimpleName() + "):");
		printTexts(root);
		// The view tree is measured and laid out at exactly 480 by 800 pixels so that it fills the
		// bitmap below.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory; try-with-resources closes the file even
		// when compress() fails.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: target/start.png");
		server.stop();
	}

	private static void printTexts(View view) {
		// isShown() is false when the view or any ancestor is hidden, so a hidden subtree is
		// skipped as a whole.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
