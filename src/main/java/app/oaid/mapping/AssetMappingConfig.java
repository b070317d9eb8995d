/*
 * Loads an encoded key/value table from the app's assets once, when the singleton is built, and
 * answers lookups against it. The constructor reads a fixed asset path, or a path derived from the
 * project id if that is empty. It decodes the text with EncodeUtil and parses "key->value" lines
 * into two maps. Indented lines become sub-entries of the most recent top-level key. lookup and
 * resolveKey query the flat map, and findSectionValue queries the sub-entries.
 */
package app.oaid.mapping;

import app.sdk.core.CoreManager;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.brilavan.core.common.singleton.SingletonBase;
import com.brilavan.core.common.utils.EncodeUtil;
import com.brilavan.core.common.utils.HashUtil;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.kinetic.common.param.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;

public class AssetMappingConfig extends SingletonBase {
    String assetPath = "a/x/c/agcruis";

    public static AssetMappingConfig instance() {
        return (AssetMappingConfig) getInstance(AssetMappingConfig.class);
    }

    // top-level key -> value
    HashMap<String, String> mappings;
    // top-level key -> its indented sub-entries (sub key -> value)
    HashMap<String, HashMap> sections;

    /**
     * Parse rule: a line must split on "->" into exactly two parts, or it is skipped. Example:
     * "a->b->c" gives three parts, and "a->" gives one because Java drops trailing empty strings.
     * Top-level keys and values have every space removed. Sub-keys keep their leading spaces,
     * which findSectionValue's substring match tolerates.
     */
    public AssetMappingConfig() {
        this.mappings = new HashMap<>();
        this.sections = new HashMap<>();

        String assetStr = readAsset(this.assetPath, CoreManager.getInstance2().getContext());
        if (TextUtils.isEmpty(assetStr)) {
            assetStr = readAsset(buildConfigPath(), CoreManager.getInstance2().getContext());
        }

        // readAsset joins lines without separators, so any line breaks in the encoded asset are
        // removed before decoding.
        String mappingStr = new String(EncodeUtil.decode(assetStr));
        if (!TextUtils.isEmpty(mappingStr)) {
            BufferedReader bfr = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(mappingStr.getBytes(Charset.forName("utf8"))), Charset.forName("utf8")));
            String lastKey = "";
            try {
                while (bfr.ready()) {
                    String temStr = bfr.readLine();
                    if (!TextUtils.isEmpty(temStr)) {
                        String[] kv = temStr.split("->");
                        if (kv == null || kv.length != 2) {
                            continue;
                        }
                        // An indented line is attached to the last top-level key seen; before any
                        // top-level key it falls through and is stored as a top-level entry.
                        if (kv[0].startsWith("    ") && lastKey != "") {
                            HashMap subMap = null;
                            boolean has = this.sections.containsKey(lastKey);
                            if (!has) {
                                subMap = new HashMap();
                                this.sections.put(lastKey, subMap);
                            } else {
                                subMap = this.sections.get(lastKey);
                            }
                            subMap.put(kv[0], kv[1]);
                        } else {
                            lastKey = kv[0].replaceAll(" ", "");
                            this.mappings.put(lastKey, kv[1].replaceAll(" ", ""));
                        }
                    }
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Splits the hash of the project id into a two-level path. Example: a hash "abcdef" becomes
     * "a/b/cdef". A hash shorter than two characters makes substring throw
     * StringIndexOutOfBoundsException.
     */
    private String buildConfigPath() {
        String mk = HashUtil.hash(Utils.get_prjid());
        return mk.substring(0, 1) + "/" + mk.substring(1, 2) + "/" + mk.substring(2);
    }

    /**
     * Returns "" when the context is null, the file cannot be opened, or reading fails. Partial
     * content is never returned, because result is set only after the whole file is read.
     */
    public static String readAsset(String filePath, Context context) {
        String result = "";
        if (context == null) {
            return result;
        }
        AssetManager am = context.getAssets();
        StringBuilder builder = new StringBuilder();
        try {
            InputStreamReader inStream = new InputStreamReader(am.open(filePath));
            BufferedReader bfr = new BufferedReader(inStream);
            while (bfr.ready()) {
                String line = bfr.readLine();
                builder.append(line);
            }
            result = builder.toString();
            bfr.close();
            return result;
        } catch (IOException e) {
            return result;
        }
    }

    /**
     * 根据key查询到value
     */
    public String lookup(String key) {
        return this.mappings.containsKey(key) ? this.mappings.get(key) : key;
    }

    /**
     * With exactMatch the result is the stored value or, if absent, the key itself. Otherwise keys
     * are compared on their first two dash-separated parts. Example: "a-b-9" matches a stored
     * "a-b-1". The first hit in HashMap iteration order wins, and with no hit the key is returned
     * unchanged.
     */
    public String resolveKey(String key, boolean exactMatch) {
        LogUtil.log("", "key->" + key + "" + exactMatch);
        if (!exactMatch) {
            for (String key1 : this.mappings.keySet()) {
                if (key1.contains("-") && key.contains("-")) {
                    LogUtil.log("", "key1->" + key1);
                    String[] lks = key.split("-");
                    String[] sks = key1.split("-");
                    if (lks.length >= 2 && sks.length >= 2) {
                        if (lks[0].equals(sks[0]) && lks[1].equals(sks[1])) {
                            return this.mappings.get(key1);
                        }
                    }
                }
            }
            return key;
        } else if (!this.mappings.containsKey(key)) {
            return key;
        } else {
            return this.mappings.get(key);
        }
    }

    /**
     * Returns the value of the first sub-key that contains subKey as a substring, in HashMap
     * iteration order. It returns "" when either argument is empty, the section is missing, or
     * nothing matches.
     */
    public String findSectionValue(String key, String subKey) {
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(subKey)) {
            if (!this.sections.containsKey(key)) {
                return "";
            }
            String value = "";
            HashMap subMap = this.sections.get(key);
            Iterator<String> iterator = subMap.keySet().iterator();
            while (true) {
                if (!iterator.hasNext()) {
                    break;
                }
                String subKeyName = iterator.next();
                if (subKeyName.contains(subKey)) {
                    //key found
                    value = (String) subMap.get(subKeyName);
                    return value;
                }
            }
            return value;
        } else {
            return "";
        }
    }
}
