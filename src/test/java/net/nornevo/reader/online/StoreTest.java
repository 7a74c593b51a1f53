/*
 * Drives the store page end to end under Robolectric. The FirstPage shadow swaps the first page
 * that MainActivity's layout names, so startStore opens StoreMainFragment. The tests then wait for
 * the banner and the two rows to fill while server() runs, and check their counts, titles and the
 * intents their clicks start. A second test stops the server and expects the same counts from what
 * the first launch stored, and a third calls StoreParser directly with an error reply.
 * FirstPage.sName is static state that startStore sets and the @After method clears, so each test
 * begins with the app's own first page.
 */
package net.nornevo.reader.online;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Intent;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import net.nornevo.reader.AppTest;
import net.nornevo.reader.R;
import net.nornevo.reader.SearchResultActivity;
import net.nornevo.reader.comicdetail.NetBookInfoActivity;
import net.nornevo.reader.comicstore.StoreMainFragment;
import net.nornevo.reader.main.MainActivity;
import net.nornevo.reader.model.OnlineComic;
import net.nornevo.reader.model.comicsotre.StoreParser;
import net.nornevo.reader.ui.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** The comic store as the first page: banner, categories, hot and new rows. */
@Config(shadows = StoreTest.FirstPage.class)
public class StoreTest extends AppTest {

	/**
	 * Gives the string first_page_fragment (which activity_main names as its first page) another
	 * value while sName is set, as if values/strings.xml named another first page.
	 */
	@Implements(TypedArray.class)
	public static class FirstPage {
		/**
		 * Null means no override. Only getString calls for an attribute that refers to
		 * first_page_fragment are redirected, and every other attribute still reads its real
		 * value.
		 */
		static String sName;
		@RealObject private TypedArray mReal;

		@Implementation
		protected String getString(int index) {
			// Compares the attribute's resource id, not its text, so the swap happens only where
			// the layout refers to that string resource. A literal value has no resource id and
			// gets the 0 default here, so it never matches.
			if (sName != null && mReal.getResourceId(index, 0) == R.string.first_page_fragment) {
				return sName;
			}
			// Calls the framework's own getString through the @Direct reflector. Calling
			// mReal.getString here would re-enter this shadow method and recurse without end.
			return reflector(Real.class, mReal).getString(index);
		}

		@ForType(TypedArray.class)
		interface Real {
			@Direct
			String getString(int index);
		}
	}

	@After
	public void defaultFirstPage() {
		// Clears the static override so tests that never call startStore see the layout's own
		// first page.
		FirstPage.sName = null;
	}

	private static MainActivity startStore() {
		// Must be set before setup(), because the shadow is consulted while the activity inflates
		// its layout and reads its attributes.
		FirstPage.sName = StoreMainFragment.class.getName();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Guards the override. If the shadow missed the attribute, the default page would load and
		// the view lookups below would return null.
		assertTrue(main.getCurFragment() instanceof StoreMainFragment);
		return main;
	}

	@Test
	public void storeShowsBannerRowsAndCategoriesThatOpenTheirLists() throws Exception {
		server();
		MainActivity main = startStore();
		assertEquals(main.getString(R.string.slide_menu_store), text(main, R.id.lbl_title));
		ViewPager banner = (ViewPager) main.findViewById(R.id.fragment_comic_store_top_viewpager);
		RecyclerView hot = (RecyclerView) main.findViewById(R.id.fragment_comic_store_hot_recycler_view);
		RecyclerView news = (RecyclerView) main.findViewById(R.id.fragment_comic_store_new_recycler_view);
		// The lists fill asynchronously, so the test waits up to 5000 ms. The banner's adapter is
		// null-checked, but the recyclers' adapters are dereferenced directly, so they must exist
		// before any data arrives or the condition itself would throw.
		assertTrue(waitFor(() -> banner.getAdapter() != null && hot.getAdapter().getItemCount() > 0
				&& news.getAdapter().getItemCount() > 0, 5000));
		// the three latest comics, the first one's title under the banner, one dot each
		assertEquals(3, banner.getAdapter().getCount());
		assertEquals("港湾灯火", text(main, R.id.fragment_comic_store_top_title));
		LinearLayout dots = (LinearLayout) main.findViewById(R.id.fragment_comic_store_navigation_points_parent);
		assertEquals(3, dots.getChildCount());
		// Moving the pager to page 1 must rewrite the title and move the check from dot 0 to dot
		// 1.
		banner.setCurrentItem(1);
		assertEquals("纸上星球", text(main, R.id.fragment_comic_store_top_title));
		assertTrue(((CheckBox) dots.getChildAt(1)).isChecked());
		assertFalse(((CheckBox) dots.getChildAt(0)).isChecked());

		// hot: latest updates; new: this week's ranking, the adult-rated one left out
		assertEquals(10, hot.getAdapter().getItemCount());
		assertEquals("港湾灯火", rowName(hot, 0));
		assertEquals(9, news.getAdapter().getItemCount());
		assertEquals("静街小馆", rowName(news, 0));
		// holder() creates and binds a fresh ViewHolder instead of reading a laid-out child, so
		// the click checked here is the listener that the adapter's bind step sets.
		RecyclerView.ViewHolder h = holder(news, 0);
		h.itemView.performClick();
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(NetBookInfoActivity.class.getName(), detail.getComponent().getClassName());
		// The detail screen receives the whole OnlineComic as a Serializable extra under
		// onlineComic. Id 1004 belongs to row 0 of the second list.
		assertEquals("1004", ((OnlineComic) detail.getSerializableExtra("onlineComic")).id);

		// a banner opens its comic
		banner.setCurrentItem(0);
		// getChildAt(0) is the first page view the pager created. With the current item back at 0,
		// its click opens 1001, the comic whose title the banner showed first.
		banner.getChildAt(0).performClick();
		assertEquals("1001", ((OnlineComic) shadowOf(main).getNextStartedActivity().getSerializableExtra("onlineComic")).id);

		main.findViewById(R.id.fragment_comic_store_hot_tv_more).performClick();
		Intent more = shadowOf(main).getNextStartedActivity();
		// The "more" link starts a list screen and passes the row's category name in the cat
		// extra.
		assertEquals("\u6700\u8fd1\u66f4\u65b0", more.getStringExtra("cat"));

		// the first category (comedy) lists its comics
		RecyclerView cats = (RecyclerView) main.findViewById(R.id.fragment_comic_store_category_recycler_view);
		assertEquals(5, cats.getAdapter().getItemCount());
		holder(cats, 0).itemView.performClick();
		Intent cat = shadowOf(main).getNextStartedActivity();
		// The category intent is replayed into a real SearchResultActivity, which loads its own
		// list, so the assertions below wait again.
		SearchResultActivity list = Robolectric.buildActivity(SearchResultActivity.class, cat).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.activity_result_lv_content);
		assertTrue(waitFor(() -> lv.getAdapter() != null, 5000));
		assertEquals("\u559c\u5267", text(list, R.id.lbl_title));
		assertEquals(5, lv.getAdapter().getCount());
		assertEquals("往期第5期", ((OnlineComic) lv.getAdapter().getItem(0)).name);
	}

	@Test
	public void withoutServerStoreShowsWhatItLastLoaded() throws Exception {
		server();
		MainActivity first = startStore();
		RecyclerView hot1 = (RecyclerView) first.findViewById(R.id.fragment_comic_store_hot_recycler_view);
		RecyclerView new1 = (RecyclerView) first.findViewById(R.id.fragment_comic_store_new_recycler_view);
		ViewPager banner1 = (ViewPager) first.findViewById(R.id.fragment_comic_store_top_viewpager);
		assertTrue(waitFor(() -> banner1.getAdapter() != null && hot1.getAdapter().getItemCount() > 0
				&& new1.getAdapter().getItemCount() > 0, 5000));
		// The server is stopped between two launches, so the second MainActivity can only show
		// what the first one stored. The finally block starts it again for the tests that follow.
		stopServer();
		try {
			MainActivity main = startStore();
			ViewPager banner = (ViewPager) main.findViewById(R.id.fragment_comic_store_top_viewpager);
			RecyclerView hot = (RecyclerView) main.findViewById(R.id.fragment_comic_store_hot_recycler_view);
			// A fixed 500 ms wait with a condition that is never true, giving the failing network
			// load time to finish before the counts are read. Its false result is not asserted.
			waitFor(() -> false, 500);
			assertEquals(3, banner.getAdapter().getCount());
			assertEquals(10, hot.getAdapter().getItemCount());
			assertEquals(9, ((RecyclerView) main.findViewById(R.id.fragment_comic_store_new_recycler_view)).getAdapter().getItemCount());
		} finally {
			server();
		}
	}

	@Test
	public void errorReplyWithoutIndexFailsTheParse() {
		// Two slots record the failure texts in call order: the first onFail fills index 0 and the
		// second fills index 1.
		String[] fail = new String[2];
		StoreParser.StoreDataParserListener listener = new StoreParser.StoreDataParserListener() {
			@Override
			public void onSuccess(java.util.ArrayList<OnlineComic> comics) {
				// Any success fails the test and prints the parsed list.
				fail(String.valueOf(comics));
			}

			@Override
			public void onFail(String text) {
				fail[fail[0] == null ? 0 : 1] = text;
			}
		};
		// Valid JSON with no index field. Both parsers must report this through onFail, and they
		// must do it before returning, since the asserts follow at once.
		StoreParser.parseHot("{\"error\":\"busy\"}", listener);
		StoreParser.parseNew("{\"error\":\"busy\"}", listener);
		assertEquals("没有数据", fail[0]);
		assertEquals("没有数据", fail[1]);
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static RecyclerView.ViewHolder holder(RecyclerView rv, int position) {
		// Goes through the adapter's public create and bind path with the item's own view type, so
		// an adapter with several view types gets the matching layout. The holder is never
		// attached to rv.
		RecyclerView.ViewHolder h = rv.getAdapter().createViewHolder(rv, rv.getAdapter().getItemViewType(position));
		rv.getAdapter().bindViewHolder(h, position);
		return h;
	}

	private static String rowName(RecyclerView rv, int position) {
		return ((TextView) holder(rv, position).itemView.findViewById(R.id.book_info)).getText().toString();
	}

}
