package com.bradetra.sdk.recorder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

/**
 * Records one clip for BradetraVideoRecorder through the device's camera app and hands that
 * result, the clip's Uri in the data, back to its caller.
 */
public class CWACRecorderActivity extends Activity {
	/**
	 * Request code for the capture; the result comes back whatever its code, so this value is not
	 * checked.
	 */
	private final static int RECORD_VIDEO = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on first creation, so recreation (e.g. rotation) does not open a second capture.
		if (savedInstanceState == null)
			startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), RECORD_VIDEO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code and data pass through unchanged, a cancel included.
		setResult(resultCode, data);
		finish();
	}
}
