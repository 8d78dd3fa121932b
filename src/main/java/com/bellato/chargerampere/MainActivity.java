/*
 * Shows live battery readings in one screen: current in mA with its min and max, level, RAM use,
 * status, health, technology, temperature and voltage. CalculateBatteryInfo feeds them through the
 * CustomBatteryInfoListener callback onReceive, which hands each BatteryState to updateViews. The
 * start button toggles a floating StandOut window run by PopupWindowService, using that class's
 * static isShown flag and currentId counter as shared state. Each resume may load ads after a
 * fixed cutoff day and advances two counters in shared preferences that decide when to ask the
 * user to share or rate. Sharing renders the main layout to a PNG in a hidden folder on external
 * storage and sends it through a chooser; that folder is cleared before each share and when the
 * activity is destroyed.
 */
package com.bellato.chargerampere;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.bellato.chargerampere.classes.CustomBatteryInfoListener;
import com.bellato.chargerampere.library.BatteryState;
import com.bellato.chargerampere.services.PopupWindowService;
import com.bellato.chargerampere.utilities.CalculateBatteryInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import wei.mark.standout.StandOutWindow;

/**
 * Acts as the battery listener registered in onCreate and removed in onDestroy, and as the click
 * handler for the like, share and start image ids.
 */
public class MainActivity extends Activity implements View.OnClickListener,
		CustomBatteryInfoListener {

	/**
	 * Created only when the floating window is closed after the cutoff day; before that it stays
	 * null.
	 */
	private InterstitialAd mInterstitialAd;

	private TextView textViewLevel;
	private TextView textViewHealth;
	private TextView textViewTech;
	private TextView textViewTemp;
	private TextView textViewVoltage;
	private TextView textViewStatus;
	private TextView textViewAmpere;
	private TextView textViewRam;

	private TextView textViewMinAmp;
	private TextView textViewMaxAmp;

	private View mainView;
	private View layoutAd;
	private ImageView imageViewCharging;
	private ImageView imageViewStart;
	private CalculateBatteryInfo calculateBatteryInfo;

	private boolean started = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Registers this activity so that each BatteryState the calculator delivers arrives
		// through onReceive; onDestroy removes the registration again.
		calculateBatteryInfo = CalculateBatteryInfo.getInstance(this);
		calculateBatteryInfo.addOnCustomBatteryInfoListener(this);
		calculateBatteryInfo.calculate();
		initViews();
	}

	@Override
	protected void onResume() {
		// Runs on every resume, so the banner request and both prompt counters advance each time
		// the activity returns to the foreground, not only at launch.
		loadAds();
		askForShare();
		askForRate();
		super.onResume();
	}
	
	private void loadAds(){
		// ads are only shown after 1 February 2016
		Calendar cal = GregorianCalendar.getInstance();
		// Only the date fields change, so the cutoff keeps the current time of day.
		cal.set(2016, Calendar.FEBRUARY, 1);
		Date theDate = cal.getTime();

		// Before the cutoff no banner request is made at all.
		if (new Date().after(theDate)) {
			initAdBanner();
		}
	}

	private void initAdInterstitial() {
		// ads are only shown from 1 February 2016 on
		Calendar cal = GregorianCalendar.getInstance();
		cal.set(2016, Calendar.FEBRUARY, 1);
		Date theDate = cal.getTime();

		// Same cutoff test as loadAds, so no interstitial object is built before that day.
		if (new Date().before(theDate))
			return;

		mInterstitialAd = new InterstitialAd(this);

		// Set the ad unit ID for the interstitial ad:
		mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
		// Set an AdListener for the interstitial ad:
		mInterstitialAd.setAdListener(new AdListener() {
			// Shows the interstitial as soon as it loads and then also starts the banner, so
			// closing the floating window after the cutoff requests both ads.
			@Override
			public void onAdLoaded() {
				// Show the interstitial once it is loaded.
				if(mInterstitialAd != null && mInterstitialAd.isLoaded())
					mInterstitialAd.show();
				// show Banner Ad
				initAdBanner();
				super.onAdLoaded();
			}
		});
		// Call loadAd(AdRequest adRequest) function
		AdRequest adRequest = new AdRequest.Builder().build();
		mInterstitialAd.loadAd(adRequest);

	}

	private void initAdBanner() {
		// Look up the AdView as a resource and load a request.
		final AdView mAdView = findViewById(R.id.adView);
		// The ad container stays hidden until a banner has actually loaded, so no empty slot
		// appears while the request is pending or after it fails.
		layoutAd.setVisibility(View.GONE);
		// Call loadAd(AdRequest adRequest) function
		final AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				layoutAd.setVisibility(View.VISIBLE);
				super.onAdLoaded();
			}

			@Override
			public void onAdClosed() {
				layoutAd.setVisibility(View.GONE);
				// When the user returns from the ad, the container is hidden again and the same
				// request is reloaded, so it reappears only once a new banner has loaded.
				mAdView.loadAd(adRequest);
				super.onAdClosed();
			}
		});

		mAdView.loadAd(adRequest);

	}

	private void initViews() {
		textViewHealth = findViewById(R.id.textViewHealthValue);
		textViewLevel = findViewById(R.id.textViewLevelValue);
		textViewTech = findViewById(R.id.textViewTechValue);
		textViewTemp = findViewById(R.id.textViewTempValue);
		textViewVoltage = findViewById(R.id.textViewVoltValue);
		textViewStatus = findViewById(R.id.textViewStatusValue);
		textViewAmpere = findViewById(R.id.textViewAmpereCurrentValue);
		textViewRam = findViewById(R.id.textViewRamValue);
		textViewMinAmp = findViewById(R.id.textViewMinValue);
		textViewMaxAmp = findViewById(R.id.textViewMaxValue);
		mainView = findViewById(R.id.layoutMain);
		layoutAd = findViewById(R.id.layoutAd);
		imageViewCharging = findViewById(R.id.imageViewProgressBar);
		imageViewStart = findViewById(R.id.imageViewStart);
		// Reads the static flag shared with PopupWindowService, so a recreated activity shows the
		// stop image while the floating window is marked as open.
		if(PopupWindowService.isShown){
			imageViewStart.setImageResource(R.drawable.custom_stop_button_bg);
		}else{
			imageViewStart.setImageResource(R.drawable.custom_start_button_bg);
		}

	}

	private void updateViews(BatteryState batteryState) {
		batteryState.update();
		textViewAmpere.setText(batteryState.getAmphere() + " mA");

		// Until the state reports that min and max have been set, both labels show the ----
		// placeholder through the not_setted format strings.
		if (!batteryState.isMinMaxValueSetted())
			textViewMaxAmp.setText(getString(R.string.max_value_format_not_setted, "----"));
		else
			textViewMaxAmp.setText(getString(R.string.max_value_format_setted, batteryState.getMaxAmphere() + ""));

		if (!batteryState.isMinMaxValueSetted())
			textViewMinAmp.setText(getString(R.string.min_value_format_not_setted, "----"));
		else
			textViewMinAmp.setText(getString(R.string.min_value_format_setted, batteryState.getMinAmphere() + ""));

		textViewLevel.setText(batteryState.getLevel() + " %");
		// A max RAM of -1 means no total is known; the label then falls back to free memory in MB
		// instead of a usage percentage.
		if( batteryState.getMaxRam() != -1 )
			textViewRam.setText(batteryState.getUsagePercentRam() + " %");
		else
			textViewRam.setText(batteryState.getAvailableRam() + " MB");

		// The sign of the current picks the style: for example -350 gets the discharging color and
		// image, while 0 or any positive reading counts as charging.
		if (batteryState.getAmphere() < 0) {
			textViewAmpere.setTextColor(ContextCompat.getColor(this,R.color.discharging_color));
			textViewMinAmp.setTextColor(ContextCompat.getColor(this,R.color.discharging_color));
			textViewMaxAmp.setTextColor(ContextCompat.getColor(this,R.color.discharging_color));
			imageViewCharging.setBackgroundResource(R.drawable.discharging);
		} else {
			textViewAmpere.setTextColor(ContextCompat.getColor(this,R.color.charging_color));
			textViewMinAmp.setTextColor(ContextCompat.getColor(this,R.color.charging_color));
			textViewMaxAmp.setTextColor(ContextCompat.getColor(this,R.color.charging_color));
			imageViewCharging.setBackgroundResource(R.drawable.charging);
		}

		switch (batteryState.getChargingStatus()) {
		case BatteryManager.BATTERY_STATUS_CHARGING:
			textViewStatus.setText(getString(R.string.charging));
			break;
		case BatteryManager.BATTERY_STATUS_DISCHARGING:
			textViewStatus.setText(getString(R.string.discharging));
			break;
		case BatteryManager.BATTERY_STATUS_FULL:
			textViewStatus.setText(getString(R.string.charging_full));
			// Overrides the background chosen above from the sign of the current, so a full
			// battery always shows this image.
			imageViewCharging.setBackgroundResource(R.drawable.charging_animation_07);
			break;
		case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
			textViewStatus.setText(getString(R.string.not_charging));
			break;
		case BatteryManager.BATTERY_STATUS_UNKNOWN:
			textViewStatus.setText(getString(R.string.charging_not_avaible));
			break;

		// Any other status code leaves the previous status text unchanged.
		default:
			break;
		}

		switch (batteryState.getHealth()) {
		case BatteryManager.BATTERY_HEALTH_COLD:
			textViewHealth.setText(getString(R.string.battery_cold));
			break;
		case BatteryManager.BATTERY_HEALTH_DEAD:
			textViewHealth.setText(getString(R.string.battery_dead));
			break;
		case BatteryManager.BATTERY_HEALTH_GOOD:
			textViewHealth.setText(getString(R.string.battery_good));
			break;
		case BatteryManager.BATTERY_HEALTH_OVERHEAT:
			textViewHealth.setText(getString(R.string.battery_overheat));
			break;
		case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
			textViewHealth.setText(getString(R.string.battery_over_voltage));
			break;
		case BatteryManager.BATTERY_HEALTH_UNKNOWN:
			textViewHealth.setText(getString(R.string.battery_unknown));
			break;
		case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
			textViewHealth.setText(getString(R.string.battery_failure));
			break;

		// Any other health code leaves the previous health text unchanged.
		default:
			break;
		}

		textViewTech.setText(batteryState.getTechnology());
		// Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale; for
		// example 31.46 is shown as 31.5°C.
		textViewTemp.setText(String.format(Locale.ENGLISH, "%.1f°C", batteryState.getTemperatureC()));
		textViewVoltage.setText(batteryState.getCurrentVoltage() + " V");

		// Starts the animation only when the chosen background is an AnimationDrawable; any other
		// drawable is left as it is.
		if( imageViewCharging.getBackground()  instanceof AnimationDrawable) {
			final AnimationDrawable anim = (AnimationDrawable) imageViewCharging.getBackground();
			anim.start();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Unregisters first so that no further readings reach updateViews during teardown, then
		// removes the shared screenshot folder.
		calculateBatteryInfo.removeOnCustomBatteryInfoListener(this);
		deleteFiles();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageViewLike:
			rate();
			break;
		case R.id.imageViewShare:
			share();
			break;
		case R.id.imageViewStart:
			// Toggles the floating window; the flag and the id counter are static fields on
			// PopupWindowService, so this activity and the service read the same state.
			if(PopupWindowService.isShown){
				PopupWindowService.isShown = false;
				((ImageView) v).setImageResource(R.drawable.custom_start_button_bg);
				// Closes the window under the id it was last shown with. An interstitial is
				// requested only on closing, never on opening.
				StandOutWindow.close(this, PopupWindowService.class, PopupWindowService.currentId);
				initAdInterstitial();
			}else{
				PopupWindowService.isShown = true;
				((ImageView) v).setImageResource(R.drawable.custom_stop_button_bg);
				// The pre-increment gives each new window a fresh id: after ids 1 and 2 the next
				// window gets 3, and a later close uses this same currentId.
				int id = ++PopupWindowService.currentId;
				StandOutWindow.show(this, PopupWindowService.class, id);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onReceive(BatteryState brBatteryState) {
		updateViews(brBatteryState);
	}

	/**
	 * Convert the layout to Bitmap image file
	 * 
	 * @param layout
	 * @return Bitmap image
	 */
	private Bitmap convertToBitmap(View layout) {
		// Drops any earlier cache so that the bitmap shows the layout as it is drawn now rather
		// than an older capture; the returned bitmap is the view's own drawing cache.
		layout.destroyDrawingCache();
		layout.setDrawingCacheEnabled(true);
		layout.buildDrawingCache();
		return layout.getDrawingCache();
	}

	/**
	 * Delete Shared files
	 */
	private void deleteFiles() {
		// The same folder that share writes into; the leading dot in its name hides it from usual
		// file listings.
		File myDir = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath(), "/.livecharging");
		if (myDir.isDirectory()) {
			String[] children = myDir.list();
			// Children are deleted one by one because File.delete removes a directory only when it
			// is empty.
			for (int i = 0; i < children.length; i++) {
				new File(myDir, children[i]).delete();
			}
		}
		if (myDir.exists())
			myDir.delete();
	}

	/**
	 * Returns 1 only when the stored count is above 5. On a fresh install counts 0 to 5 are each
	 * bumped by one, so the seventh resume is the first to see 6.
	 */
	private int checkShareStatus() {
		int status;
		SharedPreferences prefs = getSharedPreferences("com.on.line",
				Context.MODE_PRIVATE);
		status = prefs.getInt("SHARE_STATUS", 0);
		if (status > 5) {
			return 1; // ok to share
		} else
			return 0;

	}

	/**
	 * Same scheme with a lower bar: the count must be above 3, so the prompt first appears on the
	 * fifth resume.
	 */
	private int checkRateStatus() {
		int status;
		SharedPreferences prefs = getSharedPreferences("com.on.line",
				Context.MODE_PRIVATE);
		status = prefs.getInt("RATE_STATUS", 0);
		if (status > 3) {
			return 1; // ok to Rate
		} else
			return 0;

	}

	/**
	 * Show alert to ask to Share App on it
	 */
	private void askForShare() {
		if (checkShareStatus() == 1) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

			alertDialogBuilder.setPositiveButton(R.string.share,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							share();

							SharedPreferences prefs = getApplicationContext()
									.getSharedPreferences("com.on.line",
											Context.MODE_PRIVATE);
							// After sharing, the count is set to -100, so 106 further resumes must
							// raise it back to 6 before the dialog appears again on the next one.
							prefs.edit().putInt("SHARE_STATUS", -100).commit();

						}
					});

			alertDialogBuilder.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences prefs = getApplicationContext()
									.getSharedPreferences("com.on.line",
											Context.MODE_PRIVATE);
							// Cancel restarts the count at 0, giving the same seven-resume wait as
							// a fresh install.
							prefs.edit().putInt("SHARE_STATUS", 0).commit();
						}
					});

			alertDialogBuilder
					.setTitle(getString(R.string.ask_share_title));
			alertDialogBuilder.setIcon(R.drawable.ic_action_share_button);
			alertDialogBuilder
					.setMessage(getString(R.string.ask_share_message));
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();

		} else {
			// Below the threshold each resume adds one. If the dialog is dismissed without a
			// button, neither listener runs, so the count stays above 5 and the dialog returns on
			// the next resume.
			SharedPreferences prefs = getApplicationContext()
					.getSharedPreferences("com.on.line", Context.MODE_PRIVATE);
			prefs.edit()
					.putInt("SHARE_STATUS",
							prefs.getInt("SHARE_STATUS", 0) + 1).commit();
		}

	}

	/**
	 * Show alert to ask to Rate on App
	 */
	private void askForRate() {
		if (checkRateStatus() == 1) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

			alertDialogBuilder.setPositiveButton(R.string.rate,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							rate();

							SharedPreferences prefs = getApplicationContext()
									.getSharedPreferences("com.on.line",
											Context.MODE_PRIVATE);
							// Rating sets the count to -100, so 104 further resumes bring it back
							// to 4 before the next prompt.
							prefs.edit().putInt("RATE_STATUS", -100).commit();

						}
					});

			alertDialogBuilder.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences prefs = getApplicationContext()
									.getSharedPreferences("com.on.line",
											Context.MODE_PRIVATE);
							// Cancel restarts the count at 0, so the prompt returns after five
							// more resumes.
							prefs.edit().putInt("RATE_STATUS", 0).commit();
						}
					});

			alertDialogBuilder
					.setTitle(getString(R.string.ask_rate_title));
			alertDialogBuilder.setIcon(R.drawable.ic_action_like_button);
			alertDialogBuilder
					.setMessage(getString(R.string.ask_rate_message));
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();

		} else {
			SharedPreferences prefs = getApplicationContext()
					.getSharedPreferences("com.on.line", Context.MODE_PRIVATE);
			prefs.edit()
					.putInt("RATE_STATUS", prefs.getInt("RATE_STATUS", 0) + 1)
					.commit();
		}

	}

	/**
	 * Share a screenshot of the App with other people
	 */
	private void share() {

		// Clears earlier screenshots first, so the folder holds only the file created below.
		deleteFiles();

		Bitmap abmp = convertToBitmap(mainView);

		File myDir = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath(), "/.livecharging");
		if (!myDir.exists())
			myDir.mkdir();

		File f;
		try {
			// createTempFile picks a unique name starting with shared and ending in .png inside
			// the hidden folder; if it fails, the share is dropped after logging.
			f = File.createTempFile("shared", ".png", myDir);
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}
		try {
			FileOutputStream fOut = new FileOutputStream(f);
			try {
				// PNG is lossless, so Bitmap.compress ignores the quality value 85. It returns false
				// when the file cannot be written, and nothing is shared then.
				if (!abmp.compress(Bitmap.CompressFormat.PNG, 85, fOut))
					return;
				fOut.flush();
			} finally {
				// Closing in finally runs even when compress fails and the method returns early.
				fOut.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		// The chooser receives a file URI to the PNG, with the app name as the subject and the
		// share text as the body.
		Uri uri = Uri.fromFile(f);
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setType("image/*");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_msg));
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		startActivity(Intent.createChooser(shareIntent,
				getString(R.string.share_title)));

	}

	/**
	 * Open Play Store to rate App / Give a rate on the App
	 */
	private void rate() {
		Uri uri;
		// check if Google play is installed on the phone or not
		final String appName = getApplicationContext().getPackageName();
		try {
			// Tries the store app's scheme first. If no activity handles it, the same package's
			// web page is tried, and if that has no handler either, nothing happens.
			uri = Uri.parse("market://details?id=" + appName);
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} catch (ActivityNotFoundException anfe) {
			try {
				uri = Uri.parse("http://play.google.com/store/apps/details?id="
						+ appName);
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} catch (ActivityNotFoundException anfe2) {

			}
		}
	}

}
