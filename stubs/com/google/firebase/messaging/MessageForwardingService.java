// Stand-in for the service of Unity's Firebase Messaging plugin, which no registry serves: it
// logs the intent and hands it on as a service start, where a run can see it.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MessageForwardingService {
    public static void enqueueWork(Context context, Intent intent) {
        Log.i("MessageForwarding", "enqueueWork " + intent);
        context.startService(intent);
    }
}
