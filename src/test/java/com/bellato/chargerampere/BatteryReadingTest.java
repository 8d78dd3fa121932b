/*
 * Checks how CurrentReaderFactory falls back to batt_attr_text, and how CalculateBatteryInfo turns
 * a run of current samples into readings for its listeners. Each test starts from a fresh
 * singleton and a power-supply folder moved into the app's cache, with current_now removed so that
 * the fallback is reached.
 */
package com.bellato.chargerampere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.BatteryManager;

import com.bellato.chargerampere.classes.CustomBatteryInfoListener;
import com.bellato.chargerampere.library.BattAttrTextReader;
import com.bellato.chargerampere.library.BatteryState;
import com.bellato.chargerampere.library.CurrentReaderFactory;
import com.bellato.chargerampere.utilities.CalculateBatteryInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BatteryReadingTest {

	private File attrText;

	@Before
	public void charging() throws Exception {
		Device.newProcess();
		// battery() points powerSupplyDir at the cache folder and writes current_now there, so the
		// delete and the batt_attr_text path must come after it. Left in place, current_now would
		// be read and batt_attr_text never would.
		Device.battery(BatteryManager.BATTERY_STATUS_CHARGING, 0);
		new File(CurrentReaderFactory.powerSupplyDir, "current_now").delete();
		attrText = new File(CurrentReaderFactory.powerSupplyDir, "batt_attr_text");
	}

	private Long read(String text) throws Exception {
		FileWriter writer = new FileWriter(attrText);
		writer.write(text);
		writer.close();
		return CurrentReaderFactory.getValue();
	}

	@Test
	public void battAttrTextGivesTheChargeOrTheNegatedDischarge() throws Exception {
		// Both inputs hold the same values in a different order, so these assertions fix which
		// line wins: 300 for the first input, and the discharge 200 negated for the second.
		assertEquals(Long.valueOf(300), read("batt_current: 0\nbatt_current: 300\nbatt_discharge_current: 200\n"));
		assertEquals(Long.valueOf(-200), read("batt_current: 0\nbatt_discharge_current: 200\nbatt_current: 300\n"));
		attrText.delete();
		assertNull(BattAttrTextReader.getValue(attrText, "batt_discharge_current", "batt_current"));
		// With both files missing, getValue turns the reader's null into 0.
		assertEquals(Long.valueOf(0), CurrentReaderFactory.getValue());
		// A bare key line stops the read partway; the file is closed all the same.
		File openFiles = new File("/proc/self/fd");
		int open = openFiles.list().length;
		for (int i = 0; i < 20; i++)
			read("batt_current\n");
		assertTrue(openFiles.list().length < open + 20);
	}

	private void sample(long milliamps, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			Device.current(milliamps * 1000);
			Device.idle(100);
		}
	}

	@Test
	public void eachReadingIsTheMeanOfTheSamplesNearTheMeanOrElseThePlainMean() throws Exception {
		final List<Long> readings = new ArrayList<Long>();
		CalculateBatteryInfo calculateBatteryInfo = CalculateBatteryInfo.getInstance(RuntimeEnvironment.getApplication());
		calculateBatteryInfo.addOnCustomBatteryInfoListener(new CustomBatteryInfoListener() {
			@Override
			public void onReceive(BatteryState batteryState) {
				readings.add(batteryState.getAmphere());
			}
		});
		// This write is the first of the four 450 samples; sample(450, 3) adds the other three.
		Device.current(450000);
		calculateBatteryInfo.calculate();
		Device.idle(0);
		sample(450, 3);
		sample(850, 1);
		// 450 x 4 and 850 have the mean 530: 850 lies too far from it
		sample(0, 25);
		sample(1000, 25);
		// 0 x 25 and 1000 x 25 lie 500 from their mean
		sample(0, 1);
		assertEquals(Arrays.asList(450L, 500L), readings);
	}
}
