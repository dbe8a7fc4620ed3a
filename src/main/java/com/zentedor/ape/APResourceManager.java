package com.zentedor.ape;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide image cache backed by the "image" table of APResourceDB. Missing images are
 * downloaded on a thread pool and announced to listeners.
 */
class APResourceManager {

    private final static String DB_NAME = "com.zentedor.ape.resource.db";
    private final static String IMAGE_TABLE = "image";
    private static APResourceManager instance = null;
    private APResourceDB db;
    private List<FetchListener> listeners;
    private ThreadPoolExecutor executor;

    private APResourceManager(Context appContext) {
        this.db = new APResourceDB(appContext, DB_NAME, IMAGE_TABLE);
        // Download threads notify a snapshot, so listeners may (dis)connect meanwhile.
        this.listeners = new CopyOnWriteArrayList<FetchListener>();
        final int numberOfProcessors = Runtime.getRuntime().availableProcessors();
        // Fixed pool of twice the processor count (4 cores give 8 threads). The unbounded queue
        // means execute never rejects a task.
        this.executor = new ThreadPoolExecutor(numberOfProcessors * 2, numberOfProcessors * 2, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    }

    /**
     * Create new instance of CampaignResources.
     *
     * @param appContext Should be the current application context.
     * @return Instance of this class.
     */
    static APResourceManager getInstance(Context appContext) {
        // Only the first caller's context is used; contexts passed later are ignored.
        if (instance == null) {
            instance = new APResourceManager(appContext);
        }
        return instance;
    }

    /**
     * If image can not be fetched from db, a fetch-thread will be running
     * back-ground and if image is ready, registered listener will be notified
     * with the new image.
     *
     * @param listener Listener to be notified.
     */
    public void connectListener(@NonNull FetchListener listener) {
        this.listeners.add(listener);
    }

    public void disconnectListener(@NonNull FetchListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Inform all listeners about new available image.
     *
     * @param bitmap New available image.
     */
    private void notifyImageAvailable(@NonNull final APNotification.ImageInfo imageInfo, @NonNull final Bitmap bitmap) {
        for (FetchListener listener : listeners) {
            // Runs on an executor thread, not the main thread, so listeners must switch threads
            // before touching views.
            listener.onImageAvailable(imageInfo.imageId, bitmap);
        }
    }

    /**
     * Looks into db for requested image and if
     * image is not in database, new image will be fetched.
     *
     * @param imageInfo Image ID is the key.
     * @return Image if available in database or null.
     */
    Bitmap fetchImage(@NonNull final APNotification.ImageInfo imageInfo) {
        // Returns the cached bitmap at once, or null. On null a download is queued and listeners
        // get the image later. Every call that misses queues another download.
        Bitmap bitmap = null;
        if (imageInfo != null) {
            bitmap = loadBitmap(imageInfo.imageId);
            if (bitmap == null) {
                this.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap newBitmap = APBackEndUtil.loadImageUrl(imageInfo.url);
                        if (newBitmap != null) {
                            // A null expire date stores the entry with the default lifetime of ten
                            // days.
                            storeBitmap(imageInfo.imageId, null, newBitmap);
                            notifyImageAvailable(imageInfo, newBitmap);
                        }
                    }
                });
            }
        }
        return bitmap;
    }

    Bitmap loadBitmap(final long imageId) {
        // Ids of zero or below are treated as absent.
        if (imageId > 0) {
            byte[] resource = this.db.load(IMAGE_TABLE, imageId);
            if (resource != null) {
                return BitmapFactory.decodeByteArray(resource, 0, resource.length);
            }
        }
        return null;
    }

    /**
     * Update expire date time for a specific row in table.
     *
     * @param imageId    ID of image.
     * @param expireTime New expire date time.
     * @return True if update was successful.
     */
    boolean updateExpire(final long imageId, final Date expireTime) {
        if (imageId > 0 && expireTime != null) {
            Long oldExpire = this.db.getExpire(IMAGE_TABLE, imageId);
            if (oldExpire != null) {
                long newExpire = this.expireTime(expireTime);
                // Expiry is only ever extended. The result is false both when the entry is missing
                // and when its expiry is already at or after the new date.
                if (newExpire > oldExpire) {
                    return this.db.updateExpire(IMAGE_TABLE, imageId, newExpire);
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Store image and its id to db.
     *
     * @param imageId    ID of image.
     * @param expireTime ExpireTime date of image, default is set to 10 days.
     * @param bitmap     Bitmap to store into database.
     * @return True if image was successfully stored.
     */
    boolean storeBitmap(final long imageId, final Date expireTime, final Bitmap bitmap) {
        if (imageId > 0 && bitmap != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument 0 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
            return this.db.store(IMAGE_TABLE, imageId, this.expireTime(expireTime), bos.toByteArray());
        }
        return false;
    }

    long count() {
        return this.db.count(IMAGE_TABLE);
    }

    void removeExpired(Date oldestExpire) {
        this.db.removeExpired(IMAGE_TABLE, this.toMillis(oldestExpire));
    }

    void clear() {
        this.db.clear(IMAGE_TABLE);
    }

    private long expireTime(final Date expireTime) {
        // Default lifetime: 10 * 24 * 3600 * 1000L = 864,000,000 ms, ten days from now.
        return expireTime == null ? new Date().getTime() + 10 * 24 * 3600 * 1000l : expireTime.getTime();
    }

    private long toMillis(final Date date) {
        // A null date maps to Long.MAX_VALUE, so removeExpired(null) removes every entry.
        return date == null ? Long.MAX_VALUE : date.getTime();
    }

    public interface FetchListener {
        /**
         * Will be called to inform about new available image.
         * If some option made image obsolete, view should be updated
         * based on the last received bitmap.
         *
         * @param imageId ID of image that has been downloaded.
         * @param bitmap  Image that has been downloaded.
         */
        void onImageAvailable(long imageId, @NonNull Bitmap bitmap);
    }

}
