/*
 * Parses a catalogue response, whose payload sits under a top-level "data" object, into a
 * YiChaEpisodeBean and hands it to the listener. The scalar keys are copied first. Then the
 * "chapters" and "fchapters" arrays are each converted the same way into lists of
 * YiChaEpisodeItemBean. Empty input, text that is not a JSON object, or a missing "data" object
 * calls onFail and stops; otherwise onSuccess is called once with the filled bean.
 */
package net.nornevo.reader.model.yicha;

import java.util.ArrayList;

import net.nornevo.reader.utils.ComicUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 章节解析器
 */
public class YiChaEpisodeParser {
    /**
     * Results come back through this callback rather than a return value, and parse runs
     * synchronously, so the callback fires on the caller's thread before parse returns.
     */
    public interface YiChaEpisodeParserListener {
        /**
         * 目录解析完成
         * @param episodeBean 目录bean
         */
        void onSuccess(YiChaEpisodeBean episodeBean);
        /**
         * 目录解析失败-并告知原因
         * @param text 原因内容
         */
        void onFail(String text);
    }

    /**
     * Keys read by parse; each constant's value is the JSON key it names. DATA is the wrapper
     * object, and S, C, P and N are the keys inside each chapter entry.
     */
    public static final String DATA = "data";
    public static final String CARTOONID = "cartoonId";
    public static final String CARTOONNAME = "cartoonName";
    public static final String CARTOONAUTHOR = "cartoonAuthor";
    public static final String CARTOONCATE = "cartoonCate";
    public static final String CARTOONAREA = "cartoonArea";
    public static final String CARTOONSTATE = "cartoonState";
    public static final String CARTOONPOPULAR = "cartoonPopular";
    public static final String CARTOONUPDATETIME = "cartoonUpdateTime";
    public static final String CARTOONCOVERIMG = "cartoonCoverImg";
    public static final String CARTOONNOWCHAPNUM = "cartoonNowChapNum";
    public static final String CARTOONNOWFCHAPNUM = "cartoonNowFchapNum";
    public static final String NEWESTCHAPNAME = "newestChapName";
    public static final String CARTOONSTAR = "cartoonStar";
    public static final String CARTOONDESC = "cartoonDesc";
    public static final String HASCR = "hascr";
    public static final String CARTOONLOCAL = "cartoonLocal";
    public static final String UPDATETIME = "updateTime";
    public static final String CLIENTLOCAL = "clientLocal";
    public static final String CLIENTVER = "clientVer";
    public static final String KEY = "key";
    public static final String CHAPTERS = "chapters";
    public static final String FCHAPTERS = "fchapters";
    public static final String S = "s";
    public static final String C = "c";
    public static final String P = "p";
    public static final String N = "n";

    public static void parse(String content, YiChaEpisodeParserListener listener) {
        if (ComicUtil.isEmpty(content)) {
            listener.onFail("数据为空");
            return;
        }   
        
        // Left null until the try assigns it; the catch returns, so later lines never see null
        // here.
        JSONObject respObj = null;
        try {
            respObj = new JSONObject(content);
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onFail("服务器数据格式有误");
            return;
        }
        JSONObject dataObj = respObj.optJSONObject(DATA);
        // A response that parses but lacks "data", or holds a non-object there, fails with the
        // same message as empty input, so the listener cannot tell the two cases apart.
        if (dataObj == null) {
            listener.onFail("数据为空");
            return; 
        }
        //把数据装入bean中
        YiChaEpisodeBean episodeBean = new YiChaEpisodeBean();
        // Each key below except hascr uses optString, so a missing key gives an empty string and a
        // numeric value becomes its text form; for example, 12 becomes "12".
        episodeBean.cartoonId = dataObj.optString(CARTOONID);    
        episodeBean.cartoonName = dataObj.optString(CARTOONNAME);
        episodeBean.cartoonAuthor = dataObj.optString(CARTOONAUTHOR);
        episodeBean.cartoonCate = dataObj.optString(CARTOONCATE);
        episodeBean.cartoonArea = dataObj.optString(CARTOONAREA);
        episodeBean.cartoonState = dataObj.optString(CARTOONSTATE);
        episodeBean.cartoonPopular = dataObj.optString(CARTOONPOPULAR);
        episodeBean.cartoonUpdateTime = dataObj.optString(CARTOONUPDATETIME);
        episodeBean.cartoonCoverImg = dataObj.optString(CARTOONCOVERIMG);
        episodeBean.cartoonNowChapNum = dataObj.optString(CARTOONNOWCHAPNUM);
        episodeBean.cartoonNowFchapNum = dataObj.optString(CARTOONNOWFCHAPNUM);
        episodeBean.newestChapName = dataObj.optString(NEWESTCHAPNAME);
        episodeBean.cartoonStar = dataObj.optString(CARTOONSTAR);
        episodeBean.cartoonDesc = dataObj.optString(CARTOONDESC);
        // hascr is the only int; optInt gives 0 when the key is absent or its value cannot be read
        // as a number.
        episodeBean.hascr = dataObj.optInt(HASCR);
        episodeBean.cartoonLocal = dataObj.optString(CARTOONLOCAL);
        episodeBean.updateTime = dataObj.optString(UPDATETIME);
        episodeBean.clientLocal = dataObj.optString(CLIENTLOCAL);
        episodeBean.clientVer = dataObj.optString(CLIENTVER);
        episodeBean.key = dataObj.optString(KEY);        
        //章节解析
        JSONArray chaptersArr = dataObj.optJSONArray(CHAPTERS);
        if (chaptersArr != null) {
            // The list is created only when the array exists, so chapters stays null for a missing
            // key but becomes an empty list for "[]".
            episodeBean.chapters = new ArrayList<YiChaEpisodeItemBean>();
            for (int i = 0 ; i < chaptersArr.length() ; i++) {
                JSONObject jsonObject = chaptersArr.optJSONObject(i);
                // Elements that are not objects are skipped, so the list can be shorter than the
                // array.
                if (jsonObject != null) {
                    //把数据装进chapter bean中
                    YiChaEpisodeItemBean itemBean = new YiChaEpisodeItemBean();
                    itemBean.s = jsonObject.optString(S);
                    itemBean.c = jsonObject.optString(C);
                    itemBean.p = jsonObject.optString(P);
                    itemBean.n = jsonObject.optString(N);
                    //装入list中
                    episodeBean.chapters.add(itemBean);
                }
            }
        }
        //fchapters解析
        JSONArray fchaptersArr = dataObj.optJSONArray(FCHAPTERS);
        if (fchaptersArr != null) {
            // Same conversion as for chapters, kept in a separate list; a missing fchapters leaves
            // that field null whatever happened to chapters.
            episodeBean.fchapters = new ArrayList<YiChaEpisodeItemBean>();
            for (int i = 0 ; i < fchaptersArr.length() ; i++) {
                JSONObject jsonObject = fchaptersArr.optJSONObject(i);
                if (jsonObject != null) {
                    //把数据装进chapter bean中
                    YiChaEpisodeItemBean itemBean = new YiChaEpisodeItemBean();
                    itemBean.s = jsonObject.optString(S);
                    itemBean.c = jsonObject.optString(C);
                    itemBean.p = jsonObject.optString(P);
                    itemBean.n = jsonObject.optString(N);
                    //装入list中
                    episodeBean.fchapters.add(itemBean);
                }
            }
        }
        //把bean传给listener
        listener.onSuccess(episodeBean);
    }
}
