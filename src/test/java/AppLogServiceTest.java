/*
 * Robolectric tests that drive AppLogService end to end: start-up, headers and stored values,
 * identity, event queueing and parameter rules, sessions, uploads to a local HTTP server, timed
 * requests, and view, dialog and page tracking. Recorder is the single observer for all of them.
 * It implements every callback interface through a dynamic proxy and logs each call as a string,
 * so tests can assert on the whole list or poll it with await for work finished on other threads.
 * Most tests build a fresh instance with newService and read their results from
 * getEventCache().drain().
 */
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.*;
import android.widget.Button;

import com.bytedance.applog.oneid.IDBindCallback;

import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

import applog.api.*;
import applog.api.EventListener;
import callback.SessionCallback;
import core.AppLogServiceImpl;
import request.RequestCallback;
import session.SessionInfo;

/**
 * Robolectric keeps AppLog's own instance for the whole run: only facadeStartsOnce uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLogServiceTest {
    /** Every observer at once: writes down each call as "method:arguments", less longs. */
    static class Recorder implements InvocationHandler {
        /**
         * CopyOnWriteArrayList lets callbacks append from other threads while the test thread
         * streams or prints the list.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        /**
         * One proxy serves all ten interfaces, so the same object can be passed to any setter, and
         * every call lands in invoke below.
         */
        private final Object observer = Proxy.newProxyInstance(Recorder.class.getClassLoader(), new Class<?>[]{EventSink.class,
                ActionListener.class, JsonCallback.class, EventListener.class, ReportCallback.class, SessionCallback.class,
                RequestCallback.class, IDBindCallback.class, TimerCallback.class, InitListener.class}, this);

        /**
         * The unchecked cast lets the target type at the call site pick the interface, as in
         * addEventTracker(recorder.get()).
         */
        @SuppressWarnings("unchecked")
        <T> T get() {
            return (T) observer;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
            // Object methods are not recorded. equals compares proxy identity, and hashCode or
            // toString run on the Recorder itself, so the service can hold and compare the proxy
            // without adding entries.
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0] : method.invoke(this, args);
            }
            StringBuilder call = new StringBuilder(method.getName()).append(':');
            for (Object arg : args == null ? new Object[0] : args) {
                // Long arguments are skipped, so records don't depend on their values. A
                // SessionInfo is written as its id, and a null argument as the text null.
                if (!(arg instanceof Long)) {
                    call.append(arg instanceof SessionInfo ? ((SessionInfo) arg).getSessionId() : arg).append(',');
                }
            }
            // Cutting the last character drops the trailing comma, or the colon when there were no
            // arguments, so a call without arguments is recorded as plain onInitComplete.
            calls.add(call.substring(0, call.length() - 1));
            return null;
        }

        String await(String prefix) throws InterruptedException {
            // Polls every 10 ms, up to 500 times (about five seconds), and returns the first call
            // that starts with the prefix. On timeout the error lists every call seen.
            for (int i = 0; i < 500; i++, Thread.sleep(10)) {
                Optional<String> call = calls.stream().filter(c -> c.startsWith(prefix)).findFirst();
                if (call.isPresent()) {
                    return call.get();
                }
            }
            throw new AssertionError(prefix + " not in " + calls);
        }
    }

    /**
     * A fresh Recorder per test, since JUnit makes a new test instance for each test method.
     */
    private final Recorder recorder = new Recorder();

    private static AppLogService newService(String serverUrl, Activity resumed) {
        AppLogService service = AppLog.createInstance();
        AppConfig config = new AppConfig("app1", "store");
        // Every instance made here uses the app name test, and identityIsKeptPerAppUntilCleared
        // expects two such instances to share a device id.
        config.setAppName("test");
        config.setServerUrl(serverUrl);
        service.initializeWithActivity(RuntimeEnvironment.getApplication(), config, resumed);
        // Draining throws away whatever start-up queued, so each test counts only its own events.
        service.getEventCache().drain();
        return service;
    }

    @Test
    public void facadeStartsOnce() throws Exception {
        AppLog.initDefault(RuntimeEnvironment.getApplication(), new AppConfig("app1", "store"));
        // The second initDefault, with app other, must change nothing: the header checked below
        // still shows app1 and store.
        AppLog.initDefault(RuntimeEnvironment.getApplication(), new AppConfig("other", "other"));
        assertTrue(AppLog.isInitialized() && AppLog.isReady());
        AppLog.setHeader("h", "1");
        // TreeMap sorts the keys so the map prints in a fixed order. app_name reads applog_stats
        // and app_version is empty.
        assertEquals("{app_id=app1, app_name=applog_stats, app_version=, channel=store, h=1}", new TreeMap<>(AppLog.getHeaderParams()).toString());
        // Parsing and reprinting shows the device id is a UUID in canonical form.
        assertEquals(UUID.fromString(AppLog.getDeviceId()).toString(), AppLog.getDeviceId());
        AppLog.routeUri(Uri.parse("applog://event_cache/add?params={\"event\":\"push_open\"}"));
        // The URI's host names the service and its params query becomes the event. This queue was
        // never drained, so only its tail is checked.
        assertTrue(AppLog.getService().getEventCache().drain().toString().endsWith(",{\"event\":\"push_open\"}]"));
    }

    @Test
    public void startUpHeadersAndValues() throws Exception {
        AppLogService service = AppLog.createInstance();
        // Before any initialization trackEvent still queues, and flushNow leaves the one event in
        // place, as the drain of length 1 shows.
        service.trackEvent("a", null);
        service.flushNow();
        assertEquals(1, service.getEventCache().drain().length());
        service.setCustomValue("n", 1);
        service.setHeader("user", "u1");
        service.setHeader("", "ignored");
        // The empty header name was ignored: resolveString appends only user=u1 to the prefix h:,
        // giving h:?user=u1.
        assertEquals("h:?user=u1", service.resolveString(RuntimeEnvironment.getApplication(), "h:", false, recorder.get()));
        service.initWithConfig(RuntimeEnvironment.getApplication(), Collections.singletonMap("app_id", "a2"), false, recorder.get());
        // The Recorder went to both resolveString and initWithConfig, and by now holds two
        // onInitComplete calls without arguments.
        assertEquals("[onInitComplete, onInitComplete]", recorder.calls.toString());
        assertTrue(service.isReady());
        service.setHeaderProvider(listener -> new HashMap<>(Collections.singletonMap("p", "2")));
        service.setUserConfig(new UserConfig("u1", "vip"));
        // The headers combine the init map's app_id a2, the header user, the provider's p and the
        // user type from UserConfig, with no channel.
        assertEquals("{app_id=a2, app_version=, p=2, user=u1, user_type=vip}", new TreeMap<>(service.getHeaderParams()).toString());

        // n was set to 1 before initialization, yet the default def comes back.
        assertEquals("def", service.getValueOrDefault("n", "def"));
        service.setCustomValue("n", 5);
        // With n at 5, asking for an Integer gives 5 and asking for a String falls back to def, so
        // the sum reads 5def and no type conversion takes place.
        assertEquals("5def", service.getValueAs("n", 0, Integer.class) + service.getValueAs("n", "def", String.class));
        // A URI naming an unknown service must not throw.
        service.routeUri(Uri.parse("applog://nothing/add?params={}"));
        // createService gives null for an unknown class and a new instance for a real one.
        assertNull(AppLogFactory.createService("no.such.Service"));
        assertTrue(AppLogFactory.createService(AppLogServiceImpl.class.getName()) instanceof AppLogServiceImpl);
    }

    @Test
    public void identityIsKeptPerAppUntilCleared() throws Exception {
        AppLogService service = newService("", null);
        service.setUserIdentifier("u1");
        String deviceId = service.getDeviceId();
        // A second instance with the same app name reports the same device_id, and the first keeps
        // u1 as its unique user id.
        assertEquals(deviceId + "u1", newService("", null).getDeviceInfo().getString("device_id") + service.getUserUniqueId());
        // clearData keeps the previous device id as the old one, forgets the user id and issues a
        // new device id.
        service.clearData();
        assertEquals(deviceId, service.getOldDeviceId());
        assertNull(service.getUserUniqueId());
        assertNotEquals(deviceId, service.getDeviceId());
    }

    @Test
    public void eventsAreQueuedInOrderAndObserved() throws Exception {
        AppLogService service = newService("", null);
        service.addEventTracker(recorder.get());
        service.addActionListener(recorder.get());
        service.setJsonCallback(recorder.get());
        Bundle bundle = new Bundle();
        bundle.putInt("y", 2);
        service.trackEvent("a", new JSONObject("{\"x\":1}"));
        service.trackBundleEvent("b", bundle);
        service.trackJsonWithDelay("c", null, 50);
        // c is delayed by 50, so the test waits for its sendEvent before draining. The queue then
        // holds a, b and c in call order.
        recorder.await("sendEvent:c");
        JSONArray events = service.getEventCache().drain();
        for (int i = 0; i < 3; i++) {
            JSONObject event = events.getJSONObject(i);
            String name = event.getString("event");
            // For i = 1 the char b plus the session key must equal the name plus session_id, so
            // each event carries the current session.
            assertEquals("abc".charAt(i) + service.getSessionKey(), name + event.getString("session_id"));
            // Each event reached the JSON callback whole, and reached the action listener and the
            // event tracker with its name and params.
            assertTrue(recorder.calls.containsAll(Arrays.asList("onJson:" + event,
                    "onActionEvent:" + name + "," + event.get("params"), "sendEvent:" + name + "," + event.get("params"))));
        }
        // The Bundle's int y comes out as the params {"y":2}.
        assertEquals("{\"y\":2}", events.getJSONObject(1).getString("params"));
    }

    @Test
    public void paramsMergeAndDropRules() throws Exception {
        AppLogService service = newService("", null);
        service.addEventListener(recorder.get());
        service.setBaseParams(new JSONObject("{\"a\":\"base\",\"b\":\"base\",\"c\":\"base\",\"secret\":1}"));
        service.setParamsProvider(() -> Collections.singletonMap("b", "provider"));
        service.setIgnoredKeys(new String[]{"secret"});
        // e's params resolve as given over provider over base, and the ignored key secret is
        // removed: a base, b provider, c given.
        service.trackEvent("e", new JSONObject("{\"c\":\"given\"}"));
        service.trackEvent("", null);
        service.setSampleRate(0);
        // A nameless event is tried, and then f once the sample rate is 0. The drop counter ends
        // at 2.
        service.trackEvent("f", null);
        // After removal the listener hears nothing of g, so its only call is the sample_rate drop
        // of f.
        service.removeEventListener(recorder.get());
        service.trackEvent("g", null);
        assertEquals("[{\"event\":\"e\",\"params\":{\"a\":\"base\",\"b\":\"provider\",\"c\":\"given\"}",
                service.getEventCache().drain().toString().split(",\"event_id")[0]);
        assertEquals(2, service.getDataTracker().getDropped());
        assertEquals("[onAppEvent:f,dropped,sample_rate]", recorder.calls.toString());
    }

    @Test
    public void sessionTimeoutBeginsANewSession() throws Exception {
        AppLogService service = newService("", null);
        service.setSessionCallback(recorder.get());
        String first = service.getSessionKey();
        service.setSessionTimeout(20L);
        Thread.sleep(50);
        // The 50 ms pause outlasts the timeout of 20, so this event ends the first session and
        // starts one under a new key. The Recorder prints each SessionInfo as its id.
        service.trackEvent("b", null);
        assertEquals("[onSessionEnd:" + first + ", onSessionStart:" + service.getSessionKey() + "]", recorder.calls.toString());
    }

    @Test
    public void uploadsReachTheServerAndFailedOnesAreKept() throws Exception {
        ReportServer server = new ReportServer(0);
        // This port is kept so a second server can be started on the same address once the first
        // is stopped.
        int port = server.server.getAddress().getPort();
        AppLogService service = newService("http://127.0.0.1:" + port, null);
        service.addEventListener(recorder.get());
        // The first observer is a separate Recorder whose calls are not checked.
        service.registerPageListener(new Recorder().get(), recorder.get());
        service.setResultHandler(result -> recorder.calls.add("result:" + result.value));
        service.setUserIdentifier("u1");
        service.trackEvent("a", null);
        service.trackEvent("b", null);
        service.flushNow();
        // bodies holds what the server received. The first is the two-event batch, whose header
        // must carry app1, the device id and the user id set above.
        JSONObject batch = new JSONObject(server.bodies.get(0));
        JSONObject header = batch.getJSONObject("header");
        assertEquals("app1" + service.getDeviceId() + "u1", header.get("app_id") + header.getString("device_id") + header.get("user_unique_id"));
        assertEquals(2, service.getDataTracker().getUploaded());
        String response = "{\"message\":\"success\",\"batch\":1}";
        // Expected order: onBegin with the sent batch, onEnd with the raw response, onUpload
        // reporting true and 2 events of event_v3, then onReportResult and the result handler with
        // that response.
        assertEquals("[onBegin:" + batch + ", onEnd:" + response + ", onUpload:true,2,event_v3,false,false,false,false, onReportResult:true,"
                + response + ", result:" + response + "]", recorder.calls.toString());

        server.server.stop(0);
        recorder.calls.clear();
        service.trackEvent("c", null);
        service.flushNow();
        // With the server stopped the upload of c fails. After the first two calls, onUpload
        // reports false for 1 event and both result callbacks get null.
        assertEquals("[onUpload:false,1,event_v3,false,false,false,false, onReportResult:false,null, result:null]", recorder.calls.subList(2, 5).toString());
        server = new ReportServer(port);
        service.setLegacyMode(true);
        service.flushNow();
        // In legacy mode flushNow sends nothing to the restarted server.
        assertTrue(server.bodies.isEmpty());
        service.setLegacyMode(false);
        service.getConfig().setDebugMode(true);
        service.trackEvent("d", null);
        // With debug mode on, tracking d uploads without flushNow. The batch has 2 events, so c,
        // kept after its failure, is sent again with d, as the body check confirms.
        recorder.await("onUpload:true,2,event_v3,true");
        assertTrue(server.bodies.get(0).contains("\"event\":\"c\""));
        server.server.stop(0);
    }

    @Test
    public void periodicUploadsAndRequestsAnswerTheirCallbacks() throws Exception {
        ReportServer server = new ReportServer(0);
        AppLogService service = newService("http://127.0.0.1:" + server.server.getAddress().getPort(), null);
        service.setTimerCallback(1, recorder.get());
        service.setTimeInterval(50);
        service.trackEvent("a", null);
        // With an interval of 50 and timer callback 1, the queued event uploads without flushNow
        // and the callback receives the server's reply.
        recorder.await("onComplete:{\"message\":\"success\",\"batch\":1}");
        service.requestWithCallback(new JSONObject("{\"q\":1}"), recorder.get());
        // The expected reply mirrors the request: requestWithCallback sends a POST with the JSON
        // as its body and no query.
        recorder.await("onSuccess:{\"method\":\"POST\",\"query\":null,\"body\":{\"q\":1}}");
        service.requestWithJsonParams(new JSONObject("{\"q\":1}"), recorder.get());
        // requestWithJsonParams sends the same JSON as a GET with the query string q=1.
        recorder.await("onSuccess:{\"method\":\"GET\",\"query\":\"q=1\"");
        service.bindIdentity(Collections.singletonMap("email", "e"), recorder.get());
        // The bind reply must report success and echo email e under identity.
        assertTrue(recorder.await("onSuccess:{\"message\":\"success\",\"bound\"").contains("\"identity\":{\"email\":\"e\"}"));

        service.setHostWhitelist(Collections.singletonList("example.com"), true);
        service.requestWithCallback(new JSONObject(), recorder.get());
        recorder.await("onError:Host is not in the whitelist");
        service.setConfigListener((url, body) -> "{\"via\":\"" + url + "\"}");
        service.setHostWhitelist(null, false);
        service.requestWithCallback(new JSONObject(), recorder.get());
        // With a ConfigListener set and the whitelist cleared, the request goes through the
        // listener: the reply is the lambda's via field holding the http URL.
        recorder.await("onSuccess:{\"via\":\"http:");
        server.server.stop(0);
    }

    @Test
    public void clicksDialogsAndPagesAreTracked() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        // setup() brings the activity to resumed, and it is passed to the service as the current
        // one.
        AppLogService service = newService("", controller.get());
        service.addActionListener(recorder.get());
        Button button = new Button(controller.get());
        button.setText("Buy");
        service.registerView(button);
        button.performClick();
        // Two clicks must give two view_click events.
        button.performClick();
        controller.pause();
        Dialog dialog = new Dialog(controller.get());
        service.bindDialog(dialog, "promo");
        dialog.show();
        // Idling the main looper runs everything posted to the main thread, so its events are
        // queued before the drain.
        shadowOf(Looper.getMainLooper()).idle();

        String events = service.getEventCache().drain().toString();
        // Counts by splitting: two matches cut the string into three parts, and length minus 1
        // gives 2. Each click records the type Button, id -1, text Buy and the activity page.
        assertEquals(2, events.split("\"event\":\"view_click\",\"params\":\\{\"element_type\":\"Button\",\"element_id\":-1,\"text\":\"Buy\",\"page\":\"android.app.Activity\"}").length - 1);
        // Pausing the activity yields its page_view with a start time, and the bound dialog
        // appears as page promo.
        assertTrue(events.contains("\"page_view\",\"params\":{\"page\":\"android.app.Activity\",\"start_time\""));
        assertTrue(events.contains("\"page_view\",\"params\":{\"page\":\"promo\""));
        // The action listener sees the activity's page view, with null as its last argument.
        assertTrue(recorder.calls.contains("onPageEvent:page,page_view,android.app.Activity,null"));
    }

    @Test
    public void ignoredActivitiesAndAutoTrackOffGiveNoEvents() {
        AppLogService service = newService("", null);
        service.addIncludedActivities(Dialog.class);
        service.addIgnoredActivities(Dialog.class);
        // Dialog is both included and ignored and the check below finds it ignored. A plain
        // Activity going through setup and pause leaves this service's queue empty.
        Robolectric.buildActivity(Activity.class).setup().pause();
        AppLogService off = newService("", null);
        off.setAutoTrackEnabled(false);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Button button = new Button(controller.get());
        off.registerView(button);
        button.performClick();
        off.setTagged(controller.get(), "Home");
        // With auto-track off, the registered button's click records nothing. The explicit
        // trackViewEvent does record and takes the page name Home from setTagged.
        off.trackViewEvent(button, null);
        controller.pause();
        assertTrue(service.isActivityIgnored(Dialog.class));
        assertEquals(0, service.getEventCache().size());
        assertEquals("Home", off.getEventCache().drain().optJSONObject(0).optJSONObject("params").optString("page"));
    }
}
