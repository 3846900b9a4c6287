/*
 * Paints a track and, over it, a fill whose width follows a completion percent clamped to 0..100;
 * each new percent triggers a redraw.
 */
package com.ixtenix.unity.splash;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ixtenix.unity.R;

/**
 * The splash's loading bar: a track filled from the left to the completed percent.
 */
public class SplashScreenProgressBar extends View {

	private final Paint trackPaint = new Paint();
	private final Paint fillPaint = new Paint();
	private int completed;

	public SplashScreenProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		trackPaint.setColor(context.getResources().getColor(R.color.splash_progress_track));
		fillPaint.setColor(context.getResources().getColor(R.color.splash_progress_fill));
	}

	public void setCompleted(int percent) {
		// The clamp keeps the fill inside the track: 150 becomes 100 and -5 becomes 0.
		completed = Math.max(0, Math.min(100, percent));
		invalidate();
	}

	public int getCompleted() {
		return completed;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRect(0, 0, getWidth(), getHeight(), trackPaint);
		// The fill ends at width × percent / 100, so a width of 300 at 33 percent ends at 99 px.
		canvas.drawRect(0, 0, getWidth() * completed / 100f, getHeight(), fillPaint);
	}
}
