/*
 * Drives the bookshelf screen of MainActivity through import, ordering, search and deletion, and
 * reads the results back from the views. Comics are put in place either as archive files on
 * mounted external storage that are imported through FileManagerActivity, or as rows that add()
 * writes straight into the database. openShelf() switches the sliding menu to the shelf, shelf()
 * lays out the RecyclerView and reads its names, and rows() and click() read and click lists
 * backed by adapters.
 */
package net.nornevo.reader.bookshelf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import net.nornevo.reader.AppTest;
import net.nornevo.reader.R;
import net.nornevo.reader.file.FileManagerActivity;
import net.nornevo.reader.file.TestComics;
import net.nornevo.reader.db.DBUtil;
import net.nornevo.reader.db.TableMetaComic;
import net.nornevo.reader.main.MainActivity;
import net.nornevo.reader.model.Comic;
import net.nornevo.reader.model.SourceType;
import net.nornevo.reader.utils.ComicSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BookshelfTest extends AppTest {

	/**
	 * Two distinct pictures, used as the pages of every test archive and folder.
	 */
	static final byte[][] PICS = { TestComics.png(0xFFFF0000), TestComics.png(0xFF0000FF) };
	static final String[] NAMES = { "01.png", "02.png" };

	@Test
	public void browseAddSearchAndDeleteLocalComics() throws Exception {
		// The folder holds one comic per format (zip, rar, 7z and a folder of pictures), plus a
		// text file that must not show up as a comic.
		File dir = new File(Environment.getExternalStorageDirectory(), "comics");
		TestComics.zip(new File(dir, "Alpha.zip"), NAMES, PICS);
		TestComics.rar(new File(dir, "Beta.rar"), NAMES, PICS);
		TestComics.sevenZip(new File(dir, "Gamma.7z"), NAMES, PICS);
		TestComics.write(new File(dir, "Delta/01.png"), PICS[0]);
		TestComics.write(new File(dir, "notes.txt"), new byte[] { 'x' });

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		openShelf(main);
		// An empty shelf shows the tip view.
		assertEquals(View.VISIBLE, main.findViewById(R.id.page_tip_view).getVisibility());

		main.findViewById(R.id.btn_right_second).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(FileManagerActivity.class.getName(), intent.getComponent().getClassName());
		FileManagerActivity fm = Robolectric.buildActivity(FileManagerActivity.class, intent).setup().get();
		ListView files = (ListView) fm.findViewById(R.id.file_list);
		assertTrue(waitFor(() -> rows(files).contains("comics"), 5000));
		click(files, "comics");
		// Four rows: the folder and the three archives, with no row for notes.txt.
		assertTrue(waitFor(() -> rows(files).size() == 4, 5000));
		// The folder is listed first; the archives may come in any order.
		assertEquals("Delta", rows(files).get(0));
		assertEquals(set("Alpha.zip", "Beta.rar", "Gamma.7z"), new HashSet<>(rows(files).subList(1, 4)));
		assertEquals(dir.getPath(), ((TextView) fm.findViewById(R.id.btn_fl_path)).getText().toString());

		fm.findViewById(R.id.btn_right).performClick();
		View panel = fm.findViewById(R.id.multi_select_panel);
		assertTrue(waitFor(() -> panel.getVisibility() == View.VISIBLE, 5000));
		// In multi-select mode only the archives remain; the Delta folder is gone.
		assertEquals(set("Alpha.zip", "Beta.rar", "Gamma.7z"), new HashSet<>(rows(files)));
		fm.findViewById(R.id.btn_multi_select).performClick();
		assertTrue(fm.findViewById(R.id.btn_into_lib).isEnabled());
		fm.findViewById(R.id.btn_into_lib).performClick();
		// Import runs in the background, so this waits up to 10 s for the panel to close.
		assertTrue(waitFor(() -> panel.getVisibility() == View.GONE, 10000));
		fm.finish();

		assertTrue(waitFor(() -> shelf(main).size() == 3, 5000));
		// As the assertion requires, the zip and rar names lose their extension while the 7z name
		// keeps it.
		assertEquals(set("Alpha", "Beta", "Gamma.7z"), new HashSet<>(shelf(main)));
		assertEquals(View.GONE, main.findViewById(R.id.page_tip_view).getVisibility());

		main.findViewById(R.id.edit_search).performClick();
		((TextView) main.findViewById(R.id.edit_search)).setText("Bet");
		ListView found = (ListView) main.findViewById(R.id.associate_search_list);
		assertTrue(waitFor(() -> rows(found).equals(Arrays.asList("Beta")), 5000));
		main.findViewById(R.id.btn_cancel_search).performClick();

		RecyclerView list = (RecyclerView) main.findViewById(R.id.RecyclerView);
		// A long press on the row opens a popup whose single-delete button removes just that
		// comic.
		list.getChildAt(shelf(main).indexOf("Gamma.7z")).performLongClick();
		Dialog pop = ShadowDialog.getLatestDialog();
		pop.findViewById(R.id.delete_single_history).performClick();
		assertTrue(waitFor(() -> shelf(main).size() == 2, 5000));
		assertEquals(set("Alpha", "Beta"), new HashSet<>(shelf(main)));
	}

	@Test
	public void shelfOrderSearchRulesAndEditModeDelete() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Timestamps are strings, and the last comic gets an empty one.
		String[] stamps = { "10", "2", "3", "4", "5", "6", "" };
		for (int i = 0; i < stamps.length; i++) {
			add(main, "Vol " + (i + 1) + ".zip", stamps[i]);
		}
		add(main, "Other.cbz", "1");
		openShelf(main);
		// Expected order: the empty stamp comes first, then stamps compared as text, largest
		// first, so "2" sits above "10" and "10" above "1".
		assertEquals(Arrays.asList("Vol 7", "Vol 6", "Vol 5", "Vol 4", "Vol 3", "Vol 2", "Vol 1", "Other"), shelf(main));

		TextView search = (TextView) main.findViewById(R.id.edit_search);
		ListView found = (ListView) main.findViewById(R.id.associate_search_list);
		View online = main.findViewById(R.id.lbl_search_free_comic);
		search.setText("Vol");
		// Seven names contain "Vol", yet six suggestion rows are expected.
		assertTrue(waitFor(() -> rows(found).size() == 6, 5000));
		search.setText("vol");
		// Matching is case-sensitive: "vol" finds nothing and the online search label appears.
		assertTrue(waitFor(() -> rows(found).isEmpty() && online.getVisibility() == View.VISIBLE, 5000));
		search.setText("Other");
		// A hit hides the online label again.
		assertTrue(waitFor(() -> rows(found).equals(Arrays.asList("Other")) && online.getVisibility() == View.GONE, 5000));
		main.findViewById(R.id.btn_cancel_search).performClick();
		assertEquals("", search.getText().toString());

		// Edit mode shows the edit bar; pressing delete with nothing selected only raises a toast.
		main.findViewById(R.id.btn_right).performClick();
		assertTrue(main.findViewById(R.id.lyt_edit).isShown());
		main.findViewById(R.id.btn_delete).performClick();
		assertEquals("请选择要删除的漫画", ShadowToast.getTextOfLatestToast());
		// Called only for its measure and layout, so that the RecyclerView has child views to
		// click.
		shelf(main);
		((RecyclerView) main.findViewById(R.id.RecyclerView)).getChildAt(7).performClick();
		main.findViewById(R.id.btn_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_dailog_ok).performClick();
		assertTrue(waitFor(() -> shelf(main).size() == 7 && !shelf(main).contains("Other"), 5000));

		// After select all, the button changes to re-select.
		main.findViewById(R.id.btn_select_all).performClick();
		assertTrue(main.findViewById(R.id.btn_re_select).isShown());
		main.findViewById(R.id.btn_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_dailog_ok).performClick();
		// Deleting everything leaves an empty shelf: the tip is shown, the edit bar is gone and no
		// upload comics are left in the database.
		assertTrue(waitFor(() -> main.findViewById(R.id.page_tip_view).isShown(), 5000));
		assertFalse(main.findViewById(R.id.lyt_edit).isShown());
		assertTrue(TableMetaComic.queryLimitedUploadComics(main, 10).isEmpty());
	}

	@Test
	public void importNeedsTheDownloadFolder() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Points the download folder at a path that was never created.
		ComicSettings.getInstance(main).putDownDir(new File(Environment.getExternalStorageDirectory(), "gone").getPath());
		openShelf(main);
		main.findViewById(R.id.btn_right_second).performClick();
		// No file manager starts; a toast explains instead.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(main.getString(R.string.local_fs_cannot_access), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void searchRowShowsNoCoverOfTheRowBefore() throws Exception {
		// as on a device, a cover that cannot be read decodes to nothing
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		File cover = new File(Environment.getExternalStorageDirectory(), "cover.png");
		TestComics.write(cover, PICS[0]);
		add(main, "Covered.zip", "2");
		add(main, "Bare.zip", "1");
		// The first comic that the query returns gets a readable cover file; the other keeps none.
		TableMetaComic.updateComicCoverById(main, cover.getPath(), TableMetaComic.queryLimitedUploadComics(main, 10).get(0).comicId);
		MyComicSearchActivity search = Robolectric.buildActivity(MyComicSearchActivity.class).setup().get();
		ListView list = (ListView) search.findViewById(R.id.local_down_listview);
		// The first row is built without a view to reuse, and it shows a cover.
		View row = list.getAdapter().getView(0, null, list);
		assertNotNull(((ImageView) row.findViewById(R.id.img_comic_cover)).getDrawable());
		// The same row view is passed back for row 1, so a cover left over from row 0 would still
		// show unless the adapter clears it.
		row = list.getAdapter().getView(1, row, list);
		assertEquals("Bare", ((TextView) row.findViewById(R.id.lbl_comic_name)).getText().toString());
		assertNull(((ImageView) row.findViewById(R.id.img_comic_cover)).getDrawable());
	}

	static void add(MainActivity main, String name, String timestamp) {
		Comic c = new Comic();
		// The id comes from DBUtil.getLocalUpComicId; the source path need not exist on disk.
		c.id = DBUtil.getLocalUpComicId(main);
		c.name = name;
		c.source = new File(Environment.getExternalStorageDirectory(), name).getPath();
		c.sourceType = SourceType.UPLOAD;
		c.timestamp = timestamp;
		assertTrue(TableMetaComic.insertBook(main, c));
	}

	static void openShelf(MainActivity main) {
		GridView menu = (GridView) main.findViewById(R.id.fragment_menu_gridView);
		// Opens the sliding menu and clicks item 1, which the tests use to reach the shelf, then
		// drains the main looper so the switch is drawn.
		main.getSlidingMenu().showMenu();
		menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Names on the bookshelf, top to bottom. */
	static List<String> shelf(MainActivity main) {
		RecyclerView list = (RecyclerView) main.findViewById(R.id.RecyclerView);
		// A RecyclerView creates children only in layout; 2000 pixels of height gives room for all
		// the rows the tests add.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.lbl_comic_name)).getText().toString());
		}
		return names;
	}

	/** Texts of a list's rows as the adapter draws them. */
	public static List<String> rows(AdapterView<?> list) {
		List<String> texts = new ArrayList<>();
		Adapter a = list.getAdapter();
		// A list without an adapter yields an empty list.
		for (int i = 0; a != null && i < a.getCount(); i++) {
			View row = a.getView(i, null, list);
			// A row is either a TextView itself or holds one with id R.id.text.
			TextView t = row instanceof TextView ? (TextView) row : (TextView) row.findViewById(R.id.text);
			texts.add(t.getText().toString());
		}
		return texts;
	}

	public static void click(AdapterView<?> list, String text) {
		// The text must be one of the rows; otherwise -1 is passed on as the position.
		int i = rows(list).indexOf(text);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	static HashSet<String> set(String... s) {
		return new HashSet<>(Arrays.asList(s));
	}
}
