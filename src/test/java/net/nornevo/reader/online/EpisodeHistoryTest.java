/*
 * Tests, under Robolectric, how online episode lists remember reading. Reversing a list is stored
 * per comic id and resource id. Reading a page saves history, which marks the list row and enables
 * the details read button. The reader's own episode list hands a chosen episode back as an
 * activity result. Each test goes from comic details through the site list into the online episode
 * list, then builds Reader activities from the intents those screens would start. The helpers at
 * the bottom inflate rows through the adapters' getView, so they need no layout or scrolling.
 */
package net.nornevo.reader.online;

import static net.nornevo.reader.online.DetailFlowTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import net.nornevo.reader.AppTest;
import net.nornevo.reader.OnlineEpListActivity;
import net.nornevo.reader.R;
import net.nornevo.reader.comicdetail.NetBookInfoActivity;
import net.nornevo.reader.comicviewer.activities.EpisodeListActivity;
import net.nornevo.reader.comicviewer.activities.Reader;
import net.nornevo.reader.db.TableAntiOrder;
import net.nornevo.reader.db.TableHistoryBook;
import net.nornevo.reader.model.Episode;
import net.nornevo.reader.model.HistoryComic;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The episode lists' rules: order reversal, last-read mark, continue reading, switching episodes. */
public class EpisodeHistoryTest extends AppTest {

	/**
	 * Reversal is keyed by comic "1001" and the resource opened from site row 1, expected to be
	 * 10012. The second isReverse check proves the other resource, 10011, keeps its normal order.
	 */
	@Test
	public void reverseIsStoredPerResourceAndFlipsBack() throws Exception {
		NetBookInfoActivity d = openDetails("港湾灯火");
		showSites(d);
		OnlineEpListActivity e = openSite(d, 1);
		ListView eps = episodes(e, 3);
		e.findViewById(R.id.btn_reverse).performClick();
		// Episode rows start at position 1, not 0. With three episodes the adapter holds five
		// rows, so positions 1 to 3 are the episodes.
		assertEquals("第3话", epName(eps, 1));
		assertEquals("第1话", epName(eps, 3));
		assertTrue(TableAntiOrder.isReverse(e, "1001", 10012));
		assertFalse(TableAntiOrder.isReverse(e, "1001", 10011));
		// a tap still opens the episode shown on that row
		assertEquals(100123, ((Episode) episodeIntent(e, 1).getSerializableExtra("episode")).id);
		// The second click both restores the display order and clears the stored flag, so the
		// toggle is persisted both ways.
		e.findViewById(R.id.btn_reverse).performClick();
		assertEquals("第1话", epName(eps, 1));
		assertFalse(TableAntiOrder.isReverse(e, "1001", 10012));
	}

	@Test
	public void readingMarksTheEpisodeAndContinuesWhereItStopped() throws Exception {
		ActivityController<NetBookInfoActivity> dc = details("港湾灯火");
		NetBookInfoActivity d = dc.get();
		// Before any history exists for the comic, the continue button stays INVISIBLE rather than
		// GONE.
		assertEquals(View.INVISIBLE, d.findViewById(R.id.btn_read).getVisibility());
		showSites(d);
		OnlineEpListActivity e = openSite(d, 0);
		ListView eps = episodes(e, 3);
		// The Reader is built from the same intent the list would start for row 2, the second
		// episode of resource 10011.
		ActivityController<Reader> rc = Robolectric.buildActivity(Reader.class, episodeIntent(e, 2)).setup();
		Reader r = rc.get();
		assertTrue(waitFor(() -> shown(r) != null, 5000));
		// Pager items and page indexes differ, so displayOf finds the pager item whose corrected
		// index is page 1.
		r.mViewPager.setCurrentItem(displayOf(r, 1));
		// History is expected only after the reader pauses. The wait then polls the table until
		// pageIndex is 1.
		rc.pause();
		assertTrue(waitFor(() -> {
			HistoryComic h = TableHistoryBook.queryByEpisodeId(d, 100112);
			return h != null && h.pageIndex == 1;
		}, 5000));

		// the list marks the last-read episode and reopens it at its page
		assertTrue(waitFor(() -> tip(eps, 2) == View.VISIBLE && tip(eps, 1) == View.GONE, 5000));
		// Row 2's intent now carries the saved pageIndex 1, so opening from the list resumes on
		// that page.
		assertEquals(1, ((Episode) episodeIntent(e, 2).getSerializableExtra("episode")).pageIndex);

		// details offer to continue, and continue on that page
		dc.pause().resume();
		assertEquals(View.VISIBLE, d.findViewById(R.id.btn_read).getVisibility());
		d.findViewById(R.id.btn_read).performClick();
		Intent intent = shadowOf(d).getNextStartedActivity();
		Episode ep = (Episode) intent.getSerializableExtra("episode");
		assertEquals(100112, ep.id);
		assertEquals(10011, ep.resId);
		assertEquals("1001", ep.comicId);
		Reader again = Robolectric.buildActivity(Reader.class, intent).setup().get();
		assertTrue(waitFor(() -> shown(again) != null, 5000));
		// Mapping the reopened pager's current item back gives page 1. This shows the reader
		// starts at the saved page and not at page 0.
		assertEquals(1, again.mControler.getCorrectIndex(again.mViewPager.getCurrentItem()));
	}

	@Test
	public void readerEpisodeListSwitchesEpisode() throws Exception {
		NetBookInfoActivity d = openDetails("港湾灯火");
		showSites(d);
		OnlineEpListActivity e = openSite(d, 0);
		episodes(e, 3);
		Reader r = openEpisode(e, 2);
		assertTrue(waitFor(() -> shown(r) != null, 5000));
		// The started intent serves twice: it builds the EpisodeListActivity, and it is the
		// request intent handed back in receiveResult.
		r.intentToEpisodeList();
		Intent intent = shadowOf(r).getNextStartedActivity();
		assertEquals(EpisodeListActivity.class.getName(), intent.getComponent().getClassName());
		EpisodeListActivity list = Robolectric.buildActivity(EpisodeListActivity.class, intent).setup().get();
		// The list view is reached by walking the content view for its first ListView.
		ListView lv = find((ViewGroup) list.findViewById(android.R.id.content));
		assertEquals(3, lv.getAdapter().getCount());
		// Here positions are zero based with no extra rows, so the episode being read (row 2
		// online) is index 1. It is drawn opaque red, the others opaque white.
		assertEquals(0xFFFF0000, row(lv, 1).getCurrentTextColor());
		assertEquals(0xFFFFFFFF, row(lv, 0).getCurrentTextColor());
		// Picking index 0 chooses the first episode. The list must finish with RESULT_OK and put
		// that episode in the result.
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		assertTrue(list.isFinishing());
		Intent result = shadowOf(list).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		assertEquals("1001", ((Episode) result.getSerializableExtra("episode")).comicId);
		// The result reaches the reader as if from its own request. The reader then switches
		// mEpisode to 100111 and loads pages whose first URL contains "/100111/".
		shadowOf(r).receiveResult(intent, Activity.RESULT_OK, result);
		assertEquals(100111, r.mEpisode.id);
		assertTrue(waitFor(() -> shown(r) != null && r.mSlideInfo.mUrls.get(0).contains("/100111/"), 5000));
	}

	/**
	 * Linear scan over the mTotalCount pager items, returning the first whose corrected index
	 * equals page. If none maps, it throws AssertionError, which fails the calling test.
	 */
	static int displayOf(Reader r, int page) {
		for (int i = 0; i < r.mControler.mTotalCount; i++) {
			if (r.mControler.getCorrectIndex(i) == page) {
				return i;
			}
		}
		throw new AssertionError("no page " + page);
	}

	/**
	 * A fresh row is inflated with no convert view, so the history_tip visibility reflects the
	 * adapter's data now.
	 */
	static int tip(ListView eps, int pos) {
		return eps.getAdapter().getView(pos, null, eps).findViewById(R.id.history_tip).getVisibility();
	}

	/**
	 * Assumes the row is a ViewGroup whose first child is the TextView; any other layout throws
	 * ClassCastException.
	 */
	static TextView row(ListView lv, int pos) {
		return (TextView) ((ViewGroup) lv.getAdapter().getView(pos, null, lv)).getChildAt(0);
	}

	/**
	 * Depth-first search returning the first ListView found, or null when the tree holds none.
	 */
	static ListView find(ViewGroup g) {
		for (int i = 0; i < g.getChildCount(); i++) {
			View v = g.getChildAt(i);
			if (v instanceof ListView) {
				return (ListView) v;
			}
			// A subtree that yields a ListView is searched a second time to return that same view.
			if (v instanceof ViewGroup && find((ViewGroup) v) != null) {
				return find((ViewGroup) v);
			}
		}
		return null;
	}
}
