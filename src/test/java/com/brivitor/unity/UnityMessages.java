/*
 * Reads back the messages the game was sent by filtering Robolectric's captured log on the Unity
 * tag, where UnityPlayer.UnitySendMessage writes one line per message.
 */
package com.brivitor.unity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/** What the game received, read from the Unity stand-in's log of UnitySendMessage. */
final class UnityMessages {
    private UnityMessages() {}

    /** The arguments sent to PlatformServices.method, oldest first. */
    static List<String> sent(String method) {
        String prefix = "UnitySendMessage(PlatformServices, " + method + ", ";
        List<String> arguments = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith(prefix)) {
                // Drops the prefix and the closing parenthesis: for method M, the entry
                // "UnitySendMessage(PlatformServices, M, 42)" yields "42".
                arguments.add(item.msg.substring(prefix.length(), item.msg.length() - 1));
            }
        }
        return arguments;
    }

    static boolean none() {
        return ShadowLog.getLogsForTag("Unity").isEmpty();
    }
}
