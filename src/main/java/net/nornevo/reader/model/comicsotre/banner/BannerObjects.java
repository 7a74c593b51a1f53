/*
 * Counts and meta id from a banner's nested "objects" key, filled by BannerParser.
 */
package net.nornevo.reader.model.comicsotre.banner;

public class BannerObjects {
    public int unauthorizedResourceCount;
    public long metaId;
    public int authorizedResourceCount;
}
