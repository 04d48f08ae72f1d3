/*
 * Starts the app's launcher activity as the manifest declares it and checks that it finishes after
 * starting the SDK's web view activity on the gifting start page. A second test checks that with
 * no network the web view activity shows the caller's connection-error text as a toast and
 * finishes.
 */
package com.dalrovan.kss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.bradetra.sdk.SdkHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends SdkHarness {

	/** Runs the launcher as Android does, from the manifest, and prints the page it opened. */
	@Test
	public void launcherOpensTheGiftingPage() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity launcher = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup().get();
		assertTrue(launcher.isFinishing());

		// The launcher's started Intent is passed to start so the page it opens can be read.
		start(shadowOf(launcher).getNextStartedActivity());
		System.out.println("Opened page: " + lastUrl());
		assertEquals("http://partner2.giftsdk.example/Registry/", lastUrl());
	}

	@Test
	public void withoutNetworkItShowsTheErrorAndFinishes() {
		Context app = RuntimeEnvironment.getApplication();
		ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app
				.getSystemService(Context.CONNECTIVITY_SERVICE));
		// Clearing both the mobile and Wi-Fi network info leaves the activity no connection to
		// find.
		connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);

		// The "EG_ConnectionErrorText" extra supplies the toast text that is asserted below.
		start(new Intent().putExtra("EG_ConnectionErrorText", "Offline"));
		assertEquals("Offline", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}
}
