/*
 * Wraps one shared Volley request queue and image loader for the app and turns each server
 * endpoint into a JSON request. Each endpoint method appends a path to the API base URL, wraps the
 * caller's listeners with local ones, tags the request and adds it to the queue. The local
 * response listener reads the "statusInfo" object: it passes OK responses to the caller's success
 * listener, and sends every other status to the error listener, showing an upgrade dialog for
 * UPDATE. The local error listener clears the saved user when a logged-in request gets a 403, then
 * posts a login-status event. The instance is created lazily by get, and the disclaimer texts stay
 * null until a getText response has been handled.
 */
package au.com.dalvovel.android.network;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.LruCache;

import au.com.dalvovel.android.R;
import au.com.dalvovel.android.event.UserLoginStatusChangedEvent;
import au.com.dalvovel.android.model.RegisterInfo;
import au.com.dalvovel.android.model.ResetInfo;
import au.com.dalvovel.android.model.StatusInfo;
import au.com.dalvovel.android.model.User;
import au.com.dalvovel.android.model.UserCredentials;
import au.com.dalvovel.android.util.DalvoVelUtils;
import au.com.dalvovel.android.util.UserManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.security.ProviderInstaller;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Singleton HTTP library that is used to communicate with DalvoVel API.
 */
public class DalvoVelApiClient {

    /**
     * Created by the first call to get and returned by every later call, so all callers share one
     * queue and one bitmap cache.
     */
    private static DalvoVelApiClient sDalvoVelApiClient;

    /**
     * The application context that get passes in. Resources, request headers and UserManager
     * lookups go through it, so the long-lived instance holds no activity.
     */
    private Context applicationContext;

    private ImageLoader imageLoader;
    private RequestQueue requestQueue;
    /**
     * The same cache instance backs imageLoader and getCachedImageIfExists. A bitmap fetched
     * through the loader can therefore be looked up without a network request.
     */
    private BitmapLruCache bitmapLruCache;
    /**
     * Holds the most recent coordinate search. A new search cancels it first, and Volley does not
     * deliver responses for cancelled requests, so only the newest results reach a listener.
     */
    private Request mapSearchRequest;

    /**
     * Key of the payload object inside a response; getText reads the disclaimer texts from it.
     */
    public static final String DATA_FIELD = "data";

    /**
     * Callback for reviewOrder. It returns the caller's reqTick with the response, so the caller
     * can tell which submitted review produced it.
     */
    public interface OrderReviewSuccessfulListener {
        void OnOrderReviewResponse(long reqTick, JSONObject response);
    }

    /**
     * Tags used to cancel groups of requests. GET_RESTAURANT is shared by getRestaurant and
     * reorderDetail, so starting either one cancels any pending request from both. DEFAULT is put
     * on every other request and is never cancelled here.
     */
    private interface ApiRequestTags {
        String GET_RESTAURANT = "getRestaurant";
        String REVIEW_ORDER = "reviewOrder";
        String DEFAULT = "default";
    }

    /**
     * On API 19 and below, this first updates the security provider through Google Play services,
     * then builds a HurlStack on TLSSocketFactory. If the provider install fails, the stack is
     * built on the platform's provider.
     */
    private DalvoVelApiClient(Context ctx) {
        applicationContext = ctx;

        if (Build.VERSION.SDK_INT <= 19) {
            try {
                ProviderInstaller.installIfNeeded(applicationContext);
            } catch (GooglePlayServicesRepairableException e) {
                GooglePlayServicesUtil.showErrorNotification(e.getConnectionStatusCode(), applicationContext);
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            }
            HurlStack stack;
            try {
                // The null first argument means no URL rewriter, so URLs are used unchanged; only
                // the socket factory differs from the default stack.
                stack = new HurlStack(null, new TLSSocketFactory());
            } catch (KeyManagementException e) {
                e.printStackTrace();
                Log.d("Your Wrapper Class", "Could not create new stack for TLS v1.2");
                stack = new HurlStack();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                Log.d("Your Wrapper Class", "Could not create new stack for TLS v1.2");
                stack = new HurlStack();
            }
            requestQueue = Volley.newRequestQueue(applicationContext, stack);
        } else {
            // On newer API levels Volley builds its default stack.
            requestQueue = Volley.newRequestQueue(applicationContext);
        }

        // Built after the queue because the ImageLoader needs both the queue and this cache.
        bitmapLruCache = new BitmapLruCache();
        imageLoader = new ImageLoader(requestQueue, bitmapLruCache);

        // Build type compared against the staging build type; never true in this build.
        if ("production".equals("staging")) {
            NukeSSLCerts.nuke();
        }
    }

    /**
     * ctx must not be null. Only the first call's context is kept; contexts passed on later calls
     * are ignored.
     */
    public static DalvoVelApiClient get(Context ctx) {
        // The application context is used so the request queue lives as long as the app.
        if (sDalvoVelApiClient == null)
            sDalvoVelApiClient = new DalvoVelApiClient(ctx.getApplicationContext());
        return sDalvoVelApiClient;
    }

    public ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader =  new ImageLoader(requestQueue, new BitmapLruCache());
        }
        return imageLoader;
    }

    /* Convenience method to get full image URL */
    public String getFullImageURL(String imageURL) {
        // imageURL must not be null. Only one leading slash is removed, because the CDN base
        // already ends in "/". For example, "/img/a.jpg" becomes "img/a.jpg" before the base is
        // prefixed, and "//a" becomes "/a".
        if (imageURL.startsWith("/")) {
            imageURL = imageURL.substring(1);
        }
        return cdnBaseURL() + imageURL;
    }

    /* This Texts is used as Disclaim */
    private String REVIEW_DISCLAIMER;
    private String SIGNUP_DISCLAIMER;

    private String ALLERGY_WARNING_BODY;

    /**
     * Null until a getText response has been handled; the signup disclaimer getter below behaves
     * the same way.
     */
    public String getREVIEW_DISCLAIMER() {
        return REVIEW_DISCLAIMER;
    }

    /**
     * Reads the bundled string resource on each call instead of a field, so a value is always
     * available without any server call.
     */
    public String getALLERGY_WARNING_BODY() {
        return applicationContext.getString(R.string.ALLERGY_WARNING_BODY);
    }

    private String ALLERGY_WARNING_HEADING;

    public String getALLERGY_WARNING_HEADING() {
        return applicationContext.getString(R.string.ALLERGY_WARNING_HEADING);
    }


    public String getSIGNUP_DISCLAIMER() {
        return SIGNUP_DISCLAIMER;
    }

    /**
     * Volley's ImageLoader stores bitmaps under keys that put size details in front of the URL,
     * which is why getBitmap matches by containment. The method returns null when nothing is
     * cached and never starts a download.
     */
    public Drawable getCachedImageIfExists(String imageURL) {
        imageURL = getFullImageURL(imageURL);
        Bitmap bitmap = bitmapLruCache.getBitmap(imageURL);
        if (bitmap == null) {
            return null;
        }
        return new BitmapDrawable(applicationContext.getResources(), bitmap);
    }

    /* ---------- Start of RESTful Web Service Access ---------- */

    /*
     * Get the disclaimer texts. Public. GET
     */
    public void getText(final Context context) {
        // Fills both disclaimer fields from the response's data object. A missing key falls back
        // to the bundled string resource. Because of createRequest, this listener runs only for an
        // OK status. On a failed request the empty error listener leaves the fields unchanged.
        queueRequest(createRequest(context, apiBaseURL() + "api/texts/", Request.Method.GET, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        JSONObject data = response.optJSONObject(DATA_FIELD);
                        // The fallback is resolved through the caller's context at response time,
                        // so that context must still be able to read resources when the response
                        // arrives.
                        REVIEW_DISCLAIMER = data.optString("REVIEW_DISCLAIMER", context.getString(R.string.REVIEW_DISCLAIMER));
                        SIGNUP_DISCLAIMER = data.optString("SIGNUP_DISCLAIMER", context.getString(R.string.SIGNUP_DISCLAIMER));
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }));
    }

    /*
     * Get the information of all suburbs. Public. GET
     */
    public void getSuburbs(Context context, Response.Listener listener, Response.ErrorListener errorListener) {
        // The listener is passed as a raw type, so callers may hand in a listener of any type.
        // createRequest still treats it as receiving a JSONObject.
        queueRequest(createRequest(context, apiBaseURL() + "api/suburbs/", Request.Method.GET, null, listener,
                errorListener));
    }

    /*
     * Get the delivery restaurants in the particular suburb. Public. GET
     */
    public void getDeliveryRestaurants(Context context, int suburbId, Response.Listener<JSONObject> listener,
                                       Response.ErrorListener errorListener) {
        // Suburb endpoints build paths by plain concatenation. For example, suburbId 42 gives
        // "api/suburbs/42/restaurants/delivery/".
        queueRequest(createRequest(context, apiBaseURL() + "api/suburbs/" + suburbId + "/restaurants/delivery/",
                Request.Method.GET, null, listener, errorListener));
    }

    /*
     * Get the collection restaurants in the particular suburb. Public. GET
     */
    public void getCollectionRestaurants(Context context, int suburbId, Response.Listener<JSONObject> listener,
                                         Response.ErrorListener errorListener) {
        queueRequest(createRequest(context, apiBaseURL() + "api/suburbs/" + suburbId + "/restaurants/collection/",
                Request.Method.GET, null, listener, errorListener));
    }

    /*
     * Get the both restaurants in the particular suburb. Public. GET
     */
    public void getRestaurantsInSuburb(Context context, int suburbId, Response.Listener<JSONObject> listener,
                                       Response.ErrorListener errorListener) {
        queueRequest(createRequest(context, apiBaseURL() + "api/suburbs/" + suburbId + "/restaurants/",
                Request.Method.GET, null, listener, errorListener));
    }

    public void getMenulogOnlyRestaurantsInSuburb(Context context, int suburbId, Response.Listener<JSONObject> listener,
                                                  Response.ErrorListener errorListener) {
        // Same pattern as above, under the "menulog-restaurants" path. For example, suburbId 42
        // gives "api/suburbs/42/menulog-restaurants/both/".
        queueRequest(createRequest(context, apiBaseURL() + "api/suburbs/" + suburbId + "/menulog-restaurants/both/",
                Request.Method.GET, null, listener, errorListener));
    }

    public void getMenulogOnlyCollectionRestaurants(Context context, int suburbId, Response.Listener<JSONObject> listener,
                                                    Response.ErrorListener errorListener) {
        queueRequest(createRequest(context, apiBaseURL() + "api/suburbs/" + suburbId + "/menulog-restaurants/collection/",
                Request.Method.GET, null, listener, errorListener));
    }

    public void getMenulogOnlyDeliveryRestaurants(Context context, int suburbId, Response.Listener<JSONObject> listener,
                                                  Response.ErrorListener errorListener) {
        queueRequest(createRequest(context, apiBaseURL() + "api/suburbs/" + suburbId + "/menulog-restaurants/delivery/",
                Request.Method.GET, null, listener, errorListener));
    }

    public void getRestaurant(Context context, int restaurantID, Response.Listener<JSONObject> listener,
                              Response.ErrorListener errorListener) {
        // Cancelling before queueing means only the most recently requested restaurant, or reorder
        // detail, can reach its listener.
        cancelRequests(ApiRequestTags.GET_RESTAURANT);
        queueRequest(createRequest(context, apiBaseURL() + "api/restaurants/" + restaurantID + "/",
                Request.Method.GET, null, listener, errorListener), ApiRequestTags.GET_RESTAURANT);
    }

    public void getRestaurantsAroundCoordinate(Context context, LatLng location, double searchRadiusKm,
                                               int offset, int limit, Response.Listener<JSONObject> listener,
                                               Response.ErrorListener errorListener) {
        // Cancels the previous search so that earlier results can't arrive after newer ones and
        // overwrite them.
        if (mapSearchRequest != null) {
            mapSearchRequest.cancel();
        }

        // The numbers are appended with Java's default formatting. For example, latitude -33.86,
        // longitude 151.2, radius 5.0, offset 0 and limit 20 give
        // "?latitude=-33.86&longitude=151.2&radius=5.0&offset=0&limit=20".
        String url = apiBaseURL() + "api/restaurants/?latitude=" + location.latitude
                + "&longitude=" + location.longitude + "&radius=" + searchRadiusKm
                + "&offset=" + offset + "&limit=" + limit;

        mapSearchRequest = createRequest(context, url, Request.Method.GET, null, listener, errorListener);

        queueRequest(mapSearchRequest);
    }

    /*
     * Get user information. Authenticated. GET
     */
    public void getUser(Context context, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // User endpoints depend on the Authorization header that DalvoVelRequest adds only when a
        // user is logged in.
        queueRequest(createRequest(context, apiBaseURL() + "api/users/", Request.Method.GET, null, listener,
                errorListener));
    }

    public void updateUser(Context context, User user, Response.Listener<JSONObject> listener,
                           Response.ErrorListener errorListener) {
        // The body is whatever the model's toJSONObject returns; user must not be null.
        queueRequest(createRequest(context, apiBaseURL() + "api/users/", Request.Method.POST, user.toJSONObject(),
                listener, errorListener));
    }

    public void registerUser(Context context, RegisterInfo registerInfo, Response.Listener<JSONObject> listener,
                             Response.ErrorListener errorListener) {
        queueRequest(createRequest(context, apiBaseURL() + "api/users/register/", Request.Method.POST,
                registerInfo.toJsonObject(), listener, errorListener));
    }

    public void loginUser(Context context, UserCredentials userCredentials, Response.Listener<JSONObject> listener,
                          Response.ErrorListener errorListener) {
        // Email login and Facebook login post the same credentials body to different paths.
        queueRequest(createRequest(context, apiBaseURL() + "api/users/dalvovel/", Request.Method.POST,
                userCredentials.toJSONObject(), listener, errorListener));
    }

    public void loginFacebookUser(Context context, UserCredentials userCredentials,
                                  Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        queueRequest(createRequest(context, apiBaseURL() + "api/users/facebook/", Request.Method.POST,
                userCredentials.toJSONObject(), listener, errorListener));
    }

    public void updatePassword(Context context, String oldPassword, String newPassword,
                               Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The body is built here with the keys "password" and "newPassword" instead of coming from
        // a model object.
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("password", oldPassword);
            requestBody.put("newPassword", newPassword);

            queueRequest(createRequest(context, apiBaseURL() + "api/user-password/", Request.Method.POST,
                    requestBody, listener, errorListener));
        } catch (JSONException e) {
            e.printStackTrace();
            // On a JSON error nothing is queued. The caller's error listener is called at once, on
            // the calling thread, with the message "JSON format error".
            errorListener.onErrorResponse(new VolleyError("JSON format error"));
        }
    }

    public void resetPassword(Context context, ResetInfo resetInfo, Response.Listener<JSONObject> listener,
                              Response.ErrorListener errorListener) {
        queueRequest(createRequest(context, apiBaseURL() + "api/users/reset/", Request.Method.POST,
                resetInfo.toJSONObject(), listener, errorListener));
    }

    public void deleteSavedAddress(Context context, int addressId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Unlike most paths, this one takes a query parameter and has no trailing slash. For
        // example, addressId 7 gives "api/address?addressId=7".
        queueRequest(createRequest(context, apiBaseURL() + String.format("api/address?addressId=%d", addressId), Request.Method.DELETE, null,
                listener, errorListener));
    }

    public void deleteSavedCreditCard(Context context, int tokenId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Same form as the address delete. For example, tokenId 3 gives
        // "api/creditCard?tokenId=3".
        queueRequest(createRequest(context, apiBaseURL() + String.format("api/creditCard?tokenId=%d", tokenId), Request.Method.DELETE, null,
                listener, errorListener));
    }

    public void getRestaurantHistory(Context context, Response.Listener<JSONObject> listener,
                                     Response.ErrorListener errorListener) {
        queueRequest(createRequest(context, apiBaseURL() + "api/user/restaurants/", Request.Method.GET, null, listener,
                errorListener));
    }

    public void getOrderHistory(Context context, Response.Listener<JSONObject> listener,
                                Response.ErrorListener errorListener) {
        queueRequest(createRequest(context, apiBaseURL() + "api/orders/", Request.Method.GET, null, listener,
                errorListener));
    }

    public void getRestaurantReviews(Context context, int restaurantId, int page, Response.Listener<JSONObject> listener,
                                     Response.ErrorListener errorListener) {
        // The page number is the last path segment, with no trailing slash. For example,
        // restaurant 5, page 2 gives "api/restaurants/5/reviews/2".
        queueRequest(createRequest(context, apiBaseURL() + "api/restaurants/" + restaurantId + "/reviews/" + page,
                Request.Method.GET, null, listener, errorListener));
    }

    public void writeReview(Context context, int orderId, JSONObject review, Response.Listener<JSONObject> listener,
                            Response.ErrorListener errorListener) {
        queueRequest(createRequest(context, apiBaseURL() + "api/orders/" + orderId + "/review/",
                Request.Method.POST, review, listener, errorListener));
    }

    public void writeFeedback(Context context, JSONObject review, Response.Listener<JSONObject> listener,
                              Response.ErrorListener errorListener) {
        queueRequest(createRequest(context, apiBaseURL() + "api/feedback", Request.Method.POST, review, listener, errorListener));
    }

    public void reviewOrder(Context context, final long reqTick, JSONObject orderReview, final OrderReviewSuccessfulListener listener,
                            Response.ErrorListener errorListener) {
        // Cancels earlier review requests so that at most one is pending. The reqTick passed to
        // the listener also lets the caller ignore a response it no longer wants.
        cancelRequests(ApiRequestTags.REVIEW_ORDER);
        queueRequest(createRequest(context, apiBaseURL() + "api/orders/review/", Request.Method.POST, orderReview,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // listener must not be null, or this callback throws. The local response
                        // listener catches that exception and reports "Unknown Error" to
                        // errorListener.
                        listener.OnOrderReviewResponse(reqTick, response);
                    }
                }, errorListener), ApiRequestTags.REVIEW_ORDER);
    }

    public void placeOrder(Context context, JSONObject order, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Order requests use DalvoVelOrderSubmissionRequest, which has a 40-second timeout and no
        // retries, so a slow order POST is not sent a second time.
        queueRequest(createOrderRequest(context, apiBaseURL() + "api/orders/", Request.Method.POST, order, listener, errorListener));
    }

    public void reorderDetail(Context context, int orderId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Uses the GET_RESTAURANT tag, so it cancels, and is cancelled by, pending getRestaurant
        // calls.
        cancelRequests(ApiRequestTags.GET_RESTAURANT);
        queueRequest(createRequest(context, apiBaseURL() + "api/orders/" + orderId + "/",
                Request.Method.GET, null, listener, errorListener), ApiRequestTags.GET_RESTAURANT);
    }

    public void getVoucher(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The voucher request skips the statusInfo check: the caller's success listener receives
        // every successful response. Errors still go through the 403 handling.
        queueRequest(createVoucherRequest(apiBaseURL() + "api/voucher/", Request.Method.GET, null,
                listener, errorListener));
    }

    /* ----------   End of RESTful Web Service Access ---------- */

    /* ---------- Start of Helper Methods ---------- */

    private DalvoVelRequest createRequest(final Context ctx, String url, int method, JSONObject jsonRequest,
                                        Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Headers always come from the application context. ctx is used only to show the upgrade
        // dialog, and may be null.
        return new DalvoVelRequest(applicationContext, method, url, jsonRequest,
                createLocalResponseListener(ctx, listener, errorListener), createLocalErrorListener(errorListener));
    }

    /**
     * The caller's success listener is used unwrapped, so its response is not checked for a
     * statusInfo status.
     */
    private DalvoVelRequest createVoucherRequest(String url, int method, JSONObject jsonRequest,
                                               Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        return new DalvoVelRequest(applicationContext, method, url, jsonRequest,
                listener, createLocalErrorListener(errorListener));
    }

    private DalvoVelOrderSubmissionRequest createOrderRequest(final Context ctx, String   url, int method, JSONObject jsonRequest,
                                        Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        return new DalvoVelOrderSubmissionRequest(applicationContext, method, url, jsonRequest,
                createLocalResponseListener(ctx, listener, errorListener), createLocalErrorListener(errorListener));
    }

    /**
     * Routes each parsed response by statusInfo.status: OK goes to the success listener; UPDATE
     * shows a dialog and reports an error; FAILED reports the server's message. Any other status,
     * or a missing statusInfo, reports "Unknown Error".
     */
    private Response.Listener createLocalResponseListener(final Context ctx, final  Response.Listener<JSONObject> listener, final Response.ErrorListener errorListener) {

        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A response without a statusInfo object is treated as an error, even when the
                    // HTTP call succeeded.
                    JSONObject statusInfoObject = response.optJSONObject("statusInfo");
                    if (statusInfoObject != null) {
                        // A status that is absent reads as "", which matches none of the known
                        // statuses and falls through to "Unknown Error".
                        String status = statusInfoObject.optString("status", "");
                        if (status.equals(StatusInfo.Status.OK)) {
                            if (listener != null)
                                listener.onResponse(response);
                        } else if (status.equals(StatusInfo.Status.UPDATE)) {
                            // The dialog needs a context, so it is shown only when ctx is not
                            // null. The error callback below runs either way.
                            if (ctx != null) {
                                DalvoVelUtils.promptAlertDialog(ctx, null,
                                        "To continue enjoying current features, and access new ones, please upgrade to the latest version of the DalvoVel app.",
                                        "Upgrade", null, false, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ctx.getString(R.string.play_store_url)));
                                                ctx.startActivity(intent);
                                            }
                                        });
                            }
                            errorListener.onErrorResponse(new VolleyError("To continue enjoying current features, and access new ones, please upgrade to the latest version of the DalvoVel app."));
                        } else if (status.equals(StatusInfo.Status.FAILED)) {
                            // Uses the server's message when it is present; otherwise "Unknown
                            // Error".
                            String errorMessage = statusInfoObject.optString("message", "Unknown Error");
                            if (errorListener != null)
                                errorListener.onErrorResponse(new VolleyError(errorMessage));
                        } else if (errorListener != null) {
                            errorListener.onErrorResponse(new VolleyError("Unknown Error"));
                        }
                    } else {
                        if (errorListener != null) {
                            errorListener.onErrorResponse(new VolleyError("Unknown Error"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (errorListener != null )
                        errorListener.onErrorResponse(new VolleyError("Unknown Error"));
                }
            }
        };
    }

    private Response.ErrorListener createLocalErrorListener(final Response.ErrorListener errorListener) {

        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError errorObject) {

                // Login state is read when the error arrives, not when the request was made.
                boolean userLoggedIn = UserManager.get(applicationContext).isUserLoggedIn();


                //Forbidden and is logged in
                if (userLoggedIn && errorObject != null && errorObject.networkResponse != null && errorObject.networkResponse.statusCode == 403) {
                    UserManager.get(applicationContext).clearSavedUser();
                    UserLoginStatusChangedEvent event = new UserLoginStatusChangedEvent();
                    event.needsImmediateRefresh = true;
                    EventBus.getDefault().post(event);
                }

                // Exceptions from the caller's error listener are caught and printed, including
                // the one thrown when errorListener is null.
                try {
                    errorListener.onErrorResponse(errorObject);
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        };
    }

    /**
     * Requests queued with the DEFAULT tag are never cancelled by this class.
     */
    private void queueRequest(Request request) {
        request.setTag(ApiRequestTags.DEFAULT);
        requestQueue.add(request);
    }

    private void queueRequest(Request request, String tag) {
        request.setTag(tag);
        requestQueue.add(request);
    }

    /**
     * Cancels every queued or running request whose tag equals tag. Responses for those requests
     * are then not delivered.
     */
    private void cancelRequests(String tag) {
        requestQueue.cancelAll(tag);
    }

    /**
     * Base URL ends in "/", so endpoint paths are appended without a leading slash. The system
     * property dalvovel.api.url (dalvovel.cdn.url for images) points the app at another server.
     */
    private String apiBaseURL() {
        return System.getProperty("dalvovel.api.url", "https://www.food-api.example/");
    }

    private String cdnBaseURL() {
        return System.getProperty("dalvovel.cdn.url", "http://static.food-api.example/");
    }

    /* ---------- Nested Classes ---------- */

    //  Simple cache adapter
    private static class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

        /**
         * Sizes are counted in kilobytes. For example, a maxMemory of 256 MB is 262144 KB, and one
         * eighth of that gives a 32768 KB cache.
         */
        public static int getDefaultLruCacheSize() {
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            return maxMemory / 8;
        }

        public BitmapLruCache() {
            this(getDefaultLruCacheSize());
        }

        public BitmapLruCache(int sizeInKiloBytes) {
            super(sizeInKiloBytes);
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Must use the same unit as the cache size: kilobytes. For example, a 1000×1000 bitmap
            // with 4000 row bytes counts as 4000 × 1000 / 1024 = 3906.
            return value.getRowBytes() * value.getHeight() / 1024;
        }

        @Override
        public Bitmap getBitmap(String url) {
            // Return the first cached entry whose key contains the given URL.
            for (String k : snapshot().keySet()) {
                // Scans a snapshot of every key, so each lookup takes time in proportion to the
                // number of entries. If several keys contain url, whichever the snapshot lists
                // first wins. Each get also marks that entry as recently used.
                if (k.contains(url)) {
                    return get(k);
                }
            }
            // Reached only when no key contains url; it returns null in that case.
            return get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            // Adding a bitmap evicts least-recently-used entries until the total sizeOf value fits
            // the limit set in the constructor.
            put(url, bitmap);
        }
    }

    private static class NukeSSLCerts {
        public static void nuke() {
            try {
                TrustManager[] trustAllCerts = new TrustManager[] {
                        new X509TrustManager() {
                            @Override
                            public X509Certificate[] getAcceptedIssuers() {
                                return new X509Certificate[0];
                            }

                            @Override
                            public void checkClientTrusted(
                                    X509Certificate[] certs, String authType) {
                            }

                            @Override
                            public void checkServerTrusted(
                                    X509Certificate[] certs, String authType) {
                            }
                        }
                };

                SSLContext sc = SSLContext.getInstance("SSL");
                sc.init(null, trustAllCerts, new SecureRandom());
                HttpsURLConnection
                        .setDefaultSSLSocketFactory(sc.getSocketFactory());

                HostnameVerifier hv = new HostnameVerifier() {

                    @Override
                    public boolean verify(final String hostname, final SSLSession session) {
                        return true;
                    }
                };

                HttpsURLConnection.setDefaultHostnameVerifier(hv);

            } catch (Exception e) {
            }
        }
    }
}
