/*
 * Drives MainActivity under Robolectric, starting from a launch with a charging battery at 450 mA.
 * The tests check the readings on screen and their colour, the share and rate buttons, the hidden
 * ad area, and the rate and share prompts counted over resumes. Each test launches through
 * Device.launch(), which also resets the app's static state. prompts() reads and sets the prompt
 * counts in the "com.on.line" preferences directly.
 */
package com.bellato.chargerampere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void launch() throws Exception {
		// The broadcast gives 150 / 200 = 75 %, 315 tenths = 31.5°C and 4012 mV = 4.012 V, and
		// current_now of 450000 µA becomes 450 mA.
		Device.battery(BatteryManager.BATTERY_STATUS_CHARGING, 450000);
		controller = Device.launch();
		activity = controller.get();
	}

	private TextView text(int id) {
		return (TextView) activity.findViewById(id);
	}

	@Test
	public void showsLiveReadingsSignedAndColouredByChargeState() throws Exception {
		// Advances the main looper by six seconds so that a reading has been computed and shown.
		Device.idle(6000);
		assertEquals("450 mA", text(R.id.textViewAmpereCurrentValue).getText().toString());
		assertEquals("Min: 450 mA", text(R.id.textViewMinValue).getText().toString());
		assertEquals("Max: 450 mA", text(R.id.textViewMaxValue).getText().toString());
		assertEquals("75 %", text(R.id.textViewLevelValue).getText().toString());
		assertEquals("Good", text(R.id.textViewHealthValue).getText().toString());
		assertEquals("Li-ion", text(R.id.textViewTechValue).getText().toString());
		assertEquals("31.5°C", text(R.id.textViewTempValue).getText().toString());
		assertEquals("4.012 V", text(R.id.textViewVoltValue).getText().toString());
		assertEquals("Charging", text(R.id.textViewStatusValue).getText().toString());
		// RAM shows the used share: (4000 - 1500) / 4000 = 62.5 %, shown as 63 %.
		assertEquals("63 %", text(R.id.textViewRamValue).getText().toString());
		assertEquals(activity.getColor(R.color.charging_color), text(R.id.textViewAmpereCurrentValue).getCurrentTextColor());

		// current_now stays positive at 450000 µA while the status turns to discharging, so the
		// minus sign shown below comes from the broadcast's status and not from the file.
		Device.battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 450000);
		Device.idle(5000);
		assertEquals("-450 mA", text(R.id.textViewAmpereCurrentValue).getText().toString());
		assertEquals("Max: -450 mA", text(R.id.textViewMaxValue).getText().toString());
		assertEquals("Discharging", text(R.id.textViewStatusValue).getText().toString());
		assertEquals(activity.getColor(R.color.discharging_color), text(R.id.textViewAmpereCurrentValue).getCurrentTextColor());
	}

	@Test
	public void resumeRequestsABannerAndHidesTheAdAreaUntilOneLoads() {
		// AdView here never fills an ad or calls its listener, so the area stays GONE after
		// setup's resume.
		assertEquals(View.GONE, activity.findViewById(R.id.layoutAd).getVisibility());
	}

	@Test
	public void sharesAScreenshotThatGoesWithTheScreen() {
		activity.findViewById(R.id.imageViewShare).performClick();
		// The click starts a chooser that wraps an ACTION_SEND carrying the PNG as EXTRA_STREAM.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		File png = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(new File(Environment.getExternalStorageDirectory(), ".livecharging"), png.getParentFile());
		assertTrue(png.getName().endsWith(".png") && png.length() > 0);

		// Destroying the activity must delete the screenshot, so the shared file lives only as
		// long as the screen.
		controller.pause().stop().destroy();
		assertFalse(png.exists());
	}

	@Test
	public void rateOpensTheStoreOrElseTheWebPage() {
		// With checkActivities on, Robolectric throws when no activity resolves an intent, so the
		// market intent fails until a resolver for it is added and the web page is opened instead.
		shadowOf(activity.getApplication()).checkActivities(true);
		Uri web = Uri.parse("http://play.google.com/store/apps/details?id=com.bellato.chargerampere");
		Uri market = Uri.parse("market://details?id=com.bellato.chargerampere");
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), new ResolveInfo());
		activity.findViewById(R.id.imageViewLike).performClick();
		assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());

		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, market), new ResolveInfo());
		activity.findViewById(R.id.imageViewLike).performClick();
		assertEquals(market, shadowOf(activity).getNextStartedActivity().getData());
	}

	/**
	 * Each pause and resume pair counts as one more resume; setup() has already made the first.
	 */
	private void resume(int times) {
		for (int i = 0; i < times; i++)
			controller.pause().resume();
	}

	private void answer(int titleId, int button) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(titleId), shadowOf(dialog).getTitle().toString());
		dialog.getButton(button).performClick();
		// Lets work posted by the button's handler run before the preferences are read.
		Device.idle(0);
	}

	/**
	 * The prompt shows on the given resume; Cancel starts the count again, the other button defers
	 * it by setting -100.
	 */
	private void prompts(String key, String otherKey, int titleId, int onResume) {
		// Setting the other key to -100 keeps the other prompt from showing on the same resumes.
		SharedPreferences prefs = activity.getSharedPreferences("com.on.line", Context.MODE_PRIVATE);
		prefs.edit().putInt(otherKey, -100).commit();
		// setup's resume plus onResume - 1 more brings the count to onResume, for example 1 + 4 =
		// 5 for rating.
		resume(onResume - 1);
		answer(titleId, AlertDialog.BUTTON_NEGATIVE);
		// Cancel resets the count to 0, so the prompt waits another onResume resumes.
		assertEquals(0, prefs.getInt(key, 1));
		resume(onResume - 1);
		// The latest dialog is the one already answered, so it is not showing only if no new
		// prompt appeared.
		assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
		resume(1);
		answer(titleId, AlertDialog.BUTTON_POSITIVE);
		assertEquals(-100, prefs.getInt(key, 1));
	}

	@Test
	public void asksToRateOnTheFifthResume() {
		prompts("RATE_STATUS", "SHARE_STATUS", R.string.ask_rate_title, 5);
		assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());
	}

	@Test
	public void asksToShareOnTheSeventhResume() {
		prompts("SHARE_STATUS", "RATE_STATUS", R.string.ask_share_title, 7);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
	}
}
