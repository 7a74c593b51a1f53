/*
 * Covers the ads shown in the free-comics grid: the server's ad list is cached in the app's
 * ad_category string, and its zipped payload, sized 166 by 222, is downloaded into the download
 * folder. The tests check when the grid adds the ad cell and where a tap on it leads, which cached
 * ads may be chosen, that the ad download thread ends, and how AdView and AdDataParsser parse the
 * payload and draw it at a scale. Each test begins with startAndFetchAd, which brings up the
 * server and waits for both the payload and the 30-comic grid. GridTest supplies the grid helpers.
 */
package net.nornevo.reader.online;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.nornevo.reader.AppTest;
import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.api.VolleyApi;
import net.nornevo.reader.comicviewer.landscreen.AdDataParsser;
import net.nornevo.reader.main.MainActivity;
import net.nornevo.reader.model.OnlineComic;
import net.nornevo.reader.model.ad.AdItem2;
import net.nornevo.reader.model.ad.AdItemToShow;
import net.nornevo.reader.model.ad.AdParser2;
import net.nornevo.reader.model.ad.Payload.Body;
import net.nornevo.reader.model.ad.Payload.LayoutLayer;
import net.nornevo.reader.model.ad.Payload.PayloadParser;
import net.nornevo.reader.utils.AdView;
import net.nornevo.reader.utils.FileUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Ads from the server stand-in: the list, its zipped payload, the grid's ad cell and the ad views. */
public class AdTest extends AppTest {

	/**
	 * The link an ad tap opens; started intents are compared with it.
	 */
	private static final String JUMP = "https://localhost:8443/ad/category/";

	/** Starts the app and waits until the grid's ad list is cached and its payload downloaded. */
	private static MainActivity startAndFetchAd(File zip) throws Exception {
		// server() runs before the activity is built, so the first requests for the grid and the
		// ad list reach it.
		server();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits up to five seconds for both the payload file and a grid of 30 comics.
		assertTrue(waitFor(() -> zip.exists() && GridTest.comics(GridTest.grid(main)) == 30, 5000));
		return main;
	}

	private static File zip() {
		// The name carries the requested cell size, 166 by 222, the size the decoded image is
		// checked against.
		return new File(FileUtil.getDownloadDir(), "category_166x222.zip");
	}

	@Test
	public void adFromTheServerShowsInTheGridsSecondCell() throws Exception {
		MainActivity main = startAndFetchAd(zip());
		GridView grid = GridTest.grid(main);
		// only ads cached from an earlier answer show, so none at the first start
		assertTrue(grid.getAdapter().getItem(1) instanceof OnlineComic);

		GridTest.pull(main);
		// The pull uses the list cached at the first start: one cell is added, so 30 becomes 31,
		// and position 1 holds no comic item.
		assertTrue(waitFor(() -> grid.getAdapter().getCount() == 31 && grid.getAdapter().getItem(1) == null, 5000));
		View cell = grid.getAdapter().getView(1, null, grid);
		assertEquals("示例广告", ((TextView) cell.findViewById(R.id.book_info)).getText().toString());
		ImageView image = (ImageView) cell.findViewById(R.id.img_item);
		// The image is decoded at the payload's own 166 by 222 size.
		Bitmap b = ((BitmapDrawable) image.getDrawable()).getBitmap();
		assertEquals(166, b.getWidth());
		assertEquals(222, b.getHeight());
		image.performClick();
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(JUMP, web.getDataString());
		// the ad cell opens no comic; the cells after it are shifted by one
		grid.performItemClick(cell, 1, 0);
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("纸上星球", GridTest.name(grid, 2));

		// without the server the cached ad shows once more, then no more
		stopServer();
		try {
			// The first pull without the server empties the cached string; the next finds nothing
			// to show, so the count is back to 30.
			GridTest.pull(main);
			assertTrue(waitFor(() -> "".equals(ComicKongApp.getApp().getString("ad_category", null)), 5000));
			GridTest.pull(main);
			assertTrue(waitFor(() -> grid.getAdapter().getCount() == 30, 5000));
		} finally {
			// The server is brought up again even when an assertion above fails.
			server();
		}
	}

	@Test
	public void adDownloadThreadEndsWhenItsDownloadsAreDone() throws Exception {
		startAndFetchAd(zip());
		// Polls all live threads; the test passes once none is named AdHnadlerThread.
		assertTrue(waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> "AdHnadlerThread".equals(t.getName())), 5000));
	}

	@Test
	public void onlyEnabledCurrentDownloadedAdsAreChosen() throws Exception {
		File zip = zip();
		startAndFetchAd(zip);
		String json = ComicKongApp.getApp().getString("ad_category", null);
		// The unchanged cached list yields the downloaded ad, with the payload's absolute path.
		AdItemToShow ad = choose(json);
		assertEquals("示例广告", ad.name);
		assertEquals(zip.getAbsolutePath(), ad.filePath);
		// Each change on its own removes the only ad: disabled, ended long ago, or with an empty
		// start.
		assertNull(choose(json.replace("\"is_enabled\":1", "\"is_enabled\":0")));
		assertNull(choose(json.replaceAll("\"dt_end\":\"[^\"]*\"", "\"dt_end\":\"2001-01-01T00:00:00\"")));
		assertNull(choose(json.replaceAll("\"dt_start\":\"[^\"]*\"", "\"dt_start\":\"\"")));
		// Deleting the payload also leaves no ad, so a choosable ad needs its file on disk.
		assertTrue(zip.delete());
		assertNull(choose(json));

		// a cached list whose ads all drop out (no control) is a failure for the caller
		ComicKongApp.getApp().putString("ad_tmp", "[{\"id\":\"x\",\"name\":\"No control\"}]");
		boolean[] failed = new boolean[1];
		// The list was cached under ad_tmp just before; the flag is checked with no wait, so
		// onFail has run before getAdData returns.
		VolleyApi.getAdData("tmp", 166, 222, 4, new VolleyApi.OnAdDataResponseListener() {
			@Override
			public void onSuccess(List<AdItem2> adList) {
			}

			@Override
			public void onFail() {
				failed[0] = true;
			}
		});
		assertTrue(failed[0]);
	}

	@Test
	public void payloadDrawsAsAnAdViewAndAsALandscapeAd() throws Exception {
		File zip = zip();
		MainActivity main = startAndFetchAd(zip);
		Body[] body = new Body[1];
		String[] fail = new String[1];
		PayloadParser.PayloadParserListener listener = new PayloadParser.PayloadParserListener() {
			@Override
			public void onSuccess(Body b) {
				body[0] = b;
			}

			@Override
			public void onFail(String reason) {
				fail[0] = reason;
			}
		};
		// A path with no file behind it reports a reason through onFail.
		PayloadParser.parsePayload(main, new File(zip.getParent(), "none.zip").getPath(), listener);
		assertNotNull(fail[0]);
		// Parsing is done when the call returns; the payload has two layouts, and the second is
		// 222 wide.
		PayloadParser.parsePayload(main, zip.getPath(), listener);
		assertEquals(2, body[0].layouts.size());
		assertEquals(222, body[0].layouts.get(1).size.x);

		// portrait, fitted into twice its size, with a close button
		AdView view = new AdView(main);
		// Fitting 166 by 222 into 332 by 500 scales by 332 / 166 = 2, giving a height of 444,
		// under 500; the last flag adds the close button as the view's second child.
		view.init(body[0], zip.getPath(), "fit", 332, 500, false, true);
		assertEquals(332, view.getLayoutParams().width);
		assertEquals(444, view.getLayoutParams().height);
		ImageView image = (ImageView) ((ViewGroup) view.getChildAt(0)).getChildAt(0);
		// The bitmap keeps its 166-pixel width; the view does the scaling.
		assertEquals(166, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		// A tap at 300, 400 falls inside the 332 by 444 area and opens the link.
		tap(view, 300, 400);
		assertEquals(JUMP, shadowOf(main).getNextStartedActivity().getDataString());
		Button close = (Button) view.getChildAt(1);
		close.performClick();
		assertEquals(View.GONE, view.getVisibility());
		// landscape, stretched, no close button
		view.init(body[0], zip.getPath(), "stretch", 666, 332, true, false);
		assertEquals(1, view.getChildCount());
		assertEquals(666, view.getLayoutParams().width);
		assertEquals(332, view.getLayoutParams().height);

		// The landscape layout, 222 wide, is fitted into 444 by 400: a scale of 2 gives the 444 by
		// 332 size.
		AdDataParsser land = new AdDataParsser(body[0], zip.getPath(), "fit", 444, 400);
		assertEquals(222, land.getAdBitmap().getWidth());
		assertArrayEquals(new int[] {444, 332}, land.getAdlogicSize());
		// x 400 lies within the 444-wide area and x 460 beyond it, so only the first tap is
		// handled.
		assertTrue(land.handleAdClick(400, 300, main, 2f));
		assertEquals(JUMP, shadowOf(main).getNextStartedActivity().getDataString());
		assertFalse(land.handleAdClick(460, 300, main, 2f));

		// a payload without actions still arrives
		File noActions = new File(zip.getParent(), "no_actions.zip");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(noActions))) {
			z.putNextEntry(new ZipEntry("content.xml"));
			// Writes content.xml with its actions element removed into a new zip.
			z.write(FileUtil.getTextFileFromZip(zip, "content.xml").replaceAll("<actions>.*</actions>", "").getBytes("UTF-8"));
		}
		body[0] = null;
		PayloadParser.parsePayload(main, noActions.getPath(), listener);
		assertNotNull(body[0]);
		assertNull(body[0].actions);

		// layers away from the origin, frames given as origin and size, on a view used before
		PayloadParser.parsePayload(main, zip.getPath(), listener);
		List<LayoutLayer> layers = body[0].layouts.get(0).layers;
		// A frame is an origin and a size; fitting doubles the 100 by 150 size to the 200 by 300
		// asserted below.
		layers.get(0).frame = Arrays.asList(new Point(10, 20), new Point(100, 150));
		layers.get(1).frame = Arrays.asList(new Point(0, 0), new Point(10, 10));
		view.init(body[0], zip.getPath(), "fit", 332, 500, false, false);
		View shifted = ((ViewGroup) view.getChildAt(0)).getChildAt(0);
		assertEquals(200, shifted.getLayoutParams().width);
		assertEquals(300, shifted.getLayoutParams().height);
		// With the layers moved and shrunk, the same tap at 300, 400 starts nothing.
		tap(view, 300, 400);
		assertNull(shadowOf(main).getNextStartedActivity());
		// a layer without content is passed over
		layers = body[0].layouts.get(1).layers;
		layers.get(0).frame = Arrays.asList(new Point(10, 20), new Point(100, 50));
		// The empty layer goes first, so parsing has to pass over it.
		layers.add(0, new LayoutLayer());
		land = new AdDataParsser(body[0], zip.getPath(), "fit", 444, 400);
		// With scale 2 and the frame at 10, 20 of size 100 by 50: left 20, top 40, right 444 - 220
		// = 224, bottom 332 - 140 = 192.
		assertArrayEquals(new int[] {20, 40, 224, 192}, land.getAdViewMargin());
		assertEquals(ImageView.ScaleType.FIT_XY, land.getScaleType());
		assertTrue(land.handleAdClick(400, 300, main, 2f));
	}

	/**
	 * Parses the json and returns the ad getRandomAdItem picks; the list is read right after
	 * parseAD returns, so the listener has run by then.
	 */
	private static AdItemToShow choose(String json) {
		Object[] out = new Object[1];
		AdParser2.parseAD(json, new AdParser2.ADParseListener2() {
			@Override
			public void onSuccess(List<AdItem2> items) {
				out[0] = items;
			}

			@Override
			public void onFail(String desc) {
			}
		});
		@SuppressWarnings("unchecked")
		List<AdItem2> items = (List<AdItem2>) out[0];
		return AdParser2.getRandomAdItem(items);
	}

	/**
	 * A down and an up at the same point, 50 ms apart, sent through the view's own touch dispatch
	 * so its handling sees a whole tap.
	 */
	private static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
		v.dispatchTouchEvent(down);
		v.dispatchTouchEvent(up);
	}
}
