/*
 * Starts the local test server when the application is created, then initialises the SDK with that
 * server's URL for both of the setup's URL arguments, so every SDK request goes to it. ExampleRun
 * reads the static server field to put campaigns on it.
 */
package com.zentedor.ape.example;

import android.app.Application;

import com.zentedor.ape.AudiencePlus;
import com.zentedor.ape.AudiencePlusSetup;
import com.zentedor.ape.stub.StubServer;

/** The example app: it initialises the SDK with a setup that points at the server stand-in. */
public class ExampleApp extends Application {
    static StubServer server;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            server = StubServer.start();
        } catch (java.io.IOException e) {
            // If the server cannot start, application creation fails, so no run goes on without a
            // server.
            throw new IllegalStateException(e);
        }
        AudiencePlusSetup setup = new AudiencePlusSetup("example-sender", server.url(), server.url(),
                android.R.drawable.ic_dialog_info, "example");
        AudiencePlus.initialize(this, setup);
    }
}
