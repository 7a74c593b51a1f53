/*
 * Tests online search against the test server. On the entry page these are the category list with
 * counts, search history shown on focus, suggestions while typing, history limits and clearing,
 * and Enter or the button starting SearchResultActivity with a "filter" extra. Result pages are
 * covered for matches, paging, no match and connection failure with retry. History rows are
 * inserted directly through TableSearchHistory before the entry page opens. The helpers build
 * result activities from a mode and one extra, and wait for their list adapter.
 */
package net.nornevo.reader.online;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import net.nornevo.reader.AppTest;
import net.nornevo.reader.R;
import net.nornevo.reader.SearchEntryActivity;
import net.nornevo.reader.SearchResultActivity;
import net.nornevo.reader.comicdetail.NetBookInfoActivity;
import net.nornevo.reader.db.TableSearchHistory;
import net.nornevo.reader.main.MainActivity;
import net.nornevo.reader.model.OnlineComic;
import net.nornevo.reader.model.SearchHistory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Online search: the entry page (categories, history, suggestions) and the result list. */
public class SearchTest extends AppTest {

	@Test
	public void searchFromTheGridListsOnlyMatchesAndRecordsTheSearch() throws Exception {
		server();
		// One stored term means focus alone must show exactly that term.
		SearchHistory earlier = new SearchHistory();
		earlier.mSearchName = "港湾";
		earlier.mTimeStamp = "2024-01-01 10:00:00";
		TableSearchHistory.insert(RuntimeEnvironment.getApplication(), earlier);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btn_right).performClick();
		SearchEntryActivity entry = Robolectric.buildActivity(SearchEntryActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		ListView cats = (ListView) entry.findViewById(R.id.cat_list);
		assertTrue(waitFor(() -> cats.getAdapter() != null, 5000));
		// every category but the first (latest updates), with its count
		assertEquals(11, cats.getAdapter().getCount());
		View row = cats.getAdapter().getView(0, null, cats);
		assertEquals("\u672c\u5468\u6392\u884c", ((TextView) row.findViewById(R.id.name)).getText().toString());
		// The count appears as text taken from the category's data.
		assertEquals("36", ((TextView) row.findViewById(R.id.count)).getText().toString());

		AutoCompleteTextView edit = (AutoCompleteTextView) entry.findViewById(R.id.edit_search);
		// the field opens the search history, typing turns it into suggestions
		ListView hints = (ListView) entry.findViewById(R.id.associate_search_list);
		edit.requestFocus();
		assertTrue(waitFor(() -> hints.getAdapter().getCount() == 1 && "港湾".equals(hints.getAdapter().getItem(0)), 5000));
		assertEquals(View.VISIBLE, entry.findViewById(R.id.lay_associate_list).getVisibility());
		// Typing replaces history with suggestions; "米娜" yields the single suggestion "欧米娜".
		edit.setText("米娜");
		assertTrue(waitFor(() -> hints.getAdapter().getCount() == 1 && "欧米娜".equals(hints.getAdapter().getItem(0)), 5000));

		// The button passes the typed text as "filter" and hides the suggestion layout. The term
		// then appears in history, which the test waits for.
		entry.findViewById(R.id.btn_start_search).performClick();
		Intent open = shadowOf(entry).getNextStartedActivity();
		assertEquals("米娜", open.getStringExtra("filter"));
		assertEquals(View.GONE, entry.findViewById(R.id.lay_associate_list).getVisibility());
		assertTrue(waitFor(() -> history(entry).contains("米娜"), 5000));

		SearchResultActivity result = Robolectric.buildActivity(SearchResultActivity.class, open).setup().get();
		ListView lv = list(result);
		assertEquals(result.getString(R.string.title_search_content, "米娜"), StoreTest.text(result, R.id.lbl_title));
		// Exactly two comics match, in this order. Row 0's author is the suggested name, so search
		// also matches authors.
		assertEquals(Arrays.asList("港湾灯火", "静街小馆"), names(lv));
		assertEquals("欧米娜", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.author)).getText().toString());
		// Row 1 opens NetBookInfoActivity with the OnlineComic whose id is "1004".
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 0);
		Intent detail = shadowOf(result).getNextStartedActivity();
		assertEquals(NetBookInfoActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("1004", ((OnlineComic) detail.getSerializableExtra("onlineComic")).id);

		// a category of the entry page lists its comics
		cats.performItemClick(cats.getAdapter().getView(1, null, cats), 1, 0);
		// Category row 1 starts a listing with "冒险" in the "cat" extra.
		assertEquals("冒险", shadowOf(entry).getNextStartedActivity().getStringExtra("cat"));
	}

	@Test
	public void historyShowsTheLatestSixAndIsCleared() throws Exception {
		server();
		// Seven terms with rising timestamps, so term7 is the newest.
		for (int i = 1; i <= 7; i++) {
			SearchHistory h = new SearchHistory();
			h.mSearchName = "term" + i;
			h.mTimeStamp = "2024-01-01 10:00:0" + i;
			TableSearchHistory.insert(RuntimeEnvironment.getApplication(), h);
		}
		SearchEntryActivity entry = Robolectric.buildActivity(SearchEntryActivity.class).setup().get();
		AutoCompleteTextView edit = (AutoCompleteTextView) entry.findViewById(R.id.edit_search);
		ListView hints = (ListView) entry.findViewById(R.id.associate_search_list);
		edit.requestFocus();
		// Only six show, newest first: term7 at 0 down to term2 at 5, with term1 left out. The
		// clear footer is visible.
		assertTrue(waitFor(() -> hints.getAdapter().getCount() == 6, 5000));
		assertEquals("term7", hints.getAdapter().getItem(0));
		assertEquals("term2", hints.getAdapter().getItem(5));
		assertEquals(View.VISIBLE, entry.findViewById(R.id.associate_list_footer).getVisibility());

		// a term searched again moves to the top, without a second row
		hints.performItemClick(hints.getAdapter().getView(5, null, hints), 5, 0);
		assertEquals("term2", shadowOf(entry).getNextStartedActivity().getStringExtra("filter"));
		assertTrue(waitFor(() -> "term2".equals(history(entry).get(0)), 5000));
		assertEquals(6, history(entry).size());

		// the Enter key searches once, on its press
		edit.setText("term3");
		// Down and up are both dispatched, but the null check after shows only one search started.
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals("term3", shadowOf(entry).getNextStartedActivity().getStringExtra("filter"));
		assertNull(shadowOf(entry).getNextStartedActivity());
		edit.setText("");

		// an empty search opens nothing
		entry.findViewById(R.id.btn_start_search).performClick();
		assertEquals(entry.getString(R.string.search_content_empty), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(entry).getNextStartedActivity());

		edit.requestFocus();
		assertTrue(waitFor(() -> hints.getAdapter().getCount() == 6, 5000));
		// The footer clears history. Afterwards querySearchHistory returns null, not an empty
		// list, which is why history maps null to empty.
		entry.findViewById(R.id.associate_list_footer).performClick();
		assertTrue(waitFor(() -> hints.getAdapter().getCount() == 0, 5000));
		assertEquals(View.GONE, entry.findViewById(R.id.associate_list_footer).getVisibility());
		assertNull(TableSearchHistory.querySearchHistory(entry));
	}

	@Test
	public void resultsPageOnAndTellNoMatchOrNoServer() throws Exception {
		server();
		// "zzz" matches nothing, so the tip shows the no-result prompt without a retry button.
		SearchResultActivity none = open(SearchResultActivity.MODE_SEARCH, "filter", "zzz");
		TextView tip = (TextView) none.findViewById(R.id.lbl_tip);
		assertTrue(waitFor(() -> tip.isShown(), 5000));
		assertEquals(none.getString(R.string.prompt_no_search_result), tip.getText().toString());
		assertFalse(none.findViewById(R.id.btn_tip).isShown());

		// this week's ranking runs to a second page; adult-rated comics are left out
		SearchResultActivity weekly = open(SearchResultActivity.MODE_CATEGORIES, "cat", "\u672c\u5468\u6392\u884c");
		ListView lv = list(weekly);
		// The first page holds 29 rows. GridTest.scrollToEnd works here because it takes any
		// AbsListView.
		assertEquals(29, lv.getAdapter().getCount());
		assertEquals("静街小馆", names(lv).get(0));
		GridTest.scrollToEnd(lv);
		assertTrue(waitFor(() -> lv.getAdapter().getCount() == 35, 5000));
		// After paging, the last of 35 rows sits at index 34.
		assertEquals("往期第1期", names(lv).get(34));

		stopServer();
		try {
			SearchResultActivity result = open(SearchResultActivity.MODE_SEARCH, "filter", "米娜");
			TextView failTip = (TextView) result.findViewById(R.id.lbl_tip);
			// The result page and the entry page each show prompt_connect_fail in their tip.
			assertTrue(waitFor(() -> failTip.isShown(), 5000));
			assertEquals(result.getString(R.string.prompt_connect_fail), failTip.getText().toString());
			SearchEntryActivity entry = Robolectric.buildActivity(SearchEntryActivity.class).setup().get();
			TextView entryTip = (TextView) entry.findViewById(R.id.lbl_tip);
			assertTrue(waitFor(() -> entryTip.isShown(), 5000));
			assertEquals(entry.getString(R.string.prompt_connect_fail), entryTip.getText().toString());

			// the server is back: retry
			server();
			// With the server back, each retry button reloads: two results and the tip hidden,
			// then all eleven categories.
			result.findViewById(R.id.btn_tip).performClick();
			assertEquals(2, list(result).getAdapter().getCount());
			assertFalse(failTip.isShown());
			entry.findViewById(R.id.btn_tip).performClick();
			ListView cats = (ListView) entry.findViewById(R.id.cat_list);
			assertTrue(waitFor(() -> cats.getAdapter() != null && cats.getAdapter().getCount() == 11, 5000));
		} finally {
			server();
		}
	}

	/**
	 * Builds a result activity from a mode and one string extra, then runs it through setup.
	 */
	private static SearchResultActivity open(int mode, String key, String value) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SearchResultActivity.class)
				.putExtra("mode", mode).putExtra(key, value);
		return Robolectric.buildActivity(SearchResultActivity.class, i).setup().get();
	}

	/**
	 * Fails the calling test if the adapter is still unset after 5000 ms.
	 */
	private static ListView list(SearchResultActivity a) throws InterruptedException {
		ListView lv = (ListView) a.findViewById(R.id.activity_result_lv_content);
		assertTrue(waitFor(() -> lv.getAdapter() != null, 5000));
		return lv;
	}

	private static ArrayList<String> names(ListView lv) {
		ArrayList<String> names = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Each row is freshly inflated, so names come from adapter data and not from laid-out
			// views.
			names.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.name)).getText().toString());
		}
		return names;
	}

	private static ArrayList<String> history(SearchEntryActivity a) {
		ArrayList<String> h = TableSearchHistory.querySearchHistory(a);
		// A cleared table yields null; an empty list lets callers use contains, get and size
		// directly.
		return h == null ? new ArrayList<String>() : h;
	}
}
