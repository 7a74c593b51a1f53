/*
 * Stand-in for the comic backend's data: a small made-up catalogue of comics, sites, resources
 * and episodes, and the answers ComicServer gives from it. Page, cover and banner images are
 * solid-colour PNGs made here on first request.
 */
package comicserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

final class Catalogue {

	static final String LATEST = "\u6700\u8fd1\u66f4\u65b0";
	static final String WEEKLY = "\u672c\u5468\u6392\u884c";
	static final int EPISODES = 3;
	static final int PAGES = 3;

	record Comic(int id, String name, String author, String genre, String description, int rating,
			int status, int score, int votes, String updated, int weeklyViews, int[] sites) {
	}

	/** Site 3 is a web source (the app opens its chapters in a web view): its resource lists them at /yicha/. */
	private static final String[] SITE_NAMES = {null, "北书架", "南书架", "\u6613\u67e5\u6f2b\u753b"};
	static final int WEB_SITE = 3;

	/** Genres of the back issues: the store's categories (comedy, boys', girls', yuri, sports). */
	private static final String[] BACK_GENRES = {"\u559c\u5267", "\u5c11\u5e74", "\u5c11\u5973", "\u767e\u5408", "\u4f53\u80b2"};

	/** Six titles, then 30 older back issues (the oldest adult-rated): the latest list has a second page of 30. */
	private static final List<Comic> COMICS = new ArrayList<>(List.of(
			new Comic(1001, "港湾灯火", "欧米娜", "冒险",
					"渡船领航员为雾中海湾的群岛绘制地图。", 0, 0, 8, 120, "2024-05-06", 930, new int[] {1, 2}),
			new Comic(1002, "发条花园", "林拓", "奇幻",
					"园丁修理老城里的机械花。", 0, 1, 9, 210, "2024-05-02", 1480, new int[] {1}),
			new Comic(1003, "纸上星球", "任安", "科幻",
					"两个学生折出的星图成了真。", 12, 0, 7, 95, "2024-05-05", 610, new int[] {2}),
			new Comic(1004, "静街小馆", "欧米娜", "日常",
					"深夜小馆的常客们聊起各自的日子。", 0, 0, 8, 150, "2024-04-28", 1720, new int[] {1, 2}),
			new Comic(1005, "风暴骑手", "贝约纳", "冒险",
					"信使在风暴边缘穿越平原。", 12, 1, 6, 80, "2024-05-04", 540, new int[] {2}),
			new Comic(1006, "灯笼社", "金雅", "推理",
					"学校社团调查山上出现的亮光。", 0, 0, 9, 175, "2024-05-01", 1210, new int[] {1, WEB_SITE})));

	static {
		for (int n = 1; n <= 30; n++) {
			COMICS.add(new Comic(1100 + n, "往期第" + n + "期", "资料室", BACK_GENRES[n % 5], "资料室里的一期旧刊。",
					n == 30 ? 18 : 0, 1, 5, 10, String.format(Locale.ROOT, "2024-03-%02d", 31 - n), n, new int[] {1}));
		}
	}

	private final Map<String, byte[]> mImages = new ConcurrentHashMap<>();

	private static Comic comic(int id) {
		for (Comic c : COMICS) {
			if (c.id == id) {
				return c;
			}
		}
		return null;
	}

	/** The comic owning resource id (comic id * 10 + resource number). */
	private static Comic comicOfResource(int resId) {
		Comic c = comic(resId / 10);
		return c != null && resId % 10 >= 1 && resId % 10 <= c.sites.length ? c : null;
	}

	private static int siteOfResource(int resId) {
		return comicOfResource(resId).sites[resId % 10 - 1];
	}

	private static boolean episodeOf(int resId, int epId) {
		return comicOfResource(resId) != null && epId / 10 == resId && epId % 10 >= 1 && epId % 10 <= EPISODES;
	}

	private static List<Comic> members(String category) {
		List<Comic> list = new ArrayList<>(COMICS);
		if (WEEKLY.equals(category)) {
			list.sort(Comparator.comparingInt(Comic::weeklyViews).reversed());
			return list;
		}
		list.sort(Comparator.comparing(Comic::updated).reversed());
		if (!LATEST.equals(category)) {
			list.removeIf(c -> !c.genre.equals(category));
		}
		return list.isEmpty() ? null : list;
	}

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	private static Map<String, Object> comicJson(String base, Comic c) {
		return obj("comic_id", c.id, "comic_name", c.name, "comic_author", c.author,
				"comic_cover", base + "/img/cover/" + c.id + ".png", "source_cover", base + "/img/cover/" + c.id + ".png",
				"description", c.description, "rating", c.rating, "status", c.status,
				"comic_score", c.score, "comic_score_vote", c.votes,
				"authorized_resource_count", 0, "unauthorized_resource_count", c.sites.length,
				"last_update_date", c.updated);
	}

	private static List<Object> comicsJson(String base, List<Comic> list) {
		List<Object> out = new ArrayList<>();
		for (Comic c : list) {
			out.add(comicJson(base, c));
		}
		return out;
	}

	private static int pageCount(int total, int size) {
		return (total + size - 1) / size;
	}

	/** Page numbers start at 1; page 0 (the store's first request) is the first page too. */
	private static List<Comic> slice(List<Comic> list, int page, int size) {
		int from = (Math.max(page, 1) - 1) * size;
		return from >= list.size() ? List.of() : list.subList(from, Math.min(list.size(), from + size));
	}

	List<Object> categoryList() {
		Set<String> names = new LinkedHashSet<>(List.of(LATEST, WEEKLY));
		for (Comic c : COMICS) {
			names.add(c.genre);
		}
		List<Object> out = new ArrayList<>();
		for (String name : names) {
			out.add(obj("name", name, "count", members(name).size()));
		}
		return out;
	}

	Object categoryPage(String base, String category, int page, int size) {
		List<Comic> list = members(category);
		if (list == null) {
			return null;
		}
		size = Math.max(size, 1);
		return obj("page_count", pageCount(list.size(), size), "page_index", Math.max(page, 1), "page_size", size,
				"index", obj("books", List.of(obj(category, comicsJson(base, slice(list, page, size))))));
	}

	private static List<Comic> matches(String keyphrase) {
		String key = keyphrase.trim().toLowerCase(Locale.ROOT);
		List<Comic> list = new ArrayList<>();
		for (Comic c : COMICS) {
			if (!key.isEmpty() && (c.name.toLowerCase(Locale.ROOT).contains(key) || c.author.toLowerCase(Locale.ROOT).contains(key))) {
				list.add(c);
			}
		}
		return list;
	}

	Object search(String base, String keyphrase, int page, int size) {
		List<Comic> list = matches(keyphrase);
		size = Math.max(size, 1);
		return obj("page_count", pageCount(list.size(), size), "page_index", Math.max(page, 1),
				"comics", comicsJson(base, slice(list, page, size)));
	}

	Object autocomplete(String keyphrase) {
		String key = keyphrase.trim().toLowerCase(Locale.ROOT);
		Set<String> terms = new LinkedHashSet<>();
		for (Comic c : matches(keyphrase)) {
			terms.add(c.name.toLowerCase(Locale.ROOT).contains(key) ? c.name : c.author);
		}
		List<Object> out = new ArrayList<>();
		for (String t : terms) {
			out.add(obj("term", t));
		}
		return out;
	}

	Object comicDetail(String base, String api, int id) {
		Comic c = comic(id);
		if (c == null) {
			return null;
		}
		Map<String, Object> json = comicJson(base, c);
		List<Object> resources = new ArrayList<>();
		for (int k = 1; k <= c.sites.length; k++) {
			int resId = c.id * 10 + k;
			int site = c.sites[k - 1];
			resources.add(obj("resource_id", resId, "resource_url", site == WEB_SITE ? base + "/yicha/" + resId : api + "/resources/" + resId + "/episodes",
					"max_episode_name", "第" + EPISODES + "话",
					"site", obj("site_id", site, "site_name", SITE_NAMES[site], "site_url", base + "/site/" + site + "/",
							"crawler_enabled", 1, "webview_enabled", 0)));
		}
		json.put("resources", resources);
		return json;
	}

	/** Other comics of the same genre first, then the rest by weekly views. */
	Object recommend(String base, int id) {
		Comic c = comic(id);
		if (c == null) {
			return null;
		}
		List<Comic> list = new ArrayList<>(members(WEEKLY));
		list.remove(c);
		list.sort(Comparator.comparing((Comic o) -> !o.genre.equals(c.genre)));
		return comicsJson(base, list.subList(0, Math.min(4, list.size())));
	}

	Object episodes(String api, int resId) {
		if (comicOfResource(resId) == null) {
			return null;
		}
		List<Object> out = new ArrayList<>();
		for (int n = 1; n <= EPISODES; n++) {
			int epId = resId * 10 + n;
			out.add(obj("episode_id", epId, "episode_name", "第" + n + "话", "sid", n,
					"episode_url", api + "/resources/" + resId + "/episodes/" + epId + "/slides/?format=json",
					"pagecount", PAGES, "end", n == EPISODES ? 1 : 0));
		}
		return out;
	}

	/** A web source's chapter list: chapters with pages 1.., extra chapters with pages -1... */
	Object webChapters(int resId) {
		Comic c = comicOfResource(resId);
		if (c == null || siteOfResource(resId) != WEB_SITE) {
			return null;
		}
		List<Object> chapters = new ArrayList<>();
		for (int n = 1; n <= EPISODES; n++) {
			chapters.add(obj("s", n, "c", PAGES, "p", n, "n", "第" + n + "章"));
		}
		return obj("data", obj("cartoonId", resId, "cartoonName", c.name, "cartoonAuthor", c.author,
				"chapters", chapters, "fchapters", List.of(obj("s", 1, "c", PAGES, "p", -1, "n", "番外1"))));
	}

	Object slides(String base, int resId, int epId) {
		if (!episodeOf(resId, epId)) {
			return null;
		}
		List<Object> slides = new ArrayList<>();
		for (int p = 1; p <= PAGES; p++) {
			slides.add(obj("sid", p, "slide_url", p + ".png"));
		}
		return obj("end", epId % 10 == EPISODES ? 1 : 0, "page_count", PAGES,
				"prefix", base + "/img/page/" + resId + "/" + epId + "/",
				"headers", obj("Referer", base + "/site/" + siteOfResource(resId) + "/"), "slides", slides);
	}

	/** The three most recently updated comics. */
	Object banners(String base) {
		List<Comic> list = members(LATEST).subList(0, 3);
		List<Object> results = new ArrayList<>();
		for (int i = 0; i < list.size(); i++) {
			Comic c = list.get(i);
			String dt = c.updated + "T10:00:00";
			results.add(obj("id", i + 1, "title", c.name, "desc", c.description,
					"image_url", base + "/img/banner/" + c.id + ".png", "seq", i + 1, "is_master", i == 0 ? 1 : 0,
					"dt_created", dt, "dt_updated", dt, "banner_type", "comic", "image_set_id", c.id,
					"objects", obj("meta_id", c.id, "authorized_resource_count", 0, "unauthorized_resource_count", c.sites.length)));
		}
		return obj("count", results.size(), "results", results);
	}

	String sitePage(int site) {
		if (site < 1 || site >= SITE_NAMES.length) {
			return null;
		}
		StringBuilder sb = new StringBuilder("<html><body><h1>" + SITE_NAMES[site] + "</h1><ul>");
		for (Comic c : COMICS) {
			for (int s : c.sites) {
				if (s == site) {
					sb.append("<li>").append(c.name).append("</li>");
				}
			}
		}
		return sb.append("</ul></body></html>").toString();
	}

	byte[] cover(int id) {
		return comic(id) == null ? null : image("cover/" + id, 300, 400, id * 0.17f);
	}

	byte[] bannerImage(int id) {
		return comic(id) == null ? null : image("banner/" + id, 720, 280, id * 0.17f + 0.5f);
	}

	byte[] page(int resId, int epId, int page) {
		return episodeOf(resId, epId) && page >= 1 && page <= PAGES
				? image("page/" + epId + "/" + page, 600, 900, epId * 0.29f + page * 0.11f) : null;
	}

	private byte[] image(String key, int w, int h, float hue) {
		return mImages.computeIfAbsent(key, k -> png(w, h, Color.HSBtoRGB(hue, 0.45f, 0.9f)));
	}

	static byte[] png(int w, int h, int rgb) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int[] row = new int[w];
		java.util.Arrays.fill(row, rgb);
		for (int y = 0; y < h; y++) {
			img.setRGB(0, y, w, 1, row, 0, w);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
