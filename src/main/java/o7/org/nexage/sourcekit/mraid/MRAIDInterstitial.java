package o7.org.nexage.sourcekit.mraid;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.ixtenix.talkingfriends.ad.AdManager;

import java.util.Arrays;
import java.util.List;

/**
 * An MRAID ad page in a WebView (webView) shown full screen in a dialog. The page's mraid object turns
 * each call into an mraid://COMMAND?PARAM=VALUE url, which the WebView client hands to the
 * listeners instead of loading it. Create and use it on the UI thread.
 */
public class MRAIDInterstitial implements DialogInterface.OnCancelListener {

	/** The ad's WebView. */
	public static class MRAIDWebView extends WebView {
		MRAIDWebView(Context context) {
			super(context);
		}

		public String getUserAgent() {
			return getSettings().getUserAgentString();
		}
	}

	private static final String BRIDGE = "<script>(function(){function c(u){location.href='mraid://'+u}"
			+ "var f=%s;window.mraid={getVersion:function(){return '2.0'},getState:function(){return 'default'},"
			+ "isViewable:function(){return true},addEventListener:function(){},removeEventListener:function(){},"
			+ "supports:function(x){return f.indexOf(x)>=0},close:function(){c('close')},"
			+ "open:function(u){c('open?url='+encodeURIComponent(u))},"
			+ "playVideo:function(u){c('playVideo?url='+encodeURIComponent(u))},"
			+ "storePicture:function(u){c('storePicture?url='+encodeURIComponent(u))},"
			+ "createCalendarEvent:function(e){c('createCalendarEvent?eventJSON='+encodeURIComponent(JSON.stringify(e)))}};})();</script>";

	public final MRAIDWebView webView;
	private final Context context;
	private final List<String> features;
	private final MRAIDInterstitialListener listener;
	private final MRAIDNativeFeatureListener nativeFeatureListener;
	private Dialog dlg;
	private boolean loaded, delayedClosing;
	private int rootColour = Color.TRANSPARENT, fingerPrint;
	private int width = ViewGroup.LayoutParams.MATCH_PARENT, height = ViewGroup.LayoutParams.MATCH_PARENT;

	/**
	 * Starts loading html at once; the listener hears mraidInterstitialLoaded when the page is
	 * there. userAgent, when not null, replaces the WebView's own.
	 */
	public MRAIDInterstitial(Context context, String baseUrl, String html, String[] supportedNativeFeatures,
			MRAIDInterstitialListener listener, MRAIDNativeFeatureListener nativeFeatureListener, String userAgent) {
		this.context = context;
		this.features = Arrays.asList(supportedNativeFeatures);
		this.listener = listener;
		this.nativeFeatureListener = nativeFeatureListener;
		webView = new MRAIDWebView(context);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.getSettings().setJavaScriptEnabled(true);
		if (userAgent != null) {
			webView.getSettings().setUserAgentString(userAgent);
		}
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (!loaded) {
					loaded = true;
					MRAIDInterstitial.this.listener.mraidInterstitialLoaded(MRAIDInterstitial.this, url);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("mraid://")) {
					command(Uri.parse(url));
					return true;
				}
				return false;
			}
		});
		StringBuilder list = new StringBuilder("[");
		for (String f : supportedNativeFeatures) {
			list.append(list.length() > 1 ? ",'" : "'").append(f).append('\'');
		}
		webView.loadDataWithBaseURL(baseUrl, String.format(BRIDGE, list.append(']')) + html, "text/html", "UTF-8", null);
	}

	private void command(Uri uri) {
		String cmd = uri.getHost();
		String url = uri.getQueryParameter("url");
		if ("close".equals(cmd)) {
			hide();
		} else if ("open".equals(cmd) && url != null) {
			if (url.startsWith("tel:") && features.contains("tel")) {
				nativeFeatureListener.mraidNativeFeatureCallTel(url);
			} else if (url.startsWith("sms:") && features.contains("sms")) {
				nativeFeatureListener.mraidNativeFeatureSendSms(url);
			} else {
				nativeFeatureListener.mraidNativeFeatureOpenBrowser(url);
			}
		} else if ("playVideo".equals(cmd) && url != null) {
			nativeFeatureListener.mraidNativeFeaturePlayVideo(url);
		} else if ("storePicture".equals(cmd) && url != null && features.contains("storePicture")) {
			nativeFeatureListener.mraidNativeFeatureStorePicture(url);
		} else if ("createCalendarEvent".equals(cmd) && features.contains("calendar")) {
			nativeFeatureListener.mraidNativeFeatureCreateCalendarEvent(uri.getQueryParameter("eventJSON"));
		}
	}

	/** hide() then leaves the dialog up until closeDelayed(). */
	public void enableDelayedClosing() {
		delayedClosing = true;
	}

	public void setRootColour(int colour) {
		rootColour = colour;
	}

	/** A non-zero fingerprint puts its bar code at the top of the dialog. */
	public void setFingerPrint(int fingerPrint) {
		this.fingerPrint = fingerPrint;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/** Builds the dialog: the page centred at its size over the root colour. */
	public void setupDlg() {
		FrameLayout root = new FrameLayout(context);
		root.setBackgroundColor(rootColour);
		root.addView(webView, new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
		if (fingerPrint != 0) {
			View barcode = AdManager.setupBarCode(context, fingerPrint);
			root.addView(barcode, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2, Gravity.TOP));
		}
		dlg = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dlg.setContentView(root);
		dlg.setOnCancelListener(this);
	}

	public void show() {
		dlg.show();
		listener.mraidInterstitialShow(this);
	}

	/** Back closes the ad like the page's close. */
	@Override
	public void onCancel(DialogInterface dialog) {
		hide();
	}

	public void hide() {
		if (!delayedClosing) {
			closeDelayed();
		}
		listener.mraidInterstitialHide(this);
	}

	/** Takes the dialog down and frees the page. */
	public void closeDelayed() {
		if (dlg != null && dlg.isShowing()) {
			dlg.dismiss();
		}
		webView.destroy();
	}
}
