/*
 * Comic extended with an episode count, the name of the episode being downloaded, and download
 * status and progress.
 */
package net.nornevo.reader.model;

import net.nornevo.reader.utils.ComicUtil;

public class MyComic extends Comic {

    private static final long serialVersionUID = 3906068909137992779L;

    public int totalEpSize = 0;

    public String downEpName = "";

    public String htimestamp = "";

    public DownloadEpisode.DownloadStatus downStatus;

    public int progress;

    /**
     * Drops a trailing four-character archive extension, so "Vol1.cbz" prints as "Vol1"; the match
     * is case-sensitive, so "Vol1.ZIP" is kept whole.
     */
    @Override
    public String toString() {
        if (!ComicUtil.isEmpty(name)) {
            if (name.endsWith(".zip") || name.endsWith(".rar") || name.endsWith(".cbr")
                    || name.endsWith(".cbz")) {
                return name.substring(0, name.length() - 4);
            }
        }
        return name;
    }
}
