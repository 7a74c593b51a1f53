/*
 * Builds comic archives on external storage (ZIP, ZIP inside ZIP, 7z, a hand-assembled RAR and a
 * downloaded-episode image folder), registers each in the bookshelf tables, and drives
 * MainActivity's shelf into the Reader under Robolectric. Every page is drawn so that its width
 * and colors identify it, and helpers find the visible PhotoView through the outer pager and, on
 * split pages, the child pager. main() lazily builds one MainActivity per test and open() keeps
 * the newest Reader controller, so a test can finish the lifecycle itself. The tests check page
 * turning, split mode, saved history, landscape strip, brightness, 7z passwords and unreadable
 * files.
 */
package net.nornevo.reader.comicviewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.nornevo.reader.AppTest;
import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.comicviewer.activities.EpisodeListActivity;
import net.nornevo.reader.comicviewer.activities.Reader;
import net.nornevo.reader.comicviewer.landscreen.ShaderImageView;
import net.nornevo.reader.comicviewer.view.ComicViewerChildViewPager;
import net.nornevo.reader.comicviewer.view.ComicViewerViewPager;
import net.nornevo.reader.db.DBUtil;
import net.nornevo.reader.db.TableHistoryBook;
import net.nornevo.reader.db.TableMetaComic;
import net.nornevo.reader.db.TableResEpisode;
import net.nornevo.reader.db.TableTaskDownload;
import net.nornevo.reader.main.MainActivity;
import net.nornevo.reader.model.Comic;
import net.nornevo.reader.model.DownloadEpisode;
import net.nornevo.reader.model.Episode;
import net.nornevo.reader.model.HistoryComic;
import net.nornevo.reader.model.SourceType;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import uk.co.senab.photoview.PhotoView;

/** Reading a local comic: opened from the bookshelf, pages turned, split, remembered, turned sideways. */
public class ReaderTest extends AppTest {

	/**
	 * Left-half color of page i. Pixel (5,5) lies in the left half of every whole page and of a 30
	 * px half, so shows() compares it against this table or RIGHT_HALF.
	 */
	private static final int[] COLORS = { Color.RED, Color.GREEN, Color.BLUE };
	/**
	 * Right-half colors, each different from its COLORS entry, so a split page's right half can be
	 * told from its left half or from the whole page.
	 */
	private static final int[] RIGHT_HALF = { 0xFF800000, 0xFF008000, 0xFF000080 };

	/**
	 * Built by main() on first use and reused, so the shelf, history and menu clicks all act on
	 * the same activity.
	 */
	private MainActivity mMain;
	/**
	 * Set by open(); lastPageReadIsSavedListedAndReopened uses it to run pause, stop and destroy
	 * after finish().
	 */
	private ActivityController<Reader> mReader;
	/**
	 * Makes turn() click the rotation-lock button only on its first call in a test.
	 */
	private boolean mRotationUnlocked;

	/** Page i: 60+i pixels wide, 100 high, its left half in COLORS[i], its right half in RIGHT_HALF[i]. */
	private static byte[] png(int i) {
		// Width 60+i makes each page's width unique: page 0 is 60 px, page 2 is 62 px. assertShows
		// checks that width along with the color.
		Bitmap b = Bitmap.createBitmap(60 + i, 100, Bitmap.Config.ARGB_8888);
		b.eraseColor(COLORS[i]);
		// Integer division puts the split at width/2. For page 1 (61 px), columns 0..29 keep
		// COLORS[1] and columns 30..60 get RIGHT_HALF[1].
		for (int x = b.getWidth() / 2; x < b.getWidth(); x++) {
			for (int y = 0; y < 100; y++) {
				b.setPixel(x, y, RIGHT_HALF[i]);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the exact ARGB values survive encoding and getPixel comparisons hold
		// after the reader decodes the page.
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static File file(String name) {
		// The name may contain subdirectories, as "nornevo/c1/7" does for the image folder.
		return new File(Environment.getExternalStorageDirectory(), name);
	}

	private static File resource(String name) throws Exception {
		File f = file(name);
		// The name resolves against this class's package on the test classpath. Files.copy fails
		// if the target already exists, so each resource can be copied only once per test.
		try (InputStream in = ReaderTest.class.getResourceAsStream(name)) {
			Files.copy(in, f.toPath());
		}
		return f;
	}

	private static File zip(String name, int pages) throws Exception {
		File f = file(name);
		Files.write(f.toPath(), zipBytes(pages));
		return f;
	}

	private static byte[] zipBytes(int pages) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(out)) {
			// An empty, non-image entry ahead of the pages. The tests still expect page one to be
			// p1.png, and zip(name, 0) leaves only this entry, which makes an archive with no
			// pictures.
			z.putNextEntry(new ZipEntry("readme.txt"));
			z.closeEntry();
			for (int i = 0; i < pages; i++) {
				// Entry names run p1.png to pN.png, one-based, while png() takes the zero-based
				// index.
				z.putNextEntry(new ZipEntry("p" + (i + 1) + ".png"));
				z.write(png(i));
				z.closeEntry();
			}
		}
		return out.toByteArray();
	}

	private static File sevenZip(String name) throws Exception {
		File f = file(name);
		// The same three pages as zip(), written straight to the file with commons-compress.
		try (SevenZOutputFile z = new SevenZOutputFile(f)) {
			for (int i = 0; i < 3; i++) {
				SevenZArchiveEntry e = new SevenZArchiveEntry();
				e.setName("p" + (i + 1) + ".png");
				z.putArchiveEntry(e);
				z.write(png(i));
				z.closeArchiveEntry();
			}
		}
		return f;
	}

	/** A RAR 4.x archive holding the pages stored (method 0x30). */
	private static File rar(String name) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Archive signature, written once before any block.
		out.write(new byte[] { 0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00 });
		// First block: a 6-byte zero body and no data, ahead of the page blocks.
		block(out, 0x73, 0, new byte[6], new byte[0]);
		for (int i = 0; i < 3; i++) {
			byte[] data = png(i), fname = ("p" + (i + 1) + ".png").getBytes("US-ASCII");
			CRC32 crc = new CRC32();
			crc.update(data);
			// The fixed header fields add up to 4+4+1+4+4+1+1+2+4 = 25 bytes, followed by the
			// name. For "p1.png" the buffer is 31 bytes.
			ByteBuffer b = ByteBuffer.allocate(25 + fname.length).order(ByteOrder.LITTLE_ENDIAN);
			// Packed and unpacked sizes are both data.length because the bytes are stored
			// uncompressed. The CRC field is the CRC32 of the page bytes.
			b.putInt(data.length).putInt(data.length).put((byte) 2).putInt((int) crc.getValue()).putInt(0x5A210000)
					.put((byte) 20).put((byte) 0x30).putShort((short) fname.length).putInt(0x20).put(fname);
			// The page's PNG bytes follow the header as the block's data.
			block(out, 0x74, 0x8000, b.array(), data);
		}
		// Closing block after the pages, with no body and no data.
		block(out, 0x7B, 0x4000, new byte[0], new byte[0]);
		File f = file(name);
		Files.write(f.toPath(), out.toByteArray());
		return f;
	}

	/** A RAR block: CRC16 (low half of the CRC32 of the rest), type, flags, size, body, then data. */
	private static void block(ByteArrayOutputStream out, int type, int flags, byte[] body, byte[] data) {
		// Holds type (1), flags (2), size (2) and body. The size field counts the two CRC bytes as
		// well, so it is 7+body: 38 for a 31-byte p1.png body.
		ByteBuffer h = ByteBuffer.allocate(5 + body.length).order(ByteOrder.LITTLE_ENDIAN);
		h.put((byte) type).putShort((short) flags).putShort((short) (7 + body.length)).put(body);
		CRC32 crc = new CRC32();
		// The checksum covers every header byte after the CRC field but none of the data. Its low
		// 16 bits are written low byte first.
		crc.update(h.array());
		out.write((int) crc.getValue());
		// ByteArrayOutputStream.write(int) keeps only the low 8 bits, so this writes the CRC's
		// second byte.
		out.write((int) crc.getValue() >> 8);
		out.write(h.array(), 0, h.capacity());
		// The data follows the header and is counted in neither the size field nor the CRC.
		out.write(data, 0, data.length);
	}

	private MainActivity main() {
		if (mMain == null) {
			mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
		}
		return mMain;
	}

	/** Puts the comic on the bookshelf the way the file browser does. */
	private String addToShelf(File file) {
		Comic c = new Comic();
		// The id comes from DBUtil.getLocalUpComicId, so every added file gets its own row, and
		// the id is returned for history lookups.
		c.id = DBUtil.getLocalUpComicId(main());
		c.name = file.getName();
		c.source = file.getAbsolutePath();
		c.sourceType = SourceType.UPLOAD;
		// System.nanoTime rises on every call. clickNewestOnShelf relies on the comic added last
		// showing as the shelf's first row.
		c.timestamp = String.valueOf(System.nanoTime());
		// Fails the test at once if the row was not inserted.
		assertTrue(TableMetaComic.insertBook(main(), c));
		main().sendBroadcast(new Intent("net.nornevo.reader.ACTION_DOWNLOAD_CHANGED"));
		return c.id;
	}

	private View page(int menuIndex) {
		GridView menu = (GridView) main().findViewById(R.id.fragment_menu_gridView);
		main().getSlidingMenu().showMenu();
		// The sliding menu is opened before the click. The grid item's view is built from the
		// adapter for the same index, which the click handler receives. Index 1 is the bookshelf
		// and 3 is history in these tests.
		menu.performItemClick(menu.getAdapter().getView(menuIndex, null, menu), menuIndex, menuIndex);
		// Runs queued main-thread work, such as the fragment switch, before the caller looks up
		// views in the decor view.
		shadowOf(Looper.getMainLooper()).idle();
		return main().getWindow().getDecorView();
	}

	/** Clicks the newest comic on the bookshelf page and starts the screen that opens. */
	private Intent clickNewestOnShelf() {
		RecyclerView shelf = (RecyclerView) page(1).findViewById(R.id.RecyclerView);
		// An explicit 480×800 measure and layout makes the RecyclerView create its row views, so
		// child 0 exists to be clicked.
		shelf.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		shelf.layout(0, 0, 480, 800);
		shelf.getChildAt(0).performClick();
		// The intent is only recorded by the shadow, not run. Callers build the activity from it.
		return shadowOf(main()).getNextStartedActivity();
	}

	private Reader open(Intent intent) {
		// Checks the shelf chose Reader before building it. setup() runs create, start and resume.
		assertEquals(Reader.class.getName(), intent.getComponent().getClassName());
		mReader = Robolectric.buildActivity(Reader.class, intent).setup();
		return mReader.get();
	}

	private Reader openFromShelf(File file) {
		addToShelf(file);
		return open(clickNewestOnShelf());
	}

	/** The bitmap on screen in portrait: the pager's page, or the shown half of a split page. */
	private static Bitmap shown(Reader r) {
		View v = photoView(r);
		// Null while the current page has no decoded bitmap yet, for example while a password
		// dialog is open.
		return v != null && ((PhotoView) v).getDrawable() instanceof BitmapDrawable
				? ((BitmapDrawable) ((PhotoView) v).getDrawable()).getBitmap() : null;
	}

	private static PhotoView photoView(Reader r) {
		// The adapter is null before the pages are listed. For a split page the outer item is a
		// ComicViewerChildViewPager, and its current item holds the shown half.
		ComicViewerViewPager.ComicViewerAdapter a = (ComicViewerViewPager.ComicViewerAdapter) r.mViewPager.getAdapter();
		View v = a == null ? null : a.getItem(r.mViewPager.getCurrentItem());
		if (v instanceof ComicViewerChildViewPager) {
			ComicViewerChildViewPager c = (ComicViewerChildViewPager) v;
			v = c.getAdapter() == null ? null : ((ComicViewerChildViewPager.ComicViewerAdapter) c.getAdapter()).getItem(c.getCurrentItem());
		}
		return v instanceof PhotoView ? (PhotoView) v : null;
	}

	private static boolean shows(Bitmap b, int color, int width) {
		// Checks for recycling first because getPixel throws on a recycled bitmap. The width
		// separates a whole page (60+i) from a half (30).
		return b != null && !b.isRecycled() && b.getWidth() == width && b.getPixel(5, 5) == color;
	}

	private static void assertShows(Reader r, int page) throws InterruptedException {
		// Polls with AppTest.waitFor for up to 10 s. For page 2 it expects a 62 px bitmap whose
		// pixel (5,5) is COLORS[2].
		assertTrue("page " + (page + 1), waitFor(() -> shows(shown(r), COLORS[page], 60 + page), 10000));
	}

	/** A tap on the shown page at x (a fraction of the screen width). */
	private static void tap(Reader r, float x) {
		PhotoView v = photoView(r);
		long t = SystemClock.uptimeMillis();
		// The fraction is scaled by the display width: 0.9 taps near the right edge, 0.1 near the
		// left, and 0.5 in the middle, which turn() uses to show the menu.
		float px = x * r.getWindowManager().getDefaultDisplay().getWidth();
		// A down and an up 50 ms apart at y=50 form one tap. Idling 400 ms afterwards runs any
		// delayed tap handling before the next step.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px, 50, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, px, 50, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	private static String status(Reader r) {
		// Text such as "1/3": current page over page count, trimmed of padding.
		return ((TextView) r.findViewById(R.id.activity_reader_statusbar_tv_progress)).getText().toString().trim();
	}

	private static void click(Reader r, int id) {
		r.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Dialog passwordDialog(Dialog previous) throws InterruptedException {
		// previous rules out the dialog that was just answered, so a repeated prompt is seen as a
		// new dialog. Only a showing dialog with a password_text field counts.
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.password_text) != null, 10000));
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void everyKindOfComicOpensAtPageOne() throws Exception {
		assertShows(openFromShelf(zip("a.zip", 3)), 0);
		assertShows(openFromShelf(rar("b.rar")), 0);
		assertShows(openFromShelf(sevenZip("c.7z")), 0);
		File nested = file("d.zip");
		// The outer archive holds only inner.zip, whose entries are the usual readme and three
		// pages.
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(nested))) {
			z.putNextEntry(new ZipEntry("inner.zip"));
			z.write(zipBytes(3));
			z.closeEntry();
		}
		assertShows(openFromShelf(nested), 0);

		// An image folder is a downloaded episode: the shelf lists its comic, the comic its episodes.
		File dir = file("nornevo/c1/7");
		assertTrue(dir.mkdirs());
		for (int i = 0; i < 3; i++) {
			Files.write(new File(dir, (i + 1) + ".png").toPath(), png(i));
		}
		Comic c = new Comic();
		c.id = "c1";
		c.name = "Folder comic";
		c.sourceType = SourceType.DOWN;
		c.timestamp = String.valueOf(System.nanoTime());
		TableMetaComic.insertBook(main(), c);
		Episode e = new Episode();
		e.id = 7;
		e.name = "Episode 1";
		e.pageCount = 3;
		TableResEpisode.insertEpisodes(main(), Collections.singletonList(e));
		// The episode row gets its folder path by id 7. The comic itself has no source, since its
		// type is DOWN.
		TableResEpisode.updateEpisodeSourcePath(main(), dir.getAbsolutePath(), 7);
		DownloadEpisode d = new DownloadEpisode(e, "1");
		d.comicId = "c1";
		d.downStatus = DownloadEpisode.DownloadStatus.DONE;
		d.interrupt = DownloadEpisode.DownloadInterrupt.UN_INTERRUPT;
		// A DONE, uninterrupted task row for the episode.
		TableTaskDownload.insertTasks(main(), Collections.singletonList(d));
		Intent list = clickNewestOnShelf();
		// The shelf row for a downloaded comic opens the class named in the intent, so that class
		// is built by name.
		Activity eps = Robolectric.buildActivity(Class.forName(list.getComponent().getClassName()).asSubclass(Activity.class), list).setup().get();
		RecyclerView rv = (RecyclerView) eps.findViewById(R.id.RecyclerView);
		// Same forced layout as on the shelf, so the first episode row exists to be clicked.
		rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		rv.layout(0, 0, 480, 800);
		rv.getChildAt(0).performClick();
		assertShows(open(shadowOf(eps).getNextStartedActivity()), 0);

		// An upper-case suffix on a Turkish phone, where "I" lower-cases to a dotless i.
		Locale.setDefault(new Locale("tr", "TR"));
		// Under tr-TR, "ZIP".toLowerCase() gives "zıp" with a dotless i, which does not equal
		// "zip". The archive must still open at page one.
		assertShows(openFromShelf(zip("E.ZIP", 3)), 0);
	}

	@Test
	public void pagesTurnBothWaysInBothDirections() throws Exception {
		Reader r = openFromShelf(zip("a.zip", 3));
		assertShows(r, 0);
		assertEquals("1/3", status(r));
		// Kept to check later that zoom no longer reaches a page that was turned away from.
		PhotoView first = photoView(r);
		// Left-to-right order: a tap at 0.9 turns forward, 1→2→3, and 0.1 turns back.
		tap(r, 0.9f);
		assertShows(r, 1);
		tap(r, 0.9f);
		assertShows(r, 2);
		assertEquals("3/3", status(r));
		tap(r, 0.1f);
		assertShows(r, 1);
		// Right-to-left reading: the page stays, and the left side now turns forward.
		click(r, R.id.activity_reader_menu_line_function_btn_left_right_mode);
		assertShows(r, 1);
		assertEquals("2/3", status(r));
		// After the mode switch, the left-side tap turns forward from page 2 to 3, and right-side
		// taps then go back to page 1.
		tap(r, 0.1f);
		assertShows(r, 2);
		assertEquals("3/3", status(r));
		tap(r, 0.9f);
		assertShows(r, 1);
		tap(r, 0.9f);
		assertShows(r, 0);
		// Before the first page: a hint, no page change.
		tap(r, 0.9f);
		assertShows(r, 0);
		assertEquals("已经是第一页", ShadowToast.getTextOfLatestToast());
		// Past the last page the episode list opens; a single archive has none, so it closes again.
		tap(r, 0.1f);
		tap(r, 0.1f);
		assertShows(r, 2);
		tap(r, 0.1f);
		Intent next = shadowOf(r).getNextStartedActivity();
		assertEquals(EpisodeListActivity.class.getName(), next.getComponent().getClassName());
		// Only create() runs. The list must finish itself during create for a single archive.
		EpisodeListActivity list = Robolectric.buildActivity(EpisodeListActivity.class, next).create().get();
		assertTrue(list.isFinishing());
		// A page turned away from follows the zoom no more.
		float scale = first.getScale();
		r.setPhotoScale(2f);
		// The first page's scale stays as it was, within 0.01, while the reader zooms to 2×. The
		// zoom is then reset to 1.
		assertEquals(scale, first.getScale(), 0.01f);
		r.setPhotoScale(1f);
		// Another archive picked from the list replaces this one's pages.
		addToShelf(zip("b.zip", 2));
		// The shelf's intent for b.zip is delivered as the list's result data.
		shadowOf(r).receiveResult(next, Activity.RESULT_OK, clickNewestOnShelf());
		assertShows(r, 0);
		// b.zip has three entries (readme plus two pages), yet two pack entries are expected, so
		// the readme is not counted.
		assertEquals(2, r.mPackEntries.size());
	}

	@Test
	public void splitModeShowsHalfPages() throws Exception {
		// Two pages, 60 and 61 px wide, so every half is 30 px.
		Reader r = openFromShelf(zip("a.zip", 2));
		assertShows(r, 0);
		// Auto split leaves narrow pages whole; the next press forces the split: left half, right half, next page.
		click(r, R.id.activity_reader_menu_line_function_btn_divide);
		// Page 0's left half: 60/2 = 30 px in COLORS[0].
		assertTrue(waitFor(() -> shows(shown(r), COLORS[0], 30), 10000));
		tap(r, 0.9f);
		assertTrue(waitFor(() -> shows(shown(r), RIGHT_HALF[0], 30), 10000));
		tap(r, 0.9f);
		assertTrue(waitFor(() -> shows(shown(r), COLORS[1], 30), 10000));
		// A backward tap from page 1's left half returns to page 0's right half.
		tap(r, 0.1f);
		assertTrue(waitFor(() -> shows(shown(r), RIGHT_HALF[0], 30), 10000));
		// The order switch puts the right half first.
		click(r, R.id.activity_reader_menu_line_function_btn_order_switch);
		// Switching the order while on page 0's right half keeps it on screen. Forward then gives
		// its left half, and then page 1's right half.
		assertTrue(waitFor(() -> shows(shown(r), RIGHT_HALF[0], 30), 10000));
		tap(r, 0.9f);
		assertTrue(waitFor(() -> shows(shown(r), COLORS[0], 30), 10000));
		tap(r, 0.9f);
		assertTrue(waitFor(() -> shows(shown(r), RIGHT_HALF[1], 30), 10000));
		// A second press ends splitting: page 1 is shown whole again at 61 px.
		click(r, R.id.activity_reader_menu_line_function_btn_divide);
		assertShows(r, 1);
	}

	@Test
	public void lastPageReadIsSavedListedAndReopened() throws Exception {
		File comic = zip("a.zip", 3);
		String id = addToShelf(comic);
		Reader r = open(clickNewestOnShelf());
		assertShows(r, 0);
		tap(r, 0.9f);
		tap(r, 0.9f);
		assertShows(r, 2);
		// The back button only finishes the Reader. The controller then runs the rest of the
		// lifecycle, so pause and destroy handling executes.
		click(r, R.id.activity_reader_topbar_back);
		assertTrue(r.isFinishing());
		mReader.pause().stop().destroy();
		TelephonyManager tm = (TelephonyManager) r.getSystemService(Context.TELEPHONY_SERVICE);
		// After destroy the Reader no longer listens for any phone state.
		assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(tm).getEventFlags());
		// The history row is written asynchronously. pageIndex is zero-based, so 2 is the third
		// page.
		assertTrue(waitFor(() -> {
			HistoryComic h = TableHistoryBook.queryNewestByComicId(main(), id);
			return h != null && h.pageIndex == 2;
		}, 10000));

		ExpandableListView history = (ExpandableListView) page(3).findViewById(R.id.history_record_list);
		// History group 0 must hold exactly one entry, and it must be this comic's id.
		assertTrue(waitFor(() -> history.getExpandableListAdapter() != null && history.getExpandableListAdapter().getChildrenCount(0) == 1
				&& id.equals(((HistoryComic) history.getExpandableListAdapter().getChild(0, 0)).id), 10000));

		// Reopening from the shelf starts at the saved third page, not page one.
		assertShows(open(clickNewestOnShelf()), 2);
	}

	/** The device's sensors; the reader looks for the accelerometer when it opens. */
	private static SensorManager sensors() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	/** Releases the rotation lock from the menu, the first time, and turns the device by gravity (x, y). */
	private void turn(Reader r, float x, float y) {
		SensorManager sm = sensors();
		if (!mRotationUnlocked) {
			mRotationUnlocked = true;
			// The center tap opens the menu that holds the rotation-lock button.
			tap(r, 0.5f);
			click(r, R.id.activity_reader_menu_line_function_btn_screen_rotate_lock);
			// Idles 2 s so delayed work from the tap and the click has run before any sensor event
			// arrives.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		}
		Sensor accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Gravity along x (9.8, 0) turns the device sideways, and along y (0, 9.8) upright. The
		// event reaches every listener registered with the shadow SensorManager.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] { x, y, 0 }).build());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void landscapeStripShowsTheSamePages() throws Exception {
		// The sensor must exist before the Reader opens, since the Reader looks for it then.
		shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		Reader r = openFromShelf(zip("a.zip", 3));
		assertShows(r, 0);
		tap(r, 0.9f);
		assertShows(r, 1);
		turn(r, 9.8f, 0);
		assertTrue(r.isLandscape());
		assertEquals(View.VISIBLE, r.mLandScape.getVisibility());
		// Each strip image i must show page i's bitmap: COLORS[i] at 60+i px.
		assertTrue(waitFor(() -> {
			for (int i = 0; i < 3; i++) {
				ShaderImageView v = r.mLandScape.mAdapter.mImageList.get(i);
				if (!(v.getDrawable() instanceof BitmapDrawable) || !shows(((BitmapDrawable) v.getDrawable()).getBitmap(), COLORS[i], 60 + i)) {
					return false;
				}
			}
			return true;
		}, 10000));
		// Index 1 is the second page, where the portrait pager was before turning.
		assertEquals(1, r.mLandScape.mIndex);
		// A double tap zooms without moving the current page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		long t = SystemClock.uptimeMillis();
		// Two down/up pairs, 60 ms apart, at (200, 200) form a double tap. They go straight to the
		// strip's onTouchEvent.
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++) {
			r.mLandScape.onTouchEvent(MotionEvent.obtain(t, t + i * 60, actions[i], 200, 200, 0));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		assertEquals(1, r.mLandScape.mIndex);
		// Upright again: the pager is back at the same page.
		turn(r, 0, 9.8f);
		assertFalse(r.isLandscape());
		assertEquals(View.GONE, r.mLandScape.getVisibility());
		assertShows(r, 1);
	}

	@Test
	public void aComicWithAnAdPageTurnsSidewaysAndBack() throws Exception {
		server();
		shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// The first reader caches the server's ad list and downloads its payload; the next one shows the ad as a last page.
		openFromShelf(zip("a.zip", 3));
		// Waits until the "ad_slide_end" setting is stored and no thread named AdHnadlerThread is
		// alive, so the second Reader starts with the ad cached.
		assertTrue(waitFor(() -> ComicKongApp.getApp().getString("ad_slide_end", null) != null
				&& Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "AdHnadlerThread".equals(t.getName())), 10000));
		Reader r = openFromShelf(zip("b.zip", 3));
		assertShows(r, 0);
		tap(r, 0.9f);
		tap(r, 0.9f);
		assertShows(r, 2);
		// Four pages: the three pages of b.zip plus the ad page at the end.
		assertEquals("3/4", status(r));
		turn(r, 9.8f, 0);
		assertTrue(r.isLandscape());
		// The strip keeps the third page (index 2), and turning upright again returns to it.
		assertEquals(2, r.mLandScape.mIndex);
		turn(r, 0, 9.8f);
		assertFalse(r.isLandscape());
		assertShows(r, 2);
	}

	@Test
	public void brightnessBarWritesTheSystemRange() throws Exception {
		Reader r = openFromShelf(zip("a.zip", 1));
		assertShows(r, 0);
		click(r, R.id.activity_reader_menu_line_function_btn_light);
		// The light button opens a popup window. The bar is looked up in the newest popup.
		SeekBar bar = (SeekBar) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.seekbar_brightness);
		// Setting 0 first makes the jump to max a real change, because setProgress with the
		// current value does not notify the listener.
		bar.setProgress(0);
		bar.setProgress(bar.getMax());
		// The top of the bar maps to 255 in system settings and to 1.0 window brightness.
		assertEquals(255, Settings.System.getInt(r.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
		assertEquals(1f, r.getWindow().getAttributes().screenBrightness, 0.001f);
	}

	@Test
	public void passwordSevenZipAsksAndRefusesAWrongPassword() throws Exception {
		Reader r = openFromShelf(resource("secret.7z"));
		// null as previous accepts the first password dialog that shows.
		Dialog asked = passwordDialog(null);
		((EditText) asked.findViewById(R.id.password_text)).setText("WRONG");
		asked.findViewById(R.id.dialogButtonOK).performClick();
		// A wrong password brings back a new dialog and no page is decoded.
		Dialog again = passwordDialog(asked);
		assertNull(shown(r));
		((EditText) again.findViewById(R.id.password_text)).setText("SECRET");
		again.findViewById(R.id.dialogButtonOK).performClick();
		assertShows(r, 0);
		tap(r, 0.9f);
		assertShows(r, 1);
	}

	@Test
	public void sevenZipWithEncryptedNamesSaysWhyAPasswordFails() throws Exception {
		// secret.7z's pages packed again with 7z a -pSECRET -mhe=on: the names are encrypted too.
		openFromShelf(resource("secret-names.7z"));
		Dialog asked = passwordDialog(null);
		((EditText) asked.findViewById(R.id.password_text)).setText("WRONG");
		asked.findViewById(R.id.dialogButtonOK).performClick();
		passwordDialog(asked);
		// The toast's text is used as the assertion message, so a failure shows what was said.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Wrong password?"));
	}

	@Test
	public void cancelInThePasswordDialogEndsTheUnpacking() throws Exception {
		// secret.7z asks while extracting, secret-names.7z while listing.
		for (String name : new String[] { "secret.7z", "secret-names.7z" }) {
			Reader r = openFromShelf(resource(name));
			// Cancels the first prompt. For secret.7z this comes during extraction, for
			// secret-names.7z during listing.
			passwordDialog(null).findViewById(R.id.dialogButtonCancel).performClick();
			assertTrue(r.isFinishing());
			assertTrue(name, waitFor(() -> r.getString(R.string.no_pic_in_pack).equals(ShadowToast.getTextOfLatestToast()), 10000));
			// Clears toasts so the next file's wait cannot match this file's toast.
			ShadowToast.reset();
		}
	}

	@Test
	public void unreadableComicsCloseTheReader() throws Exception {
		// Holds only the readme entry, so it has no pictures.
		Reader empty = openFromShelf(zip("empty.zip", 0));
		assertTrue(empty.isFinishing());
		assertEquals(empty.getString(R.string.no_pic_in_pack), ShadowToast.getTextOfLatestToast());

		File gone = zip("gone.zip", 1);
		addToShelf(gone);
		// The row stays on the shelf but points at a missing file, which must fail with
		// parse_failed rather than no_pic_in_pack.
		assertTrue(gone.delete());
		Reader missing = open(clickNewestOnShelf());
		assertTrue(missing.isFinishing());
		assertEquals(missing.getString(R.string.parse_failed), ShadowToast.getTextOfLatestToast());
	}
}
