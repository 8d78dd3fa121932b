/*
 * Runs a floating StandOut window that shows current, battery level or temperature, and RAM use,
 * fed by CalculateBatteryInfo callbacks. It keeps the service in the foreground with a
 * notification that mirrors those values. onCreate subscribes to the shared CalculateBatteryInfo
 * instance and listens for configuration changes, and onDestroy undoes both. createAndAttachView
 * builds the text views that onReceive fills and colors on each reading. getParams stores the
 * layout params that the configuration receiver later rescales to the new screen size.
 */
package com.bellato.chargerampere.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.NotificationCompat;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellato.chargerampere.MainActivity;
import com.bellato.chargerampere.R;
import com.bellato.chargerampere.classes.CustomBatteryInfoListener;
import com.bellato.chargerampere.library.BatteryState;
import com.bellato.chargerampere.utilities.CalculateBatteryInfo;
import com.bellato.chargerampere.utilities.MyMemory;

import java.util.Locale;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

public class PopupWindowService extends StandOutWindow implements CustomBatteryInfoListener, View.OnLongClickListener {

	private StandOutLayoutParams popupWindowParam;
	private Notification notification = null;
	private boolean isNotificationExists = false;
	CalculateBatteryInfo calculateBatteryInfo;

	private TextView textViewAmphere, textViewLevel, textViewTemp, textViewRam;
	public LinearLayout layoutPopup;
	public static boolean isShown = false;
	private final static String BCAST_CONFIGCHANGED = "android.intent.action.CONFIGURATION_CHANGED";

	private int id;
	public static int currentId = 0;

	private ColorStateList defaultColor;

	@Override
	public void onCreate() {
		calculateBatteryInfo = CalculateBatteryInfo.getInstance(getApplicationContext());
		calculateBatteryInfo.addOnCustomBatteryInfoListener(this);
		calculateBatteryInfo.calculate();
		IntentFilter filter = new IntentFilter();
		filter.addAction(BCAST_CONFIGCHANGED);
		registerReceiver(mBroadcastReceiver, filter);
		super.onCreate();
	}

	void setUpAsForeground(String text, String title) {

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		PendingIntent pendingNotificationIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		// The current reading becomes the notification title, and the temperature, level and RAM
		// line becomes its text.
		notification = builder.setContentIntent(pendingNotificationIntent).setSmallIcon(R.drawable.ic_notification)
				.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher)).setTicker(title).setAutoCancel(true)
				.setContentTitle(text).setContentText(title).build();

		// When isShown is false the service stops itself instead of going foreground. Otherwise
		// each call reposts the notification under id 100, replacing the previous one.
		if (isShown) {
			startForeground(100, notification);
		} else {
			stopSelf();
		}

	}

	@Override
	public String getAppName() {
		return "Test";
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		// Drops the listener and receiver registered in onCreate, so the shared calculator and the
		// system no longer call into this destroyed service.
		calculateBatteryInfo.removeOnCustomBatteryInfoListener(this);
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}

	@Override
	public void unbindService(ServiceConnection conn) {
		super.unbindService(conn);

	}

	@Override
	public int getAppIcon() {
		return android.R.drawable.ic_menu_close_clear_cancel;
	}

	@Override
	public void createAndAttachView(int id, FrameLayout frame) {

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.popup_service, frame, true);

		textViewAmphere = view.findViewById(R.id.textViewAmpere);
		textViewLevel = view.findViewById(R.id.textViewLevel);
		textViewTemp = view.findViewById(R.id.textViewTemp);
		textViewRam = view.findViewById(R.id.textViewRam);
		layoutPopup = view.findViewById(R.id.popupLayout);
		layoutPopup.setOnLongClickListener(this);

		// Kept so onReceive can restore the layout's own color once a value leaves its warning
		// range.
		defaultColor = textViewAmphere.getTextColors();

	}
	/**
	 * Counts onReceive calls modulo 10 to alternate the level and temperature views.
	 */
	private int switchCal = 0;

	@Override
	public StandOutLayoutParams getParams(int id, Window window) {
		Display display = getScreenSize();
		new MyMemory(getApplicationContext());

		this.id = id;
		// Places the window 200 px left of the display's right edge at the top, so on a 1080 px
		// wide display x starts at 880. The window id is kept in a field here.
		popupWindowParam = new StandOutLayoutParams(id, StandOutLayoutParams.WRAP_CONTENT, StandOutLayoutParams.WRAP_CONTENT, display.getWidth() - 200, 0);

		return popupWindowParam;
	}

	private Display getScreenSize() {
		WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay();
	}

	@Override
	public int getFlags(int id) {
		// Adds dragging by the window body and turns off focus for the window, on top of
		// StandOut's default flags.
		return super.getFlags(id) | StandOutFlags.FLAG_BODY_MOVE_ENABLE | StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE;
	}

	@Override
	public String getPersistentNotificationMessage(int id) {
		return "Click to close the SimpleWindow";
	}

	@Override
	public Intent getPersistentNotificationIntent(int id) {
		// Tapping the persistent notification sends StandOut's close intent for this window.
		return StandOutWindow.getCloseIntent(this, PopupWindowService.class, id);
	}

	@Override
	public void onReceive(BatteryState batteryState) {

		textViewAmphere.setText(batteryState.getAmphere() + " mA");
		// A maxRam of -1 means total memory is unknown, so free megabytes are shown instead of a
		// percent.
		if (batteryState.getMaxRam() != -1) {
			textViewRam.setText(batteryState.getUsagePercentRam() + " %");
		} else {
			textViewRam.setText(batteryState.getAvailableRam() + " MB");
		}

		textViewLevel.setText(batteryState.getLevel() + " %");
		textViewTemp.setText(String.format(Locale.ENGLISH, "%.1f°C", batteryState.getTemperatureC()));

		// temperature and level share a slot and take turns
		if (switchCal % 3 == 0) {
			textViewTemp.setVisibility(View.GONE);
			textViewLevel.setVisibility(View.VISIBLE);
		} else {
			textViewTemp.setVisibility(View.VISIBLE);
			textViewLevel.setVisibility(View.GONE);
		}
		// switchCal runs 0..9 and level shows when it is 0, 3, 6 or 9, so level gets 4 of every 10
		// readings and temperature 6. 9 and the following 0 both show level.
		switchCal = (switchCal + 1) % 10;

		setUpAsForeground(textViewAmphere.getText().toString(), textViewTemp.getText() + " " + textViewLevel.getText() + " RAM: " + textViewRam.getText());

		long amphere = batteryState.getAmphere();
		long ram = batteryState.getUsagePercentRam();
		float temp = batteryState.getTemperatureC();
		int level = batteryState.getLevel();

		// Only negative currents are flagged: below -900 mA is error and -900 to -601 is warning.
		// Positive currents keep the default color.
		if (amphere < -900) {
			textViewAmphere.setTextColor(ContextCompat.getColor(this, R.color.error));
		} else if (amphere < -600) {
			textViewAmphere.setTextColor(ContextCompat.getColor(this, R.color.warning));
		} else {
			textViewAmphere.setTextColor(defaultColor);
		}

		// RAM above 95 % is error and 91–95 % is warning. Temperature uses 60 and 50 °C the same
		// way, and level uses 15 and 25 % counting downward.
		if (ram > 95) {
			textViewRam.setTextColor(ContextCompat.getColor(this, R.color.error));
		} else if (ram > 90) {
			textViewRam.setTextColor(ContextCompat.getColor(this, R.color.warning));
		} else {
			textViewRam.setTextColor(defaultColor);
		}

		if (temp > 60) {
			textViewTemp.setTextColor(ContextCompat.getColor(this, R.color.error));
		} else if (temp > 50) {
			textViewTemp.setTextColor(ContextCompat.getColor(this, R.color.warning));
		} else {
			textViewTemp.setTextColor(defaultColor);
		}

		if (level < 15) {
			textViewLevel.setTextColor(ContextCompat.getColor(this, R.color.error));
		} else if (level < 25) {
			textViewLevel.setTextColor(ContextCompat.getColor(this, R.color.warning));
		} else {
			textViewLevel.setTextColor(defaultColor);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// Only a long press on the popup layout opens MainActivity. NEW_TASK is required to start
		// an activity from a service context. True is returned in every case, so the press is
		// always consumed.
		switch (v.getId()) {
		case R.id.popupLayout:

			Intent myIntent = new Intent(PopupWindowService.this, MainActivity.class);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(myIntent);

			break;
		}

		return true;
	}

	public BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent myIntent) {

			if (myIntent.getAction().equals(BCAST_CONFIGCHANGED)) {
				Display display = getScreenSize();
				// Scales the position by the new aspect ratio, then clamps it into [5, size -
				// 205]. Example: x 880 on a now 1920x1080 display becomes 880*1920/1080 = 1564,
				// under the 1715 limit, so it stays 1564.
				popupWindowParam.x = popupWindowParam.x * display.getWidth() / display.getHeight();
				popupWindowParam.y = popupWindowParam.y * display.getHeight() / display.getWidth();

				popupWindowParam.x = Math.min(popupWindowParam.x, display.getWidth() - 205);
				popupWindowParam.y = Math.min(popupWindowParam.y, display.getHeight() - 205);

				popupWindowParam.x = Math.max(popupWindowParam.x, 5);
				popupWindowParam.y = Math.max(popupWindowParam.y, 5);
				updateViewLayout(currentId, popupWindowParam);

			}

		}
	};

}
