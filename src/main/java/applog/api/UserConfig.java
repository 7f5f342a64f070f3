/*
 * Immutable pair of a user's unique id and user type; the service stores the id and sends the type
 * as the user_type header.
 */
package applog.api;

public class UserConfig {
    private final String userUniqueId;
    private final String userType;

    public UserConfig(String userUniqueId, String userType) {
        this.userUniqueId = userUniqueId;
        this.userType = userType;
    }

    public String getUserUniqueId() {
        return userUniqueId;
    }

    public String getUserType() {
        return userType;
    }
}
