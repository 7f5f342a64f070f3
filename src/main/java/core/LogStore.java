/*
 * Keeps events across restarts as lines of JSON in a file in the app's files directory: save
 * appends, and takeAll reads every line back and then deletes the file. Every method locks the
 * instance, so no save can land between a read and its delete.
 */
package core;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger;

/**
 * Events waiting for upload, one JSON object per line of the file {@code <app name>.log}.
 */
public class LogStore {
    private final File file;

    public LogStore(Context context, String appName) {
        file = new File(context.getFilesDir(), appName + ".log");
    }

    public synchronized void save(JSONArray events) {
        // true opens the file for append, which keeps earlier batches.
        try (FileWriter out = new FileWriter(file, true)) {
            for (int i = 0; i < events.length(); i++) {
                out.write(events.opt(i) + "\n");
            }
        } catch (IOException e) {
            Logger.w("Cannot save events: " + e);
        }
    }

    /** Reads all saved events and deletes them. */
    public synchronized JSONArray takeAll() {
        JSONArray events = new JSONArray();
        if (!file.exists()) {
            return events;
        }
        try {
            for (String line : Files.readAllLines(file.toPath())) {
                events.put(new JSONObject(line));
            }
        } catch (IOException | JSONException e) {
            Logger.w("Cannot read saved events: " + e);
        }
        clear();
        return events;
    }

    public synchronized void clear() {
        file.delete();
    }
}
