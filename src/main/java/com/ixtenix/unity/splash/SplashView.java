/*
 * Shows a splash screen built from an inflated layout whose child views are looked up once in
 * onFinishInflate, so the setters below work only after inflation. A tip text can be shown once
 * and styled with a fill and an outline color. Progress calls swap the logo for a progress bar. A
 * one-shot callback runs on the next draw, and the view consumes every touch.
 */
package com.ixtenix.unity.splash;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.unity.R;
import com.ixtenix.unity.ui.O7TextView;

public class SplashView extends RelativeLayout {

	public interface OnSplashDrawCallback {
		public void execute();
	}

	private ImageView splashViewImage;
	private O7TextView splashViewTip;
	private ImageView splashViewLogo;
	private SplashScreenProgressBar splashViewProgressBar;
	/**
	 * Set once a non-empty tip is shown, so later setSplashTip calls are ignored.
	 */
	private boolean splashTipShown = false;

	private OnSplashDrawCallback callback;

	public SplashView(Context context) {
		super(context);
	}

	public SplashView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SplashView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		splashViewImage = (ImageView) findViewById(R.id.splashViewImage);
		splashViewTip = (O7TextView) findViewById(R.id.splashViewTip);
		splashViewLogo = (ImageView) findViewById(R.id.splashViewLogo);
		splashViewProgressBar = (SplashScreenProgressBar) findViewById(R.id.splashViewProgressBar);

		// The string resource names a font asset; if loading it fails, the tip keeps its default
		// typeface.
		String asset = getContext().getResources().getString(
				R.string.splash_screen_text_font);
		if (asset != null && !asset.isEmpty()) {
			try {
				Typeface typeface = Typeface.createFromAsset(getContext()
						.getAssets(), asset);
				splashViewTip.setTypeface(typeface);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static boolean isNullOrEmpty(String s) {
		if (s == null || s.length() <= 0) {
			return true;
		} else {
			return false;
		}
	}

	public void setSplashTip(String splashTip) {
		setSplashTip(splashTip, null);
	}

	public void setSplashTip(String splashTip, Integer hexColor) {
		setSplashTip(splashTip, hexColor, null);
	}

	public void setSplashTip(String splashTip, Integer hexColor,
			Integer hexColorOutline) {
		if (isNullOrEmpty(splashTip) || splashTipShown) {
			return;
		}

		// Tips of three or more lines are drawn at 0.75 of their fitted size.
		splashViewTip.configureMultiLineDownScale(3, 0.75f);
		// One line per newline-separated part, e.g. "a\nb" gives 2; String.split drops trailing
		// empty parts, so "a\n" gives 1.
		int maxLines = splashTip.split("\n").length;
		splashViewTip.setMaxLines(maxLines);
		splashViewTip.setText(splashTip);

		if (hexColor != null) {
			// Forces full opacity, e.g. 0x336699 becomes 0xFF336699.
			Integer alphaColor = hexColor | 0xFF000000;
			splashViewTip.setTextColor(alphaColor);
		}

		if (hexColorOutline != null) {
			Integer alphaColor = hexColorOutline | 0xFF000000;
			float outlineWidthDp = 3;
			// O7TextView uses the shadow radius as its outline stroke width, so this draws a 3dp
			// outline.
			float shadowWidth = Util.dpToPx(getContext().getResources()
					.getDisplayMetrics(), outlineWidthDp);
			splashViewTip.setShadowLayer(shadowWidth, 0, 0, alphaColor);
		} else {
			// A zero radius gives the outline no width.
			splashViewTip.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
		}

		splashViewTip.setVisibility(VISIBLE);
		splashTipShown = true;

	}

	public void setSplashProgress(float percentage) {
		splashViewLogo.setVisibility(INVISIBLE);
		splashViewProgressBar.setVisibility(VISIBLE);
		// Expects a fraction; 0.42 becomes 42, and casting truncates 0.999 to 99.
		splashViewProgressBar.setCompleted((int) (percentage * 100.0f));
	}

	public void hideNow() {
		setVisibility(GONE);
	}

	public boolean isVisible() {
		return isShown();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (callback != null) {
			callback.execute();
			// Cleared so the callback runs only once.
			callback = null;
		}
	}

	public void setOnFirstDrawCallback(OnSplashDrawCallback callback) {
		this.callback = callback;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true consumes all touches, so views beneath the splash receive none.
		return true;
	}

}
