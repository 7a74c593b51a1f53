/*
 * Walks the passcode lock through real activities. A menu entry in MainActivity leads to
 * PwdLockActivity, which starts PwdOnActivity, PwdModifyActivity or PwdOffActivity. Once a
 * passcode is stored, MainActivity starts UnLockActivity on launch, on return from the home screen
 * and after a screen-off broadcast. start() turns the last intent an activity fired into the next
 * activity under test. type() fills the passcode field and then runs the main looper for 250 ms,
 * so work the entry posts with a short delay gets to finish. ComicSettings holds the passcode, so
 * the tests check it there as well as in each screen's tips.
 */
package net.nornevo.reader.pwd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Collections;

import net.nornevo.reader.AppTest;
import net.nornevo.reader.R;
import net.nornevo.reader.main.MainActivity;
import net.nornevo.reader.utils.ComicSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;

public class PwdLockTest extends AppTest {

	@Test
	public void passwordSetAsksAtNextStart() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		GridView menu = (GridView) main.findViewById(R.id.fragment_menu_gridView);
		// Position 5 of the menu grid is the settings entry. The item view is built from the
		// adapter so performItemClick has a view to pass. The looper idle lets the page switch
		// finish before lay_setting_pwd is looked up.
		menu.performItemClick(menu.getAdapter().getView(5, null, menu), 5, 5);
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.lay_setting_pwd).performClick();
		// start() must yield PwdLockActivity here, or the cast throws.
		PwdLockActivity lock = (PwdLockActivity) start(main);
		TextView onOff = (TextView) lock.findViewById(R.id.lbl_switch_passcode);
		assertEquals(lock.getString(R.string.turn_passcode_on), onOff.getText().toString());
		onOff.performClick();
		Activity on = start(lock);
		// The first four digits are taken as the new passcode and the tip switches to the re-enter
		// prompt. The second, matching entry saves the passcode and finishes the screen.
		type(on, "1234");
		assertEquals(on.getString(R.string.re_enter_passcode), text(on, R.id.lbl_tips));
		type(on, "1234");
		assertTrue(on.isFinishing());
		assertEquals("1234", ComicSettings.getInstance(main).getLockPwd());

		// A fresh MainActivity sees the stored passcode and starts UnLockActivity at once. A wrong
		// entry keeps that screen open and shows the error tip.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity unlock = start(again);
		assertTrue(unlock instanceof UnLockActivity);
		type(unlock, "4321");
		assertFalse(unlock.isFinishing());
		assertEquals(View.VISIBLE, unlock.findViewById(R.id.lbl_error_tips).getVisibility());
		type(unlock, "1234");
		assertTrue(unlock.isFinishing());
	}

	@Test
	public void passwordIsChangedAndCleared() {
		// The passcode is stored before the screen is built, so the screen opens with the off
		// label and the change entry enabled.
		ComicSettings.getInstance(RuntimeEnvironment.getApplication()).putLockPwd("1234");
		ActivityController<PwdLockActivity> lc = Robolectric.buildActivity(PwdLockActivity.class).setup();
		PwdLockActivity lock = lc.get();
		assertEquals(lock.getString(R.string.turn_passcode_off), text(lock, R.id.lbl_switch_passcode));
		assertTrue(lock.findViewById(R.id.lbl_change_passcode).isEnabled());
		lock.findViewById(R.id.lbl_change_passcode).performClick();
		Activity modify = start(lock);
		assertTrue(modify instanceof PwdModifyActivity);
		assertEquals(lock.getString(R.string.enter_old_pwd), text(modify, R.id.lbl_tips));
		// A wrong old passcode counts as one failed attempt and does not move past the
		// old-passcode step.
		type(modify, "5678");
		assertEquals(lock.getString(R.string.faild_passcode_attempt, 1), text(modify, R.id.lbl_error_tips));
		type(modify, "1234");
		assertEquals(lock.getString(R.string.enter_new_pwd), text(modify, R.id.lbl_tips));
		type(modify, "5678");
		assertEquals(lock.getString(R.string.re_enter_new_pwd), text(modify, R.id.lbl_tips));
		// A confirmation that doesn't match shows the mismatch tip and leaves the stored passcode
		// at 1234. Two further entries of 5678 then finish the screen and store it.
		type(modify, "0000");
		assertEquals(lock.getString(R.string.passcodes_not_match_tip), text(modify, R.id.lbl_error_tips));
		assertEquals("1234", ComicSettings.getInstance(modify).getLockPwd());
		type(modify, "5678");
		type(modify, "5678");
		assertTrue(modify.isFinishing());
		assertEquals("5678", ComicSettings.getInstance(modify).getLockPwd());

		lock.findViewById(R.id.lbl_switch_passcode).performClick();
		Activity off = start(lock);
		assertTrue(off instanceof PwdOffActivity);
		// Turning the lock off asks for the current passcode, now 5678, so the old 1234 counts as
		// a failed attempt. Success stores an empty string, which the lock screen shows as the off
		// state.
		type(off, "1234");
		assertFalse(off.isFinishing());
		assertEquals(lock.getString(R.string.faild_passcode_attempt, 1), text(off, R.id.lbl_error_tips));
		type(off, "5678");
		assertTrue(off.isFinishing());
		assertEquals("", ComicSettings.getInstance(off).getLockPwd());
		// Pausing and resuming makes PwdLockActivity read the setting again. Without that, its
		// labels would still show the state from setup.
		lc.pause().resume();
		assertEquals(lock.getString(R.string.turn_passcode_on), text(lock, R.id.lbl_switch_passcode));
		assertFalse(lock.findViewById(R.id.lbl_change_passcode).isEnabled());
	}

	@Test
	public void mismatchedNewPasswordIsNotSet() {
		PwdOnActivity on = Robolectric.buildActivity(PwdOnActivity.class).setup().get();
		// No passcode is stored yet. A second entry that differs goes back to the first step,
		// showing the mismatch error and the enter prompt, and nothing is saved.
		type(on, "1234");
		type(on, "4321");
		assertEquals(View.VISIBLE, on.findViewById(R.id.lbl_error_tips).getVisibility());
		assertEquals(on.getString(R.string.passcodes_not_match_tip), text(on, R.id.lbl_error_tips));
		assertEquals(on.getString(R.string.enter_passcode), text(on, R.id.lbl_tips));
		assertFalse(on.isFinishing());
		assertEquals("", ComicSettings.getInstance(on).getLockPwd());
	}

	@Test
	public void unlockBlocksBackAndKeepsTheLockAfterTwentyOneFailures() {
		ComicSettings.getInstance(RuntimeEnvironment.getApplication()).putLockPwd("1234");
		UnLockActivity unlock = Robolectric.buildActivity(UnLockActivity.class).setup().get();
		// Back is ignored, so the lock cannot be dismissed without the passcode.
		unlock.onBackPressed();
		assertFalse(unlock.isFinishing());
		// Twenty wrong entries. The error tip carries the running count, which reaches 20 here.
		for (int i = 1; i <= 20; i++) {
			type(unlock, "9999");
		}
		assertEquals(unlock.getString(R.string.faild_passcode_attempt, 20), text(unlock, R.id.lbl_error_tips));
		assertFalse(unlock.isFinishing());
		// A 21st failure neither closes the screen nor clears the stored passcode, and the right
		// passcode still unlocks.
		type(unlock, "9999");
		assertFalse(unlock.isFinishing());
		assertEquals("1234", ComicSettings.getInstance(unlock).getLockPwd());
		type(unlock, "1234");
		assertTrue(unlock.isFinishing());
	}

	@Test
	public void returnFromBackgroundOrScreenOffAsksAgain() {
		ComicSettings.getInstance(RuntimeEnvironment.getApplication()).putLockPwd("1234");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		type(start(main), "1234");
		// A plain stop and restart with no launcher task recorded must not ask again. The earlier
		// unlock intent was already consumed by start(), so null means nothing new was started.
		controller.pause().stop().restart().start().resume();
		assertNull(shadowOf(main).getNextStartedActivity());

		// The running-task list reports a launcher on top while the activity stops, which the app
		// reads as a move to the background. The list is emptied before the restart, so only the
		// stop sees it.
		RunningTaskInfo home = new RunningTaskInfo();
		home.topActivity = new ComponentName("com.android.launcher", "Home");
		ShadowActivityManager am = shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE));
		am.setTasks(Collections.singletonList(home));
		controller.pause().stop();
		am.setTasks(Collections.<RunningTaskInfo>emptyList());
		controller.restart().start().resume();
		Activity unlock = start(main);
		assertTrue(unlock instanceof UnLockActivity);
		type(unlock, "1234");
		assertTrue(unlock.isFinishing());

		// The screen-off broadcast is delivered when the looper idles. After it, a bare pause and
		// resume asks for the passcode again, even without a stop.
		main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		controller.pause().resume();
		assertTrue(start(main) instanceof UnLockActivity);
	}

	static Activity start(Activity from) {
		// If the activity started nothing, this is null and getComponent throws
		// NullPointerException.
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// Passes the intent itself, so the new activity sees its extras, and runs it through
			// setup to the resumed state.
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static void type(Activity a, String pwd) {
		((EditText) a.findViewById(R.id.txt_pwd)).setText(pwd);
		// Runs 250 ms of the looper's fake clock, not real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
