/*
 * Stand-in for the Amazon Device Messaging library's ADMMessageHandlerBase, the legacy handler
 * service, written from this app's callers. Each intent becomes one of the four callbacks.
 */
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {

    protected ADMMessageHandlerBase(String name) {
        super(name);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent.hasExtra(ADM.EXTRA_REGISTRATION_ID)) {
            onRegistered(intent.getStringExtra(ADM.EXTRA_REGISTRATION_ID));
        } else if (intent.hasExtra(ADM.EXTRA_ERROR)) {
            onRegistrationError(intent.getStringExtra(ADM.EXTRA_ERROR));
        } else if (intent.hasExtra(ADM.EXTRA_UNREGISTERED)) {
            onUnregistered(intent.getStringExtra(ADM.EXTRA_UNREGISTERED));
        } else {
            onMessage(intent);
        }
    }

    protected abstract void onMessage(Intent intent);

    protected abstract void onRegistered(String newRegistrationId);

    protected abstract void onRegistrationError(String error);

    protected abstract void onUnregistered(String oldRegistrationId);
}
