/*
 * Checks DeviceUtils against values that the tests set through Robolectric shadows or read
 * themselves from the host's /proc and /sys files, so expectations follow the machine the tests
 * run on. Each test gets a fresh activity published as UnityPlayer.currentActivity, and the field
 * is cleared afterwards. Dialogs, permission requests and broadcast receivers take effect only
 * after the main looper is idled, so each test idles before it checks. The doze test captures
 * standard output, because the UnityPlayer under stubs reports messages only by printing them.
 */
package com.brarotra.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.brarotra.CommonDefine;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {

	private Activity activity;

	@Before
	public void setUp() {
		activity = newActivity();
	}

	@After
	public void tearDown() {
		// The field is a static global, so clearing it keeps one test's activity from reaching the
		// next.
		UnityPlayer.currentActivity = null;
	}

	/**
	 * Also publishes the activity, so the permission test can switch to a new activity mid-test
	 * that has no recorded request yet.
	 */
	private static Activity newActivity() {
		Activity created = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = created;
		return created;
	}

	/**
	 * Both the all-info and unique-id tests call this, which is why they expect the same hex
	 * digest.
	 */
	private void setAndroidIdAndSerial() {
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID,
				"a1b2c3");
		// ShadowBuild.setSerial sets only Build.getSerial().
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SER42");
	}

	@Test
	public void deviceAllInfoGivesItsThirteenFieldsInOrder() throws Exception {
		ShadowBuild.setBrand("brand");
		ShadowBuild.setManufacturer("maker");
		ShadowBuild.setDevice("device");
		ShadowBuild.setModel("model");
		ShadowBuild.setProduct("product");
		ShadowBuild.setVersionRelease("15");
		// Makes the country field come out as FR in the expected string.
		Locale.setDefault(Locale.FRANCE);
		setAndroidIdAndSerial();
		// The memory field is expected to be the host's MemTotal figure exactly as /proc/meminfo
		// gives it, in kB.
		Matcher memTotal = Pattern.compile("MemTotal:\\s*(\\d+)")
				.matcher(Files.readString(Path.of("/proc/meminfo")));
		// find must run before group(1); with no MemTotal line, group would throw.
		memTotal.find();

		// The soc fields come from stubs/build.prop through the getprop stand-in.
		assertEquals("QTI&SM8550", DeviceUtils.getSocNameByProp());
		// Thirteen fields, each followed by ';': brand, manufacturer, device, model, soc, product,
		// soc again, processor count, max frequency, MemTotal, "Android " plus release, country
		// and unique id. The count and frequency come from the same runtime calls, so this checks
		// their place in the string, not their values.
		assertEquals("brand;maker;device;model;QTI&SM8550;product;QTI&SM8550;"
				+ Runtime.getRuntime().availableProcessors() + ";" + DeviceUtils.GetMaxCpuFreq()
				+ ";" + memTotal.group(1) + ";Android 15;FR;1c3b6894f59bda7aea517ae62657f13f;",
				DeviceUtils.GetDeviceAllInfo(activity));
	}

	@Test
	public void uniqueIdIsMd5HexOfAndroidIdAndSerial() {
		setAndroidIdAndSerial();
		assertEquals("1c3b6894f59bda7aea517ae62657f13f", DeviceUtils.GetUniqueId(activity));
	}

	@Test
	public void cpuNamesHardwareAndMaxFreqTakesHighestCore() throws Exception {
		// Fixing hardware to "hw" makes the second half of GetCPU known. The first half is taken
		// from the first cpuinfo line containing "hardware" in any case, after its colon and
		// leading spaces, or is empty if no such line exists.
		ShadowBuild.setHardware("hw");
		String hardware = "";
		for (String line : Files.readAllLines(Path.of("/proc/cpuinfo"))) {
			if (line.toLowerCase().contains("hardware")) {
				hardware = line.substring(line.indexOf(':') + 1).stripLeading();
				break;
			}
		}
		// For example, a line "Hardware\t: Foo" makes the expected value "Foo&hw".
		assertEquals(hardware + "&hw", DeviceUtils.GetCPU());

		// The expected value is the maximum over all cores, and a core whose file cannot be read
		// counts as 1600000. So cores reading 1800000 and 1200000 give 1800000, and a single
		// unreadable core gives 1600000.
		int expected = 0;
		for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
			Path file = Path.of("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq");
			int freq = Files.isReadable(file) ? Integer.parseInt(Files.readString(file).trim())
					: 1600000;
			expected = Math.max(expected, freq);
		}
		assertEquals(expected, DeviceUtils.GetMaxCpuFreq());
	}

	@Test
	public void batteryStateListsTheBatteryIntentFields() {
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 57)
				.putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
				.putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
				.putExtra(BatteryManager.EXTRA_VOLTAGE, 4012)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, 287);
		// Sent sticky so the intent is still held when MonitorBatteryState asks for the latest
		// battery state.
		activity.getApplicationContext().sendStickyBroadcast(battery);

		// The expected order is level, scale, status, health, voltage, temperature, joined by
		// commas; BATTERY_STATUS_CHARGING and BATTERY_HEALTH_GOOD both equal 2.
		assertEquals("57,100,2,2,4012,287", DeviceUtils.MonitorBatteryState());
	}

	@Test
	public void execCommandEndsEveryLineWithNewline() throws Exception {
		// The Java literal passes a backslash-n to printf, which prints one and two separated by a
		// newline, with no final newline. The trailing newline in the expected value therefore
		// comes from execCommand itself.
		assertEquals("one\ntwo\n", DeviceUtils.execCommand("printf one\\ntwo"));
	}

	@Test
	public void deviceIdJoinsTheLinesOfAnExistingFile() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), ".brarotra");
		dir.mkdirs();
		Files.writeString(new File(dir, "dvid").toPath(), "abc\ndef\n");

		// The lines are joined with no separator and their newlines are dropped.
		assertEquals("abcdef", DeviceUtils.GetDeviceID());
	}

	@Test
	public void newDeviceIdIsSavedAndGivenAgain() throws Exception {
		// A fresh test has no dvid file, so this call must create an id.
		String id = DeviceUtils.GetDeviceID();

		assertEquals(id, DeviceUtils.GetDeviceID());
		// The saved file holds the id alone, with no trailing newline.
		assertEquals(id, Files.readString(
				new File(Environment.getExternalStorageDirectory(), ".brarotra/dvid").toPath()));
	}

	@Test
	public void callsBeforeThePlayerExistsGiveNothing() {
		UnityPlayer.currentActivity = null;

		// With no activity, GetDeviceID gives null, while the other calls give an empty string.
		assertNull(DeviceUtils.GetDeviceID());
		assertEquals("", DeviceUtils.MonitorBatteryState());
		assertEquals("", DeviceUtils.GetAndroidID());
	}

	@Test
	public void writePermissionShowsRationaleAsksAtOnceOrNotAtAll() {
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

		// Rationale due: the dialog explains, and OK asks.
		shadowOf(activity.getPackageManager())
				.setShouldShowRequestPermissionRationale(permission, true);
		DeviceUtils.GetWritePermission();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The game needs to save to storage, where it keeps this device's id.",
				shadowOf(dialog).getMessage().toString());
		// Before OK is clicked, no request has been made.
		assertNull(shadowOf(activity).getLastRequestedPermission());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] { permission }, request.requestedPermissions);
		assertEquals(CommonDefine.PERMISSION_REQUEST, request.requestCode);

		// No rationale due: asked at once, no dialog.
		shadowOf(activity.getPackageManager())
				.setShouldShowRequestPermissionRationale(permission, false);
		// The rationale flag lives on the shared package manager. A new activity is needed because
		// the first one still holds its recorded request.
		Activity second = newActivity();
		DeviceUtils.GetWritePermission();
		shadowOf(Looper.getMainLooper()).idle();
		// The latest dialog is still the first one, which shows that no new dialog appeared.
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(CommonDefine.PERMISSION_REQUEST,
				shadowOf(second).getLastRequestedPermission().requestCode);

		// Already granted: nothing asked.
		shadowOf(activity.getApplication()).grantPermissions(permission);
		Activity third = newActivity();
		DeviceUtils.GetWritePermission();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(third).getLastRequestedPermission());
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void dozeListenerTellsTheGameOfIdleAndPowerSaving() {
		Context app = activity.getApplicationContext();
		ShadowPowerManager power = shadowOf(
				(PowerManager) app.getSystemService(Context.POWER_SERVICE));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Autoflush makes each println land in the buffer at once; the finally block restores
		// stdout even if a step throws.
		System.setOut(new PrintStream(out, true));
		try {
			DeviceUtils.AddMonitorDozeModeListenner("Game", "OnDoze");

			power.setIsDeviceLightIdleMode(true);
			app.sendBroadcast(new Intent("android.os.action.LIGHT_DEVICE_IDLE_MODE_CHANGED"));
			shadowOf(Looper.getMainLooper()).idle();

			power.setIsDeviceLightIdleMode(false);
			// Light idle is off but power saving is on, and the expected report is still 1, so
			// either state reports 1.
			power.setIsPowerSaveMode(true);
			app.sendBroadcast(new Intent("android.os.action.POWER_SAVE_MODE_CHANGED"));
			shadowOf(Looper.getMainLooper()).idle();

			power.setIsPowerSaveMode(false);
			// Both flags are now off, so this broadcast should report 0. There is one message for
			// each of the three broadcasts.
			app.sendBroadcast(new Intent("android.os.action.DEVICE_IDLE_MODE_CHANGED"));
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			System.setOut(stdout);
		}

		List<String> sent = new ArrayList<>();
		// Only lines from UnitySendMessage are kept, so any other printed output does not affect
		// the check.
		for (String line : out.toString().split("\n")) {
			if (line.startsWith("UnitySendMessage ")) {
				sent.add(line);
			}
		}
		assertEquals(List.of("UnitySendMessage Game OnDoze 1", "UnitySendMessage Game OnDoze 1",
				"UnitySendMessage Game OnDoze 0"), sent);
	}
}
