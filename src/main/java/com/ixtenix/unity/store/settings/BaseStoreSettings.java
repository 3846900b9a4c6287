package com.ixtenix.unity.store.settings;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.funnetworks.game.GameCenter;
import com.ixtenix.talkingfriends.billing.PurchaseManager;

/**
 * Store-dependent settings of an app. By default: no push, no billing, no game center.
 */
public abstract class BaseStoreSettings {

	public boolean allowPush(Context context) {
		return false;
	}

	public PurchaseManager getPurchaseManager(Activity activity) {
		return null;
	}

	public GameCenter getGameCenter(Activity activity) {
		return null;
	}

	public boolean useGameCenter() {
		return false;
	}

	public abstract int getGADimensionIndex(int dimension);
}
