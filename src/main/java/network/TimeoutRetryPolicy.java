/*
 * Passes zero retries to DefaultRetryPolicy, so only one attempt is made and the backoff
 * multiplier never comes into play.
 */
package network;

import com.android.volley.DefaultRetryPolicy;

/**
 * A Volley retry policy that waits the given time for a reply and does not retry.
 */
public class TimeoutRetryPolicy extends DefaultRetryPolicy {

    public TimeoutRetryPolicy(int timeoutMs) {
        super(timeoutMs, 0, DEFAULT_BACKOFF_MULT);
    }
}
