/*
 * Creates the Volley queue on the first get and returns that same queue afterwards.
 */
package network;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The one Volley queue that the app's screens share.
 */
public final class RequestQueueProvider {

    private static RequestQueue queue;

    private RequestQueueProvider() {
    }

    public static synchronized RequestQueue get(Context context) {
        // The application context is kept so the static queue holds no activity; synchronized
        // stops two threads from each building a queue.
        if (queue == null) queue = Volley.newRequestQueue(context.getApplicationContext());
        return queue;
    }
}
