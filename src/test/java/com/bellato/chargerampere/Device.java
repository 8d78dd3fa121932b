package com.bellato.chargerampere;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.bellato.chargerampere.library.CurrentReaderFactory;
import com.bellato.chargerampere.services.PopupWindowService;
import com.bellato.chargerampere.utilities.CalculateBatteryInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The device's part under Robolectric: the battery broadcast, the kernel's current file, the
 * memory figures and the launcher's start.
 */
public class Device {

	/**
	 * Posts a sticky battery broadcast (75 %, good, Li-ion, 31.5 C, 4.012 V) with the given status,
	 * writes current_now in microamps, and reports 1500 MB free of 4000 MB.
	 */
	public static void battery(int status, long microamps) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The level is scaled, so 150 of 200 gives 75 %. Temperature is in tenths of a degree (315
		// gives 31.5) and voltage is in millivolts (4012 gives 4.012 V).
		context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 150).putExtra(BatteryManager.EXTRA_SCALE, 200)
				.putExtra(BatteryManager.EXTRA_STATUS, status)
				.putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
				.putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion")
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, 315)
				.putExtra(BatteryManager.EXTRA_VOLTAGE, 4012));
		current(microamps);
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// The shift turns megabytes into bytes. With 2500 of 4000 MB used, the app shows 62.5 %
		// rounded to 63 %.
		memory.totalMem = 4000L << 20;
		memory.availMem = 1500L << 20;
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
	}

	public static void current(long microamps) throws Exception {
		// The reader is pointed at a folder in the app's cache, since /sys cannot be written here.
		// Each call points it again, so battery() and current() work in either order.
		CurrentReaderFactory.powerSupplyDir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "battery");
		CurrentReaderFactory.powerSupplyDir.mkdirs();
		FileWriter writer = new FileWriter(new File(CurrentReaderFactory.powerSupplyDir, "current_now"));
		// The trailing newline is trimmed by the reader.
		writer.write(microamps + "\n");
		writer.close();
	}

	/**
	 * Clears what a process keeps in static fields, as a new process would start.
	 */
	public static void newProcess() throws Exception {
		// The singleton field is private, so it is cleared by reflection. Renaming it makes this
		// throw NoSuchFieldException.
		Field instance = CalculateBatteryInfo.class.getDeclaredField("calculateBatteryInfo");
		instance.setAccessible(true);
		instance.set(null, null);
		PopupWindowService.isShown = false;
		PopupWindowService.currentId = 0;
	}

	/**
	 * Starts the activity that the manifest's launcher intent names, in a new process.
	 */
	@SuppressWarnings("unchecked")
	public static ActivityController<MainActivity> launch() throws Exception {
		newProcess();
		Context context = RuntimeEnvironment.getApplication();
		// This is null when the manifest names no launcher activity, and the next line then
		// throws.
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// setup() runs create, start, postCreate, resume and visible, so the activity has already
		// been resumed once.
		return Robolectric.buildActivity((Class<MainActivity>) Class.forName(launcher.getComponent().getClassName()), launcher).setup();
	}

	public static void idle(long millis) {
		// This advances the paused main looper's clock and runs whatever falls due, with no real
		// waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
