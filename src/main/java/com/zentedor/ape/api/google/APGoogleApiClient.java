/*
 * Exposes geofence and location operations of the Google location services as commands queued
 * through APApiClient, so each runs on the executor thread once the client is connected. The
 * asynchronous Google calls become blocking steps: a command holds a private lock, issues the
 * request and waits up to ten seconds for the result callback to notify. This keeps the commands
 * of a batch running one after another. Results reach the caller as ResultListener codes or
 * LocationListener coordinates.
 */
package com.zentedor.ape.api.google;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.support.annotation.NonNull;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.zentedor.ape.android.APPermission;
import com.zentedor.ape.api.APApiClient;
import com.zentedor.ape.debug.APDebug;

import java.util.List;

/**
 * Classe Google Api Client
 * <p>
 * Permet d'utiliser les fonctions utiles à l'application
 * 
 * @see APApiClient
 * @see APGoogleApi
 * 
 */
public class APGoogleApiClient extends APApiClient
{
    /**
     * Actions of the broadcast intents wrapped by the PendingIntents below; only the location
     * action is listened for here, by a receiver in requestCurrentLocation.
     */
    public static final String GEOFENCE_TRANSITION_ACTION = "com.zentedor.ape.geofence.TRANSITION";
    public static final String GEOLOCATION_UPDATE_ACTION = "com.zentedor.ape.location.UPDATE";

    private final APGoogleApi googleApi;
    private final PendingIntent transitionIntent;
    private final PendingIntent locationIntent;
    private final Context context;
    
    public APGoogleApiClient(Context context) {
        super(new APGoogleApi(context, LocationServices.API));
        this.context = context;
        // The cast holds because the constructor passed an APGoogleApi to the superclass.
        this.googleApi = (APGoogleApi) api;

        APDebug.Log.d("APGoogleApiClient:constructor");

        // Both use request code 0 but differ in intent action, so they are separate
        // PendingIntents; FLAG_UPDATE_CURRENT reuses an existing one with the same action.
        transitionIntent = PendingIntent.getBroadcast(context, 0, new Intent(GEOFENCE_TRANSITION_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
        locationIntent = PendingIntent.getBroadcast(context, 0, new Intent(GEOLOCATION_UPDATE_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void removeAllGeofences(final ResultListener listener)
    {
        // Without permission the listener gets PERMISSION_DISABLED at once on the caller's thread
        // and nothing is queued.
        if (!APPermission.checkFinelocationPermission(context)) {
            listener.onResult(ResultListener.PERMISSION_DISABLED);
            return;
        }
        send(new Command() {
            @Override
            public void execute() throws InterruptedException
            {
                final Object lock = new Object();
                // The command thread holds the monitor of lock from before the request until wait
                // releases it, so the callback cannot notify before the wait begins.
                synchronized (lock) {

                    // Removing by the transition PendingIntent clears every geofence registered
                    // with it.
                    LocationServices.GeofencingApi.removeGeofences(googleApi.googleApiClient,
                            transitionIntent).setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(@NonNull Status status)
                        {
                            synchronized (lock) {
                                lock.notify();
                            }
                            // The listener runs on the callback's thread outside the lock, so it
                            // may overlap the next command.
                            listener.onResult(toResultCode(status));
                        }
                    });

                    // After ten seconds without a result the command returns anyway, and the
                    // listener may still be called later.
                    lock.wait(10000);
                }
            }
        });
    }

    public void addGeofences(final List<Geofence> geofences, final ResultListener listener)
    {
        // An empty list reports SUCCESS without a permission check or a connection.
        if (geofences.isEmpty()) {
            listener.onResult(ResultListener.SUCCESS);
            return;
        }
        if (!APPermission.checkFinelocationPermission(context)) {
            listener.onResult(ResultListener.PERMISSION_DISABLED);
            return;
        }

        send(new Command() {
            @Override
            public void execute() throws InterruptedException
            {
                final Object lock = new Object();
                synchronized (lock) {
                    GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

                    // INITIAL_TRIGGER_ENTER makes a geofence that already contains the device fire
                    // an enter transition as soon as it is added.
                    builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
                    for (Geofence geofence : geofences) {
                        builder.addGeofence(geofence);
                    }
                    GeofencingRequest geofencingRequest = builder.build();

                    LocationServices.GeofencingApi.addGeofences(googleApi.googleApiClient, geofencingRequest,
                            transitionIntent).setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(@NonNull Status status)
                        {
                            synchronized (lock) {
                                lock.notify();
                            }
                            listener.onResult(toResultCode(status));
                        }

                    });
                    lock.wait(10000);
                }
            }
        });
    }

    /**
     * Without fine location permission nothing is queued and the listener is never called, unlike
     * the geofence methods, which report PERMISSION_DISABLED.
     */
    public void getLastLocation(final LocationListener listener)
    {
        // TODO: Verifier la validité de la derniere position
        if(APPermission.checkFinelocationPermission(context)) {
            send(new Command() {
                @Override
                public void execute()
                {
                    // getLastLocation answers synchronously, so this command needs no lock or
                    // wait.
                    Location location = LocationServices.FusedLocationApi.getLastLocation(googleApi.googleApiClient);
                    // Without a last known location the listener is not called.
                    if (location != null)
                        listener.onLocationChanged(location.getLatitude(), location.getLongitude());
                }

            });
        }
    }

    /**
     * Queues two commands in order: one that starts high-accuracy updates and waits for the first
     * broadcast fix, then one that stops the updates. Batches keep queue order, so the removal
     * always follows the request.
     */
    public void requestCurrentLocation(final LocationListener listener)
    {
        if(APPermission.checkFinelocationPermission(context)) {
            send(new Command() {
                @Override
                public void execute() throws InterruptedException
                {
                    final Object lock = new Object();
                    synchronized (lock) {

                        // One-second interval at high accuracy; the command only needs the first
                        // delivered fix.
                        LocationRequest locationRequest = new LocationRequest()
                                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                                .setInterval(1000)
                                .setFastestInterval(1000);

                        // One-element arrays let the anonymous callbacks write values that the
                        // enclosing command also reads.
                        final Location[] locations = {null};
                        // The receiver while it is registered, guarded by lock.
                        final BroadcastReceiver[] receiver = {null};

                        LocationServices.FusedLocationApi.requestLocationUpdates(
                                googleApi.googleApiClient, locationRequest, locationIntent).setResultCallback(new ResultCallback<Status>() {
                            @Override
                            public void onResult(@NonNull Status status)
                            {
                                if (status.isSuccess()) {
                                    // Registered only after the request succeeds, and kept in
                                    // receiver[0] so that either the receiver itself or the
                                    // timeout path can unregister it.
                                    context.registerReceiver(receiver[0] = new BroadcastReceiver() {
                                        @Override
                                        public void onReceive(Context context, Intent intent)
                                        {
                                            LocationResult result = LocationResult.extractResult(intent);
                                            if (result != null)
                                                locations[0] = result.getLastLocation();

                                            // Without a location in the broadcast the listener is
                                            // skipped, but the receiver is still removed and the
                                            // waiter released, so at most one broadcast is
                                            // handled.
                                            if (locations[0] != null)
                                                listener.onLocationChanged(locations[0].getLatitude(), locations[0].getLongitude());

                                            synchronized (lock) {
                                                // Checking receiver[0] under the lock prevents a
                                                // second unregister after the timeout path has
                                                // removed it, which would throw
                                                // IllegalArgumentException.
                                                if (receiver[0] != null)
                                                    APGoogleApiClient.this.context.unregisterReceiver(this);
                                                receiver[0] = null;
                                                lock.notify();
                                            }
                                        }
                                    }, new IntentFilter(GEOLOCATION_UPDATE_ACTION));
                                } else {
                                    // A failed request releases the waiter at once with no
                                    // listener call.
                                    synchronized (lock) {
                                        lock.notify();
                                    }
                                }
                            }
                        });

                        lock.wait(10000);

                        // No broadcast in time: the receiver goes before the updates are removed.
                        if (receiver[0] != null)
                            context.unregisterReceiver(receiver[0]);
                        receiver[0] = null;
                    }
                }

            });

            // Runs after the request command and stops the updates started there, whether or not a
            // fix arrived.
            send(new Command() {
                @Override
                public void execute() throws InterruptedException
                {
                    final Object lock = new Object();
                    synchronized (lock) {
                        LocationServices.FusedLocationApi.removeLocationUpdates(
                                googleApi.googleApiClient, locationIntent).setResultCallback(new ResultCallback<Status>() {
                            @Override
                            public void onResult(@NonNull Status status)
                            {
                                synchronized (lock) {
                                    lock.notify();
                                }
                            }
                        });

                        // The wait only bounds how long removal may take; the result status is
                        // ignored.
                        lock.wait(10000);
                    }
                }

            });
        }
    }

    /**
     * Checks run in the order canceled, interrupted, success; a status matching none of them, such
     * as a failed request, maps to UNKNOW.
     */
    private static int toResultCode(@NonNull Status status)
    {
        return status.isCanceled() ? ResultListener.CANCELED : status.isInterrupted() ? ResultListener.INTERRUPTED :
                status.isSuccess() ? ResultListener.SUCCESS : ResultListener.UNKNOW;
    }

    /**
     * Interface d'écoute
     * 
     */
    public interface ResultListener
    {
        /**
         * Codes passed to onResult: PERMISSION_DISABLED comes from the permission checks, the rest
         * from toResultCode.
         */
        public static final int PERMISSION_DISABLED = 1;
        public static final int CANCELED = 2;
        public static final int INTERRUPTED = 3;
        public static final int SUCCESS = 4;
        public static final int UNKNOW = 5;

        void onResult(int code);
    }

    /**
     * Interface d'écoute pour la position
     * 
     */
    public interface LocationListener
    {
        /**
         * Called with the fix's latitude and longitude in degrees: on the command thread for
         * getLastLocation, and on the receiver's thread for requestCurrentLocation.
         */
        void onLocationChanged(double lat, double lon);
    }

}
