package com.brilavan.core.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Hands a downloaded apk to the system installer, from API 24 on through the FileProvider declared
 * in the manifest (authority "<package>.vigame.fileprovider").
 */
public class ApkUtil {
    /**
     * Starts the installer from the given activity.
     */
    public static void install(Activity activity, File file) {
        activity.startActivity(installIntent(activity, file));
    }

    public static Intent installIntent(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.fromFile(file);
        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".vigame.fileprovider", file);
            // Lets the installer read the provider URI without its own storage permission.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // Needed when the context is not an activity, as in Downloader's application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
