package com.bellato.chargerampere;

import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a device would, under Robolectric: a charging battery drawing 450 mA, the
 * launcher's start, one refresh, then what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Device.battery(BatteryManager.BATTERY_STATUS_CHARGING, 450000);
		MainActivity activity = Device.launch().get();
		// 6000 ms of main-looper time lets the first refresh run before the views are read.
		Device.idle(6000);
		ViewGroup main = (ViewGroup) activity.findViewById(R.id.layoutMain);
		// This prints each text view by its resource name and asserts nothing.
		for (int i = 0; i < main.getChildCount(); i++) {
			View child = main.getChildAt(i);
			if (child instanceof TextView)
				System.out.println(activity.getResources().getResourceEntryName(child.getId()) + ": "
						+ ((TextView) child).getText());
		}
	}
}
