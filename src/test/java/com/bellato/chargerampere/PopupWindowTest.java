/*
 * Runs the floating popup. A tap on the main screen's start button sends a start-service intent,
 * which is fed to a built PopupWindowService so that it adds its Window through the WindowManager.
 * The tests check the popup's reading and notification, stopping, the long press, rotation and
 * dragging. Whether the window shows is judged from the shadow WindowManager's list of views.
 */
package com.bellato.chargerampere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellato.chargerampere.services.PopupWindowService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import wei.mark.standout.ui.Window;

@RunWith(RobolectricTestRunner.class)
public class PopupWindowTest {

	private MainActivity activity;
	private ImageView start;
	private ServiceController<PopupWindowService> service;
	private Window window;

	/**
	 * Taps start on the main screen and runs the service command that the tap sends.
	 */
	@Before
	public void showPopup() throws Exception {
		// Discharging at 700000 µA, which should show as -700 mA.
		Device.battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 700000);
		activity = Device.launch().get();
		start = (ImageView) activity.findViewById(R.id.imageViewStart);
		start.performClick();
		// Robolectric only records startService, so the recorded intent is replayed by hand into a
		// built service, with start id 1.
		service = Robolectric.buildService(PopupWindowService.class, shadowOf(activity).getNextStartedService())
				.create().startCommand(0, 1);
		// createAndAttachView puts layoutPopup into the Window frame, so its parent is the window
		// that the WindowManager holds.
		window = (Window) service.get().layoutPopup.getParent();
	}

	private boolean shown() {
		WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		return ((ShadowWindowManagerImpl) shadowOf(windowManager)).getViews().contains(window);
	}

	private WindowManager.LayoutParams params() {
		return (WindowManager.LayoutParams) window.getLayoutParams();
	}

	@Test
	public void startShowsThePopupWithItsNotificationAndStopClosesIt() {
		// While the popup runs, the start button shows the stop drawable.
		assertEquals(R.drawable.custom_stop_button_bg, shadowOf(start.getDrawable()).getCreatedFromResId());
		assertTrue(shown());
		Device.idle(6000);
		TextView ampere = (TextView) window.findViewById(R.id.textViewAmpere);
		assertEquals("-700 mA", ampere.getText().toString());
		assertEquals(activity.getColor(R.color.warning), ampere.getCurrentTextColor());
		Notification notification = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals("-700 mA", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(MainActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		start.performClick();
		assertEquals(R.drawable.custom_start_button_bg, shadowOf(start.getDrawable()).getCreatedFromResId());
		// The second tap sends a close intent, replayed with start id 2; removing the last window
		// stops the service.
		service.withIntent(shadowOf(activity).getNextStartedService()).startCommand(0, 2);
		assertFalse(shown());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		// Further looper time after destroy must leave no configuration-change receiver
		// registered.
		Device.idle(6000);
		assertFalse(shadowOf(RuntimeEnvironment.getApplication())
				.hasReceiverForIntent(new Intent(Intent.ACTION_CONFIGURATION_CHANGED)));
	}

	@Test
	public void longPressOpensTheMainScreen() {
		service.get().layoutPopup.performLongClick();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
	}

	@Test
	public void staysOnScreenWhenTheScreenTurns() {
		assertEquals(120, params().x);
		RuntimeEnvironment.setQualifiers("+land");
		activity.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		Device.idle(0);
		// In int arithmetic, 120 * 470 / 320 = 56400 / 320 = 176.
		assertEquals(120 * 470 / 320, params().x);
		assertEquals(5, params().y);
	}

	@Test
	public void dragsWithoutFocusAndItsNotificationClosesIt() {
		// The service asks for FLAG_WINDOW_FOCUSABLE_DISABLE, which becomes FLAG_NOT_FOCUSABLE on
		// the window's parameters.
		assertTrue((params().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
		window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 40, 30, 0));
		// The move of (30, 20) from the down at (10, 10) takes x from 120 to 150 and y from 0 to
		// 20.
		assertEquals(150, params().x);
		assertEquals(20, params().y);

		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is tagged with the service class name and window id 1; replaying its
		// content intent closes the window.
		Notification persistent = shadowOf(notifications).getNotification(PopupWindowService.class.getName(), 1);
		service.withIntent(shadowOf(persistent.contentIntent).getSavedIntent()).startCommand(0, 2);
		assertFalse(shown());
	}
}
