/*
 * Wraps fastjson for the app's beans: the fromJson overloads and parseArray turn text into
 * objects, and toJson turns an object into text. getRawData hands the request to JsonFetcher,
 * which adds the UAT header when needed and sets CoreData.isTimeout.
 */
package common.data.json.mapper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.brilalix.mortgage.android.hk.hitrate.HitRateData;

import org.apache.http.client.methods.HttpGet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lib.common.net.http.JsonFetcher;

/**
 * Maps JSON text to the app's beans (public fields) and back, and reads raw JSON text from the
 * bank's server.
 */
public class JsonMapper {

    /** Returns a new instance of the template's class filled from the JSON object text. */
    @SuppressWarnings("unchecked")
    public static <T> T fromJson(String json, T template) {
        // Only the template's runtime class is used and its field values are ignored:
        // fromJson(text, new addPropertyNoteBean()) returns a fresh bean filled from text.
        return (T) JSON.parseObject(json, template.getClass());
    }

    /** Reads the hit-rate map saved by HitRateManager: sub tag -> its counters. */
    public static HashMap<String, ArrayList<HitRateData>> fromJson(String json) {
        return JSON.parseObject(json, new TypeReference<HashMap<String, ArrayList<HitRateData>>>() {});
    }

    /** Maps a JSON array text to an ArrayList of the given class (null for a "null" text). */
    public static <T> ArrayList<T> parseArray(String json, Class<T> clazz) {
        List<T> list = JSON.parseArray(json, clazz);
        // fastjson returns a List; the copy gives callers the ArrayList type they keep.
        return list == null ? null : new ArrayList<T>(list);
    }

    /** Serialises the object; "" when it can't be serialised. */
    public static String toJson(Object object) {
        try {
            // A failure is printed and turned into "", which callers receive just like text.
            return JSON.toJSONString(object);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * GETs the url through the pinned client and returns the body text. Sets CoreData.isTimeout
     * (true on a connect timeout or unknown host, false otherwise); null on any other failure.
     */
    public static String getRawData(String url) {
        return JsonFetcher.fetchText(new HttpGet(url));
    }
}
