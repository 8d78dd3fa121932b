/*
 * Samples the charging current every 100 ms into a shared list and running sum. Every 5 seconds it
 * turns those samples into one filtered, signed ampere value, stores it in a BatteryState and
 * passes it to each non-null registered listener. A single instance is kept, and calculate()
 * starts the cycle with the first report after 500 ms. Both handlers are created in the
 * constructor, so the sampler and the reporter share the constructing thread's looper and use the
 * sample list in turn.
 */
package com.bellato.chargerampere.utilities;

import android.content.Context;
import android.os.BatteryManager;
import android.os.Handler;
import android.util.Log;

import com.bellato.chargerampere.classes.CustomBatteryInfoListener;
import com.bellato.chargerampere.library.BatteryState;
import com.bellato.chargerampere.library.CurrentReaderFactory;

import java.util.ArrayList;
import java.util.List;

public class CalculateBatteryInfo implements Runnable {
	private int updateInterval = 5000;
	private static CalculateBatteryInfo calculateBatteryInfo = null;
	private BatteryState batteryState;
	private Handler handler;
	private Handler handlerMid;
	private List<CustomBatteryInfoListener> listeners;

	private CalculateBatteryInfo(Context context) {
		this.batteryState = new BatteryState(context);
		this.context = context;
		handler = new Handler();
		handlerMid = new Handler();
		listeners = new ArrayList<CustomBatteryInfoListener>();
	}

	public static CalculateBatteryInfo getInstance(Context context) {
		if (calculateBatteryInfo == null) {
			calculateBatteryInfo = new CalculateBatteryInfo(context);
		}
		return calculateBatteryInfo;
	}

	/**
	 * Removing any pending report first keeps repeated calls from stacking cycles; the first
	 * report comes after updateInterval / 10, which is 500 ms with the default.
	 */
	public void calculate() {
		handler.removeCallbacks(this);
		handlerMid.post(runnableCalMiddle);
		handler.postDelayed(this, updateInterval / 10);
	}

	private Context context;

	@Override
	public void run() {
		// Sampling stops while the window is consumed and restarts at the end, so no sample is
		// added while otimazeSet clears the list.
		handlerMid.removeCallbacks(runnableCalMiddle);
		batteryState.update();

		// Only the charging status gives a positive value; every other status gives a negative
		// one.
		if (batteryState.getChargingStatus() == BatteryManager.BATTERY_STATUS_CHARGING)
			batteryState.setAmphere(Math.abs(otimazeSet(set)));
		else {
			batteryState.setAmphere(-Math.abs(otimazeSet(set)));
		}
		batteryState.setMinMaxAmphere(batteryState.getAmphere());
		for (CustomBatteryInfoListener customBatteryInfoListener : listeners) {
			if (customBatteryInfoListener != null)
				customBatteryInfoListener.onReceive(batteryState);
		}
		handlerMid.post(runnableCalMiddle);
		handler.postDelayed(this, updateInterval);
	}

	public void addOnCustomBatteryInfoListener(CustomBatteryInfoListener listener) {
		listeners.add(listener);
	}

	public void removeOnCustomBatteryInfoListener(CustomBatteryInfoListener listener) {
		listeners.remove(listener);
	}

	// Averages the samples lying within 100 of the overall mean; falls back to the mean itself
	private long otimazeSet(List<Long> set) {
		long result = 0;
		int len = set.size();
		if (len > 0) {
			// Example: samples 1000, 1020 and 1300 give a mean of 1106, and only 1020 lies within
			// 100 of it, so the result is 1020. Values are compared by magnitude but summed with
			// their sign.
			long midvale = Math.abs(sumValue / len);
			int tempSum = 0;
			int tempNum = 0;
			for (Long val : set) {
				if (Math.abs(Math.abs(val) - midvale) < 100) {
					tempSum += val;
					tempNum++;
				}
			}
			if (tempNum == 0)
				result = sumValue / len;
			else
				result = tempSum / tempNum;
			// Clearing both resets the window, and sumValue must stay in step with the list for
			// the next mean.
			set.clear();
			sumValue = 0;
		}
		return result;
	}

	private long midValue = 0, sumValue = 0;
	private int numMeasure = 0;
	private List<Long> set = new ArrayList<Long>();

	private Runnable runnableCalMiddle = new Runnable() {
		private long currentVal = 0;

		@Override
		public void run() {
			// Reposts itself every 100 ms until run() removes it, so a 5 s window holds about 50
			// samples.
			currentVal = CurrentReaderFactory.getValue();
			Log.e("val", currentVal + "");
			set.add(currentVal);
			sumValue += currentVal;
			handlerMid.postDelayed(this, 100);
		}
	};
}
