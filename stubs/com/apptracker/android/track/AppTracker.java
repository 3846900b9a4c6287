// Stand-in for the Leadbolt (AppTracker) SDK (an outside ad service). Nothing is drawn: once a session is started with
// an app key, caching a placement answers in a post on the main looper ("no fill" for an empty placement); loading a
// cached module shows it; destroying the module, or userClose() (the user closing the ad), closes it.
package com.apptracker.android.track;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.apptracker.android.listener.AppModuleListener;

import java.util.HashSet;
import java.util.Set;

public class AppTracker {
	private static volatile AppModuleListener listener;
	private static boolean sessionStarted;
	private static final Set<String> cached = new HashSet<String>();
	private static String shown;

	public static void startSession(Context context, String appKey) {
		sessionStarted = !TextUtils.isEmpty(appKey);
	}

	public static void setModuleListener(AppModuleListener l) {
		listener = l;
	}

	public static void loadModuleToCache(Context context, final String placement) {
		final AppModuleListener l = listener;
		post(new Runnable() {
			public void run() {
				if (!sessionStarted) {
					l.onModuleFailed(placement, "session not started", true);
				} else if (TextUtils.isEmpty(placement)) {
					l.onModuleFailed(placement, "no fill", true);
				} else {
					synchronized (AppTracker.class) {
						cached.add(placement);
					}
					l.onModuleCached(placement);
				}
			}
		});
	}

	public static synchronized void loadModule(Context context, String placement) {
		if (cached.remove(placement)) {
			shown = placement;
			listener.onModuleLoaded(placement);
		}
	}

	public static void destroyModule() {
		final String placement;
		synchronized (AppTracker.class) {
			placement = shown;
			shown = null;
		}
		if (placement != null) {
			final AppModuleListener l = listener;
			post(new Runnable() {
				public void run() {
					l.onModuleClosed(placement);
				}
			});
		}
	}

	public static void userClose() {
		destroyModule();
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
