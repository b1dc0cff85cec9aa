package au.com.dalvovel.android.network;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;

import org.json.JSONObject;

/**
 * A request extended from {@link DalvoVelRequest} to send out order information to DalvoVel system.
 * This one has a 40-second timeout, and 0 retry.
 */
public class DalvoVelOrderSubmissionRequest extends DalvoVelRequest {

    /**
     * Each order gets a single 40-second attempt. With 0 retries the backoff multiplier has no
     * effect, and a timed-out order is not re-posted.
     */
    private static final int sInitialTimeoutMs = 40 * 1000;
    private static final int sMaxNumRetries = 0;
    private static final float sBackoffMultiplier = 1f;

    public DalvoVelOrderSubmissionRequest(Context ctx, int method, String url, JSONObject requestBody,
                                        Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(ctx, method, url, requestBody, listener, errorListener);
        setRetryPolicy(new DefaultRetryPolicy(sInitialTimeoutMs, sMaxNumRetries, sBackoffMultiplier));
    }
}
