/*
 * Stand-in for the Amazon Device Messaging library's ADM class, which no registry serves and which
 * needs an Amazon device and server. Written from this app's callers: registering sends this app
 * the REGISTRATION broadcast with a new registration id, as ADM's server would.
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class ADM {

    static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_ERROR = "error";
    static final String EXTRA_UNREGISTERED = "unregistered";

    private final Context context;

    public ADM(Context context) {
        this.context = context;
    }

    public void startRegister() {
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.setPackage(context.getPackageName());
        // A fresh random id on every call, with no ADM server behind it, unlike real ADM.
        intent.putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
        context.sendBroadcast(intent);
    }
}
