/*
 * Provides the shared base for the app's preference screens. It holds an AppState from onCreate
 * until onDestroy and offers helpers for subclasses: opening URIs, testing for installed packages,
 * requesting runtime permissions, asking for a battery-optimization exemption and composing a
 * feedback mail. The battery check runs on a worker thread. When it needs its fallback dialog,
 * that thread prepares its own Looper and blocks in Looper.loop until the dialog's dismiss
 * listener quits it. The mail report reads productId and userId from appState, so it depends on
 * onCreate having run and onDestroy not yet.
 */
package shu.gear.calwatchdigital;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceActivity;
import android.provider.Settings;

import gear.common.util.AppState;
import gear.common.util.Identity;
import gear.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

import shu.gear.billing.Billing;

public abstract class BaseActivity extends PreferenceActivity
{
	/**
	 * Non-null only between onCreate and onDestroy; sendReportMail reads it without a null check.
	 */
	public AppState appState;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	
		// Paired with the release in onDestroy, which nulls the field so the state is released at
		// most once.
		appState = AppState.acquire(this);
		appState.refresh();
	}

	@Override
	protected void onDestroy()
	{
		if (appState != null)
		{
			appState.release();
			appState = null;
		}

		super.onDestroy();
	}

	boolean openUriResource(int uriId)
	{
		String uri = getString(uriId);
		return openUri(uri);
	}

	/**
	 * Returns true when an activity accepted the VIEW intent. Returns false when starting it
	 * throws ActivityNotFoundException or NullPointerException; the failure is logged rather than
	 * propagated, so callers can fall back.
	 */
	boolean openUri(String uri)
	{
		Logger.debug("openUri(" + uri + ")");

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(uri));

		try {
			startActivity(intent);
			return true;
		}catch (ActivityNotFoundException | NullPointerException t) {
			Logger.error("gearCalDigital", t);
			return false;
		}
	}

	void checkBatteryOptimization()
	{
		// Runs off the calling thread because requestBatteryExemption may block in Looper.loop
		// until its dialog is dismissed.
		new Thread(BaseActivity.this::requestBatteryExemption).start();
	}

	private void requestBatteryExemption()
	{
		final PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// Without a PowerManager the exemption status cannot be checked, so a dialog pointing at
		// the settings URI is shown instead. Looper.prepare and Looper.loop give this worker
		// thread a message queue for the dialog, and loop returns once the dismiss listener quits
		// it.
		if (powerManager == null) {
			Looper.prepare();
			showBatteryDialog(R.string.stop_optimizing_battery_usage, R.string.stop_optimizing_uri);
			Looper.loop();
			return;
		}

		PackageManager packageManager = getPackageManager();
		// Checked in order: this app first, then the listed companion packages.
		String pkgNames[] = new String[] { getPackageName(), "com.samsung.android.app.watchmanager",
				"com.samsung.accessory", "com.samsung.android.geargplugin", "com.samsung.android.gearpplugin",
				"com.samsung.android.gearrplugin" };

		// Ask for the exemption of the first installed package that still needs it
		for (String pkgName : pkgNames) {
			if (isPackageInstalled(pkgName)) {
				// Packages that lack the request permission are skipped, as are those already
				// ignoring optimizations.
				if (packageManager.checkPermission("android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", pkgName) == PackageManager.PERMISSION_GRANTED) {
					if (!powerManager.isIgnoringBatteryOptimizations(pkgName)) {
						try {
							Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + pkgName));
							startActivity(intent);
						} catch (ActivityNotFoundException | NullPointerException e) {
							Logger.error("gearCalDigital", e);

							// Same Looper-backed fallback dialog as above, used when the system
							// settings screen cannot be started.
							Looper.prepare();
							showBatteryDialog(R.string.stop_optimizing_battery_usage, R.string.stop_optimizing_uri);
							Looper.loop();
						}
						// At most one request is made per call, even if later packages also need
						// the exemption.
						break;
					}
				}
			}
		}
	}

	boolean showMailReportDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
		builder.setMessage(R.string.checkMailReportMessage);
		// OK composes and opens the report mail; Cancel does nothing beyond closing the dialog.
		builder.setPositiveButton("OK", this::sendReportMail);
		builder.setNegativeButton("Cancel", this::dismissDialog);
		builder.show();

		return true;
	}

	/**
	 * Deliberately empty; the dialog already closes itself when a button is pressed.
	 */
	private void dismissDialog (DialogInterface dialog, int which) {
	}
	
	private void sendReportMail(DialogInterface dialog, int which)
	{
		// Stays empty if the package info lookup fails, so the subject can still be built.
		String app_ver = "";
		try
		{
			app_ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		String customerId = Identity.getCustomerId(appState.get("productId"), true);
		String deviceId = Identity.getDeviceName(false) + " (" + android.os.Build.MODEL + ")";

		// The subject joins the app name, version, device, OS release, customer id and userId with
		// bullets, stripping the userId's "GPA." prefix and ".SUB" suffix. A leading marker
		// reflects billing status, checked in order: two bullets if subscribed, one bullet if
		// premium, a dash if formerly premium, otherwise nothing.
		String mailto = "mailto:" + "feedback@mail.example" +
				"?subject=" + (Billing.isSubscribed(this) ? "\u2022\u2022 " : (Billing.isPremium(this) ? "\u2022 " : (Billing.wasPremium(this, null) ? "- " : ""))) +
				getResources().getString(R.string.app_name) + " \u2022 " + app_ver + " \u2022 "
				+ deviceId + " \u2022 " + android.os.Build.VERSION.RELEASE + " \u2022 "
				+ customerId + " \u2022 " + appState.get("userId").replace("GPA.", "").replace(".SUB", "");

		openUri(mailto);
	}

	boolean isPackageInstalledRes(int appIdRes)
	{
		final String appId = getString(appIdRes);
		return isPackageInstalled(appId);
	}

	/**
	 * Presence is tested by asking for the package info; NameNotFoundException means the package
	 * is not installed.
	 */
	boolean isPackageInstalled(String appId)
	{
		try
		{
			getPackageManager().getPackageInfo(appId, PackageManager.GET_ACTIVITIES);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	/**
	 * Runs on whichever thread calls it, so that thread must already have prepared a Looper, which
	 * the dismiss listener quits.
	 */
	private void showBatteryDialog(int dialogMessageId, int uriResId) {
		Logger.debug("AlertDialogUri: " + getString(uriResId));
		AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
		builder.setMessage(dialogMessageId);
		builder.setNegativeButton(R.string.later, (dlg, btn) -> Logger.debug("Later"));
		// Open resolves the string resource and starts a VIEW intent through openUriResource.
		builder.setPositiveButton(R.string.open, (dlg, btn) -> openUriFromDialog(uriResId, dlg, btn));
		// Ends the Looper.loop that the worker thread runs for this dialog.
		builder.setOnDismissListener(dlg -> Looper.myLooper().quitSafely());
		builder.create().show();
	}
	private void openUriFromDialog(int uriResId, DialogInterface dlg, int btn) {
		openUriResource(uriResId);
	}
	
	/**
	 * Returns true only when every listed permission is already granted, including when none are
	 * passed. Otherwise it requests just the missing ones with request code 4201 and returns
	 * false; the answer arrives later through the activity's permission result callback.
	 */
	boolean ensurePermissions(String ...permissions)
	{
		List<String> listOfPermissions = new ArrayList<String>();
		for (String permission : permissions)
		{
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
				listOfPermissions.add(permission);
		}
		if (listOfPermissions.isEmpty())
			return true;

		requestPermissions(listOfPermissions.toArray(new String[0]), 4201);
		return false;
	}
}
