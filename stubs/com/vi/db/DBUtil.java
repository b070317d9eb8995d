// Stand-in for the debug database viewer: the viewer is not part of this SDK.
package com.vi.db;

import android.content.Context;

import com.brilavan.core.common.utils.LogUtil;

public class DBUtil {
    public static void openDB(Context context) {
        LogUtil.d("DBUtil", "no database viewer");
    }
}
