/*
 * Shows the gallery web view in a container the caller supplies, not in the dialog's placeholder.
 * The play methods reload the gallery URL with a vid parameter, and optionally a deeplink
 * parameter.
 */
package com.ixtenix.funnetworks.ui;

import android.app.Activity;
import android.net.Uri;
import android.view.ViewGroup;

import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.unity.R;

/**
 * The video sharing gallery page (setting videoSharingGalleryUrl) in a web view, shown in a
 * container. It closes itself when the activity pauses (event -2), and isClosingOnPause() is true
 * meanwhile; it stops listening when the activity is destroyed (-6).
 */
public abstract class SoftVideoSharingGalleryView extends SoftViewHelper implements EventListener {

	private ViewGroup container;
	private boolean closingOnPause;
	private final EventBus eventBus;

	public SoftVideoSharingGalleryView(Activity activity, ViewGroup container, EventBus eventBus) {
		super(activity, 0);
		this.container = container;
		setContent(createWebView());
		load(getGalleryUrl());
		this.eventBus = eventBus;
		eventBus.addListener(-2, this);
		eventBus.addListener(-6, this);
	}

	private String getGalleryUrl() {
		return Util.getSetting(activity, "videoSharingGalleryUrl", R.string.video_sharing_gallery_url);
	}

	public boolean isClosingOnPause() {
		return closingOnPause;
	}

	public void setContainer(ViewGroup container) {
		this.container = container;
	}

	@Override
	protected ViewGroup getPlaceholder() {
		return container;
	}

	@Override
	public void hide() {
		// This only acts when the view is attached. It then reloads the plain gallery URL, so
		// parameters from a played video don't carry over into the next show.
		if (view.getParent() != null) {
			super.hide();
			load(getGalleryUrl());
		}
	}

	public void play(String vid) {
		// For example, play("42") appends vid=42, using "?" or "&" depending on whether the URL
		// already has a query.
		load(Uri.parse(getGalleryUrl()).buildUpon().appendQueryParameter("vid", vid).toString());
	}

	public void play(String deeplink, String vid) {
		load(Uri.parse(getGalleryUrl()).buildUpon().appendQueryParameter("deeplink", deeplink)
				.appendQueryParameter("vid", vid).toString());
	}

	@Override
	public void onEvent(int eventId, Object param) {
		if (eventId == -6) {
			eventBus.removeListener(-2, this);
			eventBus.removeListener(-6, this);
		} else if (view.getParent() != null) {
			closingOnPause = true;
			try {
				hideImpl();
			} finally {
				closingOnPause = false;
			}
		}
	}
}
