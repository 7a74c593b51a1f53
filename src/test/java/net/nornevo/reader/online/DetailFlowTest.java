/*
 * Follows the online path a user takes: the free-comics grid, a comic's details, its site list, an
 * episode list, and then the reader or the web reader, all fed by the server that startFromGrid
 * brings up. The package-visible helpers at the end chain these steps. Each one taps something,
 * pops the intent the current activity started and builds the next activity from it, so they must
 * run in that order, each on the activity the step before returned. Episode lists carry a header
 * and a footer row, so positions there count from 1 and counts are n + 2.
 */
package net.nornevo.reader.online;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import net.nornevo.reader.AppTest;
import net.nornevo.reader.OnlineEpListActivity;
import net.nornevo.reader.R;
import net.nornevo.reader.comicdetail.NetBookInfoActivity;
import net.nornevo.reader.comicviewer.activities.Reader;
import net.nornevo.reader.comicviewer.activities.ReaderWebViewActivity;
import net.nornevo.reader.comicviewer.view.ComicViewerChildViewPager;
import net.nornevo.reader.comicviewer.view.ComicViewerViewPager;
import net.nornevo.reader.db.TableFavorite;
import net.nornevo.reader.main.FavoritesFragment;
import net.nornevo.reader.main.MainActivity;
import net.nornevo.reader.model.Episode;
import net.nornevo.reader.ui.CircleProgressBar;
import net.nornevo.reader.utils.ComicSettings;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import uk.co.senab.photoview.PhotoView;

/** Free comics grid -> details -> episodes -> reader, as a user goes through them. */
public class DetailFlowTest extends AppTest {

	@Test
	public void gridOpensDetailsEpisodesAndReaderPages() throws Exception {
		NetBookInfoActivity d = openDetails("港湾灯火");
		RecyclerView rec = (RecyclerView) d.findViewById(R.id.activity_net_book_info_recyclerview_recommend);
		// Details load after setup; the recommendation list is awaited until it holds four
		// entries.
		assertTrue(waitFor(() -> rec.getAdapter() != null && rec.getAdapter().getItemCount() == 4, 5000));
		assertEquals("欧米娜", text(d, R.id.txt_author));
		assertTrue(text(d, R.id.txt_net_comic_detail).contains("渡船领航员"));

		ListView sites = showSites(d);
		View row = sites.getAdapter().getView(0, null, sites);
		// Row 0 of the sites is the first site, with its latest episode.
		assertEquals("北书架", ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertEquals("第3话", ((TextView) row.findViewById(R.id.last_update)).getText().toString());
		OnlineEpListActivity e = openSite(d, 0);
		// Three episodes plus the header and footer rows, 5 in all.
		ListView eps = episodes(e, 3);
		assertEquals("港湾灯火", text(e, R.id.lbl_title));
		assertEquals("第1话", epName(eps, 1));
		// The count text comes from the txt_page_count format with 3 pages.
		assertEquals(e.getString(R.string.txt_page_count, 3), ((TextView) eps.getAdapter().getView(1, null, eps).findViewById(R.id.count)).getText().toString());

		Reader r = openEpisode(e, 1);
		assertEquals("港湾灯火_第1话", text(r, R.id.activity_reader_topbar_tv_title));
		// The first page arrives later; shown gives null until it does.
		assertTrue(waitFor(() -> shown(r) != null, 5000));
		// The reader sends a Referer naming the episode's site on the server's actual port.
		assertEquals("https://localhost:" + server().getPort() + "/site/1/", r.mSlideInfo.mHeader.get("Referer"));
		// The decoded page is 600 by 900.
		assertEquals(600, shown(r).getWidth());
		assertEquals(900, shown(r).getHeight());

		// Read in landscape, a page's ring completes when the page arrives.
		ComicSettings.getInstance(e).setScreenMode(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// The screen mode is set before the reader is built, so it starts in landscape.
		Reader land = openEpisode(e, 2);
		assertTrue(land.isLandscape());
		// The ring's progress is private, so it is read by reflection; 100 marks a fully loaded
		// page.
		Field progress = CircleProgressBar.class.getDeclaredField("mProgress");
		progress.setAccessible(true);
		assertTrue(waitFor(() -> {
			try {
				// The strip is built once the episode's pages are known.
				return land.mLandScape.mAdapter != null && progress.getInt(((ViewGroup) land.mLandScape.mAdapter.mLayoutList.get(0).getChildAt(1)).getChildAt(1)) == 100;
			} catch (IllegalAccessException x) {
				throw new AssertionError(x);
			}
		}, 5000));
	}

	@Test
	public void pullRefreshesDetailsAndEpisodesFromTheServer() throws Exception {
		NetBookInfoActivity d = openDetails("港湾灯火");
		ListView sites = showSites(d);
		PullToRefreshScrollView page = (PullToRefreshScrollView) d.findViewById(R.id.pull_refresh_scrollview);
		pull(page);
		// Refreshing starts on the pull and is then awaited until it ends.
		assertTrue(page.isRefreshing());
		assertTrue(waitFor(() -> !page.isRefreshing(), 5000));
		// The refreshed details still list three sites and the same author.
		assertEquals(3, sites.getAdapter().getCount());
		assertEquals("欧米娜", text(d, R.id.txt_author));

		OnlineEpListActivity e = openSite(d, 0);
		ListView eps = episodes(e, 3);
		PullToRefreshListView list = (PullToRefreshListView) e.findViewById(R.id.ep_list);
		pull(list);
		assertTrue(list.isRefreshing());
		assertTrue(waitFor(() -> !list.isRefreshing(), 5000));
		// Still 5 rows, three episodes plus header and footer, so the refresh replaces the
		// episodes rather than adding to them.
		assertEquals(5, eps.getAdapter().getCount());
		assertEquals("第1话", epName(eps, 1));
	}

	@Test
	public void favouriteButtonAddsAndRemovesTheComic() throws Exception {
		// The details page is built from the intent the grid tap started.
		ActivityController<NetBookInfoActivity> c = Robolectric.buildActivity(NetBookInfoActivity.class,
				shadowOf(startFromGrid("发条花园")).getNextStartedActivity()).setup();
		NetBookInfoActivity d = c.get();
		assertEquals(d.getString(R.string.favourite), text(d, R.id.btn_add_favorite));
		d.findViewById(R.id.btn_add_favorite).performClick();
		assertEquals(d.getString(R.string.favourited), text(d, R.id.btn_add_favorite));
		// Status 1 for id 1002 marks the favourite, and ACTION_FAVORITE_CHANGED must have gone
		// out.
		assertEquals(1, TableFavorite.queryStatusById(d, "1002"));
		assertTrue(shadowOf(d.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> FavoritesFragment.ACTION_FAVORITE_CHANGED.equals(i.getAction())));
		// kept when the page comes back
		c.pause().resume();
		assertEquals(d.getString(R.string.favourited), text(d, R.id.btn_add_favorite));
		d.findViewById(R.id.btn_add_favorite).performClick();
		assertEquals(d.getString(R.string.favourite), text(d, R.id.btn_add_favorite));
		// After the second tap the status is anything but 1.
		assertNotEquals(1, TableFavorite.queryStatusById(d, "1002"));
	}

	@Test
	public void recommendationOpensItsOwnDetails() throws Exception {
		NetBookInfoActivity d = openDetails("港湾灯火");
		RecyclerView rec = (RecyclerView) d.findViewById(R.id.activity_net_book_info_recyclerview_recommend);
		assertTrue(waitFor(() -> rec.getAdapter() != null && rec.getAdapter().getItemCount() == 4, 5000));
		// Position 0 is created and bound by hand, which gives its text without laying out the
		// recycler.
		RecyclerView.ViewHolder h = rec.getAdapter().createViewHolder(rec, 0);
		rec.getAdapter().bindViewHolder(h, 0);
		// same genre first: 风暴骑手 is the other adventure (冒险)
		assertEquals("风暴骑手", ((TextView) h.itemView.findViewById(R.id.book_info)).getText().toString());
		h.itemView.performClick();
		// The next details page is built from the intent the tap started.
		NetBookInfoActivity other = Robolectric.buildActivity(NetBookInfoActivity.class, shadowOf(d).getNextStartedActivity()).setup().get();
		assertTrue(waitFor(() -> text(other, R.id.txt_net_comic_detail).contains("信使"), 5000));
		assertEquals("风暴骑手", text(other, R.id.txt_name));
	}

	@Test
	public void leavingDetailsLeavesTheLoadedCoverToTheSharedImageLoader() throws Exception {
		ActivityController<NetBookInfoActivity> c = details("港湾灯火");
		ImageView cover = (ImageView) c.get().findViewById(R.id.img_cover);
		// The cover is awaited until the shared loader has set it as a bitmap.
		assertTrue(waitFor(() -> cover.getDrawable() instanceof BitmapDrawable, 5000));
		Bitmap loaded = ((BitmapDrawable) cover.getDrawable()).getBitmap();
		c.pause().stop().destroy();
		// Destroying the activity must not recycle the bitmap it showed.
		assertFalse(loaded.isRecycled());
	}

	@Test
	public void webSourceChaptersOpenInTheWebReader() throws Exception {
		NetBookInfoActivity d = openDetails("灯笼社");
		ListView sites = showSites(d);
		assertEquals(3, sites.getAdapter().getCount());
		OnlineEpListActivity e = openSite(d, 1);
		// This site's episode list hides its top section.
		assertEquals(View.GONE, e.findViewById(R.id.top_lay).getVisibility());
		// Four chapters, in rows 1 to 4, with the header at row 0.
		ListView eps = episodes(e, 4);
		assertEquals("第1章", epName(eps, 1));
		assertEquals("番外1", epName(eps, 4));

		// A chapter of this site starts ReaderWebViewActivity instead of the reader.
		eps.performItemClick(eps.getAdapter().getView(1, null, eps), 1, 0);
		Intent intent = shadowOf(e).getNextStartedActivity();
		ReaderWebViewActivity w = Robolectric.buildActivity(ReaderWebViewActivity.class, intent).setup().get();
		assertEquals("灯笼社", text(w, R.id.lbl_title));
		String url = shadowOf((WebView) w.findViewById(R.id.activity_reader_webview_webview)).getLastLoadedUrl();
		// The tail of the URL carries the chapter's parameters.
		assertTrue(url, url.endsWith("&id=10062&frd=1&kind=zc"));

		eps.performItemClick(eps.getAdapter().getView(4, null, eps), 4, 0);
		w = Robolectric.buildActivity(ReaderWebViewActivity.class, shadowOf(e).getNextStartedActivity()).setup().get();
		url = shadowOf((WebView) w.findViewById(R.id.activity_reader_webview_webview)).getLastLoadedUrl();
		// The extra at row 4 ends with different frd and kind values than row 1.
		assertTrue(url, url.endsWith("&id=10062&frd=-1&kind=fc"));
	}

	// --- steps shared with the other tests of this package ---

	static MainActivity startFromGrid(String name) throws Exception {
		// server() runs before the activity, so the grid's first load reaches it.
		server();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		GridView grid = ((PullToRefreshGridView) main.findViewById(R.id.fragment_free_comic_pull_grid_view)).getRefreshableView();
		// At least six comics must load within five seconds.
		assertTrue(waitFor(() -> grid.getAdapter().getCount() >= 6, 5000));
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View cell = grid.getAdapter().getView(i, null, grid);
			// Cells without a book_info view are skipped by the null check.
			TextView t = (TextView) cell.findViewById(R.id.book_info);
			if (t != null && name.equals(t.getText().toString())) {
				// Taps the first cell whose title matches; the started intent stays on main for
				// the caller to pop.
				grid.performItemClick(cell, i, 0);
				return main;
			}
		}
		// No cell had the name.
		throw new AssertionError(name + " not in the grid");
	}

	static NetBookInfoActivity openDetails(String name) throws Exception {
		// Drops the controller; details is for callers that need lifecycle calls.
		return details(name).get();
	}

	static ActivityController<NetBookInfoActivity> details(String name) throws Exception {
		MainActivity main = startFromGrid(name);
		// Pops the intent the grid tap started.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(NetBookInfoActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<NetBookInfoActivity> c = Robolectric.buildActivity(NetBookInfoActivity.class, intent).setup();
		NetBookInfoActivity d = c.get();
		assertEquals(name, text(d, R.id.txt_name));
		ListView sites = (ListView) d.findViewById(R.id.site_list);
		// Returns only once the site list has more than one row.
		assertTrue(waitFor(() -> sites.getAdapter() != null && sites.getAdapter().getCount() > 1, 5000));
		return c;
	}

	static ListView showSites(NetBookInfoActivity d) {
		// Tapping the site-list title swaps the detail section for the list.
		d.findViewById(R.id.txt_title_site_list).performClick();
		ListView sites = (ListView) d.findViewById(R.id.site_list);
		assertEquals(View.VISIBLE, sites.getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.lay_comic_detail).getVisibility());
		return sites;
	}

	static OnlineEpListActivity openSite(NetBookInfoActivity d, int pos) {
		ListView sites = (ListView) d.findViewById(R.id.site_list);
		// pos is the adapter position in the site list.
		sites.performItemClick(sites.getAdapter().getView(pos, null, sites), pos, 0);
		Intent intent = shadowOf(d).getNextStartedActivity();
		assertEquals(OnlineEpListActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(OnlineEpListActivity.class, intent).setup().get();
	}

	/** The episode list once it holds n rows (its first row is the pull header). */
	static ListView episodes(OnlineEpListActivity e, int n) throws Exception {
		ListView eps = ((PullToRefreshListView) e.findViewById(R.id.ep_list)).getRefreshableView();
		// with the pull-to-refresh header and footer rows
		assertTrue(waitFor(() -> eps.getAdapter() != null && eps.getAdapter().getCount() == n + 2, 5000));
		return eps;
	}

	static Reader openEpisode(OnlineEpListActivity e, int pos) {
		// Builds and sets up the reader with the intent from tapping row pos.
		return Robolectric.buildActivity(Reader.class, episodeIntent(e, pos)).setup().get();
	}

	/** What a tap on the episode row at pos starts. */
	static Intent episodeIntent(OnlineEpListActivity e, int pos) {
		ListView eps = ((PullToRefreshListView) e.findViewById(R.id.ep_list)).getRefreshableView();
		eps.performItemClick(eps.getAdapter().getView(pos, null, eps), pos, 0);
		Intent intent = shadowOf(e).getNextStartedActivity();
		assertEquals(Reader.class.getName(), intent.getComponent().getClassName());
		// The intent must carry the tapped row's episode, matched by id.
		assertEquals(((Episode) eps.getAdapter().getItem(pos)).id, ((Episode) intent.getSerializableExtra("episode")).id);
		return intent;
	}

	static String epName(ListView eps, int pos) {
		// pos counts the header row, so 1 is the first episode.
		return ((TextView) eps.getAdapter().getView(pos, null, eps).findViewById(R.id.name)).getText().toString();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static Bitmap shown(Reader r) {
		// Takes the outer pager's current page; when that page is a nested pager, its own current
		// page is taken instead.
		ComicViewerViewPager.ComicViewerAdapter a = (ComicViewerViewPager.ComicViewerAdapter) r.mViewPager.getAdapter();
		View v = a == null ? null : a.getItem(r.mViewPager.getCurrentItem());
		if (v instanceof ComicViewerChildViewPager) {
			ComicViewerChildViewPager c = (ComicViewerChildViewPager) v;
			v = c.getAdapter() == null ? null : ((ComicViewerChildViewPager.ComicViewerAdapter) c.getAdapter()).getItem(c.getCurrentItem());
		}
		// Only a PhotoView holding a bitmap counts; anything else, including a missing adapter,
		// gives null, so callers can poll.
		if (v instanceof PhotoView && ((PhotoView) v).getDrawable() instanceof BitmapDrawable) {
			return ((BitmapDrawable) ((PhotoView) v).getDrawable()).getBitmap();
		}
		return null;
	}
}
