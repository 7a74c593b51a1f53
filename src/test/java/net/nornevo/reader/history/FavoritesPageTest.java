/*
 * Checks the favourites page of MainActivity, opened as entry 2 of the sliding menu grid.
 * Favourites are added either through the details activity, as markFavourite does, or straight
 * through TableFavorite. Each check reads rows out of the page's RecyclerView after layout, and
 * then compares them with the TableFavorite status. The tests cover: adding and removing from the
 * details page, long-press delete, and edit mode with selection, delete, select-all and the re-add
 * that a broadcast brings back. Changes reach the list asynchronously, so list checks wait.
 */
package net.nornevo.reader.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.AppTest;
import net.nornevo.reader.R;
import net.nornevo.reader.comicdetail.NetBookInfoActivity;
import net.nornevo.reader.db.TableFavorite;
import net.nornevo.reader.db.TableMetaComic;
import net.nornevo.reader.main.FavoritesFragment;
import net.nornevo.reader.main.MainActivity;
import net.nornevo.reader.model.OnlineComic;
import net.nornevo.reader.model.SourceType;
import net.nornevo.reader.utils.ComicUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FavoritesPageTest extends AppTest {

	/**
	 * Set by each test before any helper that reads it.
	 */
	private MainActivity mMain;

	@Test
	public void favouriteFromDetailsIsListedAndRemoved() throws Exception {
		// Must run before the activity and the details pages are built.
		server();
		mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
		markFavourite(1001, "港湾灯火");
		markFavourite(1002, "发条花园");

		openPage(2);
		View page = page();
		RecyclerView list = (RecyclerView) page.findViewById(R.id.RecyclerView);
		// The favourite added last is listed first.
		assertEquals("[发条花园, 港湾灯火]", names(list).toString());
		assertEquals(View.GONE, page.findViewById(R.id.page_tip_view).getVisibility());

		// long press, delete
		row(list, "发条花园").performLongClick();
		Dialog pop = ShadowDialog.getLatestDialog();
		pop.findViewById(R.id.delete_single_history).performClick();
		assertTrue(waitFor(() -> names(list).equals(List.of("港湾灯火")), 3000));
		// The row leaves the list and its favourite status drops to 0.
		assertEquals(0, TableFavorite.queryStatusById(mMain, "1002"));

		// a tap opens the details, where the button takes it off the list shown behind
		row(list, "港湾灯火").performClick();
		Intent intent = shadowOf(mMain).getNextStartedActivity();
		assertEquals(NetBookInfoActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<NetBookInfoActivity> dc = Robolectric.buildActivity(NetBookInfoActivity.class, intent).setup();
		TextView btn = (TextView) dc.get().findViewById(R.id.btn_add_favorite);
		// The details page opened from a row knows the comic is a favourite.
		assertEquals(mMain.getString(R.string.favourited), btn.getText().toString());
		btn.performClick();
		assertEquals(mMain.getString(R.string.favourite), btn.getText().toString());
		assertTrue(waitFor(() -> names(list).isEmpty(), 3000));
		assertEquals(View.VISIBLE, page.findViewById(R.id.page_tip_view).getVisibility());
		// The details activity is torn down so it does not outlive the test.
		dc.pause().stop().destroy();
	}

	@Test
	public void editModeSelectsAndDeletes() throws Exception {
		mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (String id : new String[] { "7", "8", "9" }) {
			OnlineComic oc = new OnlineComic();
			oc.id = id;
			oc.name = "comic" + id;
			oc.timestamp = id;
			TableMetaComic.insertBook(mMain, oc);
			TableFavorite.insert(mMain, oc);
		}
		openPage(2);
		View page = page();
		RecyclerView list = (RecyclerView) page.findViewById(R.id.RecyclerView);
		View edit = page.findViewById(R.id.lyt_edit);
		assertEquals(View.GONE, edit.getVisibility());
		// Rows come newest first by timestamp: 9, then 8, then 7.
		assertEquals("[comic9, comic8, comic7]", names(list).toString());

		// The right button of the main bar toggles the page's edit bar.
		mMain.findViewById(R.id.lyt_right).performClick();
		assertEquals(View.VISIBLE, edit.getVisibility());
		// nothing chosen: only a toast
		page.findViewById(R.id.btn_delete).performClick();
		assertEquals(mMain.getString(R.string.bookshelf_no_choose), ShadowToast.getTextOfLatestToast());
		// in edit mode a tap selects instead of opening
		row(list, "comic8").performClick();
		assertEquals(null, shadowOf(mMain).getNextStartedActivity());
		page.findViewById(R.id.btn_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_dailog_ok).performClick();
		assertTrue(waitFor(() -> names(list).equals(List.of("comic9", "comic7")), 3000));
		// Only the chosen row goes; comic7 keeps status 1.
		assertEquals(1, TableFavorite.queryStatusById(mMain, "7"));
		// the next delete takes only what is chosen now
		row(list, "comic9").performClick();
		page.findViewById(R.id.btn_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_dailog_ok).performClick();
		assertTrue(waitFor(() -> names(list).equals(List.of("comic7")), 3000));
		// comic7 still has status 1, so the selection was cleared by the previous delete.
		assertEquals(1, TableFavorite.queryStatusById(mMain, "7"));

		// select all switches to "select none"; deleting all empties the page and leaves edit mode
		page.findViewById(R.id.btn_select_all).performClick();
		assertEquals(View.VISIBLE, page.findViewById(R.id.btn_re_select).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.btn_select_all).getVisibility());
		page.findViewById(R.id.btn_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_dailog_ok).performClick();
		assertTrue(waitFor(() -> names(list).isEmpty(), 3000));
		// Deleting every row also closes edit mode and shows the empty tip.
		assertEquals(View.GONE, edit.getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.page_tip_view).getVisibility());
		assertEquals(0, TableFavorite.queryStatusById(mMain, "9"));

		// favouriting again brings a removed one back
		OnlineComic again = new OnlineComic();
		// This insert sets no name, yet the row shows comic7, so the shown name comes from the
		// book entry inserted at the start.
		again.id = "7";
		again.timestamp = "10";
		TableFavorite.insert(mMain, again);
		// The broadcast makes the page reload, and the new timestamp puts the comic back.
		mMain.sendBroadcast(new Intent(FavoritesFragment.ACTION_FAVORITE_CHANGED));
		assertTrue(waitFor(() -> names(list).equals(List.of("comic7")), 3000));
	}

	/** Opens the details page as the free-comics grid does and taps the favourite button. */
	private void markFavourite(int id, String name) throws Exception {
		// The same keys the online list uses are parsed into an OnlineComic.
		OnlineComic oc = OnlineComic.parse(new JSONObject().put("comic_id", id).put("comic_name", name));
		oc.sourceType = SourceType.ONLINE;
		oc.timestamp = ComicUtil.getCurrentTime();
		Intent intent = new Intent(mMain, NetBookInfoActivity.class).putExtra("onlineComic", oc);
		ActivityController<NetBookInfoActivity> dc = Robolectric.buildActivity(NetBookInfoActivity.class, intent).setup();
		// The details page stores the book under its id; the button is read only after that save.
		assertTrue(waitFor(() -> TableMetaComic.getBookInfoById(mMain, String.valueOf(id)) != null, 3000));
		TextView btn = (TextView) dc.get().findViewById(R.id.btn_add_favorite);
		assertEquals(mMain.getString(R.string.favourite), btn.getText().toString());
		btn.performClick();
		assertEquals(mMain.getString(R.string.favourited), btn.getText().toString());
		dc.pause().stop().destroy();
	}

	private View page() {
		// The root view of the favourites fragment inside MainActivity.
		return mMain.getSupportFragmentManager().findFragmentById(R.id.favorites_fragment).getView();
	}

	private void openPage(int index) {
		GridView menu = (GridView) mMain.findViewById(R.id.fragment_menu_gridView);
		mMain.getSlidingMenu().showMenu();
		// A new view for the grid item is passed with the click. The main looper is then idled so
		// the page switch completes before the caller looks for the page.
		menu.performItemClick(menu.getAdapter().getView(index, null, menu), index, index);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> names(RecyclerView list) {
		// Laid out first, so that the list has child views to read.
		layout(list);
		List<String> names = new ArrayList<>();
		// Reads only the rows attached after a 480x800 layout, which is enough for the few rows
		// these tests add.
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.lbl_comic_name)).getText().toString());
		}
		return names;
	}

	private static View row(RecyclerView list, String name) {
		layout(list);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (name.equals(((TextView) row.findViewById(R.id.lbl_comic_name)).getText().toString())) {
				return row;
			}
		}
		// A missing row fails the test with its name.
		throw new AssertionError("no row " + name);
	}

	private static void layout(View v) {
		// Pending main-thread work runs first, so adapter changes are in place before measuring.
		shadowOf(Looper.getMainLooper()).idle();
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
	}
}
