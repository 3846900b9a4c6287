/*
 * Sets up the store build. Push is allowed only when some installed activity can open a market
 * details link for this package. Purchases go through a new GooglePlayPurchaseManager built with
 * BASE64_PUBLIC_KEY_NEW, and a Google game center is created and enabled. Each getter builds a new
 * object on every call, and both share the EventBus singleton.
 */
package com.ixtenix.tomsbubbles.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.ixtenix.funnetworks.game.GameCenter;
import com.ixtenix.funnetworks.game.GoogleGameCenter;
import com.ixtenix.talkingfriends.billing.PurchaseManager;
import com.ixtenix.talkingfriends.billing.googleplay.GooglePlayPurchaseManager;
import com.ixtenix.talkingfriends.event.EventBus;

import java.util.List;

public class AppSettings extends GAAppSettings {

    public static String BASE64_PUBLIC_KEY_NEW = "YOUR_BASE64_PUBLIC_KEY";

    @Override
    public boolean allowPush(Context context) {
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
		PackageManager mgr = context.getPackageManager();
		List<ResolveInfo> list = mgr.queryIntentActivities(marketIntent, 0);
		if(list.isEmpty()) {
			return false;
		} else {
			return true;
		}
	}

    @Override
    public PurchaseManager getPurchaseManager(Activity activity) {
        return new GooglePlayPurchaseManager(activity, EventBus.getInstance(), BASE64_PUBLIC_KEY_NEW, false, true);
    }

	@Override
	public GameCenter getGameCenter(Activity activity) {
	    return new GoogleGameCenter(activity, EventBus.getInstance());
	}

	@Override
	public boolean useGameCenter() {
		return true;
	}

}
