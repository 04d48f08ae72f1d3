package com.dalrovan.kss;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bradetra.sdk.webview.bradeTraSDKWebViewActivity;

/**
 * The launcher: opens the gifting flow of the SDK and steps aside.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, bradeTraSDKWebViewActivity.class);
		intent.putExtra("EG_InitialLandingPageType",
				bradeTraSDKWebViewActivity.EG_InitialLandingPageType.EG_GiftingFlow);
		startActivity(intent);
		// Finishing here keeps back from the SDK's page from returning to this empty activity.
		finish();
	}
}
