/*
 * Tests the free-comic grid shown on MainActivity against the test server. It covers a first page
 * of 30 comics, a second page on reaching the end, refresh by pull, cached content with the server
 * stopped, and a first-page fragment that asks for a host before fetching. StoreTest.FirstPage is
 * a shadow whose static sName picks the first-page fragment. Helpers count only OnlineComic items
 * because the adapter also holds an ad cell. They fake scrolling by calling the grid's registered
 * scroll listener directly.
 */
package net.nornevo.reader.online;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.time.Duration;

import net.nornevo.reader.AppTest;
import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.main.GoogleFreeComicFragment;
import net.nornevo.reader.main.MainActivity;
import net.nornevo.reader.model.OnlineComic;
import net.nornevo.reader.net.HttpUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The free comics grid, the first page at start: pages, pull to refresh, no server. */
public class GridTest extends AppTest {

	@After
	public void defaultFirstPage() {
		// sName is static and outlives a test, so it is reset after every test; otherwise the next
		// MainActivity would get the wrong first page.
		StoreTest.FirstPage.sName = null;
	}

	@Test
	public void gridListsLatestComicsLoadsSecondPageAndRefreshes() throws Exception {
		server();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		GridView grid = grid(main);
		// Comics are counted rather than adapter rows because the ad cell adds a row holding no
		// comic.
		assertTrue(waitFor(() -> comics(grid) == 30, 5000));
		assertEquals(main.getString(R.string.title_last_update), ((TextView) main.findViewById(R.id.lbl_title)).getText().toString());
		assertEquals("港湾灯火", name(grid, 0));

		scrollToEnd(grid);
		// the second page, less its adult-rated comic
		assertTrue(waitFor(() -> comics(grid) == 35, 5000));
		assertEquals("往期第29期", name(grid, grid.getAdapter().getCount() - 1));
		// The load-more footer is hidden again once the second page has arrived.
		assertEquals(View.GONE, main.findViewById(R.id.fragment_free_comic_load_more).getVisibility());

		pull(main);
		// A refresh replaces the grid with page one, so the count falls back to 30 instead of
		// growing.
		assertTrue(waitFor(() -> comics(grid) == 30, 5000));
		// after a refresh the second page comes again, not a page after the last one seen
		scrollToEnd(grid);
		assertTrue(waitFor(() -> comics(grid) == 35, 5000));
	}

	@Test
	public void endReachedBeforeTheFirstPageArrivesAddsOnlyTheNextPage() throws Exception {
		server();
		GridView first = grid(Robolectric.buildActivity(MainActivity.class).setup().get());
		assertTrue(waitFor(() -> comics(first) == 30, 5000));
		// the next start shows the cached page; the user reaches its end before page 1 comes again
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
		GridView grid = grid(c.get());
		// Scroll arguments (27, 3, 30) put the last visible cell at 29 of 30, so the end is
		// reached. The idle state then asks for the next page while the activity is only created.
		shadowOf(grid).getOnScrollListener().onScroll(grid, 27, 3, 30);
		shadowOf(grid).getOnScrollListener().onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The lifecycle finishes only after the scroll, so the end-of-list request and the
		// page-one request are both in flight.
		c.start().postCreate(null).resume().visible();
		// The wait's result is ignored; it only lets the pending responses arrive.
		waitFor(() -> false, 1500);
		// At most 35 means page one plus one next page. Fetching two pages beyond the first would
		// exceed it. The count is the failure message.
		assertTrue(String.valueOf(comics(grid)), comics(grid) <= 35);
	}

	@Test
	public void leavingBeforeTheFirstPageArrives() throws Exception {
		server();
		// No assertion: the test passes if a response landing after destroy throws nothing.
		Robolectric.buildActivity(MainActivity.class).create().destroy();
		// page 1 arrives after the screen is gone
		waitFor(() -> false, 1500);
	}

	@Test
	public void withoutServerGridKeepsCachedPageAndSaysConnectionFailed() throws Exception {
		server();
		// The first run caches page one, which the run after stopServer must show at once.
		GridView first = grid(Robolectric.buildActivity(MainActivity.class).setup().get());
		assertTrue(waitFor(() -> comics(first) == 30, 5000));
		stopServer();
		try {
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			GridView grid = grid(main);
			assertEquals(30, comics(grid));
			String fail = main.getString(R.string.prompt_connect_fail);
			assertTrue(waitFor(() -> fail.equals(ShadowToast.getTextOfLatestToast()), 5000));
			// Clearing the toast record makes the next wait see a new toast and not the earlier
			// one.
			ShadowToast.reset();
			pull(main);
			assertTrue(waitFor(() -> fail.equals(ShadowToast.getTextOfLatestToast()), 5000));
			assertEquals(30, comics(grid));
			// the refresh ended, so another pull refreshes again
			ShadowToast.reset();
			pull(main);
			assertTrue(waitFor(() -> fail.equals(ShadowToast.getTextOfLatestToast()), 5000));
		} finally {
			// Restarting in finally keeps the server up for later tests even when an assertion
			// fails.
			server();
		}
	}

	@Test
	@Config(shadows = StoreTest.FirstPage.class)
	public void googleFirstPageAsksForTheServerFirst() throws Exception {
		server();
		// The shadow reads sName, so it is set before the activity is built.
		StoreTest.FirstPage.sName = GoogleFreeComicFragment.class.getName();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.freecomic_fragment) instanceof GoogleFreeComicFragment);
		GridView grid = grid(main);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(main.getString(R.string.googlefree_title),
				((TextView) dialog.findViewById(R.id.textView_title_mydialog)).getText().toString());
		waitFor(() -> false, 500);
		// Nothing may be fetched while the host dialog is open, so after 500 ms the grid is still
		// empty.
		assertEquals(0, comics(grid));

		((EditText) dialog.findViewById(R.id.textView_delete_message)).setText("localhost");
		// Confirming with "localhost" typed closes the dialog, loads 30 comics and stores
		// HttpUtils.getHostName() as the host_name setting.
		dialog.findViewById(R.id.delete_dailog_ok).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(waitFor(() -> comics(grid) == 30, 5000));
		assertEquals(HttpUtils.getHostName(), ComicKongApp.getApp().getString("host_name", null));

		// cancelled: nothing is asked of the server, the cached page stays
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The cancel path keeps the cached 30 comics and fetches nothing.
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_dailog_cancel).performClick();
		assertEquals(30, comics(grid(again)));
	}

	static GridView grid(MainActivity main) {
		// The pull-to-refresh widget wraps the real GridView, which getRefreshableView returns.
		return ((PullToRefreshGridView) main.findViewById(R.id.fragment_free_comic_pull_grid_view)).getRefreshableView();
	}

	/** Comics in the grid (the ad cell holds none). */
	static int comics(GridView grid) {
		int n = 0;
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			n += grid.getAdapter().getItem(i) instanceof OnlineComic ? 1 : 0;
		}
		return n;
	}

	static String name(GridView grid, int i) {
		return ((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.book_info)).getText().toString();
	}

	/** Scrolls to the last cell and lets the grid come to rest there. */
	static void scrollToEnd(AbsListView grid) {
		// A one second idle lets earlier main-looper work settle before the selection moves.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		grid.setSelection(grid.getAdapter().getCount() - 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Robolectric does not scroll on its own, so the registered listener is told the scroll
		// has come to rest.
		shadowOf(grid).getOnScrollListener().onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Pulls the grid down from its first row. */
	static void pull(MainActivity main) {
		// The pull starts from row 0 so the widget sees the list at its top.
		grid(main).setSelection(0);
		AppTest.pull(main.findViewById(R.id.fragment_free_comic_pull_grid_view));
	}
}
