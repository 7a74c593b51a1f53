/*
 * Catalogue of one comic, filled by YiChaEpisodeParser from the response's "data" object. Every
 * field except hascr is kept as a string, even counts and times. chapters and fchapters are null
 * when their arrays are missing and empty when the arrays are empty.
 */
package net.nornevo.reader.model.yicha;

import java.util.List;

public class YiChaEpisodeBean {
    public String cartoonId;
    public String cartoonName;
    public String cartoonAuthor;
    public String cartoonCate;
    public String cartoonArea;
    public String cartoonState;
    public String cartoonPopular;
    public String cartoonUpdateTime;
    public String cartoonCoverImg;
    public String cartoonNowChapNum;
    public String cartoonNowFchapNum;
    public String newestChapName;
    public String cartoonStar;
    public String cartoonDesc;
    public int hascr;
    public String cartoonLocal;
    public String updateTime;
    public String clientLocal;
    public String clientVer;
    public String key;
    public List<YiChaEpisodeItemBean> chapters;
    public List<YiChaEpisodeItemBean> fchapters;
}
