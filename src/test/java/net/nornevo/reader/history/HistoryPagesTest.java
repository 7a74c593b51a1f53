/*
 * Drives the read-history page of the main screen under Robolectric: records go into the database,
 * the page is opened through the sliding menu, and its grouped list is checked for order, taps,
 * long presses and deletes. addToShelf and read build real zip comics and pass them through the
 * Reader activity, so the reader itself writes their records, while meta and history insert rows
 * directly with chosen times. The list helpers lay the ExpandableListView out before reading it,
 * because its rows exist only after a layout pass. The positions they take are flat positions that
 * count the day title rows, and mMain must be set before any helper runs.
 */
package net.nornevo.reader.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.nornevo.reader.AppTest;
import net.nornevo.reader.ImageAgent;
import net.nornevo.reader.R;
import net.nornevo.reader.comicdetail.NetBookInfoActivity;
import net.nornevo.reader.comicviewer.activities.Reader;
import net.nornevo.reader.db.DBUtil;
import net.nornevo.reader.db.TableHistoryBook;
import net.nornevo.reader.db.TableMetaComic;
import net.nornevo.reader.main.MainActivity;
import net.nornevo.reader.model.Comic;
import net.nornevo.reader.model.Episode;
import net.nornevo.reader.model.HistoryComic;
import net.nornevo.reader.model.OnlineComic;
import net.nornevo.reader.model.SourceType;
import net.nornevo.reader.utils.ComicUtil;
import net.nornevo.reader.utils.Consts;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class HistoryPagesTest extends AppTest {

	/**
	 * The activity each test builds first; the insert and read helpers use it as their context, so
	 * they must not run before it is assigned.
	 */
	private MainActivity mMain;

	@Test
	public void historyListsReadComicsResumesAndDeletes() throws Exception {
		mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Two shelf comics are read to zero-based page indexes 2 and 1; the reader's counter is
		// one-based, so it shows 3 and 2.
		String alpha = addToShelf("alpha", 4);
		String beta = addToShelf("beta", 3);
		assertEquals("3", read(alpha, 2));
		assertEquals("2", read(beta, 1));

		// Menu position 3 is the read-history page, the fourth entry in the page order
		// MainActivityTest lists.
		openPage(3);
		View page = mMain.getSupportFragmentManager().findFragmentById(R.id.readhistory_fragment).getView();
		ExpandableListView list = (ExpandableListView) page.findViewById(R.id.history_record_list);
		assertEquals(View.VISIBLE, list.getVisibility());
		List<String> rows = rowTexts(list, R.id.history_book_name);
		// Both comics were read just now, so rows 1 and 2 sit under the first day title; rows 3
		// and 4 are the other two titles, which stay in the list with nothing under them.
		assertEquals(List.of("今天", "昨天", "更早"), List.of(rows.get(0), rows.get(3), rows.get(4)));
		assertTrue(rows.containsAll(List.of("alpha", "beta")));
		// The newest record keeps the zero-based index the reader was left at.
		assertEquals(2, TableHistoryBook.queryNewestByComicId(mMain, alpha).pageIndex);
		assertEquals(1, TableHistoryBook.queryNewestByComicId(mMain, beta).pageIndex);

		// a tap on a row reopens that comic in the reader at its saved page
		click(list, rows.indexOf("alpha"));
		// The tap starts the reader with an episode built from alpha's newest record, so it opens
		// at index 2, shown as page 3.
		Intent intent = shadowOf(mMain).getNextStartedActivity();
		assertEquals(Reader.class.getName(), intent.getComponent().getClassName());
		assertEquals(2, ((Episode) intent.getSerializableExtra("episode")).pageIndex);
		ActivityController<Reader> rc = Robolectric.buildActivity(Reader.class, intent).setup();
		assertEquals("3", progress(rc.get()));
		// The broadcast count is taken before destroy and then polled for up to three seconds,
		// rather than checked once.
		int sent = sentBroadcasts();
		rc.pause().stop().destroy();
		assertTrue(waitFor(() -> sentBroadcasts() > sent, 3000));

		// long press, delete one
		rows = rowTexts(list, R.id.history_book_name);
		// Rows are read again after the reader has come and gone, so beta's position matches the
		// list as it is now.
		longClick(list, rows.indexOf("beta"));
		Dialog pop = ShadowDialog.getLatestDialog();
		// The pop-up title is the stored name, which addToShelf sets to the zip's file name with
		// its extension, while the row shows it without.
		assertEquals("beta.zip", ((TextView) pop.findViewById(R.id.history_pop_title)).getText().toString());
		pop.findViewById(R.id.delete_single_history).performClick();
		// With beta gone only alpha is left under the first title; the two empty titles remain.
		assertTrue(waitFor(() -> rowTexts(list, R.id.history_book_name).equals(List.of("今天", "alpha", "昨天", "更早")), 3000));

		// title button, confirm: all gone
		mMain.findViewById(R.id.lyt_right).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_dailog_ok).performClick();
		// With no records left the list is hidden and the page's tip view takes its place.
		assertTrue(waitFor(() -> list.getVisibility() == View.GONE, 3000));
		assertEquals(View.VISIBLE, page.findViewById(R.id.page_tip_view).getVisibility());
	}

	@Test
	public void rowsFollowTheirTimeAndSource() throws Exception {
		mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The downloaded comic's folder; episodeDir makes its episode folders with one page file
		// each.
		File down = new File(Environment.getExternalStorageDirectory(), "down/d1");
		// One comic of each source type; the uploaded one points at a file that does not exist.
		meta("o1", "Online one", SourceType.ONLINE, null);
		meta("d1", "Downloaded", SourceType.DOWN, down.getPath());
		meta("u1", "gone.zip", SourceType.UPLOAD, "/nowhere/gone.zip");
		meta("old", "Old one", SourceType.ONLINE, null);
		// The arguments after the type are episode id, page, source, days and seconds from now: o1
		// is yesterday, d1 has two records today 600 seconds apart, u1 is three days back and old
		// is forty days back.
		history("o1", SourceType.ONLINE, 11, 3, null, -1, 0);
		history("d1", SourceType.DOWN, 101, 1, episodeDir(down, "ep1"), 0, -600);
		history("d1", SourceType.DOWN, 102, 2, episodeDir(down, "ep2"), 0, 0);
		history("u1", SourceType.UPLOAD, 0, 5, "/nowhere/gone.zip", -3, 0);
		history("old", SourceType.ONLINE, 21, 0, null, -40, 0);

		openPage(3);
		ExpandableListView list = (ExpandableListView) mMain.getSupportFragmentManager()
				.findFragmentById(R.id.readhistory_fragment).getView().findViewById(R.id.history_record_list);
		// d1's two records give one row, the uploaded name is shown without .zip, and the record
		// forty days back is not listed at all.
		assertEquals("[今天, Downloaded, 昨天, Online one, 更早, gone]", rowTexts(list, R.id.history_book_name).toString());
		// Only comic rows have an episode view: 102 % 10 gives ep2 for d1's newer record, 11 % 10
		// gives ep1 for o1, and u1's record has no episode name, so its text is empty.
		assertEquals("[ep2, ep1, ]", rowTexts(list, R.id.history_episode_name).toString());
		// today: the time alone; earlier days: date and time
		List<String> day = rowTexts(list, R.id.history_date_day), hour = rowTexts(list, R.id.history_date_hour);
		// Title rows have no date views, so index 0 is d1's row from today and index 2 is u1's row
		// from three days back.
		assertTrue(day.get(0).matches("\\d\\d:\\d\\d") && hour.get(0).isEmpty());
		assertTrue(day.get(2).matches("\\d{4}-\\d\\d-\\d\\d") && hour.get(2).matches("\\d\\d:\\d\\d"));

		// downloaded: the reader opens the newest episode at its page
		click(list, 1);
		Intent intent = shadowOf(mMain).getNextStartedActivity();
		Episode episode = (Episode) intent.getSerializableExtra("episode");
		assertEquals(Reader.class.getName(), intent.getComponent().getClassName());
		assertEquals(102, episode.id);
		assertEquals(2, episode.pageIndex);
		assertEquals(SourceType.DOWN, episode.getSourceType());
		// online: the details page of that comic
		click(list, 3);
		intent = shadowOf(mMain).getNextStartedActivity();
		assertEquals(NetBookInfoActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("o1", ((OnlineComic) intent.getSerializableExtra("onlineComic")).id);
		// uploaded file gone: a toast, nothing opened
		click(list, 5);
		assertEquals(null, shadowOf(mMain).getNextStartedActivity());
		assertEquals(mMain.getString(R.string.history_no_file), ShadowToast.getTextOfLatestToast());

		// long press: details offered for an online comic, not for an uploaded file
		longClick(list, 5);
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.lay_comic_info).getVisibility());
		ShadowDialog.getLatestDialog().dismiss();
		longClick(list, 3);
		ShadowDialog.getLatestDialog().findViewById(R.id.history_record_info).performClick();
		assertEquals("o1", ((OnlineComic) shadowOf(mMain).getNextStartedActivity().getSerializableExtra("onlineComic")).id);
		// a tap on a day's title folds it
		click(list, 2);
		// Folding the second title removes only o1's row; the other titles and rows keep their
		// order.
		assertEquals("[今天, Downloaded, 昨天, 更早, gone]", rowTexts(list, R.id.history_book_name).toString());

		// a comic read again after its record was deleted comes back
		TableHistoryBook.deleteByComicId(mMain, "o1");
		history("o1", SourceType.ONLINE, 12, 0, null, 0, 0);
		mMain.sendBroadcast(new Intent(Consts.ACTION_HISTORY_CHANGED));
		assertTrue(waitFor(() -> rowTexts(list, R.id.history_book_name).subList(0, 3).contains("Online one"), 3000));
	}

	/**
	 * Goes through performItemClick with the row's own view and id, so the list's own handling
	 * runs: a title row folds or unfolds, a comic row reaches the child click listener.
	 */
	private static void click(ExpandableListView list, int flatPos) {
		list.performItemClick(rowView(list, flatPos), flatPos, list.getItemIdAtPosition(flatPos));
	}

	/**
	 * Robolectric records every intent the application broadcasts; the size of that list is
	 * compared before and after an action.
	 */
	private static int sentBroadcasts() {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
	}

	/**
	 * Calls the list's long-click listener directly with the row's view, flat position and id.
	 */
	private static void longClick(ExpandableListView list, int flatPos) {
		list.getOnItemLongClickListener().onItemLongClick(list, rowView(list, flatPos), flatPos, list.getItemIdAtPosition(flatPos));
	}

	/** Texts of the view with the id in each row, group titles included when asked for names. */
	private static List<String> rowTexts(ExpandableListView list, int id) {
		// Lays the list out first so its child rows exist to be read.
		layout(list);
		List<String> texts = new ArrayList<>();
		// Only laid-out children are read, so rows below the 800-pixel height that layout sets are
		// left out.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView tv = (TextView) row.findViewById(id);
			// Day title rows have no book-name view; their text is in R.id.group instead.
			if (tv == null && id == R.id.history_book_name) {
				tv = (TextView) row.findViewById(R.id.group);
			}
			if (tv != null) {
				// Text is trimmed, so a row with no episode name reads as an empty string.
				texts.add(tv.getText().toString().trim());
			}
		}
		return texts;
	}

	private void meta(String id, String name, SourceType type, String source) {
		Comic c = new Comic();
		c.id = id;
		c.name = name;
		c.sourceType = type;
		c.source = source;
		// The cover path names a file in the cache directory; this method does not create it.
		c.coverPath = new File(mMain.getCacheDir(), id + ".png").getPath();
		assertTrue(TableMetaComic.insertBook(mMain, c));
	}

	/** A record as the reader writes it on leaving, dated days and seconds from now. */
	private void history(String id, SourceType type, int episodeId, int page, String source, int days, int seconds) {
		HistoryComic h = new HistoryComic();
		h.id = id;
		h.sourceType = type;
		h.episodeId = episodeId;
		// The last digit of the id names the episode: 102 gives ep2 and 11 gives ep1; an id of 0
		// or less leaves the name null.
		h.episodeName = episodeId > 0 ? "ep" + episodeId % 10 : null;
		h.pageIndex = page;
		h.source = source;
		Calendar cal = Calendar.getInstance();
		// Both offsets are added to the current time, so days -1 and seconds -600 give yesterday,
		// ten minutes earlier.
		cal.add(Calendar.DAY_OF_MONTH, days);
		cal.add(Calendar.SECOND, seconds);
		// Stored as text in local time, to the second.
		h.timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(cal.getTime());
		TableHistoryBook.insert(mMain, h);
	}

	private static String episodeDir(File comic, String name) throws Exception {
		// Creates the folder with one empty page file and returns its path, which becomes the
		// record's source.
		File dir = new File(comic, name);
		dir.mkdirs();
		new File(dir, "1.png").createNewFile();
		return dir.getPath();
	}

	private void openPage(int index) {
		GridView menu = (GridView) mMain.findViewById(R.id.fragment_menu_gridView);
		// The menu is shown before the tap, and the looper is idled afterwards so the page switch
		// has run before the method returns.
		mMain.getSlidingMenu().showMenu();
		menu.performItemClick(menu.getAdapter().getView(index, null, menu), index, index);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View rowView(ExpandableListView list, int flatPos) {
		layout(list);
		// The child index is the flat position minus the first visible one, e.g. position 5 with 0
		// first visible is child 5; a row outside the laid-out area gives null.
		return list.getChildAt(flatPos - list.getFirstVisiblePosition());
	}

	private static void layout(View v) {
		// Pending main-thread work runs first; then a fixed 480 by 800 pixel measure and layout
		// makes the list create its row views.
		shadowOf(Looper.getMainLooper()).idle();
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
	}

	/** A zip of PNG pages, added to the shelf as the file manager's import stores it. */
	private String addToShelf(String name, int pages) throws Exception {
		// All shelf zips go to a comics folder on external storage.
		File dir = new File(Environment.getExternalStorageDirectory(), "comics");
		dir.mkdirs();
		File zip = new File(dir, name + ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (int i = 0; i < pages; i++) {
				out.putNextEntry(new ZipEntry(i + ".png"));
				Bitmap b = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
				// Each page gets its own gray, e.g. page 1 is 0xff404040 and page 2 is 0xff808080,
				// so the pages differ.
				b.eraseColor(0xff000000 | (i * 0x404040));
				b.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		Comic c = new Comic();
		// A fresh local id from DBUtil, returned so the caller can look the comic up.
		c.id = DBUtil.getLocalUpComicId(mMain);
		c.sourceType = SourceType.UPLOAD;
		c.source = zip.getAbsolutePath();
		c.name = zip.getName();
		// ImageAgent is given the zip before getCover is called for this id.
		ImageAgent.getInstance().setSrc(1, zip);
		c.coverPath = ImageAgent.getInstance().getCover(mMain, c.id);
		// making the cover leaves the zip closed
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertFalse(fd.getCanonicalFile().equals(zip.getCanonicalFile()));
		}
		c.timestamp = ComicUtil.getCurrentTime();
		assertTrue(TableMetaComic.insertBook(mMain, c));
		return c.id;
	}

	/** Opens the comic as the bookshelf does, turns to the page and leaves; gives the page shown. */
	private String read(String comicId, int page) throws Exception {
		Episode episode = new Episode();
		// Resumes as the shelf does, taking page and path from the newest record; with no record,
		// or one without a source, the path falls back to the comic's stored source.
		HistoryComic hri = TableHistoryBook.queryNewestByComicId(mMain, comicId);
		if (hri != null) {
			episode.pageIndex = hri.pageIndex;
			episode.path = hri.source;
		}
		if (TextUtils.isEmpty(episode.path)) {
			episode.path = TableMetaComic.findSourceById(mMain, comicId);
		}
		Intent intent = new Intent(mMain, Reader.class).putExtra("episode", episode);
		ActivityController<Reader> rc = Robolectric.buildActivity(Reader.class, intent).setup();
		((ViewPager) rc.get().findViewById(R.id.reader_viewpager)).setCurrentItem(page);
		// The index set just before is zero-based; progress reads the one-based number shown for
		// it.
		String shown = progress(rc.get());
		// Leaving through pause, stop and destroy writes the record, so the wait ends only once
		// the newest record holds this page.
		rc.pause().stop().destroy();
		assertTrue(waitFor(() -> {
			HistoryComic h = TableHistoryBook.queryNewestByComicId(mMain, comicId);
			return h != null && h.pageIndex == page;
		}, 3000));
		return shown;
	}

	/**
	 * Reads the page number from the reader's status-bar counter.
	 */
	private static String progress(Reader reader) throws Exception {
		TextView tv = (TextView) reader.findViewById(R.id.activity_reader_statusbar_tv_progress);
		assertNotNull(tv);
		// Waits until the counter holds a slash, as in 3/4; the lazy prefix then keeps the whole
		// number before the first slash, so 12/20 gives 12.
		assertTrue(waitFor(() -> tv.getText().toString().contains("/"), 3000));
		// the page number; the total may count an ad page when the ad server answers
		return tv.getText().toString().replaceAll(".*?(\\d+)/.*", "$1");
	}
}
