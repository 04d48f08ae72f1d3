/*
 * Covers how the SDK's web view activity reads its caller's extras and reacts to the page. The
 * extras are the title, the landing flow, test mode with its own start page and link scheme, and
 * an explicit initial URL. Its WebViewClient reloads gift pages with IsSDK and an optional
 * ExtRefID added, shows a progress dialog for other pages, and hands scheme links to their
 * handlers. Back steps through the web view history before the activity finishes.
 */
package com.bradetra.sdk.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.bradetra.sdk.SdkHarness;
import com.bradetra.sdk.webview.bradeTraSDKWebViewActivity.EG_InitialLandingPageType;
import com.bradetra.sdk.webview.bradeTraSDKWebViewActivity.EG_TestModeState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest extends SdkHarness {

	private static Intent flow(EG_InitialLandingPageType flow) {
		return new Intent().putExtra("EG_InitialLandingPageType", flow);
	}

	@Test
	public void callerOptionsChooseThePageTitleAndScheme() {
		start(flow(EG_InitialLandingPageType.EG_GiftingFlow).putExtra("EG_WebViewTitleText", "Gift Registry"));
		assertEquals("Gift Registry", activity.getTitle());

		start(flow(EG_InitialLandingPageType.EG_PersonalizationFlow));
		// With the personalization flow and no URL extra, nothing is loaded, so the last URL is
		// empty.
		assertEquals("", lastUrl());

		start(flow(EG_InitialLandingPageType.EG_GiftingFlow).putExtra("EG_TestModeState", EG_TestModeState.EG_TestModeOn));
		assertEquals("https://beta3.giftsdk.example/pages/mobile/URIHandlerTest.aspx?IsSDK=yep", lastUrl());
		// In test mode egKSS links are no longer intercepted, but mygiftwand links are.
		assertFalse(link("egKSS://bcscan"));
		assertTrue(link("mygiftwand://bcscan"));

		start(flow(EG_InitialLandingPageType.EG_GiftingFlow).putExtra("EG_WebViewInitialURL", "https://www.giftsdk.example/start"));
		assertEquals("https://www.giftsdk.example/start", lastUrl());
	}

	@Test
	public void giftPagesAreReloadedWithTheSdkFlagAndExtRefId() {
		start(flow(EG_InitialLandingPageType.EG_GiftingFlow).putExtra("EG_ExtRefID", "ref42"));
		// The parameters follow an existing query with &. With no query they start with ?, and a
		// fragment stays after them, as the last two assertions show.
		client().onPageStarted(webView, "http://partner2.giftsdk.example/Registry/?a=1", null);
		assertEquals("http://partner2.giftsdk.example/Registry/?a=1&IsSDK=1&ExtRefID=ref42", lastUrl());
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());

		// A page off the gift host is not rewritten, so lastUrl still shows the earlier reload. A
		// spinner dialog stays up until onPageFinished.
		client().onPageStarted(webView, "http://www.other.example/", null);
		assertEquals("http://partner2.giftsdk.example/Registry/?a=1&IsSDK=1&ExtRefID=ref42", lastUrl());
		Dialog spinner = ShadowDialog.getLatestDialog();
		assertTrue(spinner.isShowing());
		client().onPageFinished(webView, "http://www.other.example/");
		assertFalse(spinner.isShowing());

		start(flow(EG_InitialLandingPageType.EG_GiftingFlow));
		client().onPageStarted(webView, "http://partner2.giftsdk.example/Registry/", null);
		assertEquals("http://partner2.giftsdk.example/Registry/?IsSDK=1", lastUrl());
		client().onPageStarted(webView, "http://partner2.giftsdk.example/Registry/#top", null);
		assertEquals("http://partner2.giftsdk.example/Registry/?IsSDK=1#top", lastUrl());
	}

	@Test
	public void schemeLinksReachTheirHandlersAndOthersLoad() {
		start(flow(EG_InitialLandingPageType.EG_GiftingFlow));
		// A note link returns false yet still shows its URL-decoded message as a toast.
		assertFalse(link("egKSS://note?message=Thank%20you"));
		assertEquals("Thank you", ShadowToast.getTextOfLatestToast());
		assertFalse(link("https://partner2.giftsdk.example/Registry/"));

		// photoRemoved asks for confirmation first, while videoRemoved calls the page directly.
		assertTrue(link("egKSS://photoRemoved"));
		assertEquals("Would you like to remove this photo from your gift?", latestDialogMessage());
		assertTrue(link("egKSS://videoRemoved"));
		assertEquals("javascript:videoRemoved()", lastUrl());
	}

	@Test
	public void backGoesBackInThePageHistoryBeforeLeaving() {
		start(flow(EG_InitialLandingPageType.EG_GiftingFlow));
		shadowOf(webView).pushEntryToHistory("http://partner2.giftsdk.example/Registry/");
		shadowOf(webView).pushEntryToHistory("http://partner2.giftsdk.example/Registry/Item");
		// With two history entries the first back goes back once and keeps the activity open. The
		// second back finishes the activity.
		activity.onBackPressed();
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
