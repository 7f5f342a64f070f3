/*
 * Implements AppLogService as a single in-process analytics client that holds the configuration,
 * common headers, stored ids, the current session and the queue of pending events. Events enter
 * through track, which samples them, merges base, provider and call parameters, stamps them with
 * an id, time and session, queues them in eventCache and hands them to the registered listeners
 * and sinks. One daemon worker thread uploads queued events on a fixed interval, on syncData, and
 * after each event in debug mode; failed or disabled uploads are saved to the LogStore and picked
 * up again by takeQueued. initializeCore must run first, since dataCache and logStore are created
 * there; before that, id and user getters return null or empty values and events stay queued.
 * Activity resume and pause callbacks, accessibility clicks on registered views and dialog shows
 * feed page_view and click events into the same path.
 */
package core;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.bytedance.applog.oneid.IDBindCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import applog.api.ActionListener;
import applog.api.AppConfig;
import applog.api.AppLogService;
import applog.api.EventListener;
import applog.api.EventSink;
import applog.api.HeaderProvider;
import applog.api.InitListener;
import applog.api.JsonCallback;
import applog.api.ParamsProvider;
import applog.api.ReportCallback;
import applog.api.ResultCallback;
import applog.api.ResultCallback.ResultPayload;
import applog.api.TimerCallback;
import applog.api.UserConfig;
import callback.SessionCallback;
import logging.Logger;
import request.RequestCallback;
import service.EventCache;
import service.Service;
import session.SessionInfo;
import tracker.DataTracker;

public class AppLogServiceImpl implements AppLogService {
    /**
     * Application context, replaced by attachContext; getUdid, getPackageInfo and releaseResources
     * read it.
     */
    private volatile Context context;
    private volatile AppConfig config;
    /**
     * Becomes true at the end of initializeCore and is never cleared.
     */
    private volatile boolean initialized;
    /**
     * Set once by start and never cleared, so start does its launch work only on the first call.
     */
    private volatile boolean started;
    /**
     * When false, initializeCore does not call start, and the caller must call it.
     */
    private volatile boolean startupEnabled = true;
    private volatile boolean debugLogging;
    /**
     * Set by setLegacyMode; when true, upload saves events to the LogStore instead of sending
     * them.
     */
    private volatile boolean uploadDisabled;
    private volatile boolean autoTrack = true;
    /**
     * Percentage of events kept: track draws 0..99 and drops the event when the draw is at least
     * sampleRate, so 100 keeps all, 0 drops all and 25 keeps about one in four.
     */
    private volatile int sampleRate = 100;
    /**
     * Milliseconds of inactivity after which stamp opens a new session; with 30000, a gap of more
     * than 30 s between events starts a new session.
     */
    private volatile long sessionTimeout = 30000;
    /**
     * Milliseconds between periodic uploads, used both as the first delay and as the period.
     */
    private volatile long interval = 60000;

    /**
     * Sent in every upload header and appended as query parameters by resolveString; null values
     * are removed rather than stored, because ConcurrentHashMap rejects null.
     */
    private final Map<String, String> headers = new ConcurrentHashMap<>();
    /**
     * Sent as the nested custom object of each upload header.
     */
    private final Map<String, String> customParams = new ConcurrentHashMap<>();
    private volatile JSONObject baseParams;
    private volatile JSONObject systemInfo;
    private volatile JSONObject launchJson;
    private volatile Map<String, Object> extraParams;
    private volatile Object customObject;
    /**
     * Keys removed from every tracked event's params after merging; setIgnoredKeys replaces the
     * whole set.
     */
    private volatile Set<String> ignoredKeys = Collections.emptySet();
    private volatile UserConfig userConfig;

    /**
     * In-memory queue of events that have not yet been uploaded or saved.
     */
    private final EventCache eventCache = new EventCache();
    /**
     * Created in initializeCore and null until then, so every user reads it into a local variable
     * and checks for null.
     */
    private volatile DataCache dataCache;
    private volatile LogStore logStore;
    private final DataTracker dataTracker = new DataTracker();

    /**
     * CopyOnWriteArrayList lets other threads add listeners while a loop iterates over a snapshot.
     */
    private final List<InitListener> initListeners = new CopyOnWriteArrayList<>();
    private final List<EventListener> eventListeners = new CopyOnWriteArrayList<>();
    private final List<ActionListener> actionListeners = new CopyOnWriteArrayList<>();
    private final List<EventSink> eventSinks = new CopyOnWriteArrayList<>();
    private final List<ReportCallback> reportCallbacks = new CopyOnWriteArrayList<>();
    private volatile JsonCallback jsonCallback;
    private volatile ParamsProvider paramsProvider;
    private volatile SessionCallback sessionCallback;
    private volatile StatsListener statsListener;
    private volatile ResultCallback resultHandler;
    private volatile ResultCallback completionCallback;
    private volatile TimerCallback timerCallback;
    private volatile int timerTimes;
    private volatile ConfigListener configListener;
    private volatile List<String> hostWhitelist;
    private volatile boolean forceWhitelist;

    /**
     * session and lastEventTime are guarded by this object's monitor; stamp, resetSession and the
     * synchronized session getters all lock it.
     */
    private SessionInfo session;
    private long lastEventTime;

    /**
     * One daemon thread runs periodic uploads, delayed tracks, syncData and network calls in
     * order, so they never overlap and do not keep the process alive.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "applog-worker");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The current periodic upload task, replaced by scheduleUpload while it holds the lock.
     */
    private ScheduledFuture<?> uploadTask;

    /**
     * The view and activity maps are weak-keyed, so tracking a view or activity does not keep it
     * alive after it is discarded.
     */
    private final Set<View> trackedViews = Collections.newSetFromMap(new WeakHashMap<>());
    private final Map<View, String> viewEventNames = new WeakHashMap<>();
    private final Map<View, String> viewTags = new WeakHashMap<>();
    private final Map<View, JSONObject> viewData = new WeakHashMap<>();
    /**
     * Names used by getPageName in place of the class name, in a synchronized map, unlike the view
     * maps.
     */
    private final Map<Object, String> taggedNames = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Flags from setActivityFlag, added to page_view data when present.
     */
    private final Map<Activity, Integer> activityFlags = new WeakHashMap<>();
    /**
     * Resume time per activity; onActivityPaused removes the entry and reports the elapsed time as
     * the page duration.
     */
    private final Map<Activity, Long> resumeTimes = new WeakHashMap<>();
    /**
     * An activity class counts as ignored when it is listed here, or when includedActivities is
     * non-empty and does not list it.
     */
    private final Set<Class<?>> ignoredActivities = ConcurrentHashMap.newKeySet();
    private final Set<Class<?>> includedActivities = ConcurrentHashMap.newKeySet();

    /**
     * Registered on the Application in initializeCore; only the resume and pause callbacks do any
     * work.
     */
    private final Application.ActivityLifecycleCallbacks pageTracker = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityResumed(Activity activity) {
            enableActivity(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Removing the entry stops a second pause without a resume from reporting again; for
            // example, a resume at 1000 ms and a pause at 4500 ms give a page_view with start_time
            // 1000 and duration 3500.
            Long start = resumeTimes.remove(activity);
            if (start != null && autoTrack && !isActivityIgnored(activity.getClass())) {
                trackPage(activity, start, System.currentTimeMillis() - start, null);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    /**
     * The context passed in must have an Application as its application context, because the
     * lifecycle registration below casts it.
     */
    @Override
    public void initializeCore(Context context, AppConfig appLogConfig) {
        this.context = context.getApplicationContext();
        config = appLogConfig;
        // The stores are created here, so ids, user ids and saved logs are unavailable before this
        // call.
        dataCache = new DataCache(this.context, appLogConfig.getAppName());
        logStore = new LogStore(this.context, appLogConfig.getAppName());
        // Seeds the common headers; a null id, name or channel removes that header instead of
        // storing it, as setHeader does.
        setHeader("app_id", appLogConfig.getAppId());
        setHeader("app_name", appLogConfig.getAppName());
        setHeader("app_version", getAppVersion());
        setHeader("channel", appLogConfig.getChannel());
        ((Application) this.context).registerActivityLifecycleCallbacks(pageTracker);
        // initialized is set before the queued listeners run, so a listener that calls back into
        // the service sees it initialised; clearing the list afterwards keeps each listener from
        // firing twice.
        initialized = true;
        for (InitListener listener : initListeners) {
            listener.onInitComplete();
        }
        initListeners.clear();
        // Tracking starts at once unless setStartupEnabled(false) was called before this.
        if (startupEnabled) {
            start();
        }
    }

    @Override
    public void initializeWithActivity(Context context, AppConfig appLogConfig, Activity activity) {
        // Records the activity's resume time now, so its next pause yields a page_view whose
        // duration is counted from this call.
        initializeCore(context, appLogConfig);
        enableActivity(activity);
    }

    @Override
    public void initWithConfig(Context context, Map<String, String> config, boolean options, InitListener lis) {
        // Missing map keys leave the matching config fields null.
        AppConfig appConfig = new AppConfig(config.get("app_id"), config.get("channel"));
        appConfig.setAppName(config.get("app_name"));
        appConfig.setServerUrl(config.get("server_url"));
        // Debug logging is applied even when initialisation is skipped below.
        setDebug(options);
        // A second call only logs a warning, and the listener is still served below.
        if (!Utils.warnIf(initialized, "AppLog is initialized already")) {
            initializeCore(context, appConfig);
        }
        waitForInit(lis);
    }

    @Override
    public String resolveString(Context context, String uri, boolean log, InitListener lis) {
        attachContext(context);
        // Every current header becomes a query parameter, in no fixed order; for example, a uri
        // with no query and headers app_id=7 and channel=x gains app_id=7 and channel=x as
        // parameters.
        Uri.Builder builder = Uri.parse(uri).buildUpon();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.appendQueryParameter(header.getKey(), header.getValue());
        }
        String resolved = builder.toString();
        if (log) {
            Logger.d(resolved);
        }
        waitForInit(lis);
        return resolved;
    }

    /**
     * Calls the listener at once if initialisation has finished, and otherwise queues it for
     * initializeCore; a null listener is ignored.
     */
    private void waitForInit(@Nullable InitListener listener) {
        if (listener != null && initialized) {
            listener.onInitComplete();
        } else if (listener != null) {
            initListeners.add(listener);
        }
    }

    @Override
    public void onContextReady(Context context) {
        attachContext(context);
    }

    @Override
    public void attachContext(Context context) {
        // Only the stored context changes; config, stores and callbacks stay as they were.
        this.context = context.getApplicationContext();
    }

    @Override
    public void initWithContext(Context context) {
        // The package name serves as app id with an empty channel, while app name and server URL
        // stay null.
        initializeCore(context, new AppConfig(context.getPackageName(), ""));
    }

    @Override
    public void start() {
        // The check and set happen under the lock, so concurrent callers run the launch work only
        // once.
        synchronized (this) {
            if (started) {
                return;
            }
            started = true;
        }
        // A fresh session is opened before the launch event, so that event carries the new session
        // id.
        resetSession();
        // launchJson may be null; the launch event then carries only base and provider parameters.
        track("launch", launchJson);
        scheduleUpload();
        // A completion callback set after start is served by setCompletionCallback instead.
        ResultCallback callback = completionCallback;
        if (callback != null) {
            callback.onResult(new ResultPayload(getDeviceId()));
        }
    }

    @Override
    public boolean hasStarted() {
        return started;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public boolean isReady() {
        return initialized && started;
    }

    @Override
    public void releaseResources() {
        // After shutdownNow the executor cannot be reused; later execute or schedule calls throw
        // RejectedExecutionException, so syncData, delayed tracks and network calls can no longer
        // run.
        worker.shutdownNow();
        // Unregisters only when the stored context is an Application, matching the cast in
        // initializeCore.
        if (context instanceof Application) {
            ((Application) context).unregisterActivityLifecycleCallbacks(pageTracker);
        }
    }

    @Override
    public Context getAppContext() {
        return context;
    }

    @Override
    public AppConfig getConfig() {
        return config;
    }

    @Override
    public DataCache getDataCache() {
        return dataCache;
    }

    @Override
    public LogStore getLogStore() {
        return logStore;
    }

    @Override
    public EventCache getEventCache() {
        return eventCache;
    }

    @Override
    public DataTracker getDataTracker() {
        return dataTracker;
    }

    /**
     * Maps null to an empty string for getters that promise a non-null String.
     */
    private static String orEmpty(@Nullable String text) {
        return text == null ? "" : text;
    }

    @Override
    public String getAppId() {
        return config == null ? "" : orEmpty(config.getAppId());
    }

    @Override
    public String getAppName() {
        return config == null ? "" : orEmpty(config.getAppName());
    }

    @Override
    public String getServerUrl() {
        return config == null ? "" : orEmpty(config.getServerUrl());
    }

    @Override
    public String getReportUrl() {
        // With no config or server URL this yields just /report.
        return getServerUrl() + "/report";
    }

    /**
     * Returns null when there is no context yet or the package lookup fails.
     */
    @Nullable
    private PackageInfo getPackageInfo() {
        Context appContext = context;
        try {
            return appContext == null ? null : appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public String getAppVersion() {
        PackageInfo info = getPackageInfo();
        return info == null ? "" : orEmpty(info.versionName);
    }

    @Override
    public int getVersionCode() {
        PackageInfo info = getPackageInfo();
        return info == null ? 0 : info.versionCode;
    }

    @Override
    public String getChannel() {
        // Reads the channel header rather than the config, so setAppChannel and setChannelName are
        // reflected here.
        return orEmpty(headers.get("channel"));
    }

    @Override
    public void setAppChannel(String appChannel) {
        setHeader("channel", appChannel);
    }

    @Override
    public void setChannelName(String channel) {
        setHeader("channel", channel);
    }

    @Override
    public void setAppRegion(String region) {
        setHeader("region", region);
    }

    @Override
    public void setRegionCode(String regionCode) {
        setHeader("region_code", regionCode);
    }

    @Override
    public void setSourceTag(String channel) {
        // Stored under the source header, separate from the channel header.
        setHeader("source", channel);
    }

    @Override
    public void setAppKey(String key) {
        setHeader("app_key", key);
    }

    @Override
    public void setRegistrationKey(String registrationKey) {
        setHeader("registration_key", registrationKey);
    }

    @Override
    public void setGuid(String guid) {
        setHeader("guid", guid);
    }

    @Override
    public void setPrivacyPolicy(String url) {
        setHeader("privacy_policy", url);
    }

    @Override
    public void bindAccount(Account acc) {
        // Only the account name is sent, as the account header.
        setHeader("account", acc.name);
    }

    @Override
    public void setHeader(String key, String value) {
        // An empty key is dropped with a warning, and a null value deletes the header.
        if (Utils.warnIf(Utils.isEmpty(key), "Header key is empty, ignored")) {
            return;
        }
        if (value == null) {
            headers.remove(key);
        } else {
            headers.put(key, value);
        }
    }

    @Override
    public void setHeaderJson(JSONObject headerJson) {
        // Each value passes through optString, so numbers and booleans are stored as text and no
        // header is ever removed here.
        for (Iterator<String> keys = headerJson.keys(); keys.hasNext(); ) {
            String key = keys.next();
            setHeader(key, headerJson.optString(key));
        }
    }

    @Override
    public void setHeaderProvider(HeaderProvider provider) {
        // The provider calls the listener once its own headers have become ready.
        Map<String, String> provided = provider.provideHeaders(() -> setHeaderProvider(provider));
        // The listener passed above calls this method again, so headers that become ready later
        // are merged then; provided entries overwrite headers of the same name.
        if (provided != null) {
            for (Map.Entry<String, String> header : provided.entrySet()) {
                setHeader(header.getKey(), header.getValue());
            }
        }
    }

    @Override
    public Map<String, String> getHeaderParams() {
        // Returns a copy, so callers cannot change the live headers.
        return new HashMap<>(headers);
    }

    @Override
    public void setCustomKeyValue(String key, String value) {
        // ConcurrentHashMap throws NullPointerException for a null key or value, and putAll below
        // does the same for any null entry.
        customParams.put(key, value);
    }

    @Override
    public void setCustomParams(Map<String, String> params) {
        customParams.putAll(params);
    }

    @Override
    public void removeCustomKey(String key) {
        customParams.remove(key);
    }

    @Override
    public void setExtraParams(HashMap<String, Object> extraParams) {
        this.extraParams = extraParams;
    }

    @Override
    public void setCustomObject(Object customObject) {
        this.customObject = customObject;
    }

    @Override
    public JSONObject getExtraInfo() {
        // Returns null when neither extra params nor a custom object is set; otherwise the extra
        // map is copied and custom_object, wrapped by JSONObject.wrap, overrides an extra entry of
        // the same name.
        Map<String, Object> extra = extraParams;
        Object custom = customObject;
        if (extra == null && custom == null) {
            return null;
        }
        Map<String, Object> info = extra == null ? new LinkedHashMap<>() : new LinkedHashMap<>(extra);
        if (custom != null) {
            info.put("custom_object", JSONObject.wrap(custom));
        }
        return new JSONObject(info);
    }

    @Override
    public void setSystemInfo(JSONObject systemInfo) {
        this.systemInfo = systemInfo;
    }

    /**
     * systemInfo is merged last, so its keys override the built-in ones; for example, a systemInfo
     * os_version replaces Build.VERSION.RELEASE. Reading the ids here creates and stores them if
     * they are missing.
     */
    @Override
    public JSONObject getDeviceInfo() {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("os", "Android");
        info.put("os_version", Build.VERSION.RELEASE);
        info.put("device_model", Build.MODEL);
        info.put("device_id", getDeviceId());
        info.put("install_id", getInstallId());
        info.put("client_id", getClientId());
        info.put("udid", getUdid());
        putAll(info, systemInfo);
        return new JSONObject(info);
    }

    /**
     * The merge order sets precedence: device info overwrites headers of the same name, and
     * custom, extra and user_unique_id overwrite both; user_unique_id is left out when no user is
     * set.
     */
    private JSONObject getUploadHeader() {
        Map<String, Object> header = new LinkedHashMap<>(headers);
        putAll(header, getDeviceInfo());
        header.put("custom", new HashMap<>(customParams));
        JSONObject extra = getExtraInfo();
        if (extra != null) {
            header.put("extra", extra);
        }
        String userUniqueId = getUserUniqueId();
        if (userUniqueId != null) {
            header.put("user_unique_id", userUniqueId);
        }
        return new JSONObject(header);
    }

    /**
     * Copies each key of the JSON object into the map, overwriting earlier entries; a null source
     * is ignored.
     */
    private static void putAll(Map<String, Object> into, @Nullable JSONObject from) {
        if (from == null) {
            return;
        }
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            into.put(key, from.opt(key));
        }
    }

    // The id stored under the key, created when missing; null before initialisation.
    @Nullable
    private String getStoredId(String key) {
        // Locking on the cache stops two threads that find an id missing from both creating and
        // storing different UUIDs.
        DataCache cache = dataCache;
        if (cache == null) {
            return null;
        }
        synchronized (cache) {
            String id = cache.getString(key);
            if (id == null) {
                id = UUID.randomUUID().toString();
                cache.put(key, id);
            }
            return id;
        }
    }

    @Override
    public String getDeviceId() {
        return orEmpty(getStoredId("device_id"));
    }

    @Override
    public String getDeviceIdSafe() {
        // Unlike getDeviceId, returns null rather than an empty string before initialisation.
        return getStoredId("device_id");
    }

    @Override
    public String getInstallId() {
        return orEmpty(getStoredId("install_id"));
    }

    @Override
    public String getClientId() {
        return orEmpty(getStoredId("client_id"));
    }

    @Override
    public String getUdid() {
        Context appContext = context;
        // Privacy mode or a missing context gives an empty string; otherwise the value is the
        // system ANDROID_ID, or empty if that is null.
        if (appContext == null || isPrivacyMode()) {
            return "";
        }
        return orEmpty(Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    @Override
    public String getOldDeviceId() {
        DataCache cache = dataCache;
        // Written by clearData with the device id that existed before clearing.
        return cache == null ? null : cache.getString("old_device_id");
    }

    /**
     * Empties the in-memory queue, saved logs and stored values, then keeps the previous device id
     * under old_device_id; the next getDeviceId creates a new UUID while getOldDeviceId still
     * returns the old one.
     */
    @Override
    public void clearData() {
        eventCache.drain();
        LogStore store = logStore;
        if (store != null) {
            store.clear();
        }
        DataCache cache = dataCache;
        if (cache != null) {
            String deviceId = cache.getString("device_id");
            cache.clear();
            if (deviceId != null) {
                cache.put("old_device_id", deviceId);
            }
        }
    }

    @Override
    public void setUserIdentifier(String userIdentifier) {
        // Before initialisation the id is dropped with a warning.
        DataCache cache = getStore();
        if (cache == null) {
            return;
        }
        if (userIdentifier == null) {
            cache.remove("user_unique_id");
        } else {
            cache.put("user_unique_id", userIdentifier);
        }
    }

    @Override
    public String getUserUniqueId() {
        DataCache cache = dataCache;
        return cache == null ? null : cache.getString("user_unique_id");
    }

    @Override
    public String getUserId() {
        return getUserUniqueId();
    }

    /**
     * cfg must not be null; a null id removes the stored user and a null type removes the
     * user_type header.
     */
    @Override
    public void setUserConfig(UserConfig cfg) {
        userConfig = cfg;
        setUserIdentifier(cfg.getUserUniqueId());
        setHeader("user_type", cfg.getUserType());
    }

    @Override
    public UserConfig getUserConfig() {
        return userConfig;
    }

    @Override
    public void bindIdentity(Map<String, String> identity, IDBindCallback bindCallback) {
        // Sends the full upload header plus the identity map to /bind on the worker; the host
        // whitelist is checked only when forceWhitelist is set.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("header", getUploadHeader());
        body.put("identity", new JSONObject(identity));
        call(getServerUrl() + "/bind", new JSONObject(body).toString(), forceWhitelist, bindCallback::onSuccess, bindCallback::onFail);
    }

    @Override
    public void setDebug(boolean log) {
        debugLogging = log;
        // Logger is switched globally, not just for this instance.
        Logger.setEnabled(log);
    }

    @Override
    public boolean isDebugEnabled() {
        return debugLogging;
    }

    /**
     * Comes from the config, separate from the logging flag set by setDebug.
     */
    @Override
    public boolean isDebugMode() {
        return config != null && config.isDebugMode();
    }

    @Override
    public boolean isPrivacyMode() {
        return config != null && config.isPrivacyMode();
    }

    @Override
    public boolean isEncryptEnabled() {
        return config != null && config.isEncryptEnabled();
    }

    @Override
    public void setLegacyMode(boolean disabled) {
        // A true argument disables sending: upload then saves its events to the LogStore.
        uploadDisabled = disabled;
    }

    @Override
    public boolean isUploadEnabled() {
        return !uploadDisabled;
    }

    @Override
    public void setStartupEnabled(boolean enable) {
        // Has an effect only when called before initializeCore.
        startupEnabled = enable;
    }

    @Nullable
    private DataCache getStore() {
        DataCache cache = dataCache;
        // Logs a warning and returns null before initialisation.
        Utils.warnIf(cache == null, "AppLog is not initialized, stored values are unavailable");
        return cache;
    }

    @Override
    public void setCustomValue(String key, Object value) {
        DataCache cache = getStore();
        if (cache != null) {
            cache.put(key, value);
        }
    }

    @Override
    public void setSwitchState(boolean state, String key) {
        setCustomValue(key, state);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getValueOrDefault(String key, T def) {
        DataCache cache = getStore();
        Object value = cache == null ? null : cache.get(key);
        return value == null ? def : (T) value;
    }

    @Override
    public <T> T getValueAs(String key, T def, Class<T> type) {
        Object value = getValueOrDefault(key, null);
        // Falls back to def both when the key is missing and when the value has another type; for
        // example, a stored Boolean read as String gives def.
        return type.isInstance(value) ? type.cast(value) : def;
    }

    @Override
    public void setBaseParams(JSONObject json) {
        baseParams = json;
    }

    @Override
    public void setIgnoredKeys(String[] keys) {
        ignoredKeys = new HashSet<>(Arrays.asList(keys));
    }

    @Override
    public void setSampleRate(int sampleRate) {
        // No range check: values of 100 or more keep every event, and 0 or less drop every event.
        this.sampleRate = sampleRate;
    }

    @Override
    public void setLaunchJson(JSONObject launchJson) {
        this.launchJson = launchJson;
    }

    private void track(String name, @Nullable JSONObject params) {
        if (Utils.warnIf(Utils.isEmpty(name), "Event name is empty, event dropped")) {
            return;
        }
        // Sampling comes first, so a dropped event skips merging and is only counted and reported
        // to event listeners with the reason sample_rate.
        if (ThreadLocalRandom.current().nextInt(100) >= sampleRate) {
            dataTracker.addDropped();
            for (EventListener listener : eventListeners) {
                listener.onAppEvent(name, "dropped", "sample_rate");
            }
            return;
        }
        // Base params, then provider params, then call params, each overwriting earlier keys; for
        // example, base {a:1,b:1}, provider {b:2} and call {a:3} give {a:3,b:2}. Ignored keys are
        // removed afterwards, whichever source set them.
        Map<String, Object> merged = new LinkedHashMap<>();
        putAll(merged, baseParams);
        ParamsProvider provider = paramsProvider;
        Map<String, String> provided = provider == null ? null : provider.getParams();
        if (provided != null) {
            merged.putAll(provided);
        }
        putAll(merged, params);
        merged.keySet().removeAll(ignoredKeys);
        JSONObject data = new JSONObject(merged);

        Map<String, Object> item = new LinkedHashMap<>();
        item.put("event", name);
        item.put("params", data);
        // Stamping may start a new session if the timeout has passed.
        long time = stamp(item);
        String userUniqueId = getUserUniqueId();
        if (userUniqueId != null) {
            item.put("user_unique_id", userUniqueId);
        }
        JSONObject event = new JSONObject(item);
        // The event is queued before the callbacks run, so a listener that flushes already sees
        // it.
        eventCache.add(event);
        dataTracker.addTracked();
        JsonCallback callback = jsonCallback;
        if (callback != null) {
            callback.onJson(event);
        }
        for (ActionListener listener : actionListeners) {
            listener.onActionEvent(name, data);
        }
        for (EventSink sink : eventSinks) {
            sink.sendEvent(time, name, data);
        }
        // In debug mode every event queues an immediate upload on the worker.
        if (isDebugMode()) {
            syncData();
        }
    }

    // Puts event_id, local_time_ms and session_id into the item; returns the time.
    private long stamp(Map<String, Object> item) {
        // The event id and time are set outside the lock; only the session check needs it.
        long now = System.currentTimeMillis();
        item.put("event_id", UUID.randomUUID().toString());
        item.put("local_time_ms", now);
        synchronized (this) {
            // Replaces the session when none exists or the last event is older than
            // sessionTimeout; for example, with 30000 ms, events at 0 and 31000 ms get different
            // session ids. resetSession locks again, which Java allows, but its callbacks then run
            // while this lock is held.
            if (session == null || now - lastEventTime > sessionTimeout) {
                resetSession();
            }
            lastEventTime = now;
            item.put("session_id", session.getSessionId());
        }
        return now;
    }

    @Nullable
    private static JSONObject toJson(@Nullable Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        Map<String, Object> params = new LinkedHashMap<>();
        for (String key : bundle.keySet()) {
            params.put(key, bundle.get(key));
        }
        return new JSONObject(params);
    }

    @Override
    public void trackEvent(String eventName, JSONObject requestParams) {
        track(eventName, requestParams);
    }

    @Override
    public void trackNamedEvent(String eventName, JSONObject requestParams) {
        track(eventName, requestParams);
    }

    @Override
    public void trackEventWithData(String evt, JSONObject json) {
        track(evt, json);
    }

    @Override
    public void trackJsonEvent(JSONObject event) {
        // A missing event name becomes an empty string, which track drops with a warning.
        track(event.optString("event"), event.optJSONObject("params"));
    }

    @Override
    public void trackBundleEvent(String eventName, Bundle data) {
        track(eventName, toJson(data));
    }

    @Override
    public void trackJsonWithDelay(String event, JSONObject data, int delayMillis) {
        // Sinks are told at once, while the event itself is tracked on the worker after the delay,
        // so sampling, stamping and the session check use the later moment.
        for (EventSink sink : eventSinks) {
            sink.sendEventDelayed(delayMillis, event, data);
        }
        worker.schedule(() -> track(event, data), delayMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public void trackWithDelay(String event, Bundle data, int delayMillis) {
        trackJsonWithDelay(event, toJson(data), delayMillis);
    }

    @Override
    public void sendCustomJson(JSONObject event) {
        Map<String, Object> item = new LinkedHashMap<>();
        putAll(item, event);
        long time = stamp(item);
        eventCache.add(new JSONObject(item));
        for (EventSink sink : eventSinks) {
            sink.sendEventId(time, (String) item.get("event_id"));
        }
    }

    @Override
    public void reportMetric(float startup, float hotStartup, String pageName) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("startup", startup);
        params.put("hot_startup", hotStartup);
        params.put("page", pageName);
        track("launch_metric", new JSONObject(params));
    }

    @Override
    public void resetSession() {
        SessionInfo old;
        SessionInfo current;
        synchronized (this) {
            old = session;
            lastEventTime = System.currentTimeMillis();
            current = new SessionInfo(UUID.randomUUID().toString(), lastEventTime);
            session = current;
        }
        SessionCallback callback = sessionCallback;
        if (callback != null && old != null) {
            callback.onSessionEnd(old);
        }
        if (callback != null) {
            callback.onSessionStart(current);
        }
        for (EventListener listener : eventListeners) {
            listener.onSessionData("session_id", current.getSessionId());
        }
    }

    @Override
    public void setSessionId(String sessionId) {
        // null starts a new session; otherwise only the id is replaced and the current start time
        // is kept, creating a session first if none exists.
        if (sessionId == null) {
            resetSession();
            return;
        }
        SessionInfo current = getSessionInfo();
        synchronized (this) {
            session = new SessionInfo(sessionId, current.getStartTime());
        }
    }

    @Override
    public synchronized SessionInfo getSessionInfo() {
        // Creates a session lazily, so callers never get null.
        if (session == null) {
            resetSession();
        }
        return session;
    }

    @Override
    public synchronized String getSessionKey() {
        return session == null ? "" : session.getSessionId();
    }

    @Override
    public synchronized boolean isSessionRunning() {
        // For example, a last event 20 s ago with a 30 s timeout gives true, while no session at
        // all gives false.
        return session != null && System.currentTimeMillis() - lastEventTime <= sessionTimeout;
    }

    @Override
    public void setSessionTimeout(Long sessionTimeout) {
        // null restores the 30000 ms default.
        this.sessionTimeout = sessionTimeout == null ? 30000 : sessionTimeout;
    }

    @Override
    public void addEventListener(EventListener eventListener) {
        eventListeners.add(eventListener);
    }

    @Override
    public void removeEventListener(EventListener listener) {
        eventListeners.remove(listener);
    }

    @Override
    public void addActionListener(ActionListener actionListener) {
        actionListeners.add(actionListener);
    }

    @Override
    public void removeActionListener(ActionListener actionListener) {
        actionListeners.remove(actionListener);
    }

    @Override
    public void addEventTracker(EventSink eventTracker) {
        eventSinks.add(eventTracker);
    }

    @Override
    public void removeEventTracker(EventSink tracker) {
        eventSinks.remove(tracker);
    }

    @Override
    public void addEventCallbacks(ActionListener callback, ReportCallback reportCallBack) {
        addActionListener(callback);
        reportCallbacks.add(reportCallBack);
    }

    @Override
    public void registerPageListener(ActionListener listener, ReportCallback callback) {
        addEventCallbacks(listener, callback);
    }

    @Override
    public void setJsonCallback(JsonCallback jsonCallback) {
        this.jsonCallback = jsonCallback;
    }

    @Override
    public JsonCallback getCallback() {
        return jsonCallback;
    }

    @Override
    public void setParamsProvider(ParamsProvider paramsProvider) {
        this.paramsProvider = paramsProvider;
    }

    @Override
    public ParamsProvider getParamsProvider() {
        return paramsProvider;
    }

    @Override
    public void setSessionCallback(SessionCallback callback) {
        sessionCallback = callback;
    }

    @Override
    public SessionCallback getSessionCallback() {
        return sessionCallback;
    }

    @Override
    public void setStatsListener(StatsListener listener) {
        statsListener = listener;
    }

    @Override
    public void setResultHandler(ResultCallback callback) {
        resultHandler = callback;
    }

    @Override
    public void setCompletionCallback(ResultCallback callback) {
        completionCallback = callback;
        // A callback set after start is called at once with the device id, so a late registration
        // still hears it.
        if (callback != null && started) {
            callback.onResult(new ResultPayload(getDeviceId()));
        }
    }

    @Override
    public void setTimerCallback(int times, TimerCallback timerCallback) {
        // Number of non-empty periodic upload rounds the timer callback is told about; see
        // uploadPeriodically.
        timerTimes = times;
        this.timerCallback = timerCallback;
    }

    @Override
    public void setConfigListener(ConfigListener listener) {
        configListener = listener;
    }

    @Override
    public ConfigListener getNetworkProvider() {
        // Returns the listener that http hands every request to when it is set.
        return configListener;
    }

    @Override
    public void processRequest(EventCache request) {
        // Uploads on the calling thread.
        upload(request);
    }

    // Returns the server's response, null when nothing went out.
    @Nullable
    private JSONObject upload(EventCache request) {
        LogStore store = logStore;
        // Returns before taking events when there is no store, so the given cache keeps them.
        if (Utils.warnIf(store == null, "AppLog is not initialized, events stay queued")) {
            return null;
        }
        // Events are taken from the given cache before sending; on failure or when uploading is
        // disabled they are saved to the LogStore, and the next takeQueued sends them again.
        JSONArray events = request.drain();
        int count = events.length();
        if (count == 0) {
            return null;
        }
        if (!isUploadEnabled()) {
            store.save(events);
            return null;
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("header", getUploadHeader());
        body.put("events", events);
        JSONObject json = new JSONObject(body);
        for (ReportCallback callback : reportCallbacks) {
            callback.onBegin(json);
        }
        String responseBody = null;
        JSONObject response = null;
        JSONObject error = null;
        try {
            // The body is {header, events}; success needs a status below 400 and a reply that
            // parses as a JSON object, otherwise the batch is saved back.
            responseBody = http(getReportUrl(), json.toString(), forceWhitelist);
            response = new JSONObject(responseBody);
            dataTracker.addUploaded(count);
        } catch (IOException | JSONException e) {
            error = new JSONObject(Collections.singletonMap("message", String.valueOf(e.getMessage())));
            store.save(events);
        }
        boolean success = response != null;
        for (ReportCallback callback : reportCallbacks) {
            if (success) {
                callback.onEnd(response);
            } else {
                callback.onError(error);
            }
        }
        for (EventListener listener : eventListeners) {
            try {
                // A JSONException from one listener's onUpload is logged, and that listener's
                // onReportResult and the remaining listeners still run.
                listener.onUpload(success, String.valueOf(count), "event_v3", String.valueOf(isDebugMode()), "false", "false", String.valueOf(isEncryptEnabled()));
            } catch (JSONException e) {
                Logger.w("EventListener.onUpload failed: " + e);
            }
            listener.onReportResult(success, response);
        }
        ResultCallback handler = resultHandler;
        if (handler != null) {
            // Gets the raw response text on success and null on failure.
            handler.onResult(new ResultPayload(success ? responseBody : null));
        }
        StatsListener stats = statsListener;
        if (stats != null) {
            stats.onStats(dataTracker);
        }
        return response;
    }

    /**
     * Saved logs come first and the in-memory queue second, so older saved events precede newer
     * ones; before initialisation this returns an empty cache and leaves eventCache untouched.
     */
    private EventCache takeQueued() {
        EventCache cache = new EventCache();
        LogStore store = logStore;
        if (store != null) {
            cache.addAll(store.takeAll());
            cache.addAll(eventCache.drain());
        }
        return cache;
    }

    @Override
    public void flush() {
        // Moves queued events to the LogStore without sending them; the next periodic or forced
        // upload sends them.
        LogStore store = logStore;
        if (!Utils.warnIf(store == null, "AppLog is not initialized, events stay queued")) {
            store.save(eventCache.drain());
        }
    }

    @Override
    public void flushNow() {
        // Runs the upload on the calling thread; syncData runs the same work on the worker.
        processRequest(takeQueued());
    }

    @Override
    public void syncData() {
        worker.execute(this::flushNow);
    }

    @Override
    public void setTimeInterval(long defaultSendInterval) {
        // A new interval reschedules at once when started; otherwise start uses it when it
        // schedules.
        interval = defaultSendInterval;
        if (started) {
            scheduleUpload();
        }
    }

    private synchronized void scheduleUpload() {
        // The old task is cancelled without interrupting an upload in progress, so only one
        // periodic schedule stays active.
        if (uploadTask != null) {
            uploadTask.cancel(false);
        }
        // The first run waits a full interval; for example, 60000 ms gives uploads about 60 s, 120
        // s and so on after start.
        uploadTask = worker.scheduleAtFixedRate(this::uploadPeriodically, interval, interval, TimeUnit.MILLISECONDS);
    }

    private void uploadPeriodically() {
        EventCache cache = takeQueued();
        // Empty rounds return before timing, so they do not count toward timerTimes.
        if (cache.size() == 0) {
            return;
        }
        long begin = SystemClock.elapsedRealtime();
        JSONObject response = upload(cache);
        TimerCallback callback = timerCallback;
        if (callback == null) {
            return;
        }
        // A null response covers both a failed send and disabled uploading, and both are reported
        // as a timeout.
        if (response == null) {
            callback.onTimeout();
        } else {
            callback.onDuration(SystemClock.elapsedRealtime() - begin);
        }
        // After timerTimes rounds the callback is cleared and gets onComplete with the last
        // response; for example, times 3 gives three onTimeout or onDuration calls and then
        // onComplete, and a value of 0 or less completes after the first round.
        if (--timerTimes <= 0) {
            timerCallback = null;
            callback.onComplete(response);
        }
    }

    @Override
    public void setHostWhitelist(List<String> whitelist, boolean forceGlobalWhitelist) {
        // A null whitelist means no host check.
        hostWhitelist = whitelist;
        forceWhitelist = forceGlobalWhitelist;
    }

    // POST of the JSON body, or GET when there is none.
    private String http(String url, @Nullable String body, boolean checkHost) throws IOException {
        List<String> whitelist = hostWhitelist;
        // The host must match a whitelist entry exactly, so a subdomain that is not listed is
        // rejected.
        if (checkHost && whitelist != null && !whitelist.contains(Uri.parse(url).getHost())) {
            throw new IOException("Host is not in the whitelist: " + url);
        }
        ConfigListener provider = configListener;
        // A config listener replaces the built-in HTTP client entirely and receives the URL and
        // the body, which is null for GET.
        if (provider != null) {
            return provider.onRequest(url, body);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any status of 400 or above becomes an IOException, which callers treat as failure.
        if (connection.getResponseCode() >= 400) {
            throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void call(String url, @Nullable String body, boolean checkHost, Consumer<JSONObject> onSuccess, Consumer<String> onError) {
        // Runs on the worker; exactly one of onSuccess and onError runs, then every event listener
        // gets either the reply or an object holding the error message.
        worker.execute(() -> {
            JSONObject result;
            boolean success;
            try {
                result = new JSONObject(http(url, body, checkHost));
                success = true;
                onSuccess.accept(result);
            } catch (IOException | JSONException e) {
                String message = String.valueOf(e.getMessage());
                result = new JSONObject(Collections.singletonMap("message", message));
                success = false;
                onError.accept(message);
            }
            for (EventListener listener : eventListeners) {
                listener.onJsonResult(success, result);
            }
        });
    }

    @Override
    public void requestWithCallback(JSONObject json, RequestCallback callback) {
        // Always checks the host whitelist, unlike bindIdentity, which follows forceWhitelist.
        call(getServerUrl() + "/request", json.toString(), true, callback::onSuccess, callback::onError);
    }

    @Override
    public void requestWithJsonParams(JSONObject json, RequestCallback callback) {
        Uri.Builder builder = Uri.parse(getServerUrl() + "/request").buildUpon();
        // Each JSON key becomes a query parameter through optString, and the null body makes the
        // call a GET.
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            builder.appendQueryParameter(key, json.optString(key));
        }
        call(builder.toString(), null, true, callback::onSuccess, callback::onError);
    }

    @Override
    public void registerView(View view) {
        trackedViews.add(view);
        // Replaces any accessibility delegate the view had; calling super first keeps normal
        // accessibility handling before the click is tracked.
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void sendAccessibilityEvent(View host, int eventType) {
                super.sendAccessibilityEvent(host, eventType);
                if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                    trackViewClick(host);
                }
            }
        });
    }

    @Override
    public boolean isViewTracked(View view) {
        return trackedViews.contains(view);
    }

    @Override
    public void setAutoTrackEnabled(boolean autoTrack) {
        this.autoTrack = autoTrack;
    }

    private String getViewEventName(View view) {
        String name = viewEventNames.get(view);
        // Defaults to view_click unless setViewEventName set a name.
        return name == null ? "view_click" : name;
    }

    @Override
    public void trackViewClick(View view) {
        // Only automatic clicks honour autoTrack; trackViewEvent and trackViewElement always
        // track.
        if (autoTrack) {
            track(getViewEventName(view), getViewProperties(view));
        }
    }

    @Override
    public void trackViewEvent(View view, JSONObject params) {
        // View properties go in first, so params override properties of the same name; the event
        // name still follows setViewEventName.
        Map<String, Object> merged = new LinkedHashMap<>();
        putAll(merged, getViewProperties(view));
        putAll(merged, params);
        track(getViewEventName(view), new JSONObject(merged));
    }

    @Override
    public void trackViewElement(View view, String eventName) {
        track(eventName, getViewProperties(view));
    }

    @Override
    public void setViewTag(View view, String tag) {
        viewTags.put(view, tag);
    }

    @Override
    public void setViewEventName(View view, String eventName) {
        viewEventNames.put(view, eventName);
    }

    @Override
    public void setViewData(View view, JSONObject extraData) {
        viewData.put(view, extraData);
    }

    @Override
    public JSONObject getViewProperties(View view) {
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("element_type", view.getClass().getSimpleName());
        properties.put("element_id", view.getId());
        if (view instanceof TextView) {
            properties.put("text", String.valueOf(((TextView) view).getText()));
        }
        Context viewContext = view.getContext();
        // Unwraps context wrappers until an Activity is found, so views created with a wrapped
        // context still report their page.
        while (viewContext instanceof ContextWrapper && !(viewContext instanceof Activity)) {
            viewContext = ((ContextWrapper) viewContext).getBaseContext();
        }
        if (viewContext instanceof Activity) {
            properties.put("page", getPageName(viewContext));
        }
        String tag = viewTags.get(view);
        if (tag != null) {
            properties.put("tag", tag);
        }
        // Data set through setViewData is merged last and can override element_type, text, page
        // and tag.
        putAll(properties, viewData.get(view));
        return new JSONObject(properties);
    }

    @Override
    public void bindDialog(Dialog dialog, String tag) {
        setTagged(dialog, tag);
        // Each show is reported as a page_view with zero duration at show time, replacing any show
        // listener set earlier.
        dialog.setOnShowListener(shown -> trackPage(dialog, System.currentTimeMillis(), 0, null));
    }

    @Override
    public void setTagged(Object obj, String tag) {
        taggedNames.put(obj, tag);
    }

    private String getPageName(Object page) {
        String name = taggedNames.get(page);
        // Falls back to the fully qualified class name.
        return name == null ? page.getClass().getName() : name;
    }

    /**
     * Params override page, start_time, duration and activity_flag; action listeners get
     * onPageEvent even when sampling drops the page_view.
     */
    private void trackPage(Object page, long start, long duration, @Nullable JSONObject params) {
        String name = getPageName(page);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("page", name);
        data.put("start_time", start);
        data.put("duration", duration);
        Integer flag = activityFlags.get(page);
        if (flag != null) {
            data.put("activity_flag", flag);
        }
        putAll(data, params);
        track("page_view", new JSONObject(data));
        for (ActionListener listener : actionListeners) {
            listener.onPageEvent("page", "page_view", name, start, duration, params == null ? null : params.toString());
        }
    }

    @Override
    public void trackObjectEvent(Object o, JSONObject json) {
        trackPage(o, System.currentTimeMillis(), 0, json);
    }

    @Override
    public void trackActivityWithJson(Activity activity, JSONObject json) {
        trackPage(activity, System.currentTimeMillis(), 0, json);
    }

    @Override
    public void setActivityFlag(Activity activity, int flag) {
        activityFlags.put(activity, flag);
    }

    @Override
    public void enableActivity(Activity activity) {
        resumeTimes.put(activity, System.currentTimeMillis());
    }

    @Override
    public boolean isActivityIgnored(Class<?> activity) {
        // For example, includedActivities {A} makes B ignored, and a class in ignoredActivities
        // stays ignored even if it is also included.
        return ignoredActivities.contains(activity) || (!includedActivities.isEmpty() && !includedActivities.contains(activity));
    }

    @Override
    public void addIgnoredActivities(Class<?>... activity) {
        Collections.addAll(ignoredActivities, activity);
    }

    @Override
    public void addIncludedActivities(Class<?>... includedActivity) {
        Collections.addAll(includedActivities, includedActivity);
    }

    @Override
    public Service getServiceByName(String serviceName) {
        // Only the event cache can be found by name; any other name gives null.
        return eventCache.getName().equals(serviceName) ? eventCache : null;
    }

    @Override
    public void routeUri(Uri uri) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, JSONException {
        // The URI host names the service, the last path segment names a public method taking one
        // JSONObject, and the params query parameter is parsed as its argument; reflection and
        // parse exceptions go to the caller.
        Service service = getServiceByName(uri.getHost());
        if (Utils.warnIf(service == null, "Unknown service: " + uri.getHost())) {
            return;
        }
        service.getClass().getMethod(uri.getLastPathSegment(), JSONObject.class)
                .invoke(service, new JSONObject(uri.getQueryParameter("params")));
    }
}
