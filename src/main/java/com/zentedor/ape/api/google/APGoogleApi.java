/*
 * Adapts a GoogleApiClient to the APApi contract. Connect, the state queries and disconnect go
 * straight to the client. The client's connection callbacks are forwarded to the APApi hooks,
 * which pass them to the registered listener.
 */
package com.zentedor.ape.api.google;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.zentedor.ape.api.APApi;

/**
 * Classe qui interagit avec Google Api.
 * <p>
 * Utilise les méthodes connect(), isConnected(), etc...
 * 
 * @see APApiClient
 * @see APGoogleApiClient
 * 
 */
public class APGoogleApi extends APApi implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener
{
	/**
	 * Package-visible so APGoogleApiClient can hand it to the Google location services calls.
	 */
	final GoogleApiClient googleApiClient;

    public APGoogleApi(@NonNull Context context, @NonNull Api<? extends Api.ApiOptions.NotRequiredOptions> api)
    {
        // The client is built for one API, with this object registered for both the connection
        // callbacks and the failure callbacks.
        googleApiClient = new GoogleApiClient.Builder(context).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(api).build();
    }

    @Override
    protected void connect()
    {
        googleApiClient.connect();
    }

    @Override
    public boolean isConnected()
    {
        return googleApiClient.isConnected();
    }

    @Override
    public boolean isConnecting()
    {
        return googleApiClient.isConnecting();
    }

    @Override
    public void disconnect()
    {
        googleApiClient.disconnect();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle)
    {
        onConnected();
    }

    @Override
    public void onConnectionSuspended(int i)
    {
        onConnectionSuspended();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult)
    {
        // Only the error message of the result reaches the listener; the error code is not passed
        // on.
        onConnectionFailed(connectionResult.getErrorMessage());
    }
}
