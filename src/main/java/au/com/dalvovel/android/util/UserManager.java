/*
 * Keeps the signed-in user as one shared instance. It loads the user from the default shared
 * preferences when first built and writes it back whenever a server reply carries a user that
 * parses. Registration, email login and Facebook login each call the API client and pass a
 * successful reply to updateUserFromResponse, then report to a LoginCompletionListener.
 * refreshUser does the same for a user who is already signed in. The same preferences also hold
 * the last invoice and a pending 3-D Secure order, and clearSavedUser wipes the user, the Facebook
 * session and the pending order together.
 */
package au.com.dalvovel.android.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import au.com.dalvovel.android.model.Invoice;
import au.com.dalvovel.android.model.Pending3DSecureOrder;
import au.com.dalvovel.android.model.RegisterInfo;
import au.com.dalvovel.android.model.User;
import au.com.dalvovel.android.model.UserCredentials;
import au.com.dalvovel.android.network.DalvoVelApiClient;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.login.LoginManager;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class UserManager {
    public interface LoginCompletionListener {
        void didFinishLogin(boolean success, VolleyError error);
    }

    public interface UserRefreshListener {
        void onUserRefresh(boolean success);
    }

    /**
     * The application context from get, kept for the instance's lifetime so preferences can be
     * reached without an Activity.
     */
    private Context context;
    /**
     * Null means logged out. It is set only by the saved-user load or updateUserFromResponse, and
     * cleared by clearSavedUser.
     */
    private User user;

    private static final String USER_KEY = "au.com.dalvovel.android.USER";
    private static final String INVOICE_KEY = "au.com.dalvovel.android.INVOICE";
    private static final String PENDING_3DS_ORDER_KEY = "au.com.dalvovel.android.pending3DSOrder";

    private static UserManager sUserManager;

    /**
     * Created on the first call and reused afterwards; the application context is stored so the
     * shared instance does not keep the caller's Activity alive.
     */
    public static UserManager get(Context c) {
        if (sUserManager == null) {
            sUserManager = new UserManager(c.getApplicationContext());
        }

        return sUserManager;
    }

    private UserManager(Context c) {
        context = c;
        // Loading here lets isUserLoggedIn answer correctly right after the first get.
        getSavedUser(c);
    }

    public boolean isUserLoggedIn() {
        return user != null;
    }

    /**
     * With no user signed in, no request is made and the listener is never called. A failed
     * request leaves the current user as it was.
     */
    public void refreshUser(final Context c, final UserRefreshListener listener) {
        if (user != null) {
            DalvoVelApiClient.get(c)
                    .getUser(c, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            boolean success = updateUserFromResponse(c, response);
                            if (listener != null)
                                listener.onUserRefresh(success);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (listener != null)
                                listener.onUserRefresh(false);
                        }
                    });
        }
    }

    public void registerWithRegInfo(RegisterInfo regInfo,
                                    final Context c,
                                    final LoginCompletionListener completeListener) {
        // The dialog is shown on c, so c must be able to host a dialog. Both callbacks dismiss it
        // before notifying the listener.
        final ProgressDialog dialog = ProgressDialog.show(c, "Loading", "Please wait", true);

        DalvoVelApiClient.get(c).registerUser(c, regInfo, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                dialog.dismiss();
                // Callers read the error on failure, so a reply without a usable user gets one.
                boolean updated = updateUserFromResponse(c, response);
                completeListener.didFinishLogin(updated, updated ? null : new VolleyError());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                completeListener.didFinishLogin(false, error);
            }
        });
    }

    public void loginWithInfo(UserCredentials userCredentials,
                              final Context c,
                              final LoginCompletionListener completeListener) {
        final ProgressDialog progressDialog = ProgressDialog.show(c, "Loading", "Please wait", true);

        DalvoVelApiClient.get(c).loginUser(c, userCredentials,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressDialog.dismiss();
                        boolean updated = updateUserFromResponse(c, response);
                        completeListener.didFinishLogin(updated, updated ? null : new VolleyError());
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        completeListener.didFinishLogin(false, error);
                    }
                });
    }

    /**
     * Works like loginWithInfo but shows no progress dialog.
     */
    public void loginWithFacebookUser(UserCredentials fbUserCredentials,
                                      final Context c,
                                      final LoginCompletionListener completeListener) {

        DalvoVelApiClient.get(c).loginFacebookUser(c, fbUserCredentials, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                boolean updated = updateUserFromResponse(c, response);
                completeListener.didFinishLogin(updated, updated ? null : new VolleyError());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                completeListener.didFinishLogin(false, error);
            }
        });
    }

    /**
     * Passes silent as true, so a bad saved user shows no alert while the instance is being built.
     * Unreadable JSON wipes all saved state through clearSavedUser. A ParseException from User
     * only leaves user null and keeps the stored string.
     */
    private void getSavedUser(Context c) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String savedUserString = sp.getString(USER_KEY, null);

        if (savedUserString != null) {
            JSONObject savedUserJSON = null;

            try {
                savedUserJSON = new JSONObject(savedUserString);
                user = getUserFromJSON(c, savedUserJSON, true);
            } catch (JSONException e) {
                e.printStackTrace();
                clearSavedUser();
            }
        }
    }

    /**
     * Needs user to be non-null; it is only called right after user is assigned.
     */
    private void saveUser() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(USER_KEY, user.toJSONObject().toString());
        editor.apply();
    }

    /**
     * The last invoice is left stored. getLastInvoice stops returning it because no user matches.
     */
    public void clearSavedUser() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = sp.edit();
        editor.remove(USER_KEY).apply();

        user = null;
        LoginManager.getInstance().logOut();
        clearPending3DSecureOrder();
    }

    /**
     * Sets the passed invoice's owner to the user's email, overwriting any earlier owner, so
     * getLastInvoice returns it only while that same email is signed in.
     */
    public void saveLastOrderToUser(Invoice invoice, User user) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        invoice.setUserId(user.getEmail());
        editor.putString(INVOICE_KEY, invoice.toJSONObject().toString());
        editor.apply();
    }

    private void clearLastOrder() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().remove(INVOICE_KEY).apply();
    }

    /**
     * Any failure to parse deletes the stored invoice. An invoice owned by someone else is kept
     * but not returned. For example, saved for user A and now user B is signed in gives null; once
     * A logs back in, the invoice is returned again.
     */
    public Invoice getLastInvoice() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String savedInvoice = sp.getString(INVOICE_KEY, null);

        Invoice parsedInvoice = null;
        if (savedInvoice != null) {
            try {
                JSONObject invoiceJSON = new JSONObject(savedInvoice);
                parsedInvoice = new Invoice(invoiceJSON);
            } catch (Exception e) {
                clearLastOrder();
            }
        }

        // we have a valid invoice, 
        // we have a valid user, 
        // and this invoice belongs to that user
        if (parsedInvoice != null && getUser() != null && parsedInvoice.getUserId() != null &&
                parsedInvoice.getUserId().equals(getUser().getEmail())) {
            return parsedInvoice;
        }

        // either the invoice is not saved, or this is not the same user
        return null;
    }

    /**
     * Stored without an owner, so it is not checked against the current user. Only logout or a
     * failed parse removes it.
     */
    public void savePending3DSecureOrder(Pending3DSecureOrder pendingOrder) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(PENDING_3DS_ORDER_KEY,
                pendingOrder.toJSONObject().toString());
        editor.apply();
    }

    private void clearPending3DSecureOrder() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().remove(PENDING_3DS_ORDER_KEY).apply();
    }

    /**
     * Returns null when nothing is stored. It also returns null when the stored copy does not
     * parse, and that copy is then deleted.
     */
    public Pending3DSecureOrder getPending3DSecureOrder() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String savedOrder = sp.getString(PENDING_3DS_ORDER_KEY, null);

        Pending3DSecureOrder order = null;
        if (savedOrder != null) {
            try {
                order = new Pending3DSecureOrder(new JSONObject(savedOrder));
            } catch (Exception e) {
                clearPending3DSecureOrder();
            }
        }
        return order;
    }

    public User getUser() {
        return user;
    }

    /**
     * Uses silent as false, so a parse error shows an alert on c.
     */
    User getUserFromJSON(Context c, JSONObject userInfo) {
        return getUserFromJSON(c, userInfo, false);
    }

    /**
     * Creates a new user from a JSONObject and sets it as the active user.
     */
    public boolean updateUserFromResponse(Context c, JSONObject response) {
        // The user object is expected under "data". Without it, or when it does not parse, the
        // current user and saved copy stay unchanged, and false is returned.
        JSONObject userObject = response.optJSONObject("data");
        // A missing "data" object skips parsing and gives the same false result as a parse
        // failure.
        User parsedUser = userObject != null ? getUserFromJSON(c, userObject) : null;
        if (parsedUser != null) {
            user = parsedUser;
            saveUser();
            return true;
        }

        return false;
    }

    /**
     * Returns null only for a ParseException from User, and shows its message in an alert unless
     * silent. Other exceptions from the User constructor reach the caller.
     */
    User getUserFromJSON(Context c, JSONObject userInfo, boolean silent) {
        User parsedUser = null;

        try {
            parsedUser = new User(userInfo);
        } catch (ParseException e) {
            if (!silent)
                DalvoVelUtils.promptAlertDialog(c, e.getLocalizedMessage());
        }

        return parsedUser;
    }
}
