package com.ixtenix.talkingfriends.billing.googleplay;

import android.app.Activity;

import com.ixtenix.talkingfriends.billing.PurchaseManager;
import com.ixtenix.talkingfriends.event.EventBus;

/**
 * Google Play billing. Billing services are not part of this program: it holds what it is given
 * and buys nothing.
 */
public class GooglePlayPurchaseManager implements PurchaseManager {

	private final Activity activity;
	private final EventBus eventBus;
	private final String base64PublicKey;
	private final boolean debug;
	private final boolean consumable;

	public GooglePlayPurchaseManager(Activity activity, EventBus eventBus, String base64PublicKey, boolean debug,
			boolean consumable) {
		this.activity = activity;
		this.eventBus = eventBus;
		this.base64PublicKey = base64PublicKey;
		this.debug = debug;
		this.consumable = consumable;
	}
}
