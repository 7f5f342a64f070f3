/*
 * Holds the settings an AppLog service is initialised with. The app id and channel are fixed at
 * construction. The name, server URL and the debug, privacy and encryption switches can be changed
 * later through setters. Fields left unset stay null or false.
 */
package applog.api;

public class AppConfig {
    private final String appId;
    private final String channel;
    private String appName;
    /**
     * Base for request URLs: the service appends paths such as /report and /bind to it, and a null
     * value becomes an empty string there.
     */
    private String serverUrl;
    private boolean debugMode;
    private boolean privacyMode;
    private boolean encryptEnabled;

    public AppConfig(String appId, String channel) {
        this.appId = appId;
        this.channel = channel;
    }

    public String getAppId() {
        return appId;
    }

    public String getChannel() {
        return channel;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public boolean isPrivacyMode() {
        return privacyMode;
    }

    public void setPrivacyMode(boolean privacyMode) {
        this.privacyMode = privacyMode;
    }

    public boolean isEncryptEnabled() {
        return encryptEnabled;
    }

    public void setEncryptEnabled(boolean encryptEnabled) {
        this.encryptEnabled = encryptEnabled;
    }
}
