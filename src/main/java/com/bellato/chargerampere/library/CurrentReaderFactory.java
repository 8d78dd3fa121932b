package com.bellato.chargerampere.library;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Reads the battery's present current in mA from the kernel's power-supply files: current_now
 * (microamps) first, then the batt_attr_text format.
 */
public class CurrentReaderFactory {

	/**
	 * The folder that holds the battery's power-supply files.
	 */
	public static File powerSupplyDir = new File("/sys/class/power_supply/battery");

	/**
	 * Returns the current in mA, or 0 when no file can be read.
	 */
	public static Long getValue() {
		try {
			// current_now holds microamps, cut toward zero: 450000 gives 450, -999 gives 0. An
			// empty file makes readLine null and falls through to batt_attr_text, as does a
			// non-number.
			BufferedReader br = new BufferedReader(new FileReader(new File(powerSupplyDir, "current_now")));
			try {
				return Long.parseLong(br.readLine().trim()) / 1000;
			} finally {
				br.close();
			}
		} catch (Exception ex) {
			// no readable current_now: batt_attr_text is tried next
		}
		Long value = BattAttrTextReader.getValue(new File(powerSupplyDir, "batt_attr_text"),
				"batt_discharge_current", "batt_current");
		// A null from the fallback becomes 0, so this never returns null.
		return value == null ? 0L : value;
	}

}
