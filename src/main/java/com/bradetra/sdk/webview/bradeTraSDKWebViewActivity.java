/*
 * Hosts a web page inside an Activity and bridges it to native photo, video and barcode features.
 * onCreate reads the landing-page type, test mode and optional string overrides from the launching
 * Intent. It then picks a starting URL from the host app's package name and loads it only when
 * mobile or Wi-Fi is connected. The web client reports page starts, stops and custom-scheme
 * requests back through the delegate methods here. Scan results return through onActivityResult,
 * and photo and video outcomes are pushed into the page by loading javascript: URLs, while the
 * photo handler and video recorder are created lazily on first use.
 */
package com.bradetra.sdk.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.bradetra.sdk.R;
import com.bradetra.sdk.photo.PhotoHandler;
import com.bradetra.sdk.recorder.BradetraVideoRecorder;
import com.bradetra.sdk.scanner.BarcodeFinderActivity;

public class bradeTraSDKWebViewActivity extends Activity implements
		PhotoHandler.PhotoHandlerListener,
		bradeTraSDKWebViewClient.ClientDelegate,
		BradetraVideoRecorder.VideoInterfaceListener {

	/**
	 * Stays null unless the launching Intent supplies it; the web client then treats the reference
	 * as present and appends nothing.
	 */
	private String EG_ExtRefID;

	public enum EG_InitialLandingPageType {
		EG_GiftingFlow, EG_PersonalizationFlow
	}

	public enum EG_TestModeState {
		EG_TestModeOff, EG_TestModeOn
	}

	/**
	 * Set in onCreate, first from the landing-page path helpers and then replaced by an
	 * EG_WebViewInitialURL extra when one is given.
	 */
	private String EG_WebViewInitialURL = "";
	private bradeTraSDKWebViewClient client;
	private BradetraVideoRecorder mRecorderInterface;
	private PhotoHandler mPhotoHandler;
	/**
	 * Read by every path and scheme helper, so onCreate must set it before calling any of them.
	 */
	private boolean EG_TestMode = false;
	private String EG_WebViewTitleText = "Title";
	private String EG_ScannerTitleText = "Title";
	private String EG_ConnectionErrorText = "You need an active internet connection to continue.";
	private String EG_VideoUploadPath = "https://www.giftsdk.example/Blocks/DeviceLoad.aspx?a=0";
	private String EG_PhotoUploadPath = "https://www.giftsdk.example/Blocks/DeviceLoad.aspx?a=0&Photo=1";
	private String EG_URIHandlerTestPath = "https://beta3.giftsdk.example/pages/mobile/URIHandlerTest.aspx?IsSDK=yep";
	/**
	 * Routes scanner results in onActivityResult; it must differ from the photo request code and
	 * from any code the recorder uses, because every other code is handed to the recorder.
	 */
	private final int BC_SCAN_REQUEST_CODE = 483294;
	private ProgressDialog dialog;
	private WebView webView;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up arrow, enabled in onCreate for only one container, closes the Activity instead of
		// navigating.
		boolean returnV = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			returnV = true;
			break;
		default:
			returnV = super.onOptionsItemSelected(item);
		}
		return returnV;
	}

	public void onBackPressed() {
		// Back steps through the page history first and leaves only when there is none; webView
		// stays null if onCreate finished for lack of network.
		if (webView != null && webView.canGoBack())
			webView.goBack();
		else
			super.onBackPressed();
	}

	protected void onStop() {
		// Dismissing the dialog here keeps the loading spinner from outliving the visible
		// Activity.
		hideSpinner();
		super.onStop();
	}

	/**
	 * Looks up this app's own package name; a lookup failure or null name yields an empty string,
	 * so callers can compare with equals directly.
	 */
	private String getContainerPackageName() {
		String packageName = "";
		try {
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			packageName = pi.packageName;
		} catch (PackageManager.NameNotFoundException e) {

		}
		if (packageName == null)
			packageName = "";
		packageName = packageName.trim();
		return packageName;
	}

	/**
	 * Implemented to take different arguments from each container.
	 * 
	 * @return String path for the gifting flow
	 */
	private String giftingFlowPath() {
		String containerIdentifier = getContainerPackageName();
		// The container check comes before test mode, so the first container always gets its dev
		// URL; any unmatched package outside test mode gets an empty path.
		if (containerIdentifier.equals("com.ae.ae")) {
			return "http://partner1dev.giftsdk.example/?ref=a";
		} else if (EG_TestMode) {
			return EG_URIHandlerTestPath;
		} else if (containerIdentifier.equals("com.dalrovan.kss")) {
			return "http://partner2.giftsdk.example/Registry/";
		}
		return "";
	}

	/**
	 * Implemented to take different arguments from each container.
	 * 
	 * @return String path for the personalization flow
	 */
	private String personalizationFlowPath() {
		String containerIdentifier = getContainerPackageName();
		// Only the first container picks a URL by test mode itself; other packages in test mode
		// get the URI handler test page, and the second container has no personalization page.
		if (containerIdentifier.equals("com.ae.ae")) {
			if (EG_TestMode) {
				return "http://partner1dev.giftsdk.example/?ref=a&a=p";
			}
			return "http://partner1.giftsdk.example/?ref=a&a=p";
		} else if (EG_TestMode) {
			return EG_URIHandlerTestPath;
		} else if (containerIdentifier.equals("com.dalrovan.kss")) {
			return "";
		}
		return "";
	}

	/**
	 * Implemented to take different arguments from each container.
	 * 
	 * @return String path the webview may be directed to, to perform actions on
	 *         a barcode scan request.
	 */
	private String postScanPath() {
		String containerIdentifier = getContainerPackageName();
		// An empty result means a scan is not forwarded to a page outside test mode.
		if (containerIdentifier.equals("com.dalrovan.kss")) {
			return "https://partner2.giftsdk.example/Registry/RegistryProductDetail.aspx";
		}
		return "";
	}

	/**
	 * Uses the same precedence as the flow paths, container first and then test mode, and falls
	 * back to the default scheme when nothing matches.
	 */
	private String clientScheme() {
		String containerIdentifier = getContainerPackageName();
		if (containerIdentifier.equals("com.ae.ae")) {
			return "egAEO";
		} else if (EG_TestMode) {
			return "mygiftwand";
		} else if (containerIdentifier.equals("com.dalrovan.kss")) {
			return "egKSS";
		}
		return "mygiftwand";
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getActionBar can be null, for example under a theme without an action bar, so the icon
		// setup is guarded.
		String containerIdentifier = getContainerPackageName();
		if (containerIdentifier.equals("com.ae.ae")) {
			if (getActionBar() != null) {
				getActionBar().setDisplayHomeAsUpEnabled(true);
				getActionBar().setDisplayShowHomeEnabled(true);
				getActionBar().setIcon(R.drawable.ae_eagle);
			}

		}

		// Test mode defaults to off when its extra is absent, but the landing-page type has no
		// default, so a missing type leaves the initial URL empty unless the URL extra is passed.
		EG_TestModeState passedTestMode = EG_TestModeState.EG_TestModeOff;
		EG_InitialLandingPageType landingPageType = (EG_InitialLandingPageType) getIntent()
				.getSerializableExtra("EG_InitialLandingPageType");

		if (getIntent().getSerializableExtra("EG_TestModeState") != null) {
			passedTestMode = (EG_TestModeState) getIntent()
					.getSerializableExtra("EG_TestModeState");
		}

		EG_TestMode = (passedTestMode == EG_TestModeState.EG_TestModeOn);

		if (landingPageType == EG_InitialLandingPageType.EG_GiftingFlow)
			EG_WebViewInitialURL = giftingFlowPath();
		if (landingPageType == EG_InitialLandingPageType.EG_PersonalizationFlow)
			EG_WebViewInitialURL = personalizationFlowPath();

		// Each override applies only when its extra is a non-null string, so absent keys keep the
		// field defaults.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.getString("EG_ExtRefID") != null)
				EG_ExtRefID = extras.getString("EG_ExtRefID");
			if (extras.getString("EG_WebViewInitialURL") != null)
				EG_WebViewInitialURL = extras
						.getString("EG_WebViewInitialURL");
			if (extras.getString("EG_WebViewTitleText") != null)
				EG_WebViewTitleText = extras.getString("EG_WebViewTitleText");
			if (extras.getString("EG_ScannerTitleText") != null)
				EG_ScannerTitleText = extras
						.getString("EG_ScannerTitleText");
			if (extras.getString("EG_ConnectionErrorText") != null)
				EG_ConnectionErrorText = extras
						.getString("EG_ConnectionErrorText");
			if (extras.getString("EG_PhotoUploadPath") != null)
				EG_PhotoUploadPath = extras.getString("EG_PhotoUploadPath");
			if (extras.getString("EG_VideoUploadPath") != null)
				EG_VideoUploadPath = extras.getString("EG_VideoUploadPath");
		}
		setTitle(EG_WebViewTitleText);

		// The layout must be set before findViewById can locate the web view.
		setContentView(R.layout.egiftersdk_webview_layout);
		// Without a connection the web view is never set up: a toast shows the connection error
		// text and the Activity finishes.
		if (haveNetworkConnection()) {

			webView = findViewById(R.id.bradeTraSDKWebView);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

			// JavaScript must be on for the javascript: calls this Activity makes after scans and
			// photo or video changes.
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setDomStorageEnabled(true);
			// The client gets this Activity as its delegate, so page loads drive the spinner and
			// custom-scheme links reach the handlers below.
			client = new bradeTraSDKWebViewClient(this);
			webView.setWebChromeClient(new WebChromeClient());
			webView.setWebViewClient(client);
			webView.loadUrl(EG_WebViewInitialURL);
		} else {
			Toast.makeText(this, EG_ConnectionErrorText, Toast.LENGTH_LONG)
					.show();
			finish();
		}
	}

	/**
	 * Checks only the mobile and Wi-Fi network types; a type the device lacks returns null info
	 * and counts as not connected.
	 */
	public boolean haveNetworkConnection() {
		boolean haveConnectedMobile = false;
		boolean haveConnectedWifi = false;

		NetworkInfo mobileInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (mobileInfo != null && mobileInfo.isConnected())
			haveConnectedMobile = true;
		if (wifiInfo != null && wifiInfo.isConnected())
			haveConnectedWifi = true;

		return haveConnectedMobile || haveConnectedWifi;
	}

	// Escapes a value for use inside a single-quoted JavaScript string literal.
	private static String escapeJs(String value) {
		if (value == null)
			return null;
		// Backslashes are doubled first so the ones added before quotes are not doubled again; for
		// example a'b becomes a\'b and a\b becomes a\\b.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Photo results go to the photo handler only on success, and scanner results need success and
	 * data. Any other request code, whatever its result, is passed to the video recorder.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PhotoHandler.IMG_SEL_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				photoHandler().onActivityResult(data);
			}
		} else if (requestCode == BC_SCAN_REQUEST_CODE) {
			if (resultCode == RESULT_OK && data != null) {
				Bundle res = data.getExtras();
				if (res != null) {
					if (EG_TestMode) {
						System.out
								.println("type: " + res.getString("codeType"));
						System.out.println("code: " + res.getString("result"));
					}

					// In test mode the scan goes to the page's barcodeScanned function with both
					// values escaped for the quoted literals. Otherwise, when a post-scan page
					// exists, the view loads it with URL-encoded values, so a result of 12 3
					// becomes bcVal=12%203.
					if (EG_TestMode) {
						webView.loadUrl("javascript:barcodeScanned('"
								+ escapeJs(res.getString("result")) + "','"
								+ escapeJs(res.getString("codeType")) + "')");
					} else if (!postScanPath().equals("")) {
						webView.loadUrl(postScanPath() + "?bcVal="
								+ Uri.encode(res.getString("result")) + "&bcType="
								+ Uri.encode(res.getString("codeType")));
					}
				}
			}
		} else {
			recorderInterface().onActivityResult(requestCode, resultCode, data);

		}

	}

	@Override
	public void onPageLoadStarted() {
		showSpinner();
	}

	@Override
	public void onPageLoadStopped() {
		hideSpinner();
	}

	private void showSpinner() {
		try {
			// The dialog is created once and reused; ProgressDialog.show already displays it, so
			// the following show call matters on later reuse. Exceptions from either step are
			// swallowed.
			if (dialog == null)
				dialog = ProgressDialog.show(this, "", "Loading...", true);

			dialog.show();
		} catch (Exception ex) {
		}
	}

	private void hideSpinner() {
		try {
			// Exceptions during dismissal are swallowed so a failed dismiss cannot crash onStop or
			// a page-finished callback.
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
		} catch (Exception ex) {
		}

	}

	@Override
	public void onPresentMessage(String message) {
		// Concatenating with an empty string turns a null message into the text null instead of
		// passing null to the toast.
		Toast.makeText(this, "" + message, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onScanRequested() {
		// The scanner's result comes back to onActivityResult under BC_SCAN_REQUEST_CODE.
		Intent intent = new Intent(this, BarcodeFinderActivity.class);
		intent.putExtra("EG_ScannerTitleText", EG_ScannerTitleText);
		startActivityForResult(intent, BC_SCAN_REQUEST_CODE);
	}

	@Override
	public String photoUploadPath() {
		return EG_PhotoUploadPath;
	}

	@Override
	public void onPhotoRemoved() {
		webView.loadUrl("javascript:photoRemoved()");
	}

	@Override
	public void onNeedsPhotoRemoved() {
		// A remove request from the page is handed to the same photoInteract call used when an
		// attached photo is tapped.
		photoHandler().photoInteract();

	}

	@Override
	public void onPhotoAttached(String url) {
		webView.loadUrl("javascript:setSDKPhoto('" + url + "')");
	}

	@Override
	public void onPhotoInteract() {
		// With no image selected the picker opens; otherwise the handler acts on the existing
		// photo.
		if (photoHandler().selectedImageUri == null)
			photoHandler().openImageIntent(this);
		else
			photoHandler().photoInteract();

	}

	@Override
	public void onVideoAttached(String url) {
		webView.loadUrl("javascript:setSDKVideo('" + url + "')");

	}

	@Override
	public String videoUploadPath() {
		return EG_VideoUploadPath;

	}

	@Override
	public void onVideoRemoved() {
		// The recorder's video is cleared before the page is told, so the page's videoRemoved call
		// follows the native state.
		recorderInterface().clearVideo();
		webView.loadUrl("javascript:videoRemoved()");

	}

	@Override
	public void onVideoInteract() {
		recorderInterface().videoProcessInitiated();

	}

	/**
	 * Created and wired to listener and activity once, then cached; onActivityResult may create it
	 * just to deliver a result.
	 */
	private BradetraVideoRecorder recorderInterface() {
		if (mRecorderInterface == null) {
			mRecorderInterface = new BradetraVideoRecorder(this);
			mRecorderInterface.setListener(this);
			mRecorderInterface.setActivity(this);
		}

		return mRecorderInterface;
	}

	private PhotoHandler photoHandler() {
		// Created on first use and cached, so every photo callback shares one handler and its
		// selected image.
		if (mPhotoHandler == null) {
			mPhotoHandler = new PhotoHandler();
			mPhotoHandler.setActivity(this);
			mPhotoHandler.setListener(this);
		}
		return mPhotoHandler;
	}

	@Override
	public String ExtRefID() {
		return EG_ExtRefID;
	}

	@Override
	public String ClientScheme() {
		return clientScheme();
	}
}
