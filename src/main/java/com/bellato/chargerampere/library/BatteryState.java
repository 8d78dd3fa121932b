/*
 * Snapshots battery and memory readings from the sticky battery-changed broadcast and the activity
 * manager, and tracks a current reading with its running min and max. The constructor fills the
 * snapshot at once, and each later update refreshes it. When the charging status changes, update
 * resets min/max to sentinels whose direction depends on whether the battery is discharging.
 * Callers set the current with setAmphere and feed readings to setMinMaxAmphere.
 * isMinMaxValueSetted tells whether both extremes have left their sentinels.
 */
package com.bellato.chargerampere.library;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

public class BatteryState {

	private Context context;
	private int level;
	private float currentVoltage;
	private float temperatureC;
	private float temperatureF;
	private int chargingStatus;
	/**
	 * -1 matches no status, so the first update that gets an intent always resets min/max.
	 */
	private int lastChargingStatus = -1;
	private int health;
	private String technology;
	private long amphere;
	private long minAmphere;
	private long maxAmphere;
	private long usagePercentRam;
	private long availableRam;
	private long maxRam;

	public BatteryState(Context c) {
		this.context = c;
		update();
	}

	@SuppressLint("NewApi")
	public void update() {

		try {
			// Registering a null receiver just returns the sticky broadcast, so this reads the
			// latest battery state without listening for changes.
			Intent batteryIntent = context.getApplicationContext()
					.registerReceiver(null,
							new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

			if (batteryIntent != null) {

				int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
				// Level as a percent of scale, e.g. level 50 with scale 200 gives 25.
				level = (int) ((batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100.0f) / scale);
				currentVoltage = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) / 1000f;
				int tempBatt = batteryIntent.getIntExtra(
						BatteryManager.EXTRA_TEMPERATURE, 0);
				// The extra is in tenths of a degree Celsius: 305 gives 30.5 °C and 86.9 °F.
				temperatureC = tempBatt / 10f;
				temperatureF = (float) ((tempBatt / 10.0f) * 1.8 + 32.0);

				chargingStatus = batteryIntent.getIntExtra(
						BatteryManager.EXTRA_STATUS,
						BatteryManager.BATTERY_STATUS_UNKNOWN);
				technology = batteryIntent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
				health = batteryIntent.getIntExtra(BatteryManager.EXTRA_HEALTH,
						BatteryManager.BATTERY_HEALTH_GOOD);

				if (lastChargingStatus != chargingStatus) {
					lastChargingStatus = chargingStatus;
					reset();
				}
			}

			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(mi);
			availableRam = mi.availMem / 1048576L; // conversion to megabytes
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				maxRam = mi.totalMem / 1048576L;
			} else {
				maxRam = -1;
			}

			if (maxRam != -1) {
				// Example: 1024 MB free of 4096 MB gives 100 - 25 = 75 %. Below Jelly Bean maxRam
				// is -1 and the percent keeps its previous value, 0 at first.
				usagePercentRam = Math.min(100, 100 - ((availableRam * 100)
						/ maxRam));
			}

		} catch (Exception e) {
			Log.e("CurrentWidget", e.getMessage());
			e.printStackTrace();

		}

	}

	public long getAvailableRam() {
		return availableRam;
	}

	public long getMaxRam() {
		return maxRam;
	}

	public long getUsagePercentRam() {
		return usagePercentRam;
	}

	public float getCurrentVoltage() {
		return currentVoltage;
	}

	public int getLevel() {
		return level;
	}

	public float getTemperatureC() {
		return temperatureC;
	}

	public float getTemperatureF() {
		return temperatureF;
	}

	public int getChargingStatus() {
		return chargingStatus;
	}

	public String getTechnology() {
		return technology;
	}

	public int getHealth() {
		return health;
	}

	public void setAmphere(long _ampere) {
		amphere = _ampere;
	}

	public long getAmphere() {
		return amphere;
	}

	/**
	 * While discharging the comparisons are reversed, so minAmphere keeps the greatest value and
	 * maxAmphere the least. For negative readings that means the smallest and largest magnitude:
	 * -300 then -500 leaves min -300 and max -500.
	 */
	public void setMinMaxAmphere(long value) {

		if (chargingStatus == BatteryManager.BATTERY_STATUS_DISCHARGING) {
			if (value > minAmphere) {
				minAmphere = value;
			}
			if (value < maxAmphere) {
				maxAmphere = value;
			}
		} else {
			if (value < minAmphere) {
				minAmphere = value;
			}
			if (value > maxAmphere) {
				maxAmphere = value;
			}
		}

	}

	/**
	 * Each extreme starts at the far side of the range it will move away from, so the first
	 * reading replaces both.
	 */
	private void reset() {
		if (chargingStatus == BatteryManager.BATTERY_STATUS_DISCHARGING) {
			minAmphere = -100000;
			maxAmphere = 100000;
		} else {
			minAmphere = 100000;
			maxAmphere = -100000;
		}
	}

	/**
	 * True only when both extremes have moved off their sentinels. A reading exactly equal to
	 * ±100000 would still count as unset.
	 */
	public boolean isMinMaxValueSetted() {
		if (chargingStatus == BatteryManager.BATTERY_STATUS_DISCHARGING) {
			return !(minAmphere == -100000 || maxAmphere == 100000);
		} else {
			return !(minAmphere == 100000 || maxAmphere == -100000);
		}
	}

	public long getMaxAmphere() {
		return maxAmphere;
	}

	public long getMinAmphere() {
		return minAmphere;
	}

}
