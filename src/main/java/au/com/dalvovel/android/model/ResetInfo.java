/*
 * Wraps one email address and turns it into a JSON request body holding the email, with both the
 * isEmail and isSMS flags set to true.
 */
package au.com.dalvovel.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetInfo {
    private static final String EMAIL_FIELD = "email";
    private static final String IS_EMAIL_FIELD = "isEmail";
    private static final String IS_SMS_FIELD = "isSMS";

    private String email;

    public ResetInfo(String email) {
        this.email = email;
    }
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(EMAIL_FIELD, email);
            jsonObject.put(IS_EMAIL_FIELD, true);
            jsonObject.put(IS_SMS_FIELD, true);
        } catch (JSONException e) {
            e.printStackTrace();
            // Callers get null instead of a partly filled object when a put fails.
            return null;
        }

        return jsonObject;
    }
}
