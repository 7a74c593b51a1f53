/*
 * Parses a paged banner response, a JSON object with count, next, previous and a results array,
 * into a BannerResult passed to a listener. Each object in results becomes a BannerItem, and its
 * nested "objects" object, when present, becomes a BannerObjects. Missing keys fall back to
 * org.json defaults: 0 for numbers and an empty string for text. Only empty input or text that
 * fails to parse as a JSON object reaches onFail.
 */
package net.nornevo.reader.model.comicsotre.banner;

import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.utils.ComicUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerParser {
    public interface BannerParserListener {
        public void onSuccess(BannerResult result);
        public void onFail(String text);
    }
    
    /**
     * JSON key names used by parseBanner; each constant's value is spelled the same as its own
     * name.
     */
    public static final String banner_type = "banner_type";
    public static final String dt_updated = "dt_updated";
    public static final String dt_created = "dt_created";
    public static final String is_master = "is_master";
    public static final String authorized_resource_count = "authorized_resource_count";
    public static final String unauthorized_resource_count = "unauthorized_resource_count";
    public static final String meta_id = "meta_id";
    public static final String seq = "seq";
    public static final String image_url = "image_url";
    public static final String objects = "objects";
    public static final String desc = "desc";
    public static final String title = "title";
    public static final String id = "id";
    public static final String image_set_id = "image_set_id";
    public static final String results = "results";
    public static final String previous = "previous";
    public static final String next = "next";
    public static final String count = "count";

    public static void parseBanner(String content, BannerParserListener listener) {
        if (ComicUtil.isEmpty(content)) {
            listener.onFail("数据为空");
            return;
        }
        JSONObject respObj = null;
        try {
            respObj = new JSONObject(content);
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onFail("数据格式与解析器不匹配");
            return;
        }
        // The result is built before results is checked, so a response without a results array
        // still succeeds, with count, next and previous set and bannerItems left null.
        BannerResult bannerResult = new BannerResult();
        bannerResult.count = respObj.optInt(count);
        bannerResult.next = respObj.optString(next);
        bannerResult.previous = respObj.optString(previous);
        JSONArray resultsArr = respObj.optJSONArray(results);
        if (resultsArr != null) {
            List<BannerItem> bannerItems = new ArrayList<BannerItem>();
            for (int i = 0 ; i < resultsArr.length() ; i++) {
                JSONObject bannerItemObj = resultsArr.optJSONObject(i);
                // Elements that are not objects are skipped, so bannerItems can be shorter than
                // the results array, and count is never checked against it.
                if (bannerItemObj != null) {
                    BannerItem bannerItem = new BannerItem();
                    bannerItem.id = bannerItemObj.optLong(id);
                    bannerItem.title = bannerItemObj.optString(title);
                    bannerItem.desc = bannerItemObj.optString(desc);
                    bannerItem.imageUrl = bannerItemObj.optString(image_url);
                    bannerItem.seq = bannerItemObj.optInt(seq);
                    bannerItem.isMaster = bannerItemObj.optInt(is_master);
                    bannerItem.dtCreated = bannerItemObj.optString(dt_created);
                    bannerItem.dtUpdated = bannerItemObj.optString(dt_updated);
                    bannerItem.bannerType = bannerItemObj.optString(banner_type);
                    JSONObject bannerObjectsObj = bannerItemObj.optJSONObject(objects);
                    // bannerObjects stays null when "objects" is missing or not an object, so
                    // readers must check it before use.
                    if (bannerObjectsObj != null) {
                        BannerObjects bannerObjects = new BannerObjects();
                        bannerObjects.unauthorizedResourceCount = bannerObjectsObj.optInt(unauthorized_resource_count);
                        bannerObjects.metaId = bannerObjectsObj.optLong(meta_id);
                        bannerObjects.authorizedResourceCount = bannerObjectsObj.optInt(authorized_resource_count);
                        bannerItem.bannerObjects = bannerObjects;
                    }
                    bannerItem.imageSetId = bannerItemObj.optInt(image_set_id);
                    bannerItems.add(bannerItem);
                }
            }
            bannerResult.bannerItems = bannerItems;
        }
        listener.onSuccess(bannerResult);
    }

}
