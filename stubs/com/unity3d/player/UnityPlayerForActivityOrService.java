// Stand-in for the Unity engine's player view: it only makes its activity the current one.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerForActivityOrService {
    private final Activity activity;

    public UnityPlayerForActivityOrService(Activity activity) {
        this.activity = activity;
        UnityPlayer.currentActivity = activity;
    }

    public void destroy() {
        if (UnityPlayer.currentActivity == activity) {
            UnityPlayer.currentActivity = null;
        }
    }
}
