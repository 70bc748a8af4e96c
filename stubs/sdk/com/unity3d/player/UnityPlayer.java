// Stand-in for the Unity player (UnityPlayer from the Unity Android runtime), used because that SDK is
// not available here. It holds the game's current activity and logs each message sent to the game.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    /** The game's activity; a run sets it directly. */
    public static Activity currentActivity;

    /** Logs what the game would receive, tag "Unity". */
    public static void UnitySendMessage(String object, String method, String message) {
        // Only logs, whereas Unity delivers the message to the named GameObject.
        Log.i("Unity", object + "." + method + "(" + message + ")");
    }
}
