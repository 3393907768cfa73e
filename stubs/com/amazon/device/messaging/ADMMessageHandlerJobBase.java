/*
 * Stand-in for the Amazon Device Messaging library's ADMMessageHandlerJobBase, written from this
 * app's callers. ADMMessageReceiver hands it each intent; each becomes one of the four callbacks,
 * with the receiver's Context first.
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;

public abstract class ADMMessageHandlerJobBase {

    final void handle(Context context, Intent intent) {
        if (intent.hasExtra(ADM.EXTRA_REGISTRATION_ID)) {
            onRegistered(context, intent.getStringExtra(ADM.EXTRA_REGISTRATION_ID));
        } else if (intent.hasExtra(ADM.EXTRA_ERROR)) {
            onRegistrationError(context, intent.getStringExtra(ADM.EXTRA_ERROR));
        } else if (intent.hasExtra(ADM.EXTRA_UNREGISTERED)) {
            onUnregistered(context, intent.getStringExtra(ADM.EXTRA_UNREGISTERED));
        } else {
            onMessage(context, intent);
        }
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onRegistered(Context context, String newRegistrationId);

    protected abstract void onRegistrationError(Context context, String error);

    protected abstract void onUnregistered(Context context, String oldRegistrationId);
}
