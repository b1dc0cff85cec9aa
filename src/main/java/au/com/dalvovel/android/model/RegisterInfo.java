package au.com.dalvovel.android.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request body for registering a new user.
 */
public class RegisterInfo {
    private static final String EMAIL_FIELD = "email";
    private static final String PASSWORD_FIELD = "password";
    private static final String FIRST_NAME_FIELD = "firstName";
    private static final String LAST_NAME_FIELD = "lastName";
    private static final String MOBILE_FIELD = "mobile";

    private String email;
    private String password;
    private String firstName;
    private String lastName;
    private String mobile;

    public RegisterInfo(String email, String password, String firstName, String lastName, String mobile) {
        this.email = email;
        this.password = password;
        this.firstName = firstName;
        this.lastName = lastName;
        this.mobile = mobile;
    }

    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(EMAIL_FIELD, email);
            jsonObject.put(PASSWORD_FIELD, password);
            jsonObject.put(FIRST_NAME_FIELD, firstName);
            jsonObject.put(LAST_NAME_FIELD, lastName);
            jsonObject.put(MOBILE_FIELD, mobile);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return jsonObject;
    }
}
