/*
 * Describes one comic episode: parse fills it from a JSON object, and getSourceType classifies it
 * from its id and its download directory.
 */
package net.nornevo.reader.model;

import android.text.TextUtils;

import java.io.File;
import java.io.Serializable;

import org.json.JSONObject;

public class Episode implements Serializable {

	private static final long serialVersionUID = 5433047038117454381L;

	public String name = "";

	public int sid;

	public String url;

	public int id = -1;

	public int pageCount;

	public int end;

	public String path;

	public int resId;

	public String comicId;

	public DownloadEpisode.DownloadStatus downStatus;

	public String siteUrl;

	public String folderBelong;

	public int pageIndex = 0;

	/**
	 * An id of zero or less, including the default -1, means UPLOAD; otherwise a path naming an
	 * existing directory with at least one entry means DOWN, and anything else, including a
	 * listing that returns null, means ONLINE.
	 */
	public SourceType getSourceType() {
		if (id <= 0) {
			return SourceType.UPLOAD;
		} else {
			if (!TextUtils.isEmpty(path)) {
				File dir = new File(path);
				if (dir.exists() && dir.isDirectory()) {
					File[] list = dir.listFiles();
					if (list != null && list.length > 0) {
						return SourceType.DOWN;
					}
				}
			}
			return SourceType.ONLINE;
		}
	}

	/**
	 * Missing keys read as "" or 0, so JSON without episode_id gives id 0, which getSourceType
	 * classes as UPLOAD; path, resId and comicId stay unset.
	 */
	public static Episode parse(JSONObject json) {
		Episode episode = new Episode();
		episode.name = json.optString("episode_name");
		episode.sid = json.optInt("sid");
		episode.url = json.optString("episode_url");
		episode.id = json.optInt("episode_id");
		episode.pageCount = json.optInt("pagecount");
		episode.end = json.optInt("end");

		return episode;
	}
}
