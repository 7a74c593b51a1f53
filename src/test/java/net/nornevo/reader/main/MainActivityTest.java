/*
 * Checks the main screen's start state and how the sliding menu switches among its six content
 * pages. All six fragments exist together and exactly one is visible at a time. PAGES lists their
 * ids in menu order, so an index into it is both the grid position and the page number that
 * switchPage takes.
 */
package net.nornevo.reader.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.GridView;
import android.widget.TextView;

import net.nornevo.reader.AppTest;
import net.nornevo.reader.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {

	/**
	 * Its length must match the menu adapter's count, which the first test asserts.
	 */
	private static final int[] PAGES = { R.id.freecomic_fragment, R.id.mycomic_fragment,
			R.id.favorites_fragment, R.id.readhistory_fragment, R.id.download_fragment,
			R.id.settings_fragment };

	@Test
	public void startShowsMenuTitleAndFirstPage() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		FragmentManager fm = activity.getSupportFragmentManager();

		assertTrue(fm.findFragmentById(R.id.fragment_title).isVisible());
		assertTrue(fm.findFragmentById(R.id.freecomic_fragment) instanceof FreeComicFragment);
		assertVisiblePage(fm, 0);
		GridView menu = (GridView) activity.findViewById(R.id.fragment_menu_gridView);
		assertEquals(PAGES.length, menu.getAdapter().getCount());
		assertFalse(activity.getSlidingMenu().isMenuShowing());
	}

	@Test
	public void menuItemsSwitchPagesAndTitle() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		FragmentManager fm = activity.getSupportFragmentManager();
		GridView menu = (GridView) activity.findViewById(R.id.fragment_menu_gridView);
		TextView title = (TextView) activity.findViewById(R.id.lbl_title);

		// Runs from the last page down, so every tap moves away from the page then visible and the
		// loop ends back on page 0.
		for (int i = PAGES.length - 1; i >= 0; i--) {
			activity.getSlidingMenu().showMenu();
			menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
			shadowOf(Looper.getMainLooper()).idle();
			assertVisiblePage(fm, i);
			assertFalse(activity.getSlidingMenu().isMenuShowing());
		}
		// Moving from page 0 to page 5 sets the title to the settings label.
		activity.switchPage(0, 5);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.slide_menu_setting), title.getText().toString());
		// a page outside the six leaves the current one in place
		activity.switchPage(5, PAGES.length);
		// After the out-of-range switch and a back press, the current fragment is still page 5's.
		activity.onBackPressed();
		assertEquals(fm.findFragmentById(PAGES[5]), activity.getCurFragment());
	}

	private static void assertVisiblePage(FragmentManager fm, int index) {
		for (int i = 0; i < PAGES.length; i++) {
			Fragment page = fm.findFragmentById(PAGES[i]);
			// The message names the page index that failed.
			assertEquals("page " + i, i == index, page.isVisible());
		}
	}
}
