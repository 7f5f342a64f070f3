/*
 * Exposes the analytics service as static methods: one AppLogService, built once when the class
 * loads, receives nearly every call with its arguments unchanged, so callers never hold an
 * instance. Setup goes through initDefault or initDefaultWithActivity, which share one volatile
 * flag under a lock on AppLog.class; whichever runs first wins, and later calls only warn. The
 * other methods track events and views, set headers, identifiers, listeners and callbacks, and
 * read identity and config values. setLogEnabled alone bypasses the service and switches Logger
 * directly. Calls made before initialization reach the service unchecked, so their effect depends
 * on AppLogServiceImpl.
 */
package applog.api;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import core.AppLogServiceImpl;
import core.ConfigListener;
import core.Utils;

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
import logging.Logger;
import session.SessionInfo;
import request.RequestCallback;

/**
 * Static facade for AppLog that forwards every call to a shared {@link AppLogService} instance.
 *
 * @see #initDefault(Context, AppConfig)
 */
public final class AppLog {
    /**
     * Built in the static initializer, so it exists before any init call and never changes.
     * getService hands out this same object, and every static method except createInstance and
     * setLogEnabled uses it.
     */
    public static final AppLogService impl;
    /**
     * Set only by initDefault and initDefaultWithActivity; initWithConfig, attachContext and
     * initWithContext leave it untouched. It is volatile so that reads outside the lock see the
     * latest write. It is separate from isInitialized(), which asks the service instead.
     */
    public static volatile boolean initialized = false;

    static {
        // Runs once when the class loads, before any static method can be used.
        impl = createInstance();
    }

    /**
     * Builds a new AppLogServiceImpl on each call. Only the instance from the static initializer
     * sits behind these static methods, so extra instances are independent of them.
     */
    public static AppLogService createInstance() {
        return new AppLogServiceImpl();
    }

    /**
     * Gives callers the shared service, including members that have no static method here, such as
     * setSampleRate or releaseResources.
     */
    public static AppLogService getService() {
        return impl;
    }

    @NonNull
    public static SessionInfo getSessionInfo() {
        return impl.getSessionInfo();
    }

    /**
     * Initialize the default AppLog instance; only the first initialization takes effect.
     *
     * @param context   app context
     * @param appConfig app config
     */
    public static void initDefault(@NonNull Context context, @NonNull AppConfig appConfig) {
        // Locking the class makes checking and setting the flag a single step, so two threads
        // racing through either init method cannot both reach the service.
        synchronized (AppLog.class) {
            // Utils.warnIf receives the flag and a message; a true result returns before the
            // config is touched or the service is called.
            if (Utils.warnIf(initialized, "Default AppLog is initialized, please create another instance by `AppLog.newInstance()`")) {
                return;
            }
            // The flag is set before the service call: if initializeCore throws, the flag stays
            // true, and later attempts through either init method are refused.
            initialized = true;
            // TextUtils.isEmpty treats null and "" alike. The default name is written into the
            // caller's own AppConfig object, so the caller sees it after the call.
            if (TextUtils.isEmpty(appConfig.getAppName())) {
                appConfig.setAppName("applog_stats");
            }
            // This call is still inside the lock, so a concurrent init call blocks until core
            // setup returns and then finds the flag already set.
            impl.initializeCore(context, appConfig);
        }
    }

    /**
     * Initialize the default AppLog instance with an activity; only the first initialization takes effect.
     *
     * @param context   app context
     * @param appConfig app config
     */
    public static void initDefaultWithActivity(@NonNull Context context, @NonNull AppConfig appConfig, Activity activity) {
        // Uses the same lock and flag as initDefault, so calling initDefault first makes this
        // method a no-op, and the reverse holds too.
        synchronized (AppLog.class) {
            if (Utils.warnIf(initialized, "Default AppLog is initialized, please create another instance by `new AppLogInstance()`")) {
                return;
            }
            initialized = true;
            if (TextUtils.isEmpty(appConfig.getAppName())) {
                appConfig.setAppName("applog_stats");
            }
            // The activity is passed on with no null check; the service receives whatever the
            // caller gave.
            impl.initializeWithActivity(context, appConfig, activity);
        }
    }

    /**
     * Returns the service's result as is; the facade adds no caching or checks.
     */
    public static String resolveString(Context context, String uri, boolean log, InitListener lis) {
        return impl.resolveString(context, uri, log, lis);
    }

    /**
     * Does not set the initialized flag, so a later initDefault still proceeds and calls
     * initializeCore.
     */
    public static void initWithConfig(Context context, Map<String, String> config, boolean options, InitListener lis) {
        impl.initWithConfig(context, config, options, lis);
    }

    public static void registerView(View view) {
        impl.registerView(view);
    }

    public static void trackViewClick(View v) {
        impl.trackViewClick(v);
    }

    /**
     * The JSON object goes to the service as is; setSystemInfo and setBaseParams below do the
     * same.
     */
    public static void setLaunchJson(JSONObject json) {
        impl.setLaunchJson(json);
    }

    public static void setSystemInfo(JSONObject json) {
        impl.setSystemInfo(json);
    }

    public static void setBaseParams(JSONObject json) {
        impl.setBaseParams(json);
    }

    /**
     * custom head
     *
     * @param key   key
     * @param value value
     */
    public static void setHeader(@Nullable String key, @Nullable String value) {
        // Both arguments are nullable; what a null key or value does is up to the service.
        impl.setHeader(key, value);
    }

    /**
     * Sets headers from a whole JSON object, whereas setHeader sets a single pair.
     */
    public static void setHeaderJson(JSONObject json) {
        impl.setHeaderJson(json);
    }

    /**
     * 设置事件全局参数提供者
     *
     * @param provider 全局参数提供者
     */
    public static void setParamsProvider(ParamsProvider provider) {
        impl.setParamsProvider(provider);
    }

    /**
     * Takes a complete event as one JSON object, unlike trackEvent, which takes the name
     * separately.
     */
    public static void trackJsonEvent(JSONObject json) {
        impl.trackJsonEvent(json);
    }

    /**
     * Stats by name and json
     *
     * @param eventName stats event name
     * @param params    stats params
     */
    public static void trackEvent(@NonNull String eventName, @Nullable JSONObject params) {
        // params may be null for an event that carries only a name.
        impl.trackEvent(eventName, params);
    }

    public static void trackViewElement(@NonNull View view, @NonNull String eventName) {
        impl.trackViewElement(view, eventName);
    }

    public static void setViewTag(@NonNull View view, @NonNull String tag) {
        impl.setViewTag(view, tag);
    }

    /**
     * Stats by name and bundle
     *
     * @param eventName stats event name
     * @param params    stats params
     */
    public static void trackBundleEvent(@NonNull String eventName, @Nullable Bundle params) {
        impl.trackBundleEvent(eventName, params);
    }

    /**
     * Stats by name and json with a delay
     *
     * @param event the event name
     * @param data  json params
     * @param delayMillis delay millis
     */
    public static void trackJsonWithDelay(@NonNull String event, @Nullable JSONObject data, int delayMillis) {
        // delayMillis is an int, so the longest delay it can express is 2147483647 ms, about 24.8
        // days.
        impl.trackJsonWithDelay(event, data, delayMillis);
    }

    /**
     * Stats by name and bundle with a delay
     *
     * @param event the event name
     * @param data  bundle params
     * @param delayMillis delay time
     */
    public static void trackWithDelay(@NonNull String event, @Nullable Bundle data, int delayMillis) {
        // Bundle form of trackJsonWithDelay, with the same int range for the delay.
        impl.trackWithDelay(event, data, delayMillis);
    }

    public static void setAutoTrackEnabled(boolean enabled) {
        impl.setAutoTrackEnabled(enabled);
    }

    public static void trackViewEvent(View view, JSONObject json) {
        impl.trackViewEvent(view, json);
    }

    public static DataTracker getDataTracker() {
        return impl.getDataTracker();
    }

    public static boolean isUploadEnabled() {
        return impl.isUploadEnabled();
    }

    public static void processRequest(EventCache request) {
        impl.processRequest(request);
    }

    public static void trackNamedEvent(@NonNull String event, @Nullable JSONObject json) {
        impl.trackNamedEvent(event, json);
    }

    public static void trackEventWithData(String evt, JSONObject json) {
        impl.trackEventWithData(evt, json);
    }

    /**
     * Sets the service's debug state; the Logger switch is separate and is set by setLogEnabled.
     */
    public static void setDebug(boolean logging) {
        impl.setDebug(logging);
    }

    /**
     * Does not use the service: it flips a static switch on Logger rather than anything held by
     * impl.
     */
    public static void setLogEnabled(boolean enabled) {
        Logger.setEnabled(enabled);
    }

    /**
     * Deprecated. It reads the service's isDebugEnabled, which is a different method from
     * isDebugMode below.
     */
    @Deprecated
    public static boolean isDebugLogging() {
        return impl.isDebugEnabled();
    }

    public static boolean isDebugMode() {
        return impl.isDebugMode();
    }

    public static void setPrivacyPolicy(@NonNull String url) {
        impl.setPrivacyPolicy(url);
    }

    public static void setStartupEnabled(boolean enabled) {
        impl.setStartupEnabled(enabled);
    }

    public static void setRegionCode(@NonNull String region) {
        impl.setRegionCode(region);
    }

    public static boolean isPrivacyMode() {
        return impl.isPrivacyMode();
    }

    public static void setSourceTag(@NonNull String channel) {
        impl.setSourceTag(channel);
    }

    /**
     * The listener is added to the service; removeEventListener takes the same object to undo
     * this.
     */
    public static void addEventListener(EventListener eventListener) {
        impl.addEventListener(eventListener);
    }

    public static void setJsonCallback(JsonCallback jsonCallback) {
        impl.setJsonCallback(jsonCallback);
    }

    @Nullable
    public static JSONObject getExtraInfo() {
        return impl.getExtraInfo();
    }

    public static JsonCallback getCallback() {
        return impl.getCallback();
    }

    public static void addActionListener(ActionListener actionListener) {
        impl.addActionListener(actionListener);
    }

    /**
     * Takes an action listener and a report callback together. registerPageListener below has the
     * same parameters but forwards to a different service method.
     */
    public static void addEventCallbacks(ActionListener actionListener, ReportCallback reportCallback) {
        impl.addEventCallbacks(actionListener, reportCallback);
    }

    public static void registerPageListener(ActionListener actionListener, ReportCallback reportCallback) {
        impl.registerPageListener(actionListener, reportCallback);
    }

    @Deprecated
    public static void setLegacyMode(boolean disabled) {
        impl.setLegacyMode(disabled);
    }

    public static void setRegistrationKey(String registrationKey) {
        impl.setRegistrationKey(registrationKey);
    }

    /**
     * Marked Nullable even when a non-null default is given, because the service's return value is
     * passed back unchecked.
     */
    @Nullable
    public static <T> T getValueOrDefault(String key, T defaultValue) {
        return impl.getValueOrDefault(key, defaultValue);
    }

    public static void removeEventListener(EventListener eventListener) {
        impl.removeEventListener(eventListener);
    }

    public static void removeActionListener(ActionListener actionListener) {
        impl.removeActionListener(actionListener);
    }

    /**
     * EventSink objects are added here and removed with removeEventTracker using the same
     * reference.
     */
    public static void addEventTracker(EventSink eventTracker) {
        impl.addEventTracker(eventTracker);
    }

    public static void removeEventTracker(EventSink eventTracker) {
        impl.removeEventTracker(eventTracker);
    }

    /**
     * forceGlobalWhitelist is passed along with the list; the facade applies no rule of its own.
     */
    public static void setHostWhitelist(List<String> whitelist, boolean forceGlobalWhitelist) {
        impl.setHostWhitelist(whitelist, forceGlobalWhitelist);
    }

    /**
     * This method and requestWithJsonParams below have identical parameters; they differ only in
     * which service method receives the call.
     */
    public static void requestWithCallback(JSONObject params, RequestCallback callback) {
        impl.requestWithCallback(params, callback);
    }

    public static void requestWithJsonParams(JSONObject params, RequestCallback callback) {
        impl.requestWithJsonParams(params, callback);

    }

    public static Context getAppContext() {
        return impl.getAppContext();
    }

    public static void sendCustomJson(JSONObject json) {
        impl.sendCustomJson(json);
    }

    /**
     * Neither this method nor initWithContext below touches the initialized flag.
     */
    public static void attachContext(@NonNull Context context) {
        impl.attachContext(context);
    }

    public static void initWithContext(@NonNull Context context) {
        impl.initWithContext(context);
    }

    /**
     * Asks the service, so the result may differ from the initialized field, which only the two
     * initDefault methods set.
     */
    public static boolean isInitialized() {
        return impl.isInitialized();
    }

    public static boolean isReady() {
        return impl.isReady();
    }

    /**
     * This method and setCompletionCallback both take a ResultCallback and accept null; only the
     * latter is annotated AnyThread.
     */
    public static void setResultHandler(@Nullable ResultCallback resultHandler) {
        impl.setResultHandler(resultHandler);
    }

    @AnyThread
    public static void setCompletionCallback(@Nullable ResultCallback resultCallback) {
        impl.setCompletionCallback(resultCallback);
    }

    public static void setSessionCallback(SessionCallback sessionCallback) {
        impl.setSessionCallback(sessionCallback);
    }

    public static void setAppRegion(@NonNull String region) {
        impl.setAppRegion(region);
    }

    public static void setAppChannel(String channel) {
        impl.setAppChannel(channel);
    }

    /**
     * Deprecated; it exists alongside getDeviceId, which is annotated non-null.
     */
    @Deprecated
    public static String getOldDeviceId() {
        return impl.getOldDeviceId();
    }

    public static boolean isEncryptEnabled() {
        return impl.isEncryptEnabled();
    }

    public static Map<String, String> getHeaderParams() {
        return impl.getHeaderParams();
    }

    /**
     * Takes a boxed Long, so null can be passed; the service decides what null means.
     */
    public static void setSessionTimeout(Long timeout) {
        impl.setSessionTimeout(timeout);
    }

    /**
     * The session id may be null; the service decides how null is handled.
     */
    public static void setSessionId(@Nullable String sessionId) {
        impl.setSessionId(sessionId);
    }

    public static boolean isSessionRunning() {
        return impl.isSessionRunning();
    }

    public static JSONObject getViewProperties(View view) {
        return impl.getViewProperties(view);
    }

    @NonNull
    public static String getSessionKey() {
        return impl.getSessionKey();
    }

    /**
     * May return null, so callers must check it before use.
     */
    @Nullable
    public static AppConfig getConfig() {
        return impl.getConfig();
    }

    @Nullable
    public static ParamsProvider getParamsProvider() {
        return impl.getParamsProvider();
    }

    public static void setHeaderProvider(HeaderProvider headerProvider) {
        impl.setHeaderProvider(headerProvider);
    }

    public static void setConfigListener(@NonNull ConfigListener cfgListener) {
        impl.setConfigListener(cfgListener);
    }

    /**
     * Install ID
     */
    @NonNull
    public static String getInstallId() {
        return impl.getInstallId();
    }

    /**
     * Application Name
     */
    @NonNull
    public static String getAppName() {
        return impl.getAppName();
    }

    /**
     * Application Version
     */
    @NonNull
    public static String getAppVersion() {
        return impl.getAppVersion();
    }

    /**
     * Application Channel
     */
    @NonNull
    public static String getChannel() {
        return impl.getChannel();
    }

    public static void setChannelName(@NonNull String channel) {
        impl.setChannelName(channel);
    }

    /**
     * getService by name
     *
     * @param name service name
     */
    public static Service getServiceByName(@NonNull String name) {
        return impl.getServiceByName(name);
    }

    /**
     * Device ID
     */
    @NonNull
    public static String getDeviceId() {
        // Annotated non-null, unlike getDeviceIdSafe further down, which may return null.
        return impl.getDeviceId();
    }

    /**
     * UDID
     */
    @NonNull
    public static String getUdid() {
        return impl.getUdid();
    }

    @Nullable
    public static String getUserUniqueId() {
        return impl.getUserUniqueId();
    }

    /**
     * getClientId
     */
    @NonNull
    public static String getClientId() {
        return impl.getClientId();
    }

    public static void setTagged(Object obj, String tag) {
        impl.setTagged(obj, tag);
    }

    public static boolean isViewTracked(View v) {
        return impl.isViewTracked(v);
    }

    /**
     * Accepts any Object as the value; setCustomKeyValue below is the string-only form.
     */
    public static void setCustomValue(String key, Object customValue) {
        impl.setCustomValue(key, customValue);

    }

    public static void setViewData(View view, JSONObject json) {
        impl.setViewData(view, json);

    }

    public static void setCustomKeyValue(@NonNull String key, @NonNull String customValue) {
        impl.setCustomKeyValue(key, customValue);
    }

    public static void removeCustomKey(@NonNull String key) {
        impl.removeCustomKey(key);
    }

    public static void setUserIdentifier(String userIdentifier) {
        impl.setUserIdentifier(userIdentifier);
    }

    public static void syncData() {
        impl.syncData();

    }

    /**
     * Requires a HashMap rather than any Map.
     */
    public static void setExtraParams(HashMap<String, Object> extras) {
        impl.setExtraParams(extras);
    }

    @Nullable
    public static String getDeviceIdSafe() {
        return impl.getDeviceIdSafe();

    }

    public static void setCustomObject(Object customObject) {
        impl.setCustomObject(customObject);

    }

    /**
     * Returns a nullable ConfigListener, the same type that setConfigListener accepts.
     */
    @Nullable
    public static ConfigListener getNetworkProvider() {
        return impl.getNetworkProvider();
    }

    /**
     * Annotated WorkerThread, so it should not run on the main thread. It calls the service's
     * flush(), while flushNow calls the service's flushNow().
     */
    @WorkerThread
    public static void flushEvents() {
        impl.flush();
    }

    public static void clearData() {
        impl.clearData();
    }

    public static void reportMetric(float startup, float hotStartup, String pageName) {
        impl.reportMetric(startup, hotStartup, pageName);
    }

    public static void setTimeInterval(long interval) {
        impl.setTimeInterval(interval);
    }

    /**
     * The facade catches nothing: reflection and JSON exceptions from the service reach the caller
     * as declared.
     */
    public static void routeUri(Uri uri) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, JSONException {
        impl.routeUri(uri);
    }

    public static void trackObjectEvent(Object o, JSONObject json) {
        impl.trackObjectEvent(o, json);
    }

    @NonNull
    public static String getAppId() {
        return impl.getAppId();
    }

    @NonNull
    public static String getReportUrl() {
        return impl.getReportUrl();
    }

    public static void bindAccount(Account acc) {
        impl.bindAccount(acc);
    }

    public static void bindIdentity(Map<String, String> identity, IDBindCallback bindCallback) {
        impl.bindIdentity(identity, bindCallback);
    }

    @NonNull
    public static String getServerUrl() {
        return impl.getServerUrl();
    }

    public static void trackActivityWithJson(Activity activity, JSONObject data) {
        impl.trackActivityWithJson(activity, data);
    }

    public static void setUserConfig(UserConfig userConfig) {
        impl.setUserConfig(userConfig);
    }

    @Nullable
    public static UserConfig getUserConfig() {
        return impl.getUserConfig();
    }

    public static void setGuid(String guid) {
        impl.setGuid(guid);
    }

    public static void resetSession() {
        impl.resetSession();
    }

    public static void start() {
        impl.start();
    }

    /**
     * Also annotated WorkerThread; it calls a service method separate from flush().
     */
    @WorkerThread
    public static void flushNow() {
        impl.flushNow();
    }

    public static void bindDialog(Dialog dialog, String tag) {
        impl.bindDialog(dialog, tag);
    }

    public static void setViewEventName(View view, String name) {
        impl.setViewEventName(view, name);
    }

    /**
     * Varargs: calling it with no classes passes an empty array to the service.
     */
    public static void addIncludedActivities(Class<?>... activities) {
        impl.addIncludedActivities(activities);
    }

    public static void enableActivity(Activity activity) {
        impl.enableActivity(activity);
    }

    /**
     * Varargs as well: with no arguments, the service receives an empty array.
     */
    public static void addIgnoredActivities(Class<?>... activities) {
        impl.addIgnoredActivities(activities);
    }

    public static void setActivityFlag(@NonNull Activity activity, int flag) {
        impl.setActivityFlag(activity, flag);
    }

    /**
     * is activity ignored
     *
     * @param activity activity class
     * @return true if is ignored
     */
    public static boolean isActivityIgnored(Class<?> activity) {
        // Takes a Class, not an Activity instance, so it can be asked before any activity of that
        // class exists.
        return impl.isActivityIgnored(activity);
    }

    public static void setTimerCallback(int times, TimerCallback timerCallback) {
        impl.setTimerCallback(times, timerCallback);
    }

    public static void setCustomParams(Map<String, String> params) {
        impl.setCustomParams(params);
    }

    /**
     * Note the argument order: state comes first, then key.
     */
    public static void setSwitchState(boolean state, String key) {
        impl.setSwitchState(state, key);
    }

    /**
     * get value by key as the given type
     *
     * @param key the key
     * @param def default value
     */
    public static <T> T getValueAs(String key, T def, Class<T> type) {
        // Typed variant of getValueOrDefault: the Class argument names the expected type of the
        // value.
        return impl.getValueAs(key, def, type);
    }

    public static void setAppKey(String key) {
        impl.setAppKey(key);
    }

    @NonNull
    public static JSONObject getDeviceInfo() {
        // Annotated non-null, so callers need no null check.
        return impl.getDeviceInfo();
    }

}
