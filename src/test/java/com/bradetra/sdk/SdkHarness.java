/*
 * Base for the Robolectric tests. start builds the SDK's web view activity from a caller Intent
 * and keeps its web view. The helpers then act as the page would: they follow links through the
 * view's WebViewClient, read the last loaded URL, press buttons on the latest alert dialog and
 * idle the main looper. startWithGiftService runs a local HTTP upload server over a temporary
 * folder and gives its URL as both upload paths, and stopGiftService stops it after each test. The
 * nested content provider answers MediaStore queries from rows a test puts in.
 */
package com.bradetra.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bradetra.sdk.webview.bradeTraSDKWebViewActivity;

import giftservice.DeviceLoadServer;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts bradeTraSDKWebViewActivity and plays the page's part against its web view. */
public abstract class SdkHarness {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	protected bradeTraSDKWebViewActivity activity;
	protected WebView webView;
	protected DeviceLoadServer server;
	protected File stored;

	protected void start(Intent intent) {
		intent.setClass(RuntimeEnvironment.getApplication(), bradeTraSDKWebViewActivity.class);
		// setup() runs create, start and resume, so the first page load has already happened when
		// webView is read. Calling start again replaces both activity and webView.
		activity = Robolectric.buildActivity(bradeTraSDKWebViewActivity.class, intent).setup().get();
		webView = activity.findViewById(R.id.bradeTraSDKWebView);
	}

	/** Starts the gift service's stand-in, storing uploads in stored, and the SDK pointed at it. */
	protected void startWithGiftService() throws IOException {
		stored = folder.newFolder("stored");
		// Port 0 lets the system pick a free port, which url() then reports. Photo=1 on the photo
		// path makes the server read the "photo" part and answer with PhotoPath; without it the
		// server reads "giftvid" and answers with VideoId.
		server = new DeviceLoadServer(stored, 0);
		start(new Intent().putExtra("EG_PhotoUploadPath", server.url() + "?a=0&Photo=1")
				.putExtra("EG_VideoUploadPath", server.url() + "?a=0"));
	}

	@After
	public void stopGiftService() {
		// server stays null in tests that never call startWithGiftService.
		if (server != null)
			server.stop();
	}

	protected WebViewClient client() {
		return shadowOf(webView).getWebViewClient();
	}

	protected String lastUrl() {
		return shadowOf(webView).getLastLoadedUrl();
	}

	/** The page follows a link; true when the app handled it instead of loading it. */
	protected boolean link(String url) {
		return client().shouldOverrideUrlLoading(webView, url);
	}

	protected static String latestDialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	protected static void click(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until done holds, while an upload runs on its own thread. */
	protected static void await(BooleanSupplier done) throws InterruptedException {
		// The loop runs at most 400 rounds of 50 ms, about 20 seconds. If done never holds, the
		// loop just ends and the caller's own assertion reports the failure.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
	}

	/** Stands in for Android's MediaStore: answers DATA, SIZE and DURATION for the rows put here. */
	public static class MediaStoreStandIn extends ContentProvider {
		private static final Map<Uri, Object[]> rows = new HashMap<>();

		public static Uri put(String data, long size, long durationMs) {
			// The provider is registered under the MediaStore authority on each put, so the
			// activity's queries on the returned Uri reach query below.
			Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
			// The Uri ends in the row count before the insert, so the first put gets /0 and the
			// next /1. Rows are never removed, so each Uri is new.
			Uri uri = Uri.parse("content://media/external/file/" + rows.size());
			rows.put(uri, new Object[] { data, size, durationMs });
			return uri;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			Object[] row = rows.get(uri);
			MatrixCursor cursor = new MatrixCursor(projection);
			Object[] values = new Object[projection.length];
			// Columns are matched by position, not by name: the first projected column gets the
			// path, the second the size and the third the duration in ms.
			for (int i = 0; i < projection.length; i++)
				values[i] = row[i];
			cursor.addRow(values);
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
