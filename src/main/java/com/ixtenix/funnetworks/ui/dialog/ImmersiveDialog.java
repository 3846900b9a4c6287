package com.ixtenix.funnetworks.ui.dialog;

import android.app.Dialog;
import android.content.Context;

import com.ixtenix.funnetworks.util.Util;

/**
 * A dialog kept in immersive full screen: system bars stay hidden while it shows.
 */
public class ImmersiveDialog extends Dialog {

	public ImmersiveDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	public void show() {
		super.show();
		Util.enableImmersiveMode(getWindow());
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			Util.enableImmersiveMode(getWindow());
		}
	}

}
