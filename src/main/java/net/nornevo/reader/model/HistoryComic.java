/*
 * Comic extended with a reading position: episode, site, resource id and a page index defaulting
 * to -1.
 */
package net.nornevo.reader.model;

public class HistoryComic extends Comic {

	private static final long serialVersionUID = 4044705576843336619L;

	public int episodeId;

	public String episodeName;

	public String siteName;

	public int pageIndex = -1;

	public int resId;

}
