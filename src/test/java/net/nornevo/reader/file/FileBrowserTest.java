/*
 * Drives FileManagerActivity under Robolectric over comic files that TestComics writes into a
 * "comics" folder on external storage. browse builds a fresh activity and taps down a folder path.
 * menu and details open a row's long-press menu, and details also reads its info dialog. The tests
 * cover: a scan that adds archives to the library with a cover each, browsing folders and going
 * up, the tip shown when a scan finds nothing and how to leave it, the path popup, and a tapped
 * archive that opens the reader. Rows fill in the background, so every check that follows an
 * action waits through waitFor.
 */
package net.nornevo.reader.file;

import static net.nornevo.reader.bookshelf.BookshelfTest.click;
import static net.nornevo.reader.bookshelf.BookshelfTest.rows;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import net.nornevo.reader.AppTest;
import net.nornevo.reader.R;
import net.nornevo.reader.comicviewer.activities.Reader;
import net.nornevo.reader.db.TableMetaComic;
import net.nornevo.reader.model.Episode;
import net.nornevo.reader.utils.ComicUtil;
import net.nornevo.reader.utils.FileUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class FileBrowserTest extends AppTest {

	/**
	 * NAMES and DATA pair by index. readme.txt holds one byte, 02.png is blue and 01.png is red.
	 * The cover checks expect blue, which is the first picture in entry order; 01.png would come
	 * first by name.
	 */
	static final String[] NAMES = { "readme.txt", "02.png", "01.png" };
	static final byte[][] DATA = { { 'x' }, TestComics.png(Color.BLUE), TestComics.png(Color.RED) };

	/**
	 * Every test writes its files under this folder, and browse paths start from the storage root
	 * that holds it.
	 */
	final File DIR = new File(Environment.getExternalStorageDirectory(), "comics");
	FileManagerActivity fm;
	ListView files;

	/**
	 * Builds a new activity and taps each name in turn, once its row has appeared. It then waits
	 * until the path button shows the joined folder; for example, browse("comics", "pics") waits
	 * for ".../comics/pics".
	 */
	void browse(String... path) throws Exception {
		fm = Robolectric.buildActivity(FileManagerActivity.class).setup().get();
		files = (ListView) fm.findViewById(R.id.file_list);
		for (String name : path) {
			assertTrue(waitFor(() -> rows(files).contains(name), 5000));
			click(files, name);
		}
		File dir = new File(Environment.getExternalStorageDirectory(), String.join("/", path));
		assertTrue(waitFor(() -> text(R.id.btn_fl_path).equals(dir.getPath()), 5000));
	}

	String text(int id) {
		return ((TextView) fm.findViewById(id)).getText().toString();
	}

	/** Long-presses a row and picks the first or second entry of its menu; returns that entry's text. */
	String menu(String row, boolean first) {
		// The row index serves as both position and id, and no row view is passed.
		int i = rows(files).indexOf(row);
		files.getOnItemLongClickListener().onItemLongClick(files, null, i, i);
		// The menu is whatever dialog was shown last.
		TextView item = (TextView) ShadowDialog.getLatestDialog()
				.findViewById(first ? R.id.textView_first_message : R.id.textView_second_message);
		item.performClick();
		return item.getText().toString();
	}

	/**
	 * Returns the title, first message, picture, folder and file counts of the info dialog, with
	 * null for any view it hides. It closes the dialog with OK so the next call reads a newly
	 * shown one.
	 */
	String[] details(String row) throws Exception {
		assertEquals(fm.getString(R.string.menu_info), menu(row, false));
		// The menu dialog is the latest one until the info dialog replaces it, so the wait is on
		// the info title view.
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.file_clicked_title_dialog) != null, 5000));
		Dialog d = ShadowDialog.getLatestDialog();
		String[] texts = new String[5];
		int[] ids = { R.id.file_clicked_title_dialog, R.id.directory_first_message, R.id.directory_img_count,
				R.id.directory_folder_count, R.id.directory_file_count };
		for (int i = 0; i < ids.length; i++) {
			TextView t = (TextView) d.findViewById(ids[i]);
			texts[i] = t.isShown() ? t.getText().toString() : null;
		}
		d.findViewById(R.id.file_dialog_ok).performClick();
		return texts;
	}

	/**
	 * Scans "comics" and adds every archive it finds, then checks which archives got a picture
	 * cover and what the info dialog reports.
	 */
	@Test
	public void scanAddsArchivesWithTheirFirstPictureAsCoverAndTheDefaultOtherwise() throws Exception {
		File zip = TestComics.zip(new File(DIR, "a.zip"), NAMES, DATA);
		File rar = TestComics.rar(new File(DIR, "sub/b.rar"), NAMES, DATA);
		File sevenZip = TestComics.sevenZip(new File(DIR, "c.7z"), NAMES, DATA);
		File empty = TestComics.zip(new File(DIR, "empty.zip"), new String[] { "readme.txt" }, new byte[][] { { 'x' } });
		File broken = TestComics.write(new File(DIR, "broken.zip"), "not an archive".getBytes());
		TestComics.write(new File(DIR, "pics/01.png"), DATA[1]);
		browse("comics");

		// The scan lists only the five archives, including b.rar found in sub/. The pics folder of
		// loose pictures is not listed.
		fm.findViewById(R.id.btn_right).performClick();
		assertTrue(waitFor(() -> fm.findViewById(R.id.multi_select_panel).isShown(), 5000));
		assertEquals(5, rows(files).size());
		// Adding stays disabled until at least one row is chosen.
		assertFalse(fm.findViewById(R.id.btn_into_lib).isEnabled());
		click(files, "b.rar");
		assertTrue(fm.findViewById(R.id.btn_into_lib).isEnabled());
		// Select-all chooses every row and relabels its own button to the unselect text.
		fm.findViewById(R.id.btn_multi_select).performClick();
		assertEquals(fm.getString(R.string.btn_all_unsel), text(R.id.btn_multi_select));
		fm.findViewById(R.id.btn_into_lib).performClick();
		// After the add, the list returns to the folder view: four archives plus the sub and pics
		// folders make six rows.
		assertTrue(waitFor(() -> !fm.findViewById(R.id.multi_select_panel).isShown() && rows(files).size() == 6, 10000));

		assertEquals(Color.BLUE, coverColor(zip));
		assertEquals(Color.BLUE, coverColor(rar));
		// The 7z, the archive with no picture and the file that is not an archive all get the
		// default cover.
		for (File f : new File[] { sevenZip, empty, broken }) {
			assertEquals(f.getName(), FileUtil.getDefaultCoverFile().getPath(), TableMetaComic.getCoverBySource(fm, f.getPath()));
		}
		assertEquals(fm.getString(R.string.package_detail_title, "a.zip"), details("a.zip")[0]);
		// a.zip holds two pictures; the broken file reports zero rather than failing.
		assertEquals(fm.getString(R.string.zip_info_detail, 2), details("a.zip")[1]);
		assertEquals(fm.getString(R.string.zip_info_detail, 0), details("broken.zip")[1]);
	}

	/**
	 * Fails if the comic has the default cover. Otherwise it decodes the stored cover and reads
	 * one pixel, which lies inside the 30x40 picture that TestComics.png fills with one colour.
	 */
	static int coverColor(File comic) {
		String cover = TableMetaComic.getCoverBySource(org.robolectric.RuntimeEnvironment.getApplication(), comic.getPath());
		assertNotEquals(FileUtil.getDefaultCoverFile().getPath(), cover);
		return BitmapFactory.decodeFile(cover).getPixel(5, 5);
	}

	@Test
	public void foldersAreBrowsedNotAddedAndUpGoesBack() throws Exception {
		TestComics.write(new File(DIR, "pics/01.png"), DATA[1]);
		TestComics.write(new File(DIR, "pics/02.jpg"), DATA[2]);
		TestComics.write(new File(DIR, "pics/notes.txt"), DATA[0]);
		new File(DIR, "pics/more").mkdirs();
		browse("comics");
		// Only the folder is a row here; the loose pictures and the text file inside it are not.
		assertEquals(Arrays.asList("pics"), rows(files));

		// pics holds two pictures, one folder and three files, so the file count includes the
		// pictures. A folder's dialog hides the first message.
		assertEquals(Arrays.asList(fm.getString(R.string.folder_detail_title, "pics"), null,
				fm.getString(R.string.folder_info_img_count, 2), fm.getString(R.string.folder_info_folder_count, 1),
				fm.getString(R.string.folder_info_file_count, 3)), Arrays.asList(details("pics")));
		// For a folder, the first menu entry browses into it.
		assertEquals(fm.getString(R.string.menu_browse), menu("pics", true));
		File pics = new File(DIR, "pics");
		assertTrue(waitFor(() -> text(R.id.btn_fl_path).equals(pics.getPath()), 5000));
		assertEquals(Arrays.asList("more"), rows(files));

		// The first up goes to comics and the second to the storage root, where the folder just
		// left is the selected row.
		fm.findViewById(R.id.btn_fl_uplevel).performClick();
		assertTrue(waitFor(() -> text(R.id.btn_fl_path).equals(DIR.getPath()), 5000));
		fm.findViewById(R.id.btn_fl_uplevel).performClick();
		assertTrue(waitFor(() -> rows(files).contains("comics"), 5000));
		assertEquals(rows(files).indexOf("comics"), files.getSelectedItemPosition());
		// The storage root is as far up as it goes.
		fm.findViewById(R.id.btn_fl_uplevel).performClick();
		// Nothing changes on this press, so there is no wait.
		assertTrue(rows(files).contains("comics"));

		fm.findViewById(R.id.btn_fl_path).performClick();
		// The path button opens a popup whose init-directory entry jumps to the download folder.
		shadowOf(fm.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popwin_init_directory).performClick();
		assertTrue(waitFor(() -> text(R.id.btn_fl_path).equals(ComicUtil.getDownDir(fm)), 5000));
	}

	@Test
	public void scanFindingNothingShowsTheTipAndBackLeavesIt() throws Exception {
		TestComics.write(new File(DIR, "pics/01.png"), DATA[1]);
		// pics holds only a picture, so the folder view shows its empty text.
		browse("comics", "pics");
		assertTrue(fm.findViewById(R.id.empty_text).isShown());

		fm.findViewById(R.id.btn_right).performClick();
		assertTrue(waitFor(() -> fm.findViewById(R.id.multi_select_panel).isShown(), 5000));
		// A scan that finds nothing shows the tip and disables both select-all and adding.
		assertTrue(fm.findViewById(R.id.file_manager_tip).isShown());
		assertFalse(fm.findViewById(R.id.btn_multi_select).isEnabled());
		assertFalse(fm.findViewById(R.id.btn_into_lib).isEnabled());

		// Back leaves scan mode and restores select-all without finishing the activity.
		fm.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(fm.findViewById(R.id.multi_select_panel).isShown());
		assertTrue(fm.findViewById(R.id.btn_multi_select).isEnabled());
		assertFalse(fm.isFinishing());
	}

	@Test
	public void scanFindingNothingLeftByThePopupThenAScanListsRows() throws Exception {
		TestComics.write(new File(DIR, "pics/01.png"), DATA[1]);
		browse("comics", "pics");
		// The archive sits in the download folder, so the scan of pics does not find it.
		TestComics.zip(new File(ComicUtil.getDownDir(fm), "a.zip"), NAMES, DATA);
		fm.findViewById(R.id.btn_right).performClick();
		assertTrue(waitFor(() -> fm.findViewById(R.id.file_manager_tip).isShown(), 5000));

		fm.findViewById(R.id.btn_fl_path).performClick();
		shadowOf(fm.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popwin_init_directory).performClick();
		assertTrue(waitFor(() -> text(R.id.btn_fl_path).equals(ComicUtil.getDownDir(fm)), 5000));

		// Once the popup has moved to the download folder, a new scan finds the archive and hides
		// the tip.
		fm.findViewById(R.id.btn_right).performClick();
		assertTrue(waitFor(() -> rows(files).equals(Arrays.asList("a.zip")) && fm.findViewById(R.id.multi_select_panel).isShown(), 5000));
		assertFalse(fm.findViewById(R.id.file_manager_tip).isShown());
		assertTrue(fm.findViewById(R.id.btn_multi_select).isEnabled());

		// The storage is gone when the popup is built: its second entry goes nowhere.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// The activity is rebuilt after unmounting so that its popup is made while the storage is
		// gone.
		fm = Robolectric.buildActivity(FileManagerActivity.class).setup().get();
		fm.findViewById(R.id.btn_fl_path).performClick();
		PopupWindow popup = shadowOf(fm.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.popwin_sdcard_directory).performClick();
		// The tap only dismisses the popup.
		assertFalse(popup.isShowing());
	}

	@Test
	public void tappedArchiveIsAddedOnceThenTheReaderRefusesAnEmptyOne() throws Exception {
		File empty = TestComics.zip(new File(DIR, "empty.zip"), new String[] { "readme.txt" }, new byte[][] { { 'x' } });
		browse("comics");
		// The same archive is tapped twice, and both taps must start the reader.
		for (int i = 0; i < 2; i++) {
			click(files, "empty.zip");
			// peek waits without consuming, and getNextStartedActivity then takes the intent, so
			// the second pass waits for a new start.
			assertTrue(waitFor(() -> shadowOf(fm).peekNextStartedActivity() != null, 5000));
			Intent intent = shadowOf(fm).getNextStartedActivity();
			assertEquals(empty.getPath(), ((Episode) intent.getSerializableExtra("episode")).path);
			// The broadcast list keeps growing across the loop. A count still at 1 on the second
			// pass means the second tap broadcast nothing new.
			assertEquals(1, shadowOf(fm.getApplication()).getBroadcastIntents().size());
			assertNotNull(TableMetaComic.getComicBySource(fm, empty.getPath()));
			Reader reader = Robolectric.buildActivity(Reader.class, intent).setup().get();
			// The reader finishes by itself because the archive has no picture.
			assertTrue(waitFor(reader::isFinishing, 5000));
			assertEquals(fm.getString(R.string.no_pic_in_pack), ShadowToast.getTextOfLatestToast());
		}
		// Two taps leave a single library entry.
		assertEquals(1, TableMetaComic.queryLimitedUploadComics(fm, 10).size());
	}
}
