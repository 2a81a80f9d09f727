// Stand-in for the Unity engine's UnityPlayer, which the Unity game ships; Unity is not rebuilt
// here. UnitySendMessage logs what the named Unity object would receive (tag "Unity").
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + " " + methodName + " " + message);
    }
}
