/*
 * Drives DeviceUtils the way the game would from a Robolectric-built activity, printing each
 * result instead of asserting it. It publishes the activity through UnityPlayer.currentActivity
 * and posts a sticky battery broadcast before any call, so the calls have a player and a battery
 * intent to read. It then walks the write-permission flow by forcing a rationale, idling the main
 * looper, and clicking OK. Last, it registers the doze listener and toggles power saving with
 * broadcasts, idling after each so the receiver runs and prints its message.
 */
package com.brarotra;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;

import com.brarotra.device.DeviceUtils;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Plays the Unity game's part: sets the player's activity and makes each call that the game's C#
 * makes on DeviceUtils, printing what it returns. Run with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	/**
	 * The ">> " prefix sets these lines apart from the "UnitySendMessage" lines that the doze
	 * receiver prints.
	 */
	private static void show(String call, Object result) {
		System.out.println(">> " + call + " = " + result);
	}

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// This must come before any DeviceUtils call: with no activity, DeviceUtilsTest expects
		// GetDeviceID to give null and other calls to give empty strings.
		UnityPlayer.currentActivity = activity;
		Context app = activity.getApplicationContext();
		// The system's part: the sticky battery broadcast.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80)
				.putExtra(BatteryManager.EXTRA_SCALE, 100));

		show("GetCountry", DeviceUtils.GetCountry());
		show("GetUniqueId", DeviceUtils.GetUniqueId(activity));
		show("GetProcessorCount", DeviceUtils.GetProcessorCount());
		show("GetDeviceID", DeviceUtils.GetDeviceID());
		// Called twice to show the id is stable; the first call may create and save it under
		// external storage, and the second gives the same value back.
		show("GetDeviceID again", DeviceUtils.GetDeviceID());
		show("GetMaxCpuFreq", DeviceUtils.GetMaxCpuFreq());
		show("GetCPU", DeviceUtils.GetCPU());
		show("MonitorBatteryState", DeviceUtils.MonitorBatteryState());
		show("GetDeviceName", DeviceUtils.GetDeviceName());
		show("GetDeviceModel", DeviceUtils.GetDeviceModel());
		show("GetDeviceProduct", DeviceUtils.GetDeviceProduct());
		show("GetAndroidCoreCount", DeviceUtils.GetAndroidCoreCount());
		show("GetPhoneBrand", DeviceUtils.GetPhoneBrand());
		show("GetManufacturer", DeviceUtils.GetManufacturer());
		show("GetAndroidID", DeviceUtils.GetAndroidID());
		show("GetSerialNumber", DeviceUtils.GetSerialNumber());
		// execCommand ends every line with a newline, so the output is trimmed for printing.
		show("execCommand(\"uname\")", DeviceUtils.execCommand("uname").trim());
		show("getSocNameByProp", DeviceUtils.getSocNameByProp());
		show("GetDeviceAllInfo", DeviceUtils.GetDeviceAllInfo(activity));

		// The player says a rationale is due, so the game's call shows the dialog first.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		DeviceUtils.GetWritePermission();
		// Idling runs whatever the call posted to the main thread, so the dialog exists before it
		// is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		show("GetWritePermission dialog", shadowOf(dialog).getMessage());
		// The permission request is made only when OK is clicked, so it is read back from the
		// activity's shadow after this click and another idle.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		show("GetWritePermission request",
				String.join(",", request.requestedPermissions) + " code " + request.requestCode);

		// The game object and method named here become the target of each UnitySendMessage line;
		// power saving on should report 1 and off should report 0.
		DeviceUtils.AddMonitorDozeModeListenner("GameManager", "OnDozeMode");
		System.out.println(">> AddMonitorDozeModeListenner: power saving on, then off");
		PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
		shadowOf(power).setIsPowerSaveMode(true);
		// Changing the shadow's flag sends no broadcast, so one is sent by hand for the listener
		// to read the new mode.
		app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(power).setIsPowerSaveMode(false);
		app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
