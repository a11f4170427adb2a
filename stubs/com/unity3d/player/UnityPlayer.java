// Stand-in for Unity's player class, not Unity itself: it holds only what the plug-ins call.
// UnitySendMessage logs each message under the tag "Unity" so that a run can read it.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	/**
	 * Unlike Unity's, nothing reaches any game object.
	 */
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
	}
}
