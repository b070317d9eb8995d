/*
 * Turns a JSON object string into a map from its top-level keys to string values. Null, empty or
 * malformed input gives an empty map, and parse errors are only printed.
 */
package app.ads.util;

import android.text.TextUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonMapUtil {
    public static HashMap<String, String> parseJsonToMap(String json) {
        HashMap<String, String> map = new HashMap<String, String>();
        try {
            if (!TextUtils.isEmpty(json)) {
                JSONObject jo = new JSONObject(json);
                JSONArray names = jo.names();
                // names() is null for an empty object
                if (names != null) {
                    for (int i = 0; i < names.length(); i++) {
                        // getString turns non-string values into text, so {"a":1} gives "a" mapped
                        // to "1". If an exception is thrown partway, the entries already added are
                        // still returned.
                        map.put(names.getString(i), jo.getString(names.getString(i)));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

}
