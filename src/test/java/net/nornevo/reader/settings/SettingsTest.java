/*
 * Checks the settings page of MainActivity and the screens it opens. Choices made there survive a
 * new MainActivity and reach the Reader. The history deadline dialog refuses 29, 366 and empty
 * input. The cache can be cleared, and the download folder can move to phone storage or to a
 * removable card. The about, feedback, manual and cellular-download actions also behave as
 * expected. openSettings reaches the page through grid item 5. The helpers click a view and then
 * idle the main looper, so posted UI work finishes before the next assertion. Settings persist in
 * ComicSettings, so a second MainActivity in the same test reads what the first one wrote.
 */
package net.nornevo.reader.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import net.nornevo.reader.AppTest;
import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.bookshelf.BookshelfTest;
import net.nornevo.reader.comicviewer.activities.Reader;
import net.nornevo.reader.db.ComicDBHelper;
import net.nornevo.reader.feedback.FeedBackActivity;
import net.nornevo.reader.file.FileManagerActivity;
import net.nornevo.reader.main.MainActivity;
import net.nornevo.reader.model.Episode;
import net.nornevo.reader.utils.ComicSettings;
import net.nornevo.reader.utils.ComicUtil;
import net.nornevo.reader.utils.Consts;
import net.nornevo.reader.utils.FileUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

public class SettingsTest extends AppTest {

	static MainActivity openSettings() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		GridView menu = (GridView) main.findViewById(R.id.fragment_menu_gridView);
		menu.performItemClick(menu.getAdapter().getView(5, null, menu), 5, 5);
		shadowOf(Looper.getMainLooper()).idle();
		// setting_divide_none belongs to the settings page, so its being shown proves the grid
		// click switched pages.
		assertTrue(main.findViewById(R.id.setting_divide_none).isShown());
		return main;
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idles the main looper after the click, so dialogs, toasts and view updates posted by the
		// handler are in place before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean checked(Activity a, int id) {
		return ((CheckBox) a.findViewById(id)).isChecked();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static boolean selected(Activity a, int id) {
		Drawable bg = a.findViewById(id).getBackground();
		// A choice counts as selected only if its background is a ColorDrawable of exactly
		// 0xFF5CACEE. Any other drawable or colour counts as not selected.
		return bg instanceof ColorDrawable && ((ColorDrawable) bg).getColor() == 0xFF5CACEE;
	}

	static void deadline(String days) {
		// Works on the latest dialog, so the deadline dialog must be the last one shown. It types
		// the days and presses the dialog's ok button.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.textView_input_message)).setText(days);
		dialog.findViewById(R.id.delete_dailog_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void settingsAreKeptAfterRestartAndUsedByTheReader() throws Exception {
		MainActivity main = openSettings();
		// Defaults on a fresh install: automatic split, gray reader background and thumbnails
		// shown.
		assertTrue(selected(main, R.id.setting_divide_auto));
		assertTrue(selected(main, R.id.setting_reader_gray));
		assertTrue(checked(main, R.id.check_show_thumb));
		click(main, R.id.setting_divide_none);
		click(main, R.id.setting_slide_direction_right);
		click(main, R.id.setting_reader_black);
		// Each of these toggles is clicked once, flipping it from its default. The second
		// MainActivity then expects the opposite state.
		for (int id : new int[] { R.id.setting_left_right_switch, R.id.check_show_thumb, R.id.check_screen_lock,
				R.id.switch_prompt_while_reading, R.id.switch_allow_cell_network_download }) {
			click(main, id);
		}
		click(main, R.id.setting_history_deadline);
		deadline("45");
		assertEquals(main.getString(R.string.history_deadline, 45), text(main, R.id.lbl_show_deadline));

		// A new MainActivity reads ComicSettings again, so every choice must come back as it was
		// saved.
		MainActivity again = openSettings();
		assertTrue(selected(again, R.id.setting_divide_none));
		assertFalse(selected(again, R.id.setting_divide_auto));
		assertTrue(selected(again, R.id.setting_slide_direction_right));
		assertTrue(selected(again, R.id.setting_reader_black));
		assertTrue(checked(again, R.id.setting_left_right_switch));
		assertFalse(checked(again, R.id.check_show_thumb));
		assertFalse(checked(again, R.id.check_screen_lock));
		assertFalse(checked(again, R.id.switch_prompt_while_reading));
		assertTrue(checked(again, R.id.switch_allow_cell_network_download));
		assertEquals(again.getString(R.string.history_deadline, 45), text(again, R.id.lbl_show_deadline));

		File dir = new File(Environment.getExternalStorageDirectory(), "pages");
		dir.mkdirs();
		// A 40 by 60 PNG in a folder gives the Reader a one-page episode to open, with
		// episode.path pointing at that folder.
		Bitmap page = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(new File(dir, "001.png"))) {
			page.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Episode episode = new Episode();
		episode.path = dir.getAbsolutePath();
		// The Reader gets the episode as an intent extra and reads the same ComicSettings the
		// settings page wrote.
		Reader reader = Robolectric.buildActivity(Reader.class,
				new Intent(again, Reader.class).putExtra("episode", episode)).setup().get();
		// The black background chosen above shows as an opaque black container. The no-split
		// choice shows as the btn_no_div image on the divide button.
		assertEquals(0xff000000, ((ColorDrawable) reader.findViewById(R.id.activity_reader_layout_container).getBackground()).getColor());
		assertEquals(R.drawable.btn_no_div, shadowOf(reader.findViewById(R.id.activity_reader_menu_line_function_btn_divide).getBackground()).getCreatedFromResId());
	}

	@Test
	public void historyDeadlineOutOfRangeIsRefused() {
		MainActivity main = openSettings();
		click(main, R.id.setting_history_deadline);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Each bad value is refused: the dialog stays open, the error toast shows and the field is
		// cleared for the next try. The empty string must be refused rather than fail to parse.
		for (String bad : new String[] { "29", "366", "" }) {
			deadline(bad);
			assertTrue(dialog.isShowing());
			assertEquals(main.getString(R.string.text_history_deadline_err), ShadowToast.getTextOfLatestToast());
			assertEquals("", ((EditText) dialog.findViewById(R.id.textView_input_message)).getText().toString());
		}
		// The stored deadline stays at its default of 30 after the refusals. 365, the upper end,
		// is accepted and closes the dialog.
		assertEquals(30, ComicSettings.getInstance(main).getHistoryDeadline());
		deadline("365");
		assertFalse(dialog.isShowing());
		assertEquals(365, ComicSettings.getInstance(main).getHistoryDeadline());
	}

	@Test
	public void cacheIsClearedAndDownloadFolderChanged() throws Exception {
		// 2 × 1024 × 1024 zero bytes in the temp dir make the shown cache size at least 2 MB.
		File cached = new File(FileUtil.getTempDir(), "big");
		try (FileOutputStream out = new FileOutputStream(cached)) {
			out.write(new byte[2 * 1024 * 1024]);
		}
		MainActivity main = openSettings();
		// 2 MB of temp files, plus whatever the first page's images left in the caches.
		assertTrue(Float.parseFloat(text(main, R.id.setting_cache_size).replace(" MB", "")) >= 2f);
		click(main, R.id.setting_cache_clean);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Clearing happens only after the confirm dialog's positive button. Afterwards the temp
		// file is gone and the label reads 0.00 MB, with two decimals.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(cached.exists());
		assertEquals("0.00 MB", text(main, R.id.setting_cache_size));

		click(main, R.id.lyt_change_down_dir);
		AlertDialog paths = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 1 is the second storage choice. With no removable card registered, it is refused
		// with a failure toast.
		shadowOf(paths).clickOnItem(1);
		assertEquals(main.getString(R.string.text_modify_down_path_fail), ShadowToast.getTextOfLatestToast());
		click(main, R.id.lyt_change_down_dir);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		// Item 0 puts a folder named nornevo under the phone's external storage and creates it.
		String downDir = new File(Environment.getExternalStorageDirectory(), "nornevo").getAbsolutePath();
		assertEquals(downDir, text(main, R.id.lbl_down_dir));
		assertTrue(new File(downDir).isDirectory());
		// A new MainActivity starts before getDownDir is read, so the choice must outlive the
		// screen that made it.
		openSettings();
		assertEquals(downDir, ComicUtil.getDownDir(main));
	}

	@Test
	public void removableCardHoldsDownloadsAndIsBrowsed() throws Exception {
		// a card on another file system than the phone storage
		File card = Files.createTempDirectory(Paths.get("/dev/shm"), "card").toFile();
		// The comics folder gives the file manager a known entry to find on the card.
		new File(card, "comics").mkdir();
		StorageManager storage = (StorageManager) RuntimeEnvironment.getApplication().getSystemService(Context.STORAGE_SERVICE);
		// Registers the folder as a mounted, removable volume, so the app offers it as the second
		// download location.
		shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("card", card, "SD", Process.myUserHandle(),
				Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
		MainActivity main = openSettings();
		// The download folder row must be visible once a removable card exists.
		assertTrue(main.findViewById(R.id.lyt_down_dir).isShown());
		click(main, R.id.lyt_change_down_dir);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		String downDir = new File(card, "nornevo").getAbsolutePath();
		assertEquals(downDir, text(main, R.id.lbl_down_dir));
		openSettings();
		assertEquals(downDir, ComicUtil.getDownDir(main));

		FileManagerActivity fm = Robolectric.buildActivity(FileManagerActivity.class).setup().get();
		click(fm, R.id.btn_sdcard);
		// The file manager's card button browses the card's root asynchronously. The path label
		// matching card.getPath() within 5000 ms shows that the browse arrived.
		assertTrue(waitFor(() -> card.getPath().equals(text(fm, R.id.btn_fl_path)), 5000));
		// The folder made above must be among the listed entries.
		assertTrue(BookshelfTest.rows((ListView) fm.findViewById(R.id.file_list)).contains("comics"));
	}

	@Test
	public void storageIsWritableOnlyWhileMounted() {
		assertTrue(ComicKongApp.getApp().externalStorageWritable());
		// After the storage state changes to unmounted, the app must report storage as not
		// writable.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertFalse(ComicKongApp.getApp().externalStorageWritable());
	}

	@Test
	public void aboutFeedbackAndManualOpen() throws Exception {
		MainActivity main = openSettings();
		click(main, R.id.lay_about_us);
		Intent intent = shadowOf(main).getNextStartedActivity();
		AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, intent).setup().get();
		assertEquals("V1.0", text(about, R.id.txt_version));
		click(about, R.id.lbl_weibo);
		Intent weibo = shadowOf(about).getNextStartedActivity();
		assertEquals(WeiboActivity.class.getName(), weibo.getComponent().getClassName());
		// WeiboActivity only has to set up without throwing. Nothing on its screen is checked.
		Robolectric.buildActivity(WeiboActivity.class, weibo).setup();
		// server() must run before the link is followed, since assertSitePage fetches the page
		// over HTTP.
		server();
		click(about, R.id.btn_link);
		assertSitePage(shadowOf(about).getNextStartedActivity(), "/about/");

		// Two taps on the logo write a file named nornevo.nornevo into a folder named after the
		// app in external storage.
		about.findViewById(R.id.img_logo).performClick();
		about.findViewById(R.id.img_logo).performClick();
		assertTrue(new File(Environment.getExternalStorageDirectory(), about.getString(R.string.app_name) + "/nornevo.nornevo").isFile());

		// Opens the database so its file exists. The two checks below then show that opening
		// feedback copied nothing to the external cache or movies folders.
		ComicDBHelper.getDB(main);
		click(main, R.id.lay_feedback);
		intent = shadowOf(main).getNextStartedActivity();
		assertEquals(FeedBackActivity.class.getName(), intent.getComponent().getClassName());
		FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class, intent).setup().get();
		// the private database stays private
		assertFalse(new File(feedback.getExternalCacheDir(), "nornevo.db").exists());
		assertFalse(new File(feedback.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "nornevo").exists());
		click(main, R.id.lay_user_manual);
		assertSitePage(shadowOf(main).getNextStartedActivity(), "/manual/");
		// The manual link starts exactly one activity, and nothing else is queued after it.
		assertNull(shadowOf(main).getNextStartedActivity());
		// RecomAppActivity must set up without finishing itself.
		assertFalse(Robolectric.buildActivity(RecomAppActivity.class).setup().get().isFinishing());
	}

	/** A browser's view of the app's site: the comic server answers the address with a page. */
	static void assertSitePage(Intent intent, String path) throws Exception {
		// The intent must be a VIEW of the given path, and its URL must answer 200 with an HTML
		// content type. startsWith still accepts a charset parameter.
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(path, intent.getData().getPath());
		HttpURLConnection c = (HttpURLConnection) new URL(intent.getDataString()).openConnection();
		assertEquals(200, c.getResponseCode());
		assertTrue(c.getContentType().startsWith("text/html"));
	}

	@Test
	public void cellularSwitchTellsDownloadsOnlyOnMobileData() {
		MainActivity main = openSettings();
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE));
		// With mobile data active, turning the switch on sends a broadcast carrying the new value,
		// true.
		cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true));
		click(main, R.id.switch_allow_cell_network_download);
		// get(0) relies on this being the first broadcast the application sent in the test.
		Intent sent = shadowOf(main.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Consts.ACTION_ALLOW_CELLNET_DOWNLOAD_CHANGED, sent.getAction());
		assertTrue(sent.getBooleanExtra(ComicSettings.ALLOW_CELLNET_DOWNLOAD, false));
		// On Wi-Fi, turning the switch off sends nothing, so the count stays 1, yet the setting is
		// still saved as false.
		cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		click(main, R.id.switch_allow_cell_network_download);
		assertEquals(1, shadowOf(main.getApplication()).getBroadcastIntents().size());
		assertFalse(ComicSettings.getInstance(main).getAllowCellNetDownload());
	}
}
