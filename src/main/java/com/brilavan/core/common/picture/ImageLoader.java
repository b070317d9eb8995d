/*
 * Downloads images over HTTP with OkHttp, shrinks large ones, stores their bytes in a private app
 * directory under a hash of the url, and hands decoded bitmaps to listeners through Scheduler.
 * loadBitmap takes one of three paths: a url recorded in fileCache is decoded from disk on
 * TaskExecutor; a url whose download is in flight just gains another listener; any other url gets
 * a new listener set in mListenerCache and an enqueued request. The response either saves the raw
 * bytes or decodes a sampled bitmap and recompresses it through saveBitmap. deliverBitmap or
 * notifyError then drains and removes the url's listener set, which network callback threads and
 * posted runnables share.
 */
package com.brilavan.core.common.picture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.brilavan.core.common.singleton.SingletonBase;
import com.brilavan.core.common.thread.Task;
import com.brilavan.core.common.thread.TaskExecutor;
import com.brilavan.core.common.utils.HashUtil;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.common.utils.Scheduler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

public class ImageLoader extends SingletonBase {
    OkHttpClient client = new OkHttpClient();
    /**
     * Maps a url to the absolute path of its saved file, bounded to 500 entries by count; an
     * evicted url leaves its file on disk but is downloaded again, and an empty map makes
     * prepareDirectory wipe the directory.
     */
    private LruCache<String, String> fileCache = new LruCache<>(500);

    @Deprecated
    public ImageLoader() {
        new LruCache<String, Bitmap>(500);
    }

    /**
     * 保存成文件
     */
    private synchronized void writeToFile(final Context mContext, String key, byte[] byteArray) {
        // Files are named by the hash of the url and kept in the app's private VigameBitmaps
        // directory. Writes run one at a time, so the wipe of a first write never takes another
        // download's file before its path is recorded.
        File bitmapPath = mContext.getDir("VigameBitmaps", Context.MODE_PRIVATE);
        prepareDirectory(bitmapPath);
        try {
            // The same url always hashes to the same name, so a repeated download overwrites its
            // earlier file.
            final String filename = HashUtil.hash(key);
            File file = new File(bitmapPath.getAbsolutePath(), filename);
            LogUtil.debug("PictureLoader", "bitmapFile url = " + file.getAbsolutePath());
            try (FileOutputStream fileOut = new FileOutputStream(file)) {
                fileOut.write(byteArray);
                LogUtil.debug("PictureLoader", "after inSample=" + formatSize(file.length()));
                fileOut.flush();
            }
            // The path is recorded only after the write succeeds; on IOException the url stays
            // uncached and the next load downloads it again.
            fileCache.put(key, file.getAbsolutePath());
        } catch (IOException e) {
            LogUtil.debug("PictureLoader", "byteSaveBitmap error:" + e.getMessage());
        }
    }

    /**
     * 目录不存在则创建；内存中没有缓存记录时清空目录中的旧文件
     */
    private void prepareDirectory(File path) {
        // Whenever fileCache is empty, no url points at any file in the directory, so leftovers
        // from earlier runs are deleted before writing.
        if (!path.exists()) {
            path.mkdirs();
        } else if (fileCache.size() == 0) {
            File[] listFiles = path.listFiles();
            if (listFiles != null && listFiles.length > 0) {
                for (File file : listFiles) {
                    file.delete();
                }
            }
        }
    }

    /**
     * lowerBound is the smallest factor that brings w*h under maxPixels, and upperBound is the
     * largest factor that keeps both sides at least maxSide; -1 turns a limit off. Example:
     * 2000x1500 with maxPixels 262144 gives sqrt(3000000/262144)=3.38, ceil 4; upperBound is 128,
     * so 4 is returned.
     */
    private static int calculateSampleSize(BitmapFactory.Options options, int maxSide, int maxPixels) {
        double w = options.outWidth;
        double h = options.outHeight;
        int lowerBound = (maxPixels == -1) ? 1 :
                (int) Math.ceil(Math.sqrt(w * h / maxPixels));
        int upperBound = (maxSide == -1) ? 128 :
                (int) Math.min(Math.floor(w / maxSide), Math.floor(h / maxSide));

        if (upperBound < lowerBound) {
            // return the larger one when there is no overlapping zone.
            return lowerBound;
        }

        if (maxPixels == -1 && maxSide == -1) {
            return 1;
        } else if (maxSide == -1) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }

    /**
     * Rounds the factor up to a power of two when it is 8 or less, otherwise up to a multiple of
     * 8: 3 becomes 4, 8 stays 8, and 9 or 10 become (9+7)/8*8=16.
     */
    public static int computeSampleSize(BitmapFactory.Options options, int maxSide, int maxPixels) {
        int initialSize = calculateSampleSize(options, maxSide, maxPixels);
        int roundedSize;
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }
        return roundedSize;
    }


    /**
     * Compresses the bitmap, shrinking it while over 80 KB (5*16*1024 = 81920 bytes), writes the
     * bytes under url, and returns the bitmap that was compressed last.
     */
    private Bitmap saveBitmap(Context context, int percent, String url, Bitmap bitmap) {
        Bitmap photo = bitmap;
        try {
            ByteArrayOutputStream bArrayOut = new ByteArrayOutputStream();
            byte[] byteArray = null;
            if (photo.hasAlpha()) {
                LogUtil.debug("PictureLoader", "有透明层的图片");
                photo.compress(Bitmap.CompressFormat.PNG, percent, bArrayOut);
                byteArray = bArrayOut.toByteArray();
                if (byteArray.length > 5 * 16 * 1024) {
                    LogUtil.debug("PictureLoader", "saveBitmap =" + formatSize(byteArray.length));
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;
                    ByteArrayInputStream boundsIn = new ByteArrayInputStream(bArrayOut.toByteArray());
                    BitmapFactory.decodeStream(boundsIn, null, opts);
                    // The PNG is re-decoded with a factor that keeps it under 65536 pixels and in
                    // RGB_565, then compressed again; only one extra pass is made, so the result
                    // may still exceed 80 KB.
                    opts.inSampleSize = computeSampleSize(opts, -1, 16 * 4096);
                    opts.inJustDecodeBounds = false;
                    opts.inPreferredConfig = Bitmap.Config.RGB_565;
                    ByteArrayInputStream sampledIn = new ByteArrayInputStream(bArrayOut.toByteArray());
                    photo = BitmapFactory.decodeStream(sampledIn, null, opts);
                    bArrayOut.reset();
                    photo.compress(Bitmap.CompressFormat.PNG, percent, bArrayOut);
                    byteArray = bArrayOut.toByteArray();
                }
            } else {
                LogUtil.debug("PictureLoader", "JPEG图片");
                byteArray = bArrayOut.toByteArray();
                //压缩判断
                while (byteArray.length > 5 * 16 * 1024 && percent > 5 || percent == 90) {
                    bArrayOut.reset();
                    photo.compress(Bitmap.CompressFormat.JPEG, percent, bArrayOut);
                    byteArray = bArrayOut.toByteArray();
                    percent -= 5;
                }
            }
            //写
            writeToFile(context, url, byteArray);
            //关闭流
            bArrayOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // In the PNG branch this is the resampled bitmap, not the one passed in.
        return photo;
    }

    /**
     * 获取单例实例对象
     */
    public static ImageLoader instance() {
        return (ImageLoader) SingletonBase.getInstance(ImageLoader.class);
    }

    /**
     * 缓存正在加载的图片url对应的监听器
     */
    private ConcurrentHashMap<String, Set<ImageLoadListener>> mListenerCache = new ConcurrentHashMap<>();

    /**
     * Each listener gets its own mutable RGB_565 copy, because the shared source bitmap is
     * recycled after the loop. If the url has no entry, nothing is posted and the bitmap is not
     * recycled.
     */
    private void deliverBitmap(final String url, final Bitmap bitmap) {
        if (mListenerCache.containsKey(url)) {
            Scheduler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    Set<ImageLoadListener> listenerSet = mListenerCache.get(url);
                    if (listenerSet != null && listenerSet.size() > 0) {
                        for (ImageLoadListener listener : listenerSet) {
                            try {
                                Bitmap newBitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
                                if(newBitmap!=null){
                                    listener.onBitmap(url, newBitmap);
                                }else{
                                    listener.onError(url, "Bitmap is null");
                                }
                            } catch (Exception e) {
                                listener.onError(url, "Bitmap is null");
                            }
                        }
                        listenerSet.clear();
                        if (bitmap != null && !bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    }
                    // Removing the entry sends the next load for this url to the disk path, or to
                    // a new download if it was never saved.
                    removeListeners(url);
                }
            });
        }
    }

    private void fetchFromDisk(final String url, final ImageLoadListener listener) {
        if (fileCache == null || fileCache.get(url) == null) {
            listener.onError(url, "查无缓存");
            return;
        }
        // Decoding runs on the executor. Success is posted through Scheduler, while the error
        // callbacks below are called directly on the executor thread. A missing or undecodable
        // file drops its url from the map, so the next load downloads it again.
        TaskExecutor.getInstance().execute(new Task() {
            @Override
            public void doWork() {
                if (new File(fileCache.get(url)).exists()) {
                    try {
                        LogUtil.debug("PictureLoader", "getBitmap fileName:" + fileCache.get(url));
                        final Bitmap bitmap = BitmapFactory.decodeFile(fileCache.get(url));
                        if (bitmap != null) {
                            LogUtil.debug("PictureLoader", "bitmap size:" + bitmap.getByteCount() + " -- " + formatSize(bitmap.getByteCount()));
                            Scheduler.getInstance().post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // A throwing listener is caught so it does not escape the
                                        // posted runnable.
                                        listener.onBitmap(url, bitmap);
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            fileCache.remove(url);
                            listener.onError(url, "Bitmap is null");
                        }
                    } catch (Throwable e) {
                        listener.onError(url, "图片读写异常");
                        e.printStackTrace();
                    }

                } else {
                    fileCache.remove(url);
                    listener.onError(url, "图片不存在");
                }
            }
        });
    }

    public void loadBitmap(final Context context, final String url, final ImageLoadListener listener) {
        if (isCached(url)) {
            LogUtil.debug("PictureLoader", "downPictureBitmap -- containKey bitmapUrl:" + url);
            fetchFromDisk(url, listener);
        } else if (mListenerCache.containsKey(url)) {
            LogUtil.debug("PictureLoader", "downPictureBitmap -- mListenerCache bitmapUrl:" + url);
            //保存listener
            Set<ImageLoadListener> listenerSet = mListenerCache.get(url);
            if (listenerSet == null) {
                listenerSet = new HashSet<>();
            }
            listenerSet.add(listener);
        } else {
            try {
                final Request request = new Request.Builder().get().url(url).build();
                LogUtil.debug("PictureLoader", "downPictureBitmap -- url:" + url);
                Set<ImageLoadListener> listenerSet = new HashSet<>();
                listenerSet.add(listener);
                // The set is registered before enqueueing, so a concurrent load for the same url
                // joins it instead of starting a second download.
                mListenerCache.put(url, listenerSet);
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(@NotNull Call call, @NotNull IOException e) {
                        notifyError(url, "Get PictureBitmap exception1:=" + e.getMessage());
                    }

                    @Override
                    public void onResponse(@NotNull Call call, @NotNull Response response) {
                        try {
                            Bitmap bitmap = null;
                            byte[] byteArray = response.body().bytes();
                            BitmapFactory.Options opts = new BitmapFactory.Options();
                            opts.inJustDecodeBounds = true;
                            ByteArrayInputStream is0 = new ByteArrayInputStream(byteArray);
                            BitmapFactory.decodeStream(is0, null, opts);
                            is0.close();
                            // Counts whole 80 KB units (81920 bytes) minus one: 50 KB gives -1 and
                            // 200 KB gives 1.
                            int overSizeMultiple = byteArray.length / (80 * 1024);
                            overSizeMultiple = overSizeMultiple - 1;//计算出大于80k的倍数
                            // Picks a factor that keeps the decoded image at or under 262144
                            // pixels.
                            opts.inSampleSize = computeSampleSize(opts, -1, 256 * 1024);
                            if (opts.inSampleSize > 1) {
                                // Estimates the sampled size as bytes over the factor squared:
                                // 1048576 bytes with factor 4 gives 65536, so 0 units and -1.
                                overSizeMultiple = byteArray.length / (opts.inSampleSize * opts.inSampleSize) / (80 * 1024);
                                overSizeMultiple = overSizeMultiple - 1;
                            }
                            LogUtil.debug("PictureLoader", "picture=" + formatSize(byteArray.length));
                            if (overSizeMultiple > 1)
                                LogUtil.debug("PictureLoader", "opts.inSampleSize1 = " + opts.inSampleSize);
                            opts.inJustDecodeBounds = false;
                            // The raw bytes are kept only when no downsampling is needed and the
                            // download is under 81920 bytes.
                            if (opts.inSampleSize < 2 && overSizeMultiple < 0) {
                                LogUtil.debug("PictureLoader", "不做处理直接保存");
                                writeToFile(context, url, byteArray);
                                Bitmap readbitmap = BitmapFactory.decodeFile(fileCache.get(url));
                                if (readbitmap == null) {
                                    LogUtil.debug("PictureLoader", "Bitmap处理后保存");
                                }
                                ByteArrayInputStream is = new ByteArrayInputStream(byteArray);
                                // Decoded at full size with fresh options, since opts still
                                // carries the bounds-only result.
                                bitmap = BitmapFactory.decodeStream(is, null, new BitmapFactory.Options());
                                is.close();
                                if (bitmap != null) {
                                    deliverBitmap(url, bitmap);
                                } else {
                                    notifyError(url, "Bitmap is null");
                                }
                            } else {
                                ByteArrayInputStream bis = new ByteArrayInputStream(byteArray);
                                bitmap = BitmapFactory.decodeStream(bis, null, opts);
                                bis.close();
                                if (bitmap != null) {
                                    //处理完后保存保存
                                    LogUtil.debug("PictureLoader", "Bitmap处理后保存");
                                    // saveBitmap writes the recompressed bytes to disk; listeners
                                    // receive the bitmap decoded above.
                                    saveBitmap(context, 90, url, bitmap);
                                    if (bitmap != null) {
                                        deliverBitmap(url, bitmap);
                                    } else {
                                        notifyError(url, "Bitmap is null");
                                    }
                                } else {
                                    notifyError(url, "Bitmap is null");
                                }
                            }
                        } catch (Throwable ex) {
                            // Any failure while decoding or saving is reported to every waiting
                            // listener of this url.
                            ex.printStackTrace();
                            notifyError(url, "Get bitmap exception2:=" + ex.getMessage());
                        }
                    }
                });

            } catch (Throwable ex) {
                notifyError(url, "Get bitmap exception2:=" + ex.getMessage());
            }
        }
    }

    /**
     * 通知图片加载错误
     *
     * @param url    图片的url
     * @param errMsg 错误信息
     */
    private void notifyError(final String url, final String errMsg) {
        // Every listener gets the same message on the Scheduler, then the entry is removed so a
        // later load retries the download; fileCache is left unchanged.
        if (mListenerCache.containsKey(url)) {
            Scheduler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    Set<ImageLoadListener> listenerSet = mListenerCache.get(url);
                    if (listenerSet != null && listenerSet.size() > 0) {
                        for (ImageLoader.ImageLoadListener listener : listenerSet) {
                            listener.onError(url, errMsg);
                        }
                        listenerSet.clear();
                    }
                    removeListeners(url);
                }
            });
        }


    }

    /**
     * 是否已经缓存
     */
    private boolean isCached(String url) {
        // LruCache.get also marks the entry as recently used, which delays its eviction.
        return fileCache.get(url) != null;
    }

    /**
     * Uses 1024-based units with two decimals: 512 gives "512.00B" and 1536 gives "1.50KB".
     */
    private static String formatSize(long size) {
        double kiloByte = size / 1024.0;
        double megaByte = size / 1048576.0;
        double gigaByte = size / 1073741824.0;
        DecimalFormat d = new DecimalFormat("#.00");
        if (size == 0)
            return "0B";
        if (size < 1024)
            return d.format((double) size) + "B";
        else if (size < 1048576)
            return d.format(kiloByte) + "KB";
        else if (size < 1073741824)
            return d.format(megaByte) + "MB";
        else
            return d.format(gigaByte) + "GB";
    }

    /**
     * 移除监听器
     */
    private void removeListeners(String url) {
        mListenerCache.remove(url);
    }

    /**
     * Disk loads deliver onBitmap through Scheduler but onError on the executor thread. Network
     * loads deliver both through Scheduler, and onBitmap there gets a copy that belongs to the
     * listener.
     */
    public interface ImageLoadListener {
        /**
         * 图片加载错误通知
         *
         * @param url     图片的url
         * @param message 错误提示
         */
        void onError(String url, String message);

        /**
         * 图片加载成功通知
         *
         * @param bitmap 图片的Bitmap
         */
        void onBitmap(String url, Bitmap bitmap);
    }

}
