/*
 * Reads one int from a JSON text. Malformed JSON, or a value getInt can't convert, gives null, the
 * same as an absent key.
 */
package com.lorsabex.hcmobile.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

    /**
     * json 中 key 对应的 int，没有时返回 null
     */
    public static Integer getJsonInt(String json, String key) {
        try {
            JSONObject object = new JSONObject(json);
            return object.has(key) ? object.getInt(key) : null;
        } catch (JSONException e) {
            return null;
        }
    }
}
