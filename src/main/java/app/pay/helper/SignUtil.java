package app.pay.helper;

import com.brilavan.core.common.utils.HashUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Order signature for the vivo payment: the non-empty parameters sorted by name as "k=v" joined
 * with "&", then "&" and the MD5 of the CP key, all hashed with MD5 (lowercase hex).
 */
public class SignUtil {
    public static String getSign(HashMap<String, String> params, String cpKey) {
        List<String> keys = new ArrayList<>(params.keySet());
        // Names sort by String.compareTo, by UTF-16 code unit, so uppercase names come before
        // lowercase.
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            String value = params.get(key);
            // Empty values and the signature fields are left out; {b=2, a=1, c=""} gives
            // "a=1&b=2&" before the key hash.
            if (value == null || value.length() == 0
                    || "signature".equalsIgnoreCase(key) || "signMethod".equalsIgnoreCase(key)) {
                continue;
            }
            sb.append(key).append('=').append(value).append('&');
        }
        // A null key is hashed as "".
        sb.append(HashUtil.md5(cpKey == null ? "" : cpKey));
        return HashUtil.md5(sb.toString());
    }
}
