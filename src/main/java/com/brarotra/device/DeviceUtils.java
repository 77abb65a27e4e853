/*
 * Gathers facts about the Android device for a Unity game: build properties, CPU, memory, battery,
 * locale and ids, mostly returned as strings. Methods needing a context take
 * UnityPlayer.currentActivity. GetDeviceID, MonitorBatteryState and GetAndroidID return null or an
 * empty string when it is absent. GetDeviceAllInfo joins the other readers into one
 * semicolon-separated record. GetDeviceID keeps a generated id in a file on external storage so it
 * lasts between runs. AddMonitorDozeModeListenner reports power-state changes back into Unity
 * through UnitySendMessage.
 */
package com.brarotra.device;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brarotra.CommonDefine;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceUtils {

	/**
	 * Name of the file, inside the GetFolder directory, that GetDeviceID reads and writes.
	 */
	private static final String DeviceIdFileName = "dvid";

	public static String GetCountry() {
		return Locale.getDefault().getCountry();
	}

	/**
	 * Hashes ANDROID_ID joined directly with Build.SERIAL into 32 lowercase hex digits. If MD5 is
	 * unavailable, the raw joined text is returned instead. The same inputs always give the same
	 * id.
	 */
	public static String GetUniqueId(Context context) {
		final String androidId = Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID);
		final String serialNumber = Build.SERIAL;
		// String concatenation turns a null part into the text "null", so a hash is still produced
		// when either value is missing.
		String id = androidId + serialNumber;

		System.out.println("Java 11111111  androidId:" + androidId+"    serialNumber:"+serialNumber);

		try {
			System.out.println("Java 2222222  md5:" + toMD5(id));
			return toMD5(id);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			System.out.println("Java 3333333  id:" + id);
			return id;
		}
	}

	/**
	 * Each byte is masked with 0xFF so negative bytes map to 00–ff, and values below 0x10 get a
	 * leading zero. For example, byte 0x0A gives "a", padded to "0a", so every byte becomes
	 * exactly two characters.
	 */
	private static String toMD5(String text) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("MD5");

		byte[] data = digest.digest(text.getBytes());

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			int ch = data[i] & 0xFF;
			String hex = Integer.toHexString(ch);
			if (hex.length() < 2) {
				sb.append(0);
			}
			sb.append(hex);
		}
		return sb.toString();
	}

	public static int GetProcessorCount() {
		return Runtime.getRuntime().availableProcessors();
	}

	/**
	 * Returns null when there is no current activity. Lines in the file are joined with no
	 * separator. When the file is missing or unreadable, a new random UUID is written to it and
	 * returned, so later calls give the same id.
	 */
	public static String GetDeviceID() {
		Activity activity = UnityPlayer.currentActivity;
		if (activity == null) {
			return null;
		}

		String id = null;
		String path = GetFolder() + DeviceIdFileName;
		File file = new File(path);
		if (file.exists()) {
			try {
				InputStreamReader inputStreamReader = new InputStreamReader(
						new FileInputStream(file));
				BufferedReader reader = new BufferedReader(inputStreamReader);
				StringBuilder stringBuilder = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					stringBuilder.append(line);
				}

				id = stringBuilder.toString();
				reader.close();
				inputStreamReader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// The folder must exist before the FileWriter below can create the file. If that write
			// fails, no file is left, and the next call returns a fresh UUID.
			File dir = new File(GetFolder());

			if (!dir.exists()) {
				dir.mkdirs();
			}
		}

		// Null here means the file was missing or reading threw. A write failure is only printed,
		// and the new UUID is still returned.
		if (id == null) {
			id = UUID.randomUUID().toString();
			System.out.println("Java 33333333  id:" + id);
			try {
				FileWriter writer = new FileWriter(path);
				writer.write(id);
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return id;
	}

	/**
	 * Acts only when WRITE_EXTERNAL_STORAGE is not yet granted, and posts its work to the UI
	 * thread. If a rationale should be shown, a dialog with the app string need_save_perm comes
	 * first and OK starts the request; otherwise the request is made at once. The answer arrives
	 * later at the activity's permission-result callback under CommonDefine.PERMISSION_REQUEST,
	 * not as a return value.
	 */
	public static void GetWritePermission() {
		final Activity main = UnityPlayer.currentActivity;
		int checkResult = ContextCompat.checkSelfPermission(main,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (checkResult != PackageManager.PERMISSION_GRANTED) {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					final String packageName = main.getPackageName();
					if (ActivityCompat.shouldShowRequestPermissionRationale(
							main, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						final AlertDialog.Builder builder = new AlertDialog.Builder(
								main, android.R.style.Theme_Material_Dialog_Alert);
						final AlertDialog alertDialog = builder.create();
						int resId = main.getResources().getIdentifier(
								"need_save_perm", "string", packageName);
						builder.setMessage(resId);
						builder.setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										alertDialog.dismiss();
									}
								});
						builder.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										alertDialog.dismiss();
										ActivityCompat
												.requestPermissions(
														main,
														new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
														CommonDefine.PERMISSION_REQUEST);
									}
								});
						builder.show();
					} else {
						ActivityCompat.requestPermissions(main, new String[] {
								Manifest.permission.WRITE_EXTERNAL_STORAGE },
								CommonDefine.PERMISSION_REQUEST);
					}
				}
			});
		}
	}

	/**
	 * External storage root plus "/.brarotra/". Callers rely on the trailing slash when appending
	 * a file name, so /storage/emulated/0 gives /storage/emulated/0/.brarotra/.
	 */
	private static String GetFolder() {
		String deviceDir = "/.brarotra/";
		String externalDir = Environment.getExternalStorageDirectory()
				.getPath();
		System.out.println("in java print FolderName: "+externalDir);
		return externalDir + deviceDir;
	}
	
	/**
	 * Reads each core's sysfs cpuinfo_max_freq (kHz) and returns the largest. For example, cores
	 * reading 1800000 and 2400000 give 2400000. A core whose file is missing or fails with an
	 * IOException counts as 1600000.
	 */
	public static int GetMaxCpuFreq() {
		// used for a core whose max frequency can't be read
		final int defaultFreq = 1600000;
		int maxFreq = 0;
		int coreCount = Runtime.getRuntime().availableProcessors();
		for (int i = 0; i < coreCount; i++) {
			int freq = defaultFreq;
			String filename = "/sys/devices/system/cpu/cpu" + i
					+ "/cpufreq/cpuinfo_max_freq";
			FileReader reader = null;
			BufferedReader breader = null;
			try {
				reader = new FileReader(filename);
				breader = new BufferedReader(reader);
				freq = Integer.parseInt(breader.readLine().trim());
			} catch (FileNotFoundException ex) {
			} catch (IOException ex) {
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException ex) {
					}
				}
				if (breader != null) {
					try {
						breader.close();
					} catch (IOException ex) {
					}
				}
			}

			if (freq > maxFreq) {
				maxFreq = freq;
			}
		}

		return maxFreq;
	}
	
	/**
	 * Joins the /proc/cpuinfo Hardware value with Build.HARDWARE as "cpuinfo&build". A line
	 * "Hardware\t: XYZ 123" gives "XYZ 123&" followed by Build.HARDWARE. With no such line the
	 * first part stays empty, and any exception yields "".
	 */
	public static String GetCPU() {
		String result = "";
		try {
			String[] hardwareNames = { "", "" };
			FileReader fr = new FileReader("/proc/cpuinfo");
			BufferedReader br = new BufferedReader(fr, 8192);
			String nameProcessor = "hardware";
			boolean found = false;
			while ((result = br.readLine()) != null) {
				// The line is lowercased before matching, so "Hardware" matches; the first
				// matching line wins.
				if (result.toLowerCase().indexOf(nameProcessor) != -1) {
					found = true;
					break;
				}
			}

			if (found) {
				// Keeps the text after the first colon; the loop below then strips only leading
				// whitespace.
				result = result.substring(result.indexOf(":") + 1);
				int cur = -1;
				for (int i = 0; i < result.length(); ++i) {
					if (!Character.isWhitespace(result.charAt(i))) {
						cur = i;
						break;
					}
				}

				if (cur != -1) {
					result = result.substring(cur);
				}
				hardwareNames[0] = result;
			}

			hardwareNames[1] = Build.HARDWARE;
			br.close();
			result = hardwareNames[0] + "&" + hardwareNames[1];
		} catch (Exception ex) {
			ex.printStackTrace();
			result = "";
		}
		return result;
	}

	/**
	 * Registering a null receiver for the sticky battery broadcast returns the last battery intent
	 * without leaving a receiver registered. Returns
	 * "level,scale,status,health,voltage,temperature", each 0 when absent. For example, level 45
	 * with scale 100 means 45%; voltage is in millivolts and temperature in tenths of a degree
	 * Celsius.
	 */
	public static String MonitorBatteryState() {
		Activity activity = UnityPlayer.currentActivity;
		if (activity == null) {
			return "";
		}

		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = activity.getApplicationContext()
				.registerReceiver(null, ifilter);
		int health = 0, level = 0, scale = 0, status = 0, voltage = 0, temperature = 0;
		level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 0);

		status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
		health = batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);

		voltage = batteryStatus
				.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
		temperature = batteryStatus.getIntExtra(
				BatteryManager.EXTRA_TEMPERATURE, 0);
		return level + "," + scale + "," + status + "," + health + ","
				+ voltage + "," + temperature;
	}

	public static String GetDeviceName() {
		return Build.DEVICE;
	}

	public static String GetDeviceModel() {
		return Build.MODEL;
	}

	public static String GetDeviceProduct() {
		return Build.PRODUCT;
	}

	public static int GetAndroidCoreCount() {
		return Runtime.getRuntime().availableProcessors();
	}

	public static String GetPhoneBrand() {
		return Build.BRAND;
	}

	public static String GetManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String GetAndroidID() {
		Activity activity = UnityPlayer.currentActivity;
		if (activity == null) {
			return "";
		}

		return Settings.Secure.getString(activity.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	/**
	 * Build.getSerial is guarded by a platform permission and throws SecurityException when the
	 * caller lacks it.
	 */
	public static String GetSerialNumber() {
		return Build.getSerial();
	}

	/**
	 * Takes the first /proc/meminfo line containing "memtotal" in any case and keeps its first run
	 * of digits. For example, "MemTotal:  3809152 kB" gives "3809152", in kB. Returns "" when the
	 * line is missing, the file is unreadable or the line has no digits.
	 */
	private static String GetMemoryTotal() {
		String result = "";

		try {
			FileReader fr = new FileReader("/proc/meminfo");
			BufferedReader br = new BufferedReader(fr, 8192);
			String nameMemTotal = "MemTotal";
			boolean found = false;
			while ((result = br.readLine()) != null) {
				if (result.toLowerCase().indexOf(nameMemTotal.toLowerCase()) != -1) {
					found = true;
					break;
				}
			}

			if (!found) {
				result = "";
			}

			try {
				br.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = "";
		}

		Pattern p = Pattern.compile("\\d+");
		Matcher m = p.matcher(result);

		if (m.find()) {
			result = m.group();
		} else {
			result = "";
		}

		return result;
	}

	/**
	 * Registers a receiver on the application context for idle-mode and power-save changes. It
	 * sends "1" to the Unity object named receiver, method callbackFunction, when the device is in
	 * deep idle, light idle or power-save mode, and "0" otherwise. The receiver is never
	 * unregistered, so two calls give two messages per broadcast.
	 */
	public static void AddMonitorDozeModeListenner(String receiver,
			String callbackFunction) {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.os.action.DEVICE_IDLE_MODE_CHANGED");
		intentFilter.addAction("android.os.action.POWER_SAVE_MODE_CHANGED");
		intentFilter.addAction("android.os.action.LIGHT_DEVICE_IDLE_MODE_CHANGED");
		BroadcastReceiver dozeModeReceiver = new BroadcastReceiver() {
			public String receiverName = receiver;
			public String receiverFuncName = callbackFunction;

			@Override
			public void onReceive(Context context, Intent intent) {
				// State is read from PowerManager when the broadcast is delivered, not from the
				// intent, so each of the three actions reports the full current state.
				PowerManager powerManager = (PowerManager) UnityPlayer.currentActivity
						.getApplicationContext().getSystemService(
								Context.POWER_SERVICE);
				boolean needFPS = false;
				boolean deviceLightDozeEnabled = false, deviceDozeEnabled = false;
				deviceDozeEnabled = powerManager.isDeviceIdleMode();
				deviceLightDozeEnabled = powerManager.isDeviceLightIdleMode();

				needFPS = deviceLightDozeEnabled | deviceDozeEnabled;

				boolean bPowerSaving = powerManager.isPowerSaveMode();
				if (needFPS | bPowerSaving) {
					UnityPlayer.UnitySendMessage(this.receiverName,
							this.receiverFuncName, "1");
				} else {
					UnityPlayer.UnitySendMessage(this.receiverName,
							this.receiverFuncName, "0");
				}
			}
		};

		UnityPlayer.currentActivity.getApplicationContext().registerReceiver(
				dozeModeReceiver, intentFilter);
	}

	/**
	 * Runs cmd split on whitespace and returns its standard output with a newline after each line.
	 * It blocks until the process closes stdout; standard error is not read.
	 */
	public static String execCommand(String cmd) throws IOException {
		Process p = Runtime.getRuntime().exec(cmd);
		BufferedReader bufferedReader = new BufferedReader(
				new InputStreamReader(p.getInputStream()));
		StringBuilder cmdResult = new StringBuilder();
		String line = "";
		while ((line = bufferedReader.readLine()) != null) {
			cmdResult.append(line).append("\n");
		}
		bufferedReader.close();
		p.destroy();
		return cmdResult.toString();
	}

	/**
	 * Returns "manufacturer&model" from the two SoC properties when at least one is non-empty,
	 * such as "&X1". Returns "" when both are empty or the command fails.
	 */
	public static String getSocNameByProp() {
		try {
			String manufacturer = execCommand("getprop ro.soc.manufacturer")
					.trim();
			String model = execCommand("getprop ro.soc.model").trim();
			if (!manufacturer.isEmpty() || !model.isEmpty()) {
				return manufacturer + "&" + model;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Builds 13 fields, each followed by ";": brand, manufacturer, device, model, SoC name,
	 * product, SoC name again, core count, max CPU frequency, total memory, Android release,
	 * country and hashed unique id. The SoC name falls back to GetCPU when getprop gives nothing.
	 */
	public static String GetDeviceAllInfo(Context context) {
		String deviceinfo = Build.BRAND + ";";
		deviceinfo += Build.MANUFACTURER + ";";
		deviceinfo += Build.DEVICE + ";";
		deviceinfo += Build.MODEL + ";";

		String socName = getSocNameByProp();
		if ("".equals(socName)) {
			socName = GetCPU();
		}

		deviceinfo += socName + ";";
		deviceinfo += Build.PRODUCT + ";";
		deviceinfo += socName + ";";
		deviceinfo += Integer.toString(Runtime.getRuntime()
				.availableProcessors()) + ";";
		deviceinfo += Integer.toString(DeviceUtils.GetMaxCpuFreq()) + ";";
		deviceinfo += DeviceUtils.GetMemoryTotal() + ";";
		deviceinfo += "Android " + Build.VERSION.RELEASE + ";";
		deviceinfo += DeviceUtils.GetCountry() + ";";
		deviceinfo += DeviceUtils.GetUniqueId(context) + ";";

		return deviceinfo;
	}
}
