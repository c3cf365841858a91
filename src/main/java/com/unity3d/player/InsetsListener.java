/*
 * Hands window inset changes to a native callback, keeping the Unity player it was built with.
 */
package com.unity3d.player;

import android.view.View;
import android.view.WindowInsets;

import apkvision.apkvision_2;

final class InsetsListener implements View.OnApplyWindowInsetsListener {
    final UnityPlayerForActivityOrService service;

    // Binds this class's native methods.
    static {
        // Runs once at class load, so the callback is bound before any instance can receive
        // insets.
        apkvision_2.register(124, InsetsListener.class);
    }

    InsetsListener(UnityPlayerForActivityOrService unityPlayer) {
        this.service = unityPlayer;
    }

    /**
     * The native code supplies the returned insets.
     */
    @Override
    public final native WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets);
}
