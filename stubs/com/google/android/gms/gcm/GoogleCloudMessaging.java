/*
 * Stand-in for Google Cloud Messaging, a push service that can't be had here.
 * Plain stand-in: register() gives this install a registration id of its own, made on this machine;
 * no message is ever delivered by it (a test sends the push broadcast itself).
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;
    private String registrationId;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /**
     * Never throws, unlike GCM, which throws IOException when registration fails.
     */
    public synchronized String register(String... senderIds) throws IOException {
        if (registrationId == null) {
            registrationId = "local-" + UUID.randomUUID().toString().replace("-", "");
        }
        return registrationId;
    }
}
