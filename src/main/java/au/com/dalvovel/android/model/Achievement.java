/*
 * Read-only badge model filled once from a JSON object: the constructor copies four string values
 * and the getters hand them back unchanged. Each value falls back to an empty string when its key
 * is missing, so absent keys never leave a getter returning null.
 */
package au.com.dalvovel.android.model;

import org.json.JSONObject;

public class Achievement {

    private static final String BADGE_LEVEL_FIELD = "badgeLevel";
    private static final String BADGE_NAME_FIELD = "badgeName";
    private static final String DESCRIPTION_FIELD = "badgeDescription";
    private static final String IMAGE_URL_FIELD = "imageUrl";

    private String badgeName;
    private String description;
    private String badgeLevel;
    private String imageUrl;

    public Achievement(JSONObject achievementJSONObject) {
        // A non-string value under a key is converted to its text form rather than rejected.
        badgeName = achievementJSONObject.optString(BADGE_NAME_FIELD, "");
        description = achievementJSONObject.optString(DESCRIPTION_FIELD, "");
        badgeLevel = achievementJSONObject.optString(BADGE_LEVEL_FIELD, "");
        imageUrl = achievementJSONObject.optString(IMAGE_URL_FIELD, "");
    }

    public String getBadgeName() {
        return badgeName;
    }

    public String getDescription() {
        return description;
    }

    public String getBadgeLevel() {
        return badgeLevel;
    }

    public String getImageUrl() {
        return imageUrl;
    }

}
