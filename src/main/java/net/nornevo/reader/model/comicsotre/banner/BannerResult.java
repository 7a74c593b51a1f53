/*
 * Output of BannerParser; bannerItems is null when the response had no results array.
 */
package net.nornevo.reader.model.comicsotre.banner;

import java.util.List;

public class BannerResult {
    public List<BannerItem> bannerItems;
    public int count;
    public String next;
    public String previous;
}
