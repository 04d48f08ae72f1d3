/*
 * Shows a camera preview through a ZXingScannerView and finishes with the first barcode it
 * decodes. onCreate takes the title from the caller's "EG_ScannerTitleText" extra and finds the
 * view. onResume registers this activity as the result handler and starts the camera, and onPause
 * stops it, so the camera runs only while the activity is in front. handleResult puts the text and
 * format name in the result under RESULT_OK and finishes.
 */
package com.bradetra.sdk.scanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bradetra.sdk.R;
import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Scans one barcode with the camera and returns its text as "result" and its format's name as
 * "codeType".
 */
public class BarcodeFinderActivity extends Activity implements
		ZXingScannerView.ResultHandler {

	private ZXingScannerView mScannerView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("EG_ScannerTitleText"));
		setContentView(R.layout.scanner_preview);
		mScannerView = findViewById(R.id.cameraPreview);
	}

	@Override
	public void onResume() {
		super.onResume();
		mScannerView.setResultHandler(this);
		mScannerView.startCamera();
	}

	@Override
	public void onPause() {
		super.onPause();
		mScannerView.stopCamera();
	}

	@Override
	public void handleResult(Result rawResult) {
		Intent data = new Intent();
		data.putExtra("result", rawResult.getText());
		data.putExtra("codeType", rawResult.getBarcodeFormat().toString());
		setResult(RESULT_OK, data);
		finish();
	}
}
