/*
 * Defines the full contract of the analytics service: setup from a context and config, event
 * tracking from JSON, Bundles, views, dialogs and activities, identity and config getters,
 * listener and callback registration, session control, and flushing. AppLog holds one
 * implementation and forwards its static methods here. A few members, such as onContextReady,
 * setSampleRate, getLogStore and releaseResources, have no static counterpart and are reached
 * through AppLog.getService(). Threading hints come from annotations: both flush methods are meant
 * for worker threads, and setCompletionCallback may be called from any thread. Nullness
 * annotations show which getters callers must null-check.
 */
package applog.api;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import core.ConfigListener;
import core.DataCache;
import core.LogStore;
import core.StatsListener;

import com.bytedance.applog.oneid.IDBindCallback;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import org.json.JSONException;
import org.json.JSONObject;

import callback.SessionCallback;
import service.EventCache;
import service.Service;
import tracker.DataTracker;
import session.SessionInfo;
import request.RequestCallback;

/**
 * AppLogServiceImpl implements this, and AppLog sends its static calls to one instance of it.
 */
public interface AppLogService {

    /**
     * initialize AppLog with the config and context
     *
     * @param context    context of app
     * @param appLogConfig config for AppLog
     */
    void initializeCore(@NonNull Context context, @NonNull AppConfig appLogConfig);

    /**
     * AppLog.initDefaultWithActivity calls this inside its class lock after filling in a default
     * app name; the activity parameter carries no nullness annotation.
     */
    void initializeWithActivity(@NonNull Context context, @NonNull AppConfig appLogConfig, Activity activity);

    /**
     * Reached from AppLog.initWithConfig without the facade's initialized flag, so it can run
     * before or after initDefault.
     */
    void initWithConfig(Context context, Map<String, String> config, boolean options, InitListener lis);

    String resolveString(Context context, String uri, boolean log, InitListener lis);

    /**
     * No static method in AppLog calls this; use AppLog.getService() instead.
     */
    void onContextReady(@NonNull Context context);

    void attachContext(@NonNull Context context);

    void initWithContext(@NonNull Context context);

    void resetSession();

    void registerView(View view);

    void trackViewClick(View view);

    void trackJsonEvent(JSONObject event);

    void sendCustomJson(JSONObject event);

    Map<String, String> getHeaderParams();

    void setParamsProvider(ParamsProvider paramsProvider);

    void addEventTracker(EventSink eventTracker);

    /**
     * Takes an array of keys and has no static counterpart in AppLog.
     */
    void setIgnoredKeys(String[] keys);

    DataTracker getDataTracker();

    void setExtraParams(HashMap<String, Object> extraParams);

    @NonNull
    String getInstallId();

    @NonNull
    String getAppName();

    @NonNull
    String getAppVersion();

    /**
     * Returns the version as an int, beside the string from getAppVersion; AppLog exposes only the
     * string.
     */
    int getVersionCode();

    @NonNull
    String getAppId();

    Service getServiceByName(@NonNull String serviceName);

    @NonNull
    String getChannel();

    @NonNull
    String getDeviceId();

    /**
     * Unannotated here, while AppLog marks its static form Nullable; getDeviceId is the non-null
     * variant.
     */
    String getDeviceIdSafe();

    @NonNull
    String getUdid();

    /**
     * Separate from getUserUniqueId; AppLog forwards only that one.
     */
    String getUserId();

    void setUserIdentifier(String userIdentifier);

    @NonNull
    String getReportUrl();

    @NonNull
    String getServerUrl();

    @Nullable
    ParamsProvider getParamsProvider();

    void setResultHandler(@Nullable ResultCallback callback);

    /**
     * Annotated AnyThread, so callers need not switch threads before setting this callback.
     */
    @AnyThread
    void setCompletionCallback(@Nullable ResultCallback callback);

    void setSessionCallback(SessionCallback callback);

    /**
     * Read side of setSessionCallback, reachable only through getService().
     */
    SessionCallback getSessionCallback();

    @NonNull
    SessionInfo getSessionInfo();

    /**
     * is activity ignored
     *
     * @param activity activity class
     * @return true if is ignored
     */
    boolean isActivityIgnored(Class<?> activity);

    void addIgnoredActivities(Class<?>... activity);

    boolean isDebugMode();

    void setDebug(boolean log);

    void addEventListener(EventListener eventListener);

    void addActionListener(ActionListener actionListener);

    /**
     * Deprecated; AppLog.isDebugLogging forwards here, not to isDebugMode.
     */
    @Deprecated
    boolean isDebugEnabled();

    @NonNull
    String getClientId();


    void addIncludedActivities(Class<?>... includedActivity);

    void setTimerCallback(int times, TimerCallback timerCallback);

    void setUserConfig(UserConfig cfg);

    @NonNull
    JSONObject getDeviceInfo();


    void syncData();

    void setHeaderProvider(HeaderProvider provider);

    @Nullable
    String getUserUniqueId();

    @NonNull
    String getSessionKey();

    boolean isSessionRunning();

    /**
     * AppLog.isInitialized reports this value, not the facade's own initialized field.
     */
    boolean isInitialized();

    @Nullable
    ConfigListener getNetworkProvider();

    @Nullable
    UserConfig getUserConfig();

    @Nullable
    JSONObject getExtraInfo();

    @Deprecated
    void setLegacyMode(boolean disabled);

    /**
     * Gives DataCache access and has no static counterpart in AppLog.
     */
    DataCache getDataCache();

    boolean isUploadEnabled();

    @Nullable
    AppConfig getConfig();

    void setHeaderJson(JSONObject headerJson);

    void setBaseParams(JSONObject json);

    void setSessionId(@Nullable String sessionId);

    void trackNamedEvent(@NonNull String eventName, @Nullable JSONObject requestParams);



    void setSystemInfo(JSONObject systemInfo);

    void addEventCallbacks(ActionListener callback, ReportCallback reportCallBack);

    void registerPageListener(ActionListener listener, ReportCallback callback);

    void trackEventWithData(String evt, JSONObject json);

    void trackViewElement(@NonNull View view, @NonNull String eventName);

    void setViewTag(@NonNull View view, @NonNull String tag);

    void setLaunchJson(JSONObject launchJson);

    /**
     * Takes the sampling rate as an int and is settable only through getService().
     */
    void setSampleRate(int sampleRate);

    void trackEvent(@NonNull String eventName, @Nullable JSONObject requestParams);

    void trackBundleEvent(@NonNull String eventName, @Nullable Bundle data);

    /**
     * Stats by name and json with a delay
     *
     * @param event       the event name
     * @param data        json params
     * @param delayMillis delay millis
     */
    void trackJsonWithDelay(@NonNull String event, @Nullable JSONObject data, int delayMillis);

    /**
     * Stats by name and bundle with a delay
     *
     * @param event       the event name
     * @param data        bundle params
     * @param delayMillis delay time
     */
    void trackWithDelay(@NonNull String event, @Nullable Bundle data, int delayMillis);

    void setCustomKeyValue(@NonNull String key, @NonNull String value);

    void setCustomValue(String key, Object value);

    JSONObject getViewProperties(View view);

    void setAppRegion(@NonNull String region);

    /**
     * Returns the EventCache type that processRequest accepts.
     */
    EventCache getEventCache();

    void processRequest(EventCache request);

    /**
     * Annotated WorkerThread, so it should be called from a background thread; AppLog.flushEvents
     * lands here.
     */
    @WorkerThread
    void flush();

    /**
     * Nullable even with a non-null def, so callers must check the result.
     */
    @Nullable
    <T> T getValueOrDefault(String key, T def);

    boolean isViewTracked(View view);

    void trackViewEvent(View view, JSONObject params);

    void setSwitchState(boolean state, String key);

    void clearData();

    void removeEventListener(EventListener listener);

    void setCustomObject(Object customObject);

    void removeEventTracker(EventSink tracker);

    /**
     * Also annotated WorkerThread; AppLog.flushNow reaches it.
     */
    @WorkerThread
    void flushNow();

    /**
     * Declares reflection and JSON exceptions, which AppLog.routeUri passes on to its caller.
     */
    void routeUri(Uri uri) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, JSONException;


    void bindDialog(Dialog dialog, String tag);

    void setAutoTrackEnabled(boolean autoTrack);

    void trackObjectEvent(Object o, JSONObject json);

    void setTagged(Object obj, String tag);

    void requestWithJsonParams(JSONObject json, RequestCallback callback);

    void requestWithCallback(JSONObject json, RequestCallback callback);

    void setHostWhitelist(List<String> whitelist, boolean forceGlobalWhitelist);

    void trackActivityWithJson(Activity activity, JSONObject json);

    void bindAccount(Account acc);

    void setSourceTag(@NonNull String channel);

    void setTimeInterval(long defaultSendInterval);

    /**
     * Has no static counterpart in AppLog; call it through getService().
     */
    void releaseResources();

    void setGuid(String guid);

    boolean isReady();

    Context getAppContext();

    boolean isEncryptEnabled();

    void setSessionTimeout(Long sessionTimeout);

    void enableActivity(Activity activity);

    void removeActionListener(ActionListener actionListener);

    void removeCustomKey(@NonNull String key);

    void setPrivacyPolicy(@NonNull String url);

    boolean isPrivacyMode();

    JsonCallback getCallback();

    void setRegistrationKey(String registrationKey);

    void setActivityFlag(@NonNull Activity activity, int flag);

    void setStartupEnabled(boolean enable);

    void reportMetric(float startup, float hotStartup, String pageName);

    void setAppChannel(String appChannel);

    void setRegionCode(@NonNull String regionCode);

    void setJsonCallback(JsonCallback jsonCallback);

    void setChannelName(@NonNull String channel);

    /**
     * Separate from isReady and isInitialized, with no static counterpart in AppLog.
     */
    boolean hasStarted();

    /**
     * May return null, so callers must check before using the store.
     */
    @Nullable
    LogStore getLogStore();

    /**
     * Sets a StatsListener and is reachable only through getService().
     */
    void setStatsListener(StatsListener listener);

    <T> T getValueAs(String key, T def, Class<T> type);

    void setCustomParams(Map<String, String> params);

    void setHeader(@Nullable String key, @Nullable String value);

    void start();

    void setConfigListener(@NonNull ConfigListener listener);

    void setAppKey(String key);

    void bindIdentity(Map<String, String> identity, IDBindCallback bindCallback);

    void setViewEventName(View view, String eventName);

    void setViewData(View view, JSONObject extraData);

    /**
     * Deprecated; AppLog.getOldDeviceId forwards here.
     */
    @Deprecated
    String getOldDeviceId();

}
