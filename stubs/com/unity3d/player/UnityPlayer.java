// Stand-in for Unity's player (the game engine, not rebuilt): a plain view that logs (tag "UnityPlayer")
// when it is started, paused and resumed and each message the Android side sends to the engine.
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

	private static final String TAG = "UnityPlayer";

	public UnityPlayer(Context context) {
		super(context);
	}

	public void start() {
		Log.i(TAG, "start");
	}

	public void pause() {
		Log.i(TAG, "pause");
	}

	public void resume() {
		Log.i(TAG, "resume");
	}

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i(TAG, gameObject + " " + method + " " + message);
	}
}
