/*
 * Builds a frame with the content beneath a top-right close button and tracks whether the web
 * view's current page loaded. load clears both flags, and onReceivedError marks the page failed.
 * onPageFinished then sets preloaded and calls onPageLoaded for subclasses. show adds the frame to
 * the dialog's placeholder, so setDialog must come before show unless getPlaceholder is
 * overridden.
 */
package com.ixtenix.funnetworks.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.ixtenix.unity.R;

/**
 * A full-screen view that SoftViewHandler puts into its dialog. Its close button and the back key
 * close it through hideImpl(), which calls back into SoftViewHandler.
 */
public abstract class SoftViewHelper {

	protected final Activity activity;
	private final int placeholderId;
	protected final FrameLayout view;
	protected final Button closeButton;
	protected WebView webView;
	private Dialog dialog;
	private boolean preloaded;
	private boolean failed;

	public SoftViewHelper(Activity activity, int placeholderId) {
		this.activity = activity;
		this.placeholderId = placeholderId;
		view = new FrameLayout(activity);
		closeButton = new Button(activity);
		closeButton.setText(R.string.soft_view_close);
		closeButton.setBackgroundResource(R.drawable.close_news);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideImpl();
			}
		});
		view.addView(closeButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
	}

	/** Puts the content under the close button. */
	protected void setContent(View content) {
		view.addView(content, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** Makes the web view; isPreloaded() tells when its page has loaded without error. */
	protected WebView createWebView() {
		webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView v, int errorCode, String description, String failingUrl) {
				failed = true;
			}

			@Override
			public void onPageFinished(WebView v, String url) {
				// failed keeps any error from this load, so the sequence load, error, finish gives
				// preloaded false and onPageLoaded(false).
				preloaded = !failed;
				onPageLoaded(preloaded);
			}
		});
		return webView;
	}

	protected void load(String url) {
		// Resetting both flags first makes isPreloaded return false until this page's own
		// onPageFinished.
		preloaded = false;
		failed = false;
		webView.loadUrl(url);
	}

	protected void onPageLoaded(boolean ok) {
	}

	public boolean isPreloaded() {
		return preloaded;
	}

	public boolean canShow() {
		// When the subclass check fails, reportWontShow runs before false is returned; here both
		// are hooks for subclasses to override.
		if (canShowInternal()) {
			return true;
		}
		reportWontShow();
		return false;
	}

	protected boolean canShowInternal() {
		return true;
	}

	public void reportWontShow() {
	}

	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}

	protected ViewGroup getPlaceholder() {
		return (ViewGroup) dialog.findViewById(placeholderId);
	}

	public void show() {
		// A view can have only one parent, and addView throws if the frame is still attached
		// elsewhere, so it is detached first.
		hide();
		getPlaceholder().addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void hide() {
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

	public boolean onBackPressed() {
		// The back key always counts as handled once the view is closed.
		hideImpl();
		return true;
	}

	protected abstract void hideImpl();
}
