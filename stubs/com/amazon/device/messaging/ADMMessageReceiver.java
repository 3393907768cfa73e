/*
 * Stand-in for the Amazon Device Messaging library's ADMMessageReceiver, written from this app's
 * callers. It hands each ADM broadcast to the job-based handler on Android O and newer when one is
 * registered, and else starts the legacy handler service with it.
 */
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class ADMMessageReceiver extends BroadcastReceiver {

    private final Class<? extends ADMMessageHandlerBase> handlerClass;
    private Class<? extends ADMMessageHandlerJobBase> jobServiceClass;

    public ADMMessageReceiver(Class<? extends ADMMessageHandlerBase> handlerClass) {
        this.handlerClass = handlerClass;
    }

    public void registerJobServiceClass(Class<? extends ADMMessageHandlerJobBase> jobServiceClass, int jobId) {
        // jobId is ignored, and onReceive runs the handler at once instead of as a scheduled job,
        // unlike real ADM.
        this.jobServiceClass = jobServiceClass;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (jobServiceClass != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                jobServiceClass.getDeclaredConstructor().newInstance().handle(context, intent);
            } catch (ReflectiveOperationException e) {
                Log.e("ADM", "cannot create " + jobServiceClass.getName(), e);
            }
        } else {
            context.startService(new Intent(intent).setClass(context, handlerClass));
        }
    }
}
