// Stand-in for the Unity engine's player, which the game provides on a device. It holds only what
// the plug-in uses: the current activity, and UnitySendMessage, which prints what the game would
// receive.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		// Unlike Unity, which delivers the message to the named GameObject's method, nothing
		// reaches a game here; DeviceUtilsTest matches this exact printed format.
		System.out.println("UnitySendMessage " + gameObject + " " + methodName + " " + message);
	}
}
