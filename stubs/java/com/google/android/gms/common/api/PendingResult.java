// Stand-in for the Play services class PendingResult of a device, whose result arrives later from
// the Play services process. Here the result is known at once, but it is still delivered on a
// separate thread (one shared daemon thread), never inside setResultCallback: callers wait on a
// monitor that the callback notifies.
package com.google.android.gms.common.api;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PendingResult<R extends Result> {
    private static final ExecutorService DELIVERY = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "gms-stand-in-results");
        thread.setDaemon(true);
        return thread;
    });

    private final R result;
    private final Runnable afterDelivery;

    /**
     * @param afterDelivery run on the delivery thread right after the callback, or null; the
     *                      stand-in services use it for what a device would send later
     */
    public PendingResult(R result, Runnable afterDelivery) {
        this.result = result;
        this.afterDelivery = afterDelivery;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        // Play services runs result callbacks on the main thread; this stub runs them on its one
        // daemon thread instead.
        DELIVERY.execute(() -> {
            callback.onResult(result);
            if (afterDelivery != null) {
                afterDelivery.run();
            }
        });
    }
}
