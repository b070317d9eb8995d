/*
 * Shows the message as a short toast in the given context.
 */
package com.brilavan.core.common.toast;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
