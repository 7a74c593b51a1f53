package net.nornevo.reader.online;

import net.nornevo.reader.AppTest;
import net.nornevo.reader.main.MainActivity;
import net.nornevo.reader.api.VolleyApi;
import org.junit.Test;
import org.robolectric.Robolectric;

public class GridDebugTest extends AppTest {
	@Test
	public void debug() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		server();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		VolleyApi.getFreeComics(1, new VolleyApi.OnResponseListener() {
			public void onResponse(String r) { System.out.println("RESP " + r.substring(0, Math.min(300, r.length()))); }
			public void onError(String e) { System.out.println("ERR " + e); }
		});
		waitFor(() -> false, 4000);
	}
}
