package com.welnovo.cammeo.API;

import android.content.Context;
import android.content.Intent;

/**
 * Asks the Google push connection to send its heartbeat now, so the network does not drop the
 * idle socket that brings push messages while a ride is ordered or under way.
 */
public class GcmKeepAlive {

    /**
     * Implicit broadcasts with no package or permission, so any receiver registered for these
     * actions gets them.
     */
    private static final String GTALK_HEARTBEAT = "com.google.android.intent.action.GTALK_HEARTBEAT";
    private static final String MCS_HEARTBEAT = "com.google.android.intent.action.MCS_HEARTBEAT";

    private final Context context;

    /**
     * Keeps the application context, so the activity passed in is not held and the broadcasts
     * still go out after it is gone.
     */
    public GcmKeepAlive(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Safe from any thread: sendBroadcast only queues the intents.
     */
    public void broadcastIntents() {
        context.sendBroadcast(new Intent(GTALK_HEARTBEAT));
        context.sendBroadcast(new Intent(MCS_HEARTBEAT));
    }
}
