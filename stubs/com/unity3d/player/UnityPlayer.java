// Stand-in for the Unity engine's player view. The engine is not rebuilt here: this view draws
// nothing, logs each call that reaches it, and logs the messages sent to the game's objects.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    private static final String TAG = "UnityPlayer";

    /** The activity that hosts the player; the game's scripts call its methods through it. */
    public static Activity currentActivity;

    private final Bundle settings = new Bundle();

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
    }

    /** Writes what the game object would receive to the log, as object.method("value"). */
    public static void UnitySendMessage(String gameObject, String method, String value) {
        Log.i("UnitySendMessage", gameObject + "." + method + "(\"" + value + "\")");
    }

    public Bundle getSettings() {
        return settings;
    }

    public void pause() {
        Log.d(TAG, "pause");
    }

    public void resume() {
        Log.d(TAG, "resume");
    }

    public void quit() {
        Log.d(TAG, "quit");
    }

    public void lowMemory() {
        Log.d(TAG, "lowMemory");
    }

    public void configurationChanged(Configuration newConfig) {
        Log.d(TAG, "configurationChanged " + newConfig.orientation);
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.d(TAG, "windowFocusChanged " + hasFocus);
    }

    public boolean injectEvent(InputEvent event) {
        Log.d(TAG, "injectEvent " + event.getClass().getSimpleName());
        return true;
    }
}
