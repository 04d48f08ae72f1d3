/*
 * Intercepts navigation in the SDK web view to turn custom-scheme links into native actions and to
 * tag the service's own pages. shouldOverrideUrlLoading matches URLs whose scheme equals the
 * delegate's scheme, shows any message parameter and runs the action named in the host, stopping
 * that load. onPageStarted adds IsSDK and ExtRefID query parameters to service pages that lack
 * them and restarts the load; otherwise page start and finish are reported to the delegate.
 */
package com.bradetra.sdk.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class bradeTraSDKWebViewClient extends WebViewClient {

	/**
	 * ExtRefID may return null, and then onPageStarted adds no reference parameter.
	 */
	public interface ClientDelegate {
		public void onPageLoadStarted();

		public void onPageLoadStopped();

		public void onPresentMessage(String message);

		public void onScanRequested();

		public void onVideoInteract();

		public void onPhotoInteract();

		public void onVideoRemoved();

		public void onNeedsPhotoRemoved();
		
		public String ExtRefID();
		
		public String ClientScheme();
	}

	private ClientDelegate delegate;

	public bradeTraSDKWebViewClient(ClientDelegate delegate) {
		super();
		this.delegate = delegate;
	}

	/**
	 * The scheme compare ignores case, and hosts are matched by substring in a fixed order, so a
	 * host containing both bcscan and another keyword triggers only the scan. A matching scheme
	 * with no keyword still shows its message but lets the load continue.
	 */
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean haltURLExecution = false;
		if (delegate != null
				&& url != null
				&& delegate.ClientScheme() != null) {
			Uri uri = Uri.parse(url);
			if (uri != null && uri.getScheme() != null && uri.getHost() != null
					&& uri.getScheme().equalsIgnoreCase(delegate.ClientScheme())) {
				if (uri.getQueryParameter("message") != null)
					delegate.onPresentMessage(uri
							.getQueryParameter("message"));
				if (uri.getHost().toLowerCase()
						.contains("bcscan".toLowerCase())) {
					delegate.onScanRequested();
					haltURLExecution = true;
				} else if (uri.getHost().toLowerCase()
						.contains("videoInteract".toLowerCase())) {
					delegate.onVideoInteract();
					haltURLExecution = true;
				} else if (uri.getHost().toLowerCase()
						.contains("videoRemoved".toLowerCase())) {
					delegate.onVideoRemoved();
					haltURLExecution = true;
				} else if (uri.getHost().toLowerCase()
						.contains("photoInteract".toLowerCase())) {
					delegate.onPhotoInteract();
					haltURLExecution = true;
				} else if (uri.getHost().toLowerCase()
						.contains("photoRemoved".toLowerCase())) {
					delegate.onNeedsPhotoRemoved();
					haltURLExecution = true;
				}
			}
		}
		return haltURLExecution;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap icon) {
		super.onPageStarted(view, url, icon);

		try {
			Uri uriCheck = Uri.parse(url);
			// Only hosts containing the service domain are rewritten.
			if (uriCheck != null && uriCheck.getHost() != null && uriCheck.getHost().toLowerCase()
					.contains("giftsdk.example".toLowerCase())) {
				List<NameValuePair> queryPairs = URLEncodedUtils.parse(
						uriCheck.getEncodedQuery(), Charset.forName("UTF-8"));
				boolean containsFlag = false;
				boolean ExtRefIDIsPresent = false;
				// A missing delegate or a null reference counts as already present, so no ExtRefID
				// is appended.
				if (delegate == null || delegate.ExtRefID() == null)
					ExtRefIDIsPresent = true;
				// Names match by case-insensitive substring and need a non-null value, so a name
				// like issdkmode also counts as the flag.
				for (NameValuePair aPair : queryPairs) {
					if (aPair.getName() != null
							&& aPair.getName().toLowerCase()
									.contains("IsSdk".toLowerCase())
							&& aPair.getValue() != null) {
						containsFlag = true;
					}
					if (aPair.getName() != null
							&& aPair.getName().toLowerCase()
									.contains("ExtRefID".toLowerCase())
							&& aPair.getValue() != null) {
						ExtRefIDIsPresent = true;
					}

				}
				// The parameters go into the query, before any fragment.
				String fragment = url.contains("#") ? url.substring(url.indexOf('#')) : "";
				String newUrl = url.substring(0, url.length() - fragment.length());
				if (!containsFlag)
					newUrl += (newUrl.contains("?") ? "&" : "?")+"IsSDK=1";
				
				if (!ExtRefIDIsPresent)
					newUrl += (newUrl.contains("?") ? "&" : "?")+"ExtRefID=" + Uri.encode(delegate.ExtRefID());
				newUrl += fragment;

				// The reload calls this method again; that pass finds both parameters and falls
				// through, so each page is rewritten at most once and the spinner starts only for
				// the final load.
				if (!newUrl.equals(url)) {
					view.stopLoading();
					view.loadUrl(newUrl);
					return;
				}
			}
		} catch (Exception ex) {

		}

		delegate.onPageLoadStarted();
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		delegate.onPageLoadStopped();
	}

}
