/*
 * Callback contract through which a BatteryState snapshot is handed to a listener.
 */
package com.bellato.chargerampere.classes;

import com.bellato.chargerampere.library.BatteryState;

public interface CustomBatteryInfoListener {
    public void onReceive(BatteryState batteryState);
}
