/*
 * Tests details, site list, online episode list and reader after stopServer. The network dialog
 * appears when nothing is stored. Sites and episodes come from the local tables when fetched
 * earlier. A screen closes with a toast when neither works. networkDialog checks the latest
 * Robolectric dialog, and the escaped titles are compared exactly as given.
 */
package net.nornevo.reader.online;

import static net.nornevo.reader.online.DetailFlowTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;


import net.nornevo.reader.AppTest;
import net.nornevo.reader.OnlineEpListActivity;
import net.nornevo.reader.R;
import net.nornevo.reader.comicdetail.NetBookInfoActivity;
import net.nornevo.reader.comicviewer.activities.Reader;
import net.nornevo.reader.db.TableResEpisode;
import net.nornevo.reader.main.MainActivity;
import net.nornevo.reader.model.Resource;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Details, episodes and the reader once the comic server is gone. */
public class OnlineReadOfflineTest extends AppTest {

	/**
	 * True only for a showing dialog that contains lbl_net_work_title. A null title accepts any
	 * such dialog; otherwise the text must match exactly.
	 */
	static boolean networkDialog(String title) {
		Dialog dlg = ShadowDialog.getLatestDialog();
		return dlg != null && dlg.isShowing() && dlg.findViewById(R.id.lbl_net_work_title) != null
				&& (title == null || title.equals(((TextView) dlg.findViewById(R.id.lbl_net_work_title)).getText().toString()));
	}

	@Test
	public void detailsWithoutServerShowTheNetworkDialog() throws Exception {
		MainActivity main = startFromGrid("纸上星球");
		stopServer();
		// The server is stopped before details are built, so their first fetch already fails.
		NetBookInfoActivity d = Robolectric.buildActivity(NetBookInfoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertTrue(waitFor(() -> networkDialog(null), 5000));
		// The name still shows from the intent's comic while the site list gets no adapter at all.
		assertEquals("纸上星球", text(d, R.id.txt_name));
		assertEquals(View.GONE, d.findViewById(R.id.progress_net).getVisibility());
		assertNull(((ListView) d.findViewById(R.id.site_list)).getAdapter());
	}

	@Test
	public void storedSitesAndEpisodesServeWhenTheServerStops() throws Exception {
		NetBookInfoActivity first = openDetails("静街小馆");
		showSites(first);
		OnlineEpListActivity online = openSite(first, 0);
		episodes(online, 3);
		int resId = ((Resource) online.getIntent().getSerializableExtra("resource")).resId;
		// Stopping the server before all three episodes are stored for this resId would leave the
		// offline reopen with nothing to show.
		assertTrue(waitFor(() -> TableResEpisode.queryEpisodesByResId(first, resId).size() == 3, 5000));
		stopServer();

		// Rebuilt from the same intent, the details fill three sites and the description from
		// storage.
		NetBookInfoActivity d = Robolectric.buildActivity(NetBookInfoActivity.class, first.getIntent()).setup().get();
		ListView sites = (ListView) d.findViewById(R.id.site_list);
		assertTrue(waitFor(() -> sites.getAdapter() != null && sites.getAdapter().getCount() == 3, 5000));
		assertTrue(text(d, R.id.txt_net_comic_detail).contains("深夜小馆"));
		showSites(d);
		OnlineEpListActivity e = openSite(d, 0);
		ListView eps = episodes(e, 3);
		assertEquals("第1话", epName(eps, 1));
		assertFalse(networkDialog(null));

		// a pull to refresh keeps the list and says the list could not be fetched
		pull(e);
		assertTrue(waitFor(() -> networkDialog("\u83b7\u53d6\u5267\u96c6\u5217\u8868\u5931\u8d25"), 5000));
		// Five rows are the three stored episodes plus the two extra rows, so the failed refresh
		// left the list as it was.
		assertEquals(5, eps.getAdapter().getCount());

		// with the device offline too, the reader says so before it closes
		shadowOf((ConnectivityManager) e.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Reader r = openEpisode(e, 1);
		// The reader shows its no-network tip first, then finishes with the fetch_data_failed
		// toast.
		assertEquals(View.VISIBLE, r.findViewById(R.id.nowifiTipsView).getVisibility());
		assertEquals(r.getString(R.string.no_netlink), text(r, R.id.lbl_tips));
		assertTrue(waitFor(r::isFinishing, 5000));
		assertEquals(r.getString(R.string.fetch_data_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void episodesWithoutServerOrStoreShowTheDialog() throws Exception {
		NetBookInfoActivity d = openDetails("风暴骑手");
		showSites(d);
		stopServer();
		OnlineEpListActivity e = openSite(d, 0);
		assertTrue(waitFor(() -> networkDialog("\u83b7\u53d6\u5267\u96c6\u5217\u8868\u5931\u8d25"), 5000));
		assertEquals(View.GONE, e.findViewById(R.id.progress_net).getVisibility());
		// Subtracting the two extra rows leaves zero episodes.
		assertEquals(0, ((PullToRefreshListView) e.findViewById(R.id.ep_list)).getRefreshableView().getAdapter().getCount() - 2);
	}

	@Test
	public void webSourceWithoutServerCloses() throws Exception {
		NetBookInfoActivity d = openDetails("灯笼社");
		showSites(d);
		stopServer();
		// Site row 1 takes a different path: without a server the screen finishes with a toast,
		// not a dialog.
		OnlineEpListActivity e = openSite(d, 1);
		assertTrue(waitFor(e::isFinishing, 5000));
		assertEquals("\u6570\u636e\u52a0\u8f7d\u5931\u8d25", ShadowToast.getTextOfLatestToast());
	}

	static void pull(OnlineEpListActivity e) {
		AppTest.pull(e.findViewById(R.id.ep_list));
	}
}
