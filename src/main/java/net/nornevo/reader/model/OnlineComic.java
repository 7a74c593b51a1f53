/*
 * Comic record from an online listing. parse reads a JSON object into it and fills its Resource
 * list, tagging each entry with the comic's id and name. The copy constructor promotes a plain
 * Comic, and clone makes a shallow copy.
 */
package net.nornevo.reader.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnlineComic extends Comic implements Cloneable {

    private static final long serialVersionUID = 1286907778157283220L;

    @Deprecated
    public String lastUpdateDate;

    @Deprecated
    public String nextUpdateDate;

    public String comicCover;

    /**
     * Remains -1 unless parse finds unauthorized_resource_count.
     */
    public int resourceCount = -1;

    public int rating;

    @Deprecated
    public int status;

    @Deprecated
    public String sourceIconUrl;

    public List<Resource> resources = new ArrayList<Resource>();

    public OnlineComic() {
        super();
    }

    /**
     * Copies only the base Comic fields; comicCover stays null, rating 0, resourceCount -1 and
     * resources empty.
     */
    public OnlineComic(Comic comic) {
        this.id = comic.id;
        this.name = comic.name;
        this.author = comic.author;
        this.description = comic.description;
        this.coverPath = comic.coverPath;
        this.source = comic.source;
        this.sourceType = comic.sourceType;
        this.timestamp = comic.timestamp;
    }

    /**
     * Each optional read falls back to the field's current value, so a missing comic_author keeps
     * "" and a missing comic_cover keeps null.
     */
    public static OnlineComic parse(JSONObject json) {
        OnlineComic data = new OnlineComic();
        data.author = json.optString("comic_author", data.author);
        data.comicCover = json.optString("comic_cover", data.comicCover);
        data.id = json.optString("comic_id", data.id);
        data.name = json.optString("comic_name", data.name);

        data.rating = json.optInt("rating", data.rating);
        data.description = json.optString("description", data.description);
        if (!TextUtils.isEmpty(data.description)) {
            // Strips literal &nbsp; entities from the description text.
            data.description = data.description.replace("&nbsp;", "");
        }
        data.resourceCount = json.optInt("unauthorized_resource_count", data.resourceCount);

        JSONArray resourcesArr = json.optJSONArray("resources");
        // The list is replaced only when a non-empty array is present; id and name are read above
        // so that each Resource can be tagged with them.
        if (resourcesArr != null && resourcesArr.length() > 0) {
            data.resources.clear();
            int len = resourcesArr.length();
            for (int i = 0; i < len; i++) {
                Resource resource = Resource.parse((resourcesArr.optJSONObject(i)));
                resource.comicId = data.id;
                resource.comicName = data.name;
                data.resources.add(resource);
            }
        }
        return data;
    }

    /**
     * super.clone copies fields shallowly, so the clone shares the resources list with the
     * original; the fallback returns this same instance.
     */
    @Override
    public OnlineComic clone() {
        OnlineComic newObj = null;
        try {
            newObj = (OnlineComic) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            newObj = this;
        }
        return newObj;
    }

}
