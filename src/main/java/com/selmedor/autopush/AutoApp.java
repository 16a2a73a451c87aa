package com.selmedor.autopush;

import android.app.Application;
import android.content.Context;
import android.os.Message;

import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The Application. It holds the app context for code without one, the analytics trackers, and the
 * window message that BaseActivity.onCreateWindow hands on to a new SubActivity.
 */
public class AutoApp extends Application {
    public static Context appContext;
    public static AutoApp instance;

    public enum TrackerName {
        APP_TRACKER
    }

    private final HashMap<TrackerName, Tracker> trackers = new HashMap<>();
    private Message windowMessage;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = getApplicationContext();
    }

    public synchronized Tracker getTracker(TrackerName name) {
        if (!trackers.containsKey(name)) {
            trackers.put(name, new Tracker(this));
        }
        return trackers.get(name);
    }

    public void setWindowMessage(Message message) {
        windowMessage = message;
    }

    public Message getNewWindowMessage() {
        return windowMessage;
    }
}
