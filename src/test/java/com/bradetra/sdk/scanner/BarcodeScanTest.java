/*
 * Checks the barcode path end to end. A bcscan link starts the scanner activity for result, and
 * the test runs that activity under Robolectric. It feeds the scanner's view a made-up camera
 * frame holding a QR code, then hands the returned Intent back to the web view activity. Outside
 * test mode the activity loads a product-detail page with the code and its type as query
 * parameters. In test mode it calls barcodeScanned on the page with the text escaped for a
 * JavaScript string.
 */
package com.bradetra.sdk.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;

import com.bradetra.sdk.R;
import com.bradetra.sdk.SdkHarness;
import com.bradetra.sdk.webview.bradeTraSDKWebViewActivity.EG_InitialLandingPageType;
import com.bradetra.sdk.webview.bradeTraSDKWebViewActivity.EG_TestModeState;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScanTest extends SdkHarness {

	/** A 640x480 NV21 camera frame whose Y plane holds a QR code of text. */
	private static byte[] frameWithQrCode(String text) throws Exception {
		int width = 640, height = 480;
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
		// NV21 is a full-size Y plane followed by a half-size chroma plane: 640 × 480 × 3 / 2 =
		// 460800 bytes. Filling with 128 first leaves chroma neutral, and the loop then writes
		// only the Y plane.
		byte[] frame = new byte[width * height * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		// These offsets centre the 240×240 code: left = (640 − 240) / 2 = 200 and top = (480 −
		// 240) / 2 = 120.
		int left = (width - code.getWidth()) / 2, top = (height - code.getHeight()) / 2;
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				int cx = x - left, cy = y - top;
				boolean dark = cx >= 0 && cy >= 0 && cx < code.getWidth() && cy < code.getHeight() && code.get(cx, cy);
				// Dark modules get luminance 0 and every other pixel 255, so the area around the
				// code reads as a white margin.
				frame[y * width + x] = (byte) (dark ? 0 : 255);
			}
		return frame;
	}

	/** Opens the scanner the page asked for and shows its camera a frame; returns what it gave back. */
	private Intent scan(String text) throws Exception {
		assertTrue(link("egKSS://bcscan"));
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BarcodeFinderActivity.class.getName(), request.intent.getComponent().getClassName());
		// Camera 0 is registered so the view finds a camera to open.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		BarcodeFinderActivity scanner = Robolectric.buildActivity(BarcodeFinderActivity.class, request.intent)
				.setup().get();
		assertEquals("Scan a gift", scanner.getTitle());
		ZXingScannerView view = scanner.findViewById(R.id.cameraPreview);
		// The camera opens on the scanner's own thread; then the view lays out its preview and finder.
		await(() -> view.getChildCount() == 2 && view.getChildAt(1).getWidth() > 0);
		view.onPreviewFrame(frameWithQrCode(text), Camera.open());
		// Decoding runs off the main thread, and the scanner finishes from handleResult once a
		// code is found.
		await(scanner::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		Intent result = shadowOf(scanner).getResultIntent();
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
		return result;
	}

	@Test
	public void aScannedCodeOpensItsProductPage() throws Exception {
		start(new Intent().putExtra("EG_InitialLandingPageType", EG_InitialLandingPageType.EG_GiftingFlow)
				.putExtra("EG_ScannerTitleText", "Scan a gift"));
		// The space and ampersand in the text show up percent-encoded in the loaded URL as %20 and
		// %26.
		Intent result = scan("0123 456&7");
		assertEquals("QR_CODE", result.getStringExtra("codeType"));
		assertEquals("https://partner2.giftsdk.example/Registry/RegistryProductDetail.aspx?bcVal=0123%20456%267&bcType=QR_CODE",
				lastUrl());
	}

	@Test
	public void inTestModeThePageGetsTheCodeEscapedAndACancelLoadsNothing() throws Exception {
		start(new Intent().putExtra("EG_InitialLandingPageType", EG_InitialLandingPageType.EG_GiftingFlow)
				.putExtra("EG_TestModeState", EG_TestModeState.EG_TestModeOn));
		// This test skips the scanner and returns a prepared result. Its quote and backslash reach
		// the page escaped as \' and \\.
		Intent scanned = new Intent().putExtra("result", "it's a \\ code").putExtra("codeType", "EAN_13");
		assertTrue(link("mygiftwand://bcscan"));
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, scanned);
		assertEquals("javascript:barcodeScanned('it\\'s a \\\\ code','EAN_13')", lastUrl());

		// A cancel leaves the last loaded URL as it was.
		shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals("javascript:barcodeScanned('it\\'s a \\\\ code','EAN_13')", lastUrl());
	}
}
