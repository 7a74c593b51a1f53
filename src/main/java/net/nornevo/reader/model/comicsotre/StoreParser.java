/*
 * Turns a store JSON response into a list of OnlineComic objects and hands it to a listener rather
 * than returning it. Both methods walk the same path: the top-level "index" object, then its
 * "books" array, then an array under one key of the first book. They differ only in that key.
 * Empty input, text that is not a JSON object, or a missing or empty array ends in onFail with a
 * fixed message; otherwise onSuccess receives the comics rated under 18.
 */
package net.nornevo.reader.model.comicsotre;

import java.util.ArrayList;

import net.nornevo.reader.model.OnlineComic;
import net.nornevo.reader.utils.ComicUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreParser {
    /**
     * onSuccess can receive an empty list when every entry is dropped by the rating check.
     */
    public interface StoreDataParserListener {
        public void onSuccess(ArrayList<OnlineComic> comics);
        public void onFail(String text);
    }

    public static void parseHot(String strResult, StoreDataParserListener storeDataParserListener) {
        if (ComicUtil.isEmpty(strResult)) {
            storeDataParserListener.onFail("数据为空");
            return;
        }
        JSONObject respObj = null;
        try {
            respObj = new JSONObject(strResult);
        } catch (JSONException e) {
            e.printStackTrace();
            storeDataParserListener.onFail("数据格式有误");
            return;
        }
        JSONObject index = respObj.optJSONObject("index");
        // optJSONObject and optJSONArray return null for a missing or wrongly typed key, so an
        // absent "index" ends in the same failure as an empty "books".
        JSONArray books = index == null ? null : index.optJSONArray("books");
        if (books == null || books.length() == 0) {
            storeDataParserListener.onFail("没有数据");
            return;
        }
        JSONArray data = books.optJSONObject(0).optJSONArray("最近更新");
        if (data == null || data.length() == 0) {
            storeDataParserListener.onFail("没有数据");
            return;
        }
        ArrayList<OnlineComic> onlineComics = new ArrayList<>();
        for (int i = 0 ; i < data.length() ; i++) {
            JSONObject dataObj = data.optJSONObject(i);
            OnlineComic comic = OnlineComic.parse(dataObj);
            // Strict less-than: a rating of 17 is kept and 18 or more is dropped, so the list can
            // be shorter than data.
            if (comic.rating < 18){ //limit 18 comics
                onlineComics.add(comic);
            }
        }
        storeDataParserListener.onSuccess(onlineComics);
    }

    public static void parseNew(String strResult, StoreDataParserListener storeDataParserListener) {
        if (ComicUtil.isEmpty(strResult)) {
            storeDataParserListener.onFail("数据为空");
            return;
        }
        JSONObject respObj = null;
        try {
            respObj = new JSONObject(strResult);
        } catch (JSONException e) {
            e.printStackTrace();
            storeDataParserListener.onFail("数据格式有误");
            return;
        }
        JSONObject index = respObj.optJSONObject("index");
        JSONArray books = index == null ? null : index.optJSONArray("books");
        if (books == null || books.length() == 0) {
            storeDataParserListener.onFail("没有数据");
            return;
        }
        // Same walk as parseHot, except that the list comes from a different key of the first
        // book.
        JSONArray data = books.optJSONObject(0).optJSONArray("本周排行");
        if (data == null || data.length() == 0) {
            storeDataParserListener.onFail("没有数据");
            return;
        }
        ArrayList<OnlineComic> onlineComics = new ArrayList<>();
        for (int i = 0 ; i < data.length() ; i++) {
            JSONObject dataObj = data.optJSONObject(i);
            OnlineComic comic = OnlineComic.parse(dataObj);
            if (comic.rating < 18){ //limit 18 comics
                onlineComics.add(comic);
            }
        }
        storeDataParserListener.onSuccess(onlineComics);
    }

}
