/*
 * Drives the online download flow under Robolectric, from the free-comics grid through a comic's
 * details and site to its episode list, where episodes are queued in TableTaskDownload. Each test
 * starts DownloadService by hand from the last start intent, then acts on the download page or an
 * episode list and checks the table, the rows and the folders. setUp runs the app's AsyncTasks
 * inline, while the service's worker runs on its own thread. pauseMidway holds the
 * TableTaskDownload class lock to stop that worker at a known page. network() and switchTo() set
 * the active connection, and main/mainController are replaced whenever startMain() runs.
 */
package net.nornevo.reader.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import net.nornevo.reader.AppTest;
import net.nornevo.reader.OnlineEpListActivity;
import net.nornevo.reader.R;
import net.nornevo.reader.bookshelf.DoneEpListActivity;
import net.nornevo.reader.bookshelf.DownloadEpListActivity;
import net.nornevo.reader.comicdetail.NetBookInfoActivity;
import net.nornevo.reader.comicviewer.activities.Reader;
import net.nornevo.reader.comicviewer.view.ComicViewerChildViewPager;
import net.nornevo.reader.comicviewer.view.ComicViewerViewPager;
import net.nornevo.reader.db.DBUtil;
import net.nornevo.reader.db.TableResBook;
import net.nornevo.reader.db.TableResEpisode;
import net.nornevo.reader.db.TableResSite;
import net.nornevo.reader.db.TableTaskDownload;
import net.nornevo.reader.main.MainActivity;
import net.nornevo.reader.model.DownloadEpisode;
import net.nornevo.reader.model.DownloadEpisode.DownloadStatus;
import net.nornevo.reader.model.Episode;
import net.nornevo.reader.model.Resource;
import net.nornevo.reader.net.SlideInfo;
import net.nornevo.reader.utils.ComicSettings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import uk.co.senab.photoview.PhotoView;

public class DownloadTest extends AppTest {

	private Application app;
	private ActivityController<MainActivity> mainController;
	/**
	 * Set by startMain(). mainController is kept so a test can destroy the activity to act as if
	 * the user left the app.
	 */
	private MainActivity main;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// server() runs before every test, so each test begins with the catalogue and pages
		// reachable.
		server();
		// The app's AsyncTasks run at once on the calling thread, so each step is done when the
		// click that starts it returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only sets the connected network. switchTo() adds the broadcast that tells receivers
		// about it.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <T extends Activity> T open(Class<T> cls, Intent intent) {
		// A null intent means the click started nothing. The class check stops a wrong screen from
		// being built.
		assertNotNull(intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** From the start: the free comics grid, the first comic's details, its first site's episodes. */
	OnlineEpListActivity openEpisodes() throws Exception {
		startMain();
		GridView grid = ((PullToRefreshGridView) main.findViewById(R.id.fragment_free_comic_pull_grid_view)).getRefreshableView();
		// The grid fills from the server asynchronously. The click passes a null view at position
		// 0.
		assertTrue(waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0, 10000));
		grid.performItemClick(null, 0, 0);
		NetBookInfoActivity info = open(NetBookInfoActivity.class, shadowOf(main).getNextStartedActivity());
		ListView sites = (ListView) info.findViewById(R.id.site_list);
		assertTrue(waitFor(() -> sites.getAdapter() != null && sites.getAdapter().getCount() > 0, 10000));
		sites.performItemClick(null, 0, 0);
		OnlineEpListActivity eps = open(OnlineEpListActivity.class, shadowOf(info).getNextStartedActivity());
		ListView list = episodeList(eps);
		// At least three episodes are needed: chooseTwo takes two, and
		// mobileDataAsksFirstUnlessAllowed queues a third.
		assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 3, 10000));
		return eps;
	}

	void startMain() {
		mainController = Robolectric.buildActivity(MainActivity.class).setup();
		main = mainController.get();
	}

	static String comicId(OnlineEpListActivity eps) {
		return ((Resource) eps.getIntent().getSerializableExtra("resource")).comicId;
	}

	static ListView episodeList(OnlineEpListActivity eps) {
		return ((PullToRefreshListView) eps.findViewById(R.id.ep_list)).getRefreshableView();
	}

	/** Download mode, the first two episodes ticked, OK. */
	static void chooseTwo(OnlineEpListActivity eps) {
		ListView list = episodeList(eps);
		eps.findViewById(R.id.btn_download).performClick();
		// Rows sit after the header views, so the first episode is at position
		// getHeaderViewsCount().
		int first = list.getHeaderViewsCount();
		list.performItemClick(null, first, first);
		list.performItemClick(null, first + 1, first + 1);
		eps.findViewById(R.id.btn_download_ok).performClick();
		idle();
	}

	/** Starts DownloadService as the system would for the last start the app asked for. */
	DownloadService runService() {
		Intent started = null;
		// Drains every start request and keeps only the last. Earlier starts are dropped, just as
		// repeated starts reach one running service.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			started = i;
		}
		assertNotNull("no service started", started);
		assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
		// The service gets create, then startCommand with flags 0 and start id 1.
		return Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1).get();
	}

	void awaitStop(DownloadService service) throws Exception {
		// Waits up to 20 s for stopSelf from the worker, then idles so the UI updates it posted
		// have run.
		assertTrue(waitFor(() -> shadowOf(service).isStoppedBySelf(), 20000));
		idle();
	}

	void menu(int index) {
		GridView menu = (GridView) main.findViewById(R.id.fragment_menu_gridView);
		main.getSlidingMenu().showMenu();
		menu.performItemClick(menu.getAdapter().getView(index, null, menu), index, index);
		idle();
	}

	static List<View> rows(ViewGroup list) {
		idle();
		// A forced 480×800 layout creates the row views. Only rows that fit are returned.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(list.getChildAt(i));
		}
		return rows;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static boolean shown(Reader r) {
		View v = ((ComicViewerViewPager.ComicViewerAdapter) r.mViewPager.getAdapter()).getItem(r.mViewPager.getCurrentItem());
		// A split page nests a child pager, and its current item is checked instead.
		if (v instanceof ComicViewerChildViewPager && ((ComicViewerChildViewPager) v).getAdapter() != null) {
			ComicViewerChildViewPager c = (ComicViewerChildViewPager) v;
			v = ((ComicViewerChildViewPager.ComicViewerAdapter) c.getAdapter()).getItem(c.getCurrentItem());
		}
		return v instanceof PhotoView && ((PhotoView) v).getDrawable() instanceof BitmapDrawable;
	}

	/** The download page (menu item 4). */
	View downloadPage() {
		menu(4);
		// The fragment's view is looked up after menu() has idled through the switch.
		return main.getSupportFragmentManager().findFragmentById(R.id.download_fragment).getView();
	}

	/** Edit mode from the title bar, then the first row ticked. */
	static void editFirst(Activity a, ViewGroup list) {
		// The title bar's right button enters edit mode. A ListView row is ticked through
		// performItemClick after idling, and a RecyclerView row by clicking its laid-out view.
		a.findViewById(R.id.lyt_right).performClick();
		if (list instanceof ListView) {
			idle();
			((ListView) list).performItemClick(null, 0, 0);
		} else {
			rows(list).get(0).performClick();
		}
	}

	static View row0(ViewGroup list) {
		return rows(list).get(0);
	}

	static int percent(View row) {
		// Turns "37%" into 37.
		return Integer.parseInt(text(row, R.id.lbl_percent).replace("%", ""));
	}

	/**
	 * Waits until the comic's downloading episode gets a page done while it waits (so the worker
	 * is past the episode's slide list), short of its last page (a page that fails ends the
	 * episode when it is the last), then runs pause while the worker waits: it takes the download
	 * table's lock at each step, so holding it keeps the worker where it is.
	 */
	void pauseMidway(String comicId, Runnable pause) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		String first = null;
		while (true) {
			// Fails the test after 20 s without a suitable moment.
			assertTrue(System.currentTimeMillis() < end);
			synchronized (TableTaskDownload.class) {
				DownloadEpisode e = TableTaskDownload.findUnFinishedEpisode(app, comicId);
				// Records "id:donePage" at the first look. A moment qualifies only once this
				// differs, so at least one page finished while the test waited.
				String seen = e.id + ":" + e.donePage;
				first = first == null ? seen : first;
				// With a 3-page episode only donePage 1 passes: above 0 and below 3-1.
				if (!seen.equals(first) && e.downStatus == DownloadStatus.DOWNING && e.donePage > 0
						&& e.donePage < e.pageCount - 1) {
					pause.run();
					return;
				}
			}
			// Sleeps outside the lock so the worker can move on between looks.
			Thread.sleep(1);
		}
	}

	static Dialog dialog() {
		// The newest dialog must still be showing, so a dismissed one is not used by mistake.
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		return d;
	}

	@Test
	public void twoEpisodesDownloadPauseResumeReadOfflineDelete() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		OnlineEpListActivity eps = openEpisodes();
		String comicId = comicId(eps);
		chooseTwo(eps);
		// Queuing shows the episode_add_down_queue toast and adds two unfinished rows for the
		// comic.
		assertEquals(app.getString(R.string.episode_add_down_queue), ShadowToast.getTextOfLatestToast());
		assertEquals(2, TableTaskDownload.findUnFinishedEpisodes(app, comicId, false).size());

		View page = downloadPage();
		RecyclerView downloads = (RecyclerView) page.findViewById(R.id.RecyclerView);
		View row = row0(downloads);
		// The row counts both queued episodes, shows them waiting and starts at 0%.
		assertEquals(app.getString(R.string.download_have_finished, 2), text(row, R.id.lbl_total_ep_size));
		assertEquals(app.getString(R.string.download_status_waiting), text(row, R.id.lbl_status));
		assertEquals("0%", text(row, R.id.lbl_percent));

		DownloadService service = runService();
		pauseMidway(comicId, () -> {
			// Runs while the worker is held. The row shows starting and is paused from edit mode.
			assertEquals(app.getString(R.string.download_status_starting), text(row0(downloads), R.id.lbl_status));
			editFirst(main, downloads);
			page.findViewById(R.id.btn_pause).performClick();
		});
		// Pausing ends the service. The row then reads suspended with a percentage strictly
		// between 0 and 100.
		awaitStop(service);
		row = row0(downloads);
		assertEquals(app.getString(R.string.download_status_suspend), text(row, R.id.lbl_status));
		assertTrue(percent(row) + "%", percent(row) > 0 && percent(row) < 100);

		// Selecting the row and pressing start queues it again. The new service runs both episodes
		// to the end, which empties the list.
		editFirst(main, downloads);
		page.findViewById(R.id.btn_start).performClick();
		idle();
		awaitStop(runService());
		assertEquals(View.GONE, downloads.getVisibility());
		assertEquals(app.getString(R.string.download_empty), ((TextView) page.findViewById(R.id.lbl_tip)).getText().toString());

		// Menu 1 is the shelf. Its first row opens the finished-episode list.
		menu(1);
		RecyclerView shelf = (RecyclerView) main.getSupportFragmentManager().findFragmentById(R.id.mycomic_fragment).getView().findViewById(R.id.RecyclerView);
		row0(shelf).performClick();
		DoneEpListActivity done = open(DoneEpListActivity.class, shadowOf(main).getNextStartedActivity());
		RecyclerView doneList = (RecyclerView) done.findViewById(R.id.RecyclerView);
		List<View> doneRows = rows(doneList);
		assertEquals(2, doneRows.size());
		assertEquals("第1话", text(doneRows.get(0), R.id.lbl_ep_name));
		File folder = firstEpisodeFolder(comicId);
		// Three files: one per page of the first episode.
		assertEquals(3, folder.list().length);

		// The server is down while reading, so the three pages must come from the episode folder.
		// It is restarted afterwards.
		stopServer();
		doneRows.get(0).performClick();
		Reader reader = open(Reader.class, shadowOf(done).getNextStartedActivity());
		assertTrue(waitFor(() -> shown(reader), 5000));
		assertEquals(3, reader.mViewPager.getAdapter().getCount());
		server();

		editFirst(done, doneList);
		done.findViewById(R.id.btn_delete).performClick();
		// Confirming the delete removes the episode's folder and its row.
		dialog().findViewById(R.id.delete_dailog_ok).performClick();
		idle();
		assertFalse(folder.exists());
		assertEquals(1, rows(doneList).size());
	}

	@Test
	public void mobileDataAsksFirstUnlessAllowed() throws Exception {
		network(ConnectivityManager.TYPE_MOBILE);
		OnlineEpListActivity eps = openEpisodes();
		String comicId = comicId(eps);
		chooseTwo(eps);
		// On mobile data the OK press asks first. Cancel queues nothing.
		Dialog warning = dialog();
		assertEquals(app.getString(R.string.extra_fee_suspend), ((TextView) warning.findViewById(R.id.lbl_suspend)).getText().toString());
		warning.findViewById(R.id.lbl_cancel).performClick();
		assertEquals(0, TableTaskDownload.findUnFinishedEpisodes(app, comicId, false).size());

		eps.findViewById(R.id.btn_download_ok).performClick();
		// Two prompts follow in turn, and continuing through both queues the two episodes.
		dialog().findViewById(R.id.lbl_continue).performClick();
		dialog().findViewById(R.id.lbl_continue).performClick();
		idle();
		assertEquals(2, TableTaskDownload.findUnFinishedEpisodes(app, comicId, false).size());
		ListView list = episodeList(eps);
		eps.findViewById(R.id.btn_download).performClick();
		// Position header+2 is the third episode, queued in the suspended state via lbl_suspend.
		list.performItemClick(null, list.getHeaderViewsCount() + 2, 0);
		eps.findViewById(R.id.btn_download_ok).performClick();
		dialog().findViewById(R.id.lbl_suspend).performClick();
		idle();

		menu(5);
		CheckBox allow = (CheckBox) main.getSupportFragmentManager().findFragmentById(R.id.settings_fragment).getView()
				.findViewById(R.id.switch_allow_cell_network_download);
		// performClick toggles the box each time, so two clicks leave it as it was.
		allow.performClick();
		allow.performClick();
		idle();
		View page = downloadPage();
		RecyclerView downloads = (RecyclerView) page.findViewById(R.id.RecyclerView);
		assertEquals(app.getString(R.string.download_status_suspend), text(row0(downloads), R.id.lbl_status));
		// The comic's row now counts three episodes and reads suspended.
		assertEquals(app.getString(R.string.download_have_finished, 3), text(row0(downloads), R.id.lbl_total_ep_size));

		editFirst(main, downloads);
		page.findViewById(R.id.btn_start).performClick();
		Dialog ask = dialog();
		// This prompt has no suspend choice. Cancelling it keeps the row suspended.
		assertNull(ask.findViewById(R.id.lbl_suspend));
		ask.findViewById(R.id.lbl_cancel).performClick();
		idle();
		assertEquals(app.getString(R.string.download_status_suspend), text(row0(downloads), R.id.lbl_status));

		menu(5);
		// One more toggle changes the allow setting. Start then opens no new dialog, and the row
		// goes to waiting.
		allow.performClick();
		downloadPage();
		page.findViewById(R.id.btn_start).performClick();
		assertSame(ask, ShadowDialog.getLatestDialog());
		assertFalse(ask.isShowing());
		idle();
		assertEquals(app.getString(R.string.download_status_waiting), text(row0(downloads), R.id.lbl_status));
		awaitStop(runService());
		// The service finishes all three episodes.
		assertEquals(0, TableTaskDownload.findUnFinishedEpisodes(app, comicId, false).size());
	}

	@Test
	public void failedEpisodeRetriesAndHalfDoneOneDeletesItsFiles() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		OnlineEpListActivity eps = openEpisodes();
		String comicId = comicId(eps);
		chooseTwo(eps);
		// The server is down before the service runs, so the episodes fail: err on the page and
		// refresh on the detail row.
		stopServer();
		awaitStop(runService());
		RecyclerView downloads = (RecyclerView) downloadPage().findViewById(R.id.RecyclerView);
		assertEquals(app.getString(R.string.download_status_err), text(row0(downloads), R.id.lbl_status));
		row0(downloads).performClick();
		DownloadEpListActivity detail = open(DownloadEpListActivity.class, shadowOf(main).getNextStartedActivity());
		ListView list = (ListView) detail.findViewById(R.id.listview);
		assertEquals(app.getString(R.string.down_status_refresh), text(row0(list), R.id.lbl_status));

		server();
		// With the server back, clicking both failed rows queues them again as waiting.
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 1, 1);
		idle();
		assertEquals(app.getString(R.string.down_status_wait), text(row0(list), R.id.lbl_status));
		DownloadService service = runService();
		pauseMidway(comicId, () -> {
			assertEquals(app.getString(R.string.down_status_downing), text(row0(list), R.id.lbl_status));
			// Clicking the downloading row while the worker is held pauses it.
			list.performItemClick(null, 0, 0);
		});
		awaitStop(service);
		List<View> rows = rows(list);
		assertEquals(1, rows.size());
		assertEquals(app.getString(R.string.down_status_pause), text(rows.get(0), R.id.lbl_status));
		assertTrue(percent(rows.get(0)) > 0);
		int epId = TableTaskDownload.findUnFinishedEpisode(app, comicId).id;
		File folder = new File(TableResEpisode.getSourceById(app, epId));
		// The paused episode keeps its partly downloaded files in its folder.
		assertTrue(folder.list().length > 0);

		editFirst(detail, list);
		detail.findViewById(R.id.btn_delete).performClick();
		dialog().findViewById(R.id.delete_dailog_ok).performClick();
		idle();
		assertFalse(folder.exists());
		assertTrue(detail.isFinishing());
		// Deleting removes the folder and the task row (status -1) and closes the now empty detail
		// list.
		assertEquals(-1, TableTaskDownload.findDownStatusById(app, epId));
	}

	@Test
	public void resumedPageTakesAWholeAnswerInPlaceOfItsPart() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		OnlineEpListActivity eps = openEpisodes();
		chooseTwo(eps);
		DownloadEpisode ep = TableTaskDownload.findUnFinishedEpisode(app, comicId(eps));
		// the stand-in answers a page, unlike an image, whole whatever the range asked
		SlideInfo slide = new SlideInfo();
		slide.mUrls = Collections.singletonList("https://localhost:8443/about?p.png");
		// One url with one sid, and an empty header map, addressed to the first url.
		slide.mSids.add(1);
		slide.mHeader = new HashMap<>();
		File dir = new File(app.getCacheDir(), "resume");
		dir.mkdirs();
		// The first run saves the whole answer, the only file in the folder.
		new DownloadImage(slide, ep, app, dir.getPath() + "/", 0).run();
		File saved = dir.listFiles()[0];
		byte[] whole = Files.readAllBytes(saved.toPath());
		saved.delete();
		// Swaps the finished file for a .tmp holding its first half: 1000 bytes become 500.
		Files.write(new File(saved.getPath() + ".tmp").toPath(), Arrays.copyOf(whole, whole.length / 2));
		new DownloadImage(slide, ep, app, dir.getPath() + "/", 0).run();
		// The second run must give exactly the whole bytes again, not the half plus the whole.
		assertTrue(Arrays.equals(whole, Files.readAllBytes(saved.toPath())));
	}

	@Test
	public void searchListsEveryDoneEpisodeAndAFailedWriteEndsItsTransaction() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		OnlineEpListActivity eps = openEpisodes();
		chooseTwo(eps);
		// done episodes whose folder was never made (fresh rows have no source path)
		List<DownloadEpisode> done = TableTaskDownload.findUnFinishedEpisodes(app, comicId(eps), false);
		for (DownloadEpisode e : done) {
			// Marks both rows done though their folders were never made. Search with "" must still
			// list both.
			TableTaskDownload.setTaskDone(app, e.id);
		}
		assertEquals(2, TableTaskDownload.searchDownComics(app, "").size());

		// stored rows written again without a value that their column needs
		Resource r = (Resource) eps.getIntent().getSerializableExtra("resource");
		Resource bad = new Resource();
		bad.resId = r.resId;
		bad.site_id = r.site_id;
		Episode e = new Episode();
		e.id = done.get(0).id;
		// A null name and a Resource that has only resId and site_id set are the missing column
		// values.
		e.name = null;
		for (Runnable write : new Runnable[] { () -> TableResBook.insert(app, Collections.singletonList(bad)),
				() -> TableResSite.insert(app, Collections.singletonList(bad)),
				() -> TableResEpisode.insertEpisodes(app, Collections.singletonList(e)) }) {
			try {
				write.run();
			} catch (RuntimeException expected) {
			}
			assertFalse(DBUtil.getmDB(app).inTransaction());
		}
	}

	/** The device moves to another network: its state, then the broadcast that the system sends. */
	static void switchTo(int type) {
		network(type);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	@Test
	public void downloadsFollowNetworkChanges() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		OnlineEpListActivity eps = openEpisodes();
		String comicId = comicId(eps);
		chooseTwo(eps);
		// the user leaves the app: only the receiver of the manifest hears the network
		mainController.pause().stop().destroy();
		// mobile data, not allowed: the queue and the service stop
		DownloadService service = runService();
		// On unallowed mobile data the receiver asks DownloadService to stop, and every unfinished
		// row becomes STOP.
		pauseMidway(comicId, () -> switchTo(ConnectivityManager.TYPE_MOBILE));
		assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		awaitStop(service);
		for (DownloadEpisode e : TableTaskDownload.findUnFinishedEpisodes(app, comicId, false)) {
			assertEquals(DownloadStatus.STOP, e.downStatus);
		}

		// allowed: the same switch leaves them downloading
		ComicSettings.getInstance(app).setAllowCellNetDownload(true);
		// The connection is set without a broadcast, so the start below runs on Wi-Fi.
		network(ConnectivityManager.TYPE_WIFI);
		startMain();
		View page = downloadPage();
		editFirst(main, (RecyclerView) page.findViewById(R.id.RecyclerView));
		page.findViewById(R.id.btn_start).performClick();
		idle();
		mainController.pause().stop().destroy();
		service = runService();
		pauseMidway(comicId, () -> {
			switchTo(ConnectivityManager.TYPE_MOBILE);
			// With mobile data allowed, the switch sends no stop request and the episode keeps
			// DOWNING.
			assertNull(shadowOf(app).getNextStoppedService());
			assertEquals(DownloadStatus.DOWNING, TableTaskDownload.findUnFinishedEpisode(app, comicId).downStatus);
			// the server goes away on the way: the episodes wait in the queue
			stopServer();
		});
		awaitStop(service);
		// Losing the server while downloading leaves the episode WAIT, not failed.
		assertEquals(DownloadStatus.WAIT, TableTaskDownload.findUnFinishedEpisode(app, comicId).downStatus);

		// back on Wi-Fi they start again
		server();
		// The Wi-Fi broadcast alone makes the app start the service again, and runService picks up
		// that start.
		switchTo(ConnectivityManager.TYPE_WIFI);
		awaitStop(runService());
		assertEquals(0, TableTaskDownload.findUnFinishedEpisodes(app, comicId, false).size());
	}

	/** The folder of the comic's first finished episode. */
	File firstEpisodeFolder(String comicId) {
		// The smallest finished episode id is taken as the first episode. Its folder comes from
		// that episode's source path.
		int id = Collections.min(TableTaskDownload.queryFinishedEpIdsByComicIds(app, Collections.singletonList(comicId)));
		return new File(TableResEpisode.getSourceById(app, id));
	}
}
