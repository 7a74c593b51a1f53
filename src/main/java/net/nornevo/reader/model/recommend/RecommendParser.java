/*
 * Converts a JSON array of recommended comics into RecommendItem objects and reports them through
 * a listener. Unlike the other parsers, the top level must be an array, so text holding a JSON
 * object fails with onFail. Each array element that is an object is copied key by key into a new
 * item, and other elements are skipped. Missing keys take the org.json defaults of 0 or an empty
 * string.
 */
package net.nornevo.reader.model.recommend;

import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.utils.ComicUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendParser {

    /**
     * Key names read from each array element, spelled the same as the RecommendItem fields they
     * fill.
     */
    public static final String status = "status";
    public static final String comic_id = "comic_id";
    public static final String rating = "rating";
    public static final String description = "description";
    public static final String comic_author = "comic_author";
    public static final String comic_score = "comic_score";
    public static final String comic_cover = "comic_cover";
    public static final String authorized_resource_count = "authorized_resource_count";
    public static final String next_update_date = "next_update_date";
    public static final String source_cover = "source_cover";
    public static final String last_update_date = "last_update_date";
    public static final String comic_score_vote = "comic_score_vote";
    public static final String comic_name = "comic_name";
    public static final String unauthorized_resource_count = "unauthorized_resource_count";

    public interface OnRecommendParseListener {
        public void onSuccess(List<RecommendItem> recommendItems);
        public void onFail(String text);
    }
    public static void parse(String content, OnRecommendParseListener listener) {
        if (ComicUtil.isEmpty(content)) {
            listener.onFail("数据为空");
            return;
        }
        // Null only until the try block assigns it; the catch returns, so the loop always sees a
        // parsed array.
        JSONArray dataArr = null;
        try {
            dataArr = new JSONArray(content);
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onFail("数据格式错误");
            return;
        }
        List<RecommendItem> recommendItems = new ArrayList<>();
        // An empty array "[]" passes the checks above and gives onSuccess an empty list rather
        // than a failure.
        for (int i = 0 ; i < dataArr.length() ; i++) {
            JSONObject comicRobj = dataArr.optJSONObject(i);
            if (comicRobj != null) {
                RecommendItem recommendItem = new RecommendItem();
                recommendItem.status = comicRobj.optInt(status);
                // optInt converts numeric strings as well, so a comic_id sent as "42" becomes 42;
                // a value that cannot be converted becomes 0.
                recommendItem.comic_id = comicRobj.optInt(comic_id);
                recommendItem.rating = comicRobj.optInt(rating);
                recommendItem.description = comicRobj.optString(description);
                recommendItem.comic_author = comicRobj.optString(comic_author);
                recommendItem.comic_score = comicRobj.optInt(comic_score);
                recommendItem.comic_cover = comicRobj.optString(comic_cover);
                recommendItem.authorized_resource_count = comicRobj.optInt(authorized_resource_count);
                recommendItem.next_update_date = comicRobj.optString(next_update_date);
                recommendItem.source_cover = comicRobj.optString(source_cover);
                recommendItem.last_update_date = comicRobj.optString(last_update_date);
                recommendItem.comic_score_vote = comicRobj.optInt(comic_score_vote);
                recommendItem.comic_name = comicRobj.optString(comic_name);
                recommendItem.unauthorized_resource_count = comicRobj.optInt(unauthorized_resource_count);
                recommendItems.add(recommendItem);
            }
        }
        listener.onSuccess(recommendItems);
    }
}
