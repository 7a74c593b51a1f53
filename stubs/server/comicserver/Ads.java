/*
 * Stand-in for the ad service: a plain ad list with one simple image ad per ad position, and the
 * zipped payload (content.xml with a portrait and a landscape layout, and their PNGs) it points at.
 */
package comicserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Ads {

	static final List<String> POSITIONS = List.of("category", "detail_top", "detail_bottom", "episode_top",
			"episode_bottom", "slide_end");

	private static final Map<String, byte[]> PAYLOADS = new ConcurrentHashMap<>();

	/**
	 * One ad for a known position, sized by the first "WxH" of the pixel parameter; an empty list
	 * (no ad) for any other position.
	 */
	static Object list(String base, String position, String pixel, String inch) {
		if (!POSITIONS.contains(position)) {
			return List.of();
		}
		Matcher m = Pattern.compile("(\\d+)x(\\d+)").matcher(pixel);
		int w = 320, h = 480;
		if (m.find()) {
			w = Integer.parseInt(m.group(1));
			h = Integer.parseInt(m.group(2));
		}
		byte[] zip = payload(base, position, w, h);
		if (zip == null) {
			return List.of();
		}
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
		f.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		long now = System.currentTimeMillis();
		String start = f.format(new Date(now - 86400000L));
		String end = f.format(new Date(now + 30 * 86400000L));
		Map<String, Object> payload = Catalogue.obj("id", position + "-1", "type", "zip", "size", zip.length,
				"file", base + "/ad/payload/" + position + "_" + w + "x" + h + ".zip",
				"inch", inch.isEmpty() ? List.of() : List.of(inch));
		Map<String, Object> control = Catalogue.obj("id", position + "-1", "dt_start", start, "dt_end", end,
				"is_enabled", 1, "payload", List.of(payload));
		return List.of(Catalogue.obj("id", position + "-1", "name", "示例广告", "desc", "示例广告：" + position,
				"dt_created", start, "policy", "fit", "control", List.of(control)));
	}

	/** The zipped payload of a position for a w x h portrait layout (and h x w landscape). */
	static byte[] payload(String base, String position, int w, int h) {
		if (!POSITIONS.contains(position) || w < 1 || h < 1 || w > 4096 || h > 4096) {
			return null;
		}
		return PAYLOADS.computeIfAbsent(base + "|" + position + "|" + w + "x" + h, k -> zip(base, position, w, h));
	}

	static String page(String position) {
		return POSITIONS.contains(position)
				? "<html><body><h1>示例广告</h1><p>广告位：" + position + "</p></body></html>" : null;
	}

	private static String layout(String image, int w, int h) {
		String frame = "<frame>{0,0," + w + "," + h + "}</frame>";
		return "<layout><size>{" + w + "," + h + "}</size>"
				+ "<layer>" + frame + "<content_mode>stretch</content_mode><content><type>resource</type><resource_id>"
				+ image + "</resource_id></content></layer>"
				+ "<layer>" + frame + "<content><type>action</type><action_id>open</action_id></content></layer></layout>";
	}

	private static byte[] zip(String base, String position, int w, int h) {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<payload><version>1</version><type>image</type>"
				+ "<layouts>" + layout("portrait", w, h) + layout("landscape", h, w) + "</layouts>"
				+ "<resources><resource><id>portrait</id><type>image</type><url>portrait.png</url></resource>"
				+ "<resource><id>landscape</id><type>image</type><url>landscape.png</url></resource></resources>"
				+ "<actions><action><id>open</id><type>click</type><behavior><type>jump_web</type><jump_url>"
				+ base + "/ad/" + position + "/</jump_url></behavior></action></actions></payload>\n";
		int rgb = 0xff000000 | (0x3a7bd5 + POSITIONS.indexOf(position) * 0x181008);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("content.xml"));
			zip.write(xml.getBytes(java.nio.charset.StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("portrait.png"));
			zip.write(Catalogue.png(w, h, rgb));
			zip.putNextEntry(new ZipEntry("landscape.png"));
			zip.write(Catalogue.png(h, w, rgb));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
