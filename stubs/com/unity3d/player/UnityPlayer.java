// Stand-in for the Unity engine's UnityPlayer: the engine is not rebuilt here. It holds the
// current activity and logs each message meant for the game's scripts.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String argument) {
        Log.i("Unity", "UnitySendMessage(" + gameObject + ", " + method + ", " + argument + ")");
    }
}
