/*
 * Drives the video flow. A videoInteract link shows a dialog: its positive button opens a video
 * chooser (request 989) and its negative button opens capture (request 983). A returned video is
 * held to 5242880 bytes and 10 seconds, then uploaded. The server's VideoId reaches the page
 * through setSDKVideo. Once a video is attached, the same link offers watching or removing it.
 */
package com.bradetra.sdk.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.bradetra.sdk.SdkHarness;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoAttachTest extends SdkHarness {

	@Before
	public void startTheGiftServiceAndTheSdk() throws Exception {
		startWithGiftService();
	}

	/** The page asks for a video and the user presses button in its dialog; returns the request. */
	private IntentForResult ask(int button) {
		assertTrue(link("egKSS://videoInteract"));
		assertEquals("Would you like to create a new video or upload an existing one?", latestDialogMessage());
		click(button);
		// The button starts the next activity for result; returning it lets the test answer that
		// request.
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	private File video(String name) throws Exception {
		File video = folder.newFile(name);
		// Any non-empty content will do, because the server refuses only an empty file part.
		Files.write(video.toPath(), new byte[] { 0, 0, 0, 24 });
		return video;
	}

	@Test
	public void anUploadedVideoCanBeWatchedAndRemoved() throws Exception {
		IntentForResult chooser = ask(DialogInterface.BUTTON_POSITIVE);
		assertEquals(989, chooser.requestCode);
		assertEquals("video/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		// The name holds an HTML character reference. The id the page receives has the reference
		// turned into its character and the extension dropped, while the stored file keeps the raw
		// name plus the extension sent as "ext".
		File video = video("clip&#8480;.3gp");
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
				new Intent().setData(MediaStoreStandIn.put(video.getPath(), 4, 9000)));
		await(() -> lastUrl().startsWith("javascript:setSDKVideo"));
		assertEquals("javascript:setSDKVideo('clip\u2120')", lastUrl());
		assertTrue(new File(stored, "clip&#8480;.3gp").exists());

		assertTrue(link("egKSS://videoInteract"));
		assertEquals("Would you like to watch the video or remove it from the gift?", latestDialogMessage());
		click(DialogInterface.BUTTON_POSITIVE);
		Intent watch = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, watch.getAction());
		// Watching opens the file path from the DATA column, not the content Uri that was picked.
		assertEquals(Uri.parse(video.getPath()), watch.getData());
		assertEquals("video/*", watch.getType());

		assertTrue(link("egKSS://videoInteract"));
		click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("javascript:videoRemoved()", lastUrl());
		// After removal the link goes back to the new-or-existing dialog, which ask asserts.
		ask(DialogInterface.BUTTON_NEGATIVE);
	}

	@Test
	public void aCreatedVideoIsCappedAndUploads() throws Exception {
		IntentForResult capture = ask(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(983, capture.requestCode);
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.getAction());
		// The capture intent passes the caps to the camera app itself: 10 seconds and 5242880
		// bytes, which is 5 × 1024 × 1024.
		assertEquals(10, capture.intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
		assertEquals(5242880L, capture.intent.getLongExtra(MediaStore.EXTRA_SIZE_LIMIT, 0));

		shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(video("recorded.mp4"))));
		await(() -> lastUrl().startsWith("javascript:setSDKVideo"));
		assertEquals("javascript:setSDKVideo('recorded')", lastUrl());
		assertTrue(new File(stored, "recorded.mp4").exists());
	}

	@Test
	public void videosOverTheCapsAreRefusedAndACancelIsNoted() throws Exception {
		IntentForResult chooser = ask(DialogInterface.BUTTON_POSITIVE);
		String path = video("long.mp4").getPath();
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
				new Intent().setData(MediaStoreStandIn.put(path, 5242881, 1000)));
		assertEquals("That video is too large to upload. Please choose a video less than 5mb", latestDialogMessage());
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
				new Intent().setData(MediaStoreStandIn.put(path, 1000, 11000)));
		assertEquals("Please select a video that is under 10 seconds", latestDialogMessage());
		IntentForResult capture = ask(DialogInterface.BUTTON_NEGATIVE);
		shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK,
				new Intent().setData(MediaStoreStandIn.put(path, 5242881, 1000)));
		// A captured video over the size cap gets its own message, pointing at camera resolution.
		// An empty stored folder shows that none of the three videos was uploaded.
		assertEquals("That video is too large to upload. Please lower your camera's resolution and try again. Maximum file size is 5mb",
				latestDialogMessage());
		idle();
		assertEquals(0, stored.list().length);

		// A cancel with null data only shows a toast.
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
		assertEquals("Video has not been added.", ShadowToast.getTextOfLatestToast());
	}
}
