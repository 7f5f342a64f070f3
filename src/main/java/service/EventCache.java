/*
 * Holds events in memory until they are drained. Every method locks the instance, so adds from
 * several threads never interleave with one another or with a drain.
 */
package service;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The in-memory queue of events waiting for upload.
 */
public class EventCache implements Service {
    private JSONArray events = new JSONArray();

    @NonNull
    @Override
    public String getName() {
        return "event_cache";
    }

    public synchronized void add(JSONObject event) {
        events.put(event);
    }

    public synchronized void addAll(JSONArray more) {
        for (int i = 0; i < more.length(); i++) {
            events.put(more.opt(i));
        }
    }

    /** Returns all queued events and empties the queue. */
    public synchronized JSONArray drain() {
        // The caller gets the old array and the queue starts a new one, so later adds never reach
        // what was returned.
        JSONArray all = events;
        events = new JSONArray();
        return all;
    }

    public synchronized int size() {
        return events.length();
    }
}
