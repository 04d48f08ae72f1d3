/*
 * Drives the photo flow. A photoInteract link opens a chooser for request 424, and the test
 * answers it through receiveResult. The activity then uploads the picked file to the local server
 * and passes the stored path to the page through setSDKPhoto. A second photoInteract link while a
 * photo is attached asks whether to remove it. The other tests cover an empty file, where the
 * server's error reaches a toast, and a row with no path, where nothing is uploaded.
 */
package com.bradetra.sdk.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.bradetra.sdk.SdkHarness;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotoAttachTest extends SdkHarness {

	@Before
	public void startTheGiftServiceAndTheSdk() throws Exception {
		startWithGiftService();
	}

	/** The page asks for a photo and the user picks data in the chooser. */
	private IntentForResult pick(Uri data) {
		// true means the activity handled the link itself rather than letting the web view load
		// it.
		assertTrue(link("egKSS://photoInteract"));
		IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(data));
		return chooser;
	}

	@Test
	public void aPickedPhotoUploadsAndCanBeRemoved() throws Exception {
		// A camera app is registered for ACTION_IMAGE_CAPTURE, so the chooser offers exactly one
		// camera intent alongside the gallery intent.
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "com.example.camera.Capture";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		File photo = folder.newFile("gift_photo.jpg");
		Files.write(photo.toPath(), new byte[] { 1, 2, 3 });

		IntentForResult chooser = pick(Uri.fromFile(photo));
		assertEquals(424, chooser.requestCode);
		Intent gallery = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		assertEquals("image/*", gallery.getType());
		Parcelable[] cameras = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		assertEquals(1, cameras.length);
		assertTrue(((Intent) cameras[0]).hasExtra(MediaStore.EXTRA_OUTPUT));

		// The server stores the file under its own name in stored and answers with that path,
		// which the activity hands to setSDKPhoto unchanged.
		String attached = "javascript:setSDKPhoto('" + new File(stored, "gift_photo.jpg").getPath() + "')";
		await(() -> attached.equals(lastUrl()));
		assertEquals(attached, lastUrl());

		assertTrue(link("egKSS://photoInteract"));
		assertEquals("Would you like to remove this photo from your gift?", latestDialogMessage());
		// Accepting removal makes the activity call photoRemoved. The next photoInteract then
		// opens the chooser again rather than the remove dialog.
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("javascript:photoRemoved()", lastUrl());
		assertTrue(link("egKSS://photoInteract"));
		chooser = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(424, chooser.requestCode);

		// A camera app writes the output file and returns an Intent with neither action nor data.
		Uri output = ((Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0])
				.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera intent's EXTRA_OUTPUT is a file Uri, so the test writes bytes there as a
		// camera app would. The uploaded name is that file's last path segment.
		Files.write(new File(output.getPath()).toPath(), new byte[] { 4, 5 });
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent());
		String captured = "javascript:setSDKPhoto('" + new File(stored, output.getLastPathSegment()).getPath() + "')";
		await(() -> captured.equals(lastUrl()));
		assertEquals(captured, lastUrl());
	}

	@Test
	public void aGalleryPhotoResolvesThroughMediaStoreAndServerErrorsShow() throws Exception {
		File empty = folder.newFile("empty.jpg");
		// The row points at an existing but empty file, so zero bytes are uploaded. The server
		// answers with an ErrorDesc, and the activity shows that text as a toast.
		pick(MediaStoreStandIn.put(empty.getPath(), 0, 0));
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("No file was received, please try again.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPickWithNoPathUploadsNothing() throws Exception {
		pick(MediaStoreStandIn.put(null, 0, 0));
		// With a null DATA column there is no file to send, so the error shows at once without any
		// wait. Idling and then finding stored empty shows that no upload started.
		assertEquals("There was an error, please try again.", ShadowToast.getTextOfLatestToast());
		idle();
		assertEquals(0, stored.list().length);
	}
}
