/*
 * Carries an identifier and token, plus an optional register-prevention flag, and turns them into
 * a JSON object with matching keys.
 */
package au.com.dalvovel.android.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container class holding user identifier and token info.
 */
public class UserCredentials {

    public static final String IDENTIFIER_FIELD = "identifier";
    public static final String TOKEN_FIELD = "token";
    public static final String PREVENT_REGISTER = "preventRegister";

    private String identifier;
    private String token;
    /**
     * Null when the two-argument constructor is used, which keeps the key out of the JSON.
     */
    private Boolean preventRegister;
    
    public UserCredentials(String identifier, String token) {
        this.identifier = identifier;
        this.token = token;
    }
    
    public UserCredentials(String identifier, String token, Boolean preventRegister) {
        this.identifier = identifier;
        this.token = token;
        this.preventRegister = preventRegister;
    }
    
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put(IDENTIFIER_FIELD, identifier);
            json.put(TOKEN_FIELD, token);
            // The key is written only when the flag was given, so false and absent stay
            // distinguishable.
            if (preventRegister != null) {
                json.put(PREVENT_REGISTER, preventRegister);
            }
        } catch (JSONException e) {
            // Unlike User.toJSONObject, a failure still returns the possibly partly filled object,
            // never null.
            e.printStackTrace();
        }
        return json;
    }
    
    public String getIdentifier() {
        return identifier;
    }
    
}
