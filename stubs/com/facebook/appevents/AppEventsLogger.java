// Stand-in for Facebook App Events, whose real client sends to a server that runs here cannot
// reach: each event and its parameters go to the log.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String name) {
        Log.i("AppEventsLogger", name);
    }

    public void logEvent(String name, Bundle params) {
        Log.i("AppEventsLogger", name + " " + params);
    }
}
