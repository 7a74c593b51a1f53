/*
 * Plain holder for one banner entry, filled by BannerParser; keys absent from the JSON leave empty
 * strings or 0.
 */
package net.nornevo.reader.model.comicsotre.banner;

public class BannerItem {
    public long id;
    public String title;
    public String desc;
    public String imageUrl;
    public int seq;
    public int isMaster;
    public String dtCreated;
    public String dtUpdated;
    public String bannerType;
    public BannerObjects bannerObjects;
    public int imageSetId;

}
