/*
 * Stand-in for Unity's player class (com.unity3d.player.UnityPlayer), not Unity itself: it holds
 * the current activity and, in place of the engine's scripts, prints each message that the plugin
 * sends and keeps it so the host can read what was sent.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    public static Activity currentActivity;

    /** Every message sent so far, each as "gameObject method message". */
    public static final List<String> messages = new ArrayList<String>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + " " + method + " " + message;
        synchronized (messages) {
            messages.add(line);
        }
        System.out.println("UnitySendMessage: " + line);
    }
}
