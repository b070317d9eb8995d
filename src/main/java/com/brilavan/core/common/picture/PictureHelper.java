/*
 * Singleton facade that forwards picture loads to ImageLoader and passes each result unchanged to
 * a PictureCallback.
 */
package com.brilavan.core.common.picture;

import android.content.Context;
import android.graphics.Bitmap;

import com.brilavan.core.common.singleton.SingletonBase;

public class PictureHelper extends SingletonBase {
    public static PictureHelper obtain() {
        return (PictureHelper) getInstance(PictureHelper.class);
    }

    /**
     * 加载图片
     *
     * @param url      图片地址
     * @param quality  图片质量（目前不生效）
     * @param callback 处理结果回调
     */
    public void loadPicture(Context context, String url, int quality, final PictureCallback callback) {
        // Both callbacks are forwarded as they arrive, so ImageLoader's rules for callback threads
        // apply here too.
        ImageLoader.instance().loadBitmap(context, url, new ImageLoader.ImageLoadListener() {
            @Override
            public void onError(String url, String message) {
                callback.onError(url, message);
            }

            @Override
            public void onBitmap(String url, Bitmap bitmap) {
                callback.onBitmap(url, bitmap);
            }
        });
    }

    /**
     * 加载图片（默认图片品质）
     *
     * @param url      图片地址
     * @param callback 处理结果回调
     */
    public void loadPictureSimple(Context context, String url, final PictureCallback callback) {
        // Passes 2 as quality, which loadPicture does not forward to ImageLoader.
        loadPicture(context, url, 2, callback);
    }


    public interface PictureCallback {
        void onError(String url, String message);

        void onBitmap(String url, Bitmap bitmap);
    }

}
