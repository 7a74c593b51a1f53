/*
 * One site's copy of a comic: parse reads the nested site object and the resource fields from
 * JSON, and isYichaComic checks for one fixed site.
 */
package net.nornevo.reader.model;

import java.io.Serializable;

import org.json.JSONObject;

public class Resource implements Serializable {

	private static final long serialVersionUID = 2991451569025381118L;

	public String comicName;

	public String resource_url;

	public String max_episode_name;

	public String comicId;

	public String site_name;

	public String site_url;

	public int resId;

	public int site_id;

	public int crawler_enabled;

	public int webview_enabled;

	/**
	 * True when any of three checks matches: site id 23, a fixed site name, or a fixed site URL,
	 * all taken from the parsed site fields.
	 */
	public boolean isYichaComic() {
		if (23 == site_id || "易查漫画".equals(site_name)
				|| "http://manhua.yicha.cn/manhua/".equals(site_url)) {
			return true;
		}
		return false;
	}

	public static Resource parse(JSONObject json) {
		Resource resource = new Resource();

		// Without a site object the site fields keep their defaults: 0 for the ints and null for
		// the strings.
		JSONObject site = json.optJSONObject("site");
		if (site != null) {
			resource.site_id = site.optInt("site_id");
			resource.crawler_enabled = site.optInt("crawler_enabled");
			resource.site_name = site.optString("site_name");
			resource.webview_enabled = site.optInt("webview_enabled");
			resource.site_url = site.optString("site_url");
		}
		resource.resource_url = json.optString("resource_url");
		resource.resId = json.optInt("resource_id");
		resource.max_episode_name = json.optString("max_episode_name");
		return resource;
	}

}
