package au.com.dalvovel.android.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import au.com.dalvovel.android.model.User;
import au.com.dalvovel.android.util.UserManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A generic request extended from {@link JsonObjectRequest}. Int this class we:
 * 1. Set Priority to IMMEDIATE
 * 2. Put User-agent field in the request header
 * 3. Put Authorization field in the request header if user is logged in
 * 4. Set a 15 second of timeout, and 1 retry
 *
 * Feel free to refer to {@link "http://developer.android.com/training/volley/request.html"}
 * for more details.
 */
public class DalvoVelRequest extends JsonObjectRequest {

    private static final String sAuthorizationFieldName = "Authorization";
    private static final String sUserAgentFieldName = "User-agent";
    /**
     * DefaultRetryPolicy adds timeout * multiplier on each retry. The retry therefore waits 30 s,
     * for up to about 45 s in total.
     */
    private static final int sInitialTimeoutMs = 15 * 1000;
    private static final int sMaxNumRetries = 1;
    private static final float sBackoffMultiplier = 1f;

    /**
     * Used for the package manager and UserManager; the client always passes the application
     * context.
     */
    private Context mApplicationContext;

    public DalvoVelRequest(Context ctx, int method, String url,
                         JSONObject requestBody, Response.Listener<JSONObject> listener,
                         Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
        mApplicationContext = ctx;
        setRetryPolicy(new DefaultRetryPolicy(sInitialTimeoutMs, sMaxNumRetries, sBackoffMultiplier));
    }

    @Override
    public Request.Priority getPriority() {
        // Volley serves higher-priority requests first, so these go ahead of lower-priority
        // requests, such as image loads, waiting in the same queue.
        return Request.Priority.IMMEDIATE;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put(sUserAgentFieldName, getUserAgent());
        UserManager userManager = UserManager.get(mApplicationContext);
        if (userManager.isUserLoggedIn()) {
            headers.put(sAuthorizationFieldName, getAuthorizationFromUser(userManager.getUser()));
        }
        return headers;
    }

    /**
     * Produces a string such as "DalvoVel/3.0.1 (Linux; Android 9; <model> Build/<id>)".
     */
    private String getUserAgent() {
        String androidVersion = "Android " + Build.VERSION.RELEASE;
        String deviceName = Build.MODEL + " Build/" + Build.ID;
        String appVersionName = "DalvoVel/" + getVersionName();
        return appVersionName + " (Linux; " + androidVersion + "; " + deviceName + ")";
    }

    /**
     * Get current application version name, e.g. 3.0.1;
     */
    private String getVersionName() {
        String versionName = null;
        try {
            PackageInfo packageInfo = mApplicationContext.getPackageManager().getPackageInfo(
                    mApplicationContext.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // "Undefined" stands in when the package lookup fails or has no version name.
        return versionName == null ? "Undefined" : versionName;
    }

    private String getAuthorizationFromUser(User user) {
        String userNameAndPassword = user.getEmailForHttpHeader() + ':' + user.getCheck();
        // NO_WRAP keeps the encoded value on one line. The default flags insert line breaks, which
        // are not allowed in a header value.
        String encodedBase64String = Base64.encodeToString(userNameAndPassword.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
        // The header value is "DalvoVel " followed by base64 of the UTF-8 bytes of "email:check".
        return "DalvoVel " + encodedBase64String;
    }
}
