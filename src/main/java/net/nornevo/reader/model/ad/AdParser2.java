/*
 * Turns a JSON array of ads into AdItem2 trees and picks one ad to display. parseAD walks the ads,
 * their controls and each control's payloads, and reports either the whole result or a single
 * failure through the listener. getRandomAdItem then flattens every enabled control whose time
 * window contains the current time and whose payload file already sits in the download directory.
 * It returns one of those at random. The constant strings are the JSON keys both steps read.
 */
package net.nornevo.reader.model.ad;

import android.text.TextUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import net.nornevo.reader.utils.ComicUtil;
import net.nornevo.reader.utils.FileUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdParser2 {

    /**
     * JSON key names; every field is read through these, so changing a value changes which key is
     * looked up.
     */
    public final static String id = "id";

    public final static String name = "name";

    public final static String desc = "desc";

    public final static String dt_created = "dt_created";

    public final static String policy = "policy";

    public final static String control = "control";

    public final static String dt_start = "dt_start";

    public final static String dt_end = "dt_end";

    public final static String is_enabled = "is_enabled";

    public final static String payload = "payload";

    public final static String type = "type";

    public final static String size = "size";

    public final static String file = "file";

    public final static String inch = "inch";

    /**
     * Receives the outcome of parseAD: exactly one of the two methods is called, synchronously, on
     * each call.
     */
    public static interface ADParseListener2 {
        void onSuccess(List<AdItem2> items);

        void onFail(String desc);
    }

    /**
     * Fails with a fixed message for empty content, for text that is not a JSON array, and for an
     * empty array; otherwise it reports success, even when every entry was skipped and the list is
     * empty.
     */
    public static void parseAD(String content, ADParseListener2 listener) {
        if (ComicUtil.isEmpty(content)) {
            listener.onFail("没有数据");
            return;
        }

        JSONArray arr = null;
        try {
            arr = new JSONArray(content);
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onFail("格式错误");
            return;
        }

        int arrLength = arr.length();
        if (arrLength == 0) {
            listener.onFail("数据内容为空");
            return;
        } else {
            List<AdItem2> adItemList = new ArrayList<AdItem2>();
            for (int indexArr = 0; indexArr < arrLength; indexArr++) {
                // Entries that are not JSON objects are skipped.
                JSONObject adObj = arr.optJSONObject(indexArr);
                if (adObj != null) {
                    AdItem2 adItem = new AdItem2();
                    adItem.id = adObj.optString(id);
                    adItem.name = adObj.optString(name);
                    adItem.desc = adObj.optString(desc);
                    adItem.dt_created = adObj.optString(dt_created);
                    adItem.policy = adObj.optString(policy);

                    // An ad with no control array, or an empty one, is dropped, even though its
                    // fields were already read.
                    JSONArray controlArr = adObj.optJSONArray(control);
                    if (controlArr == null || controlArr.length() == 0) {
                        continue;
                    }
                    adItem.controls = new ArrayList<Control2>();
                    for (int indexControl = 0; indexControl < controlArr.length(); indexControl++) {
                        JSONObject controlObj = controlArr.optJSONObject(indexControl);
                        // Missing keys read as "" or 0, so a control without is_enabled is treated
                        // as disabled later.
                        if (controlObj != null) {
                            Control2 control = new Control2();
                            control.id = controlObj.optString(id);
                            control.start_dt = controlObj.optString(dt_start);
                            control.end_dt = controlObj.optString(dt_end);
                            control.is_enable = controlObj.optInt(is_enabled);

                            // payloads stays null when the key is absent, which getRandomAdItem
                            // treats as nothing to show; an empty array gives an empty list.
                            JSONArray payloadArr = controlObj.optJSONArray(payload);
                            if (payloadArr != null) {
                                control.payloads = new ArrayList<PayloadItem2>();
                                for (int indexPayload = 0; indexPayload < payloadArr.length(); indexPayload++) {
                                    JSONObject payloadObj = payloadArr.optJSONObject(indexPayload);
                                    if (payloadObj != null) {
                                        PayloadItem2 payloadItem = new PayloadItem2();
                                        payloadItem.id = payloadObj.optString(id);
                                        payloadItem.type = payloadObj.optString(type);
                                        // optLong gives 0 when size is missing.
                                        payloadItem.size = payloadObj.optLong(size);
                                        payloadItem.file = payloadObj.optString(file);

                                        JSONArray inchArr = payloadObj.optJSONArray(inch);
                                        // inch stays null unless a non-empty array is present;
                                        // optString turns non-string elements into strings.
                                        if (inchArr != null && inchArr.length() != 0) {
                                            payloadItem.inch = new String[inchArr.length()];
                                            for (int indexInch = 0; indexInch < inchArr.length(); indexInch++) {
                                                payloadItem.inch[indexInch] = inchArr
                                                        .optString(indexInch);
                                            }
                                        }
                                        control.payloads.add(payloadItem);
                                    }
                                }
                            }
                            adItem.controls.add(control);
                        }
                    }
                    adItemList.add(adItem);
                }
            }
            listener.onSuccess(adItemList);
            return;
        }
    }

    /**
     * Returns null for a null list or when nothing qualifies. Candidates are counted per payload,
     * so an ad with three showable payloads is three times as likely to be picked as an ad with
     * one.
     */
    public synchronized static AdItemToShow getRandomAdItem(List<AdItem2> adItemList) {
        if (adItemList != null) {
            List<AdItemToShow> preparedAdItemList = new ArrayList<AdItemToShow>();

            for (int indexAdItem = 0; indexAdItem < adItemList.size(); indexAdItem++) {
                AdItem2 adItem = adItemList.get(indexAdItem);
                if (adItem == null || adItem.controls == null) {
                    continue;
                }
                for (int indexControl = 0; indexControl < adItem.controls.size(); indexControl++) {
                    Control2 control = adItem.controls.get(indexControl);
                    // A control is skipped when is_enable is 0, when it is outside its time
                    // window, or when it has no payloads; any other is_enable value counts as
                    // enabled.
                    if (control == null || control.is_enable == 0
                            || !needToShowAd(control.start_dt, control.end_dt)
                            || control.payloads == null) {
                        continue;
                    }
                    for (int indexPayload = 0; indexPayload < control.payloads.size(); indexPayload++) {
                        PayloadItem2 payloadItem = control.payloads.get(indexPayload);
                        if (payloadItem == null || TextUtils.isEmpty(payloadItem.file)) {
                            continue;
                        }
                        // Only the last path segment is kept: "ads/spring/banner.png" is looked up
                        // as banner.png in the download directory, and a value without a slash is
                        // used whole because lastIndexOf returns -1.
                        String fileFullName = payloadItem.file
                                .substring(payloadItem.file.lastIndexOf("/") + 1);
                        File file = new File(FileUtil.getDownloadDir().getAbsoluteFile()
                                + File.separator + fileFullName);
                        // Payloads whose file is not on disk yet are skipped, so an ad can appear
                        // only after its asset has been downloaded.
                        if (!file.exists()) {
                            continue;
                        }

                        // Copies the ad's and the control's fields into one flat record; the
                        // payload object is shared, not copied.
                        AdItemToShow adItemToShow = new AdItemToShow();
                        adItemToShow.id = adItem.id;
                        adItemToShow.name = adItem.name;
                        adItemToShow.desc = adItem.desc;
                        adItemToShow.dt_created = adItem.dt_created;
                        adItemToShow.policy = adItem.policy;

                        adItemToShow.controlId = control.id;
                        adItemToShow.controlDtStart = control.start_dt;
                        adItemToShow.controlDtEnd = control.end_dt;
                        adItemToShow.controlEnaled = control.is_enable;
                        adItemToShow.controlPayloadItem = payloadItem;
                        adItemToShow.filePath = file.getAbsolutePath();
                        preparedAdItemList.add(adItemToShow);
                    }
                }
            }

            if (preparedAdItemList.size() == 0) {
                return null;
            }

            Random random = new Random();
            // nextFloat lies in [0, 1), so the index runs from 0 to size - 1; with 4 candidates a
            // draw of 0.8 gives 3.2, truncated to index 3.
            int showAdItemPosition = (int) (random.nextFloat() * preparedAdItemList.size());
            AdItemToShow adItemToShow = preparedAdItemList.get(showAdItemPosition);
            return adItemToShow;
        }
        return null;
    }

    /**
     * Both strings are parsed as yyyy-MM-ddTHH:mm:ss in the GMT+8 zone; an empty or malformed
     * string throws ParseException, so the result is false.
     */
    private static boolean needToShowAd(String dtUtcStart, String dtUtcEnd) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
                Locale.getDefault());
        try {
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            Date dateStart = simpleDateFormat.parse(dtUtcStart);
            Date dateEnd = simpleDateFormat.parse(dtUtcEnd);
            Date nowDate = new Date();
            // Both bounds are exclusive: at exactly the start or end instant the ad is not shown.
            if (nowDate.after(dateStart) && nowDate.before(dateEnd)) {
                return true;
            } else {
                return false;
            }
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
    }
}
