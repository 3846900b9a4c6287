package com.ixtenix.talkingfriends.ad.video;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import o7.org.nexage.sourcekit.vast.VASTPlayer;

/**
 * Connects an ad activity to the clip instance it plays. Instances register under a key (the
 * text the activity gets as "adInstance"); calls for an unknown key do nothing.
 */
public class Comm {

	public interface CommIF {
		VASTPlayer getVastPlayer();
		void execJS(String js);
		void setTarget(O7VideoAdActivityInterface target);
		int getFingerprint();
	}

	public interface CommRunnable {
		void run(CommIF commIF);
	}

	public interface O7VideoAdActivityInterface {
		void close();
		void enableCloseButton();
		void enableReplayButton();
		void disableReplayButton();
		void enableClick();
		void enableMuteButton();
		void disableMuteButton();
		Context getContext();
		void makeBlank();
	}

	private static final Map<String, CommIF> instances = new HashMap<String, CommIF>();

	public static synchronized void register(String hash, CommIF commIF) {
		instances.put(hash, commIF);
	}

	public static synchronized void unregister(String hash) {
		instances.remove(hash);
	}

	private static synchronized CommIF get(String hash) {
		return hash == null ? null : instances.get(hash);
	}

	/**
	 * Hands the activity to the instance, which then reaches the activity through it.
	 */
	public static void registerTarget(String hash, O7VideoAdActivityInterface target) {
		CommIF commIF = get(hash);
		if (commIF != null) {
			commIF.setTarget(target);
		}
	}

	/**
	 * Runs r with the instance on the caller's thread. Returns false when no instance has the key.
	 */
	public static boolean submitCall(String hash, CommRunnable r) {
		CommIF commIF = get(hash);
		if (commIF == null) {
			return false;
		}
		r.run(commIF);
		return true;
	}

	/**
	 * Runs r with the instance on a thread of its own.
	 */
	public static void submitCallAsync(final String hash, final CommRunnable r) {
		new Thread() {
			@Override
			public void run() {
				submitCall(hash, r);
			}
		}.start();
	}

	/**
	 * Hands script text to the instance's template script, which evaluates it in its own scope.
	 */
	public static void execJS(String hash, String js) {
		CommIF commIF = get(hash);
		if (commIF != null) {
			commIF.execJS(js);
		}
	}

	public static int getFingerprint(String hash) {
		CommIF commIF = get(hash);
		return commIF == null ? 0 : commIF.getFingerprint();
	}
}
