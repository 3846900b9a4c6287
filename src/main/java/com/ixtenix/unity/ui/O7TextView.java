package com.ixtenix.unity.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import org.springframework.util.Assert;

/**
 * A TextView that scales its text to fit its bounds and draws it with an
 * outline.
 * 
 * Using method setMaxLines() to limit the max amount of line is recommend in
 * order for auto-shrink to work properly.
 * 
 */
public class O7TextView extends TextView {

	/**
	 * The StaticLayout values of both measuring and drawing, so that the measured height is the
	 * drawn height.
	 */
	private static final boolean includePadding = true;
	private static final float spacingMult = 1.0f;
	private static final float spacingAdd = 0.0f;

	private int color;
	private float strokeWidth;
	private int strokeColor;
	private StaticLayout staticLayoutOutline;
	private TextPaint textPaint;
	private TextPaint textPaintOutline;
	private StaticLayout staticLayoutText;
	private Join strokeJoin = Join.ROUND;
	private Alignment alignment = null;

	private float originalTextSize;
	private boolean multiLineDownScale = false;
	/**
	 * Multi-line downscaling stays off until configureMultiLineDownScale is called.
	 */
	private int multiLineDownScaleLineLimit = Integer.MAX_VALUE;
	private float multiLineDownScaleFactor = 1.0f;
	private float minTextSize = 1.0f;
	private float maxTextSize = Float.MAX_VALUE;

	public O7TextView(Context context) {
		super(context);
	}

	public O7TextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public O7TextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// The colour is captured after inflation because initPaint reads it, not the TextView's
		// own colour.
		color = getCurrentTextColor();
		initPaint();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Recalculate the text size and paints on every measure pass
		resizeText();
		// Runs after resizeText so that both paints use the newly computed text size.
		initPaint();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// super.onDraw is never called, so only these two layouts are drawn. The stroke layout
		// goes first so that the fill covers its inner half.
		// The text is laid out and drawn inside the padding, as calcSize measures it.
		int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
		canvas.save();
		canvas.translate(getPaddingLeft(), getPaddingTop());
		staticLayoutOutline = new StaticLayout(this.getText(), textPaintOutline,
				width, alignment, spacingMult, spacingAdd, includePadding);
		staticLayoutText = new StaticLayout(this.getText(), textPaint, width,
				alignment, spacingMult, spacingAdd, includePadding);
		staticLayoutOutline.draw(canvas);
		staticLayoutText.draw(canvas);
		canvas.restore();
	}

	/**
	 * Override the set text color method to memorize text color for drawing
	 * methods
	 */
	@Override
	public void setTextColor(int color) {
		super.setTextColor(color);
		this.color = color;
	}

	/**
	 * Overriding the set shadow layer method to memorize the radius and color
	 * as outline stroke width and color for drawing methods.
	 * 
	 */
	@Override
	public void setShadowLayer(float radius, float dx, float dy, int color) {
		super.setShadowLayer(radius, dx, dy, color);
		// The radius is reused as the outline stroke width, and the colour as the stroke colour.
		this.strokeWidth = radius;
		this.strokeColor = color;
	}

	/**
	 * Initial initialization and update of paint object state.
	 */
	private void initPaint() {
		// text paint
		if (textPaint == null) {
			textPaint = new TextPaint();
		}
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(getTextSize());
		textPaint.setColor(color);
		textPaint.setStyle(Style.FILL);
		textPaint.setTypeface(getTypeface());
		// outline paint
		if (textPaintOutline == null) {
			textPaintOutline = new TextPaint();
		}
		textPaintOutline.setAntiAlias(true);
		textPaintOutline.setTextSize(getTextSize());
		textPaintOutline.setColor(strokeColor);
		textPaintOutline.setStyle(Style.STROKE);
		textPaintOutline.setTypeface(getTypeface());
		textPaintOutline.setStrokeWidth(strokeWidth);
		if (strokeJoin == null) {
			strokeJoin = Join.ROUND;
		}
		textPaintOutline.setStrokeJoin(strokeJoin);

		// view text alignment
		if (getLayout() != null) {
			alignment = getLayout().getAlignment();
		}
	}

	/**
	 * Re-size the font so the text fits in the text box.
	 * 
	 */
	public void resizeText() {

		// Restore the last computed text size before measuring again
		if (originalTextSize != 0) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize);
		}
		// Get the text view's raw text
		String text = getText().toString();
		if (text.length() == 0) {
			return;
		}

		int textViewWidth = getMeasuredWidth();
		int textViewHeight = getMeasuredHeight();
		// use drawable width and height if layout is set to wrap_content
		if (getLayoutParams().width == LayoutParams.WRAP_CONTENT) {
			if (getBackground() != null) {
				textViewWidth = getBackground().getIntrinsicWidth();
			}
		}
		if (getLayoutParams().height == LayoutParams.WRAP_CONTENT) {
			if (getBackground() != null) {
				textViewHeight = getBackground().getIntrinsicHeight();
			}
		}
		// do not resize if layout and intrinsicWidth return 0
		if (textViewWidth == 0 || textViewHeight == 0) {
			return;
		}

		float newTextSize = calcSize(text, textViewWidth, textViewHeight);

		// Example: with a limit of 3 and a factor of 0.75, a fitted size of 40px becomes 30px once
		// 3 or more lines are shown.
		if (multiLineDownScale
				&& getLineCount() >= multiLineDownScaleLineLimit) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize
					* multiLineDownScaleFactor);
		} else {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
		}

		// Stored so the next measure pass starts from this size.
		originalTextSize = getTextSize();
	}

	/**
	 * Finds the text size at which the text fits the given view dimensions,
	 * clamped to the min and max text size.
	 */
	private float calcSize(String text, int textViewWidth, int textViewHeight) {
		float newTextSize = getTextSize();
		int availableHeight = textViewHeight - getPaddingTop()
				- getPaddingBottom();
		int availableWidth = textViewWidth - getPaddingLeft()
				- getPaddingRight();

		int desiredHeight = calcHeight(newTextSize, availableWidth, text);

		// When the text fits exactly, the size is only clamped to the allowed range.
		if (desiredHeight == availableHeight) {
			// Frame and text dimensions are equal.
			if (newTextSize >= maxTextSize) {
				newTextSize = maxTextSize;
			} else if (newTextSize <= minTextSize) {
				newTextSize = minTextSize;
			}
		} else if (desiredHeight < availableHeight) {
			// Grow the text size step by step until it no longer fits
			do {
				newTextSize += 1;
				if (newTextSize > maxTextSize) {
					return maxTextSize;
				}
				desiredHeight = calcHeight(newTextSize, availableWidth, text);
			} while (desiredHeight <= availableHeight);
			newTextSize--;
		} else {
			// The shrink loop stops at minTextSize even if the text still overflows there.
			do {
				newTextSize -= 1;
				if (newTextSize <= minTextSize) {
					newTextSize = minTextSize;
					break;
				}
				desiredHeight = calcHeight(newTextSize, availableWidth, text);
			} while (desiredHeight > availableHeight);
		}
		return newTextSize;
	}

	/**
	 * Calculate StaticLayout from parameters using a copy of the paint object,
	 * return the static layout height value
	 */
	private int calcHeight(float textSize, int availableWidth,
			CharSequence text) {
		// A copy is used so that trial sizes never change the view's own paint.
		TextPaint textPaint = new TextPaint(getPaint());
		textPaint.setTextSize(textSize);
		StaticLayout measureLayout = new StaticLayout(text, textPaint,
				availableWidth, Alignment.ALIGN_NORMAL, spacingMult, spacingAdd, includePadding);
		return measureLayout.getHeight();
	}

	/**
	 * Call this method to make the text box downscale if it has equal or more
	 * lines of text displayed than given as lineLimit parameter. Scaling factor
	 * should be below 1 since no upscale is intended by this method.
	 * 
	 */
	public void configureMultiLineDownScale(int lineLimit, float scaleFactor) {
		this.multiLineDownScale = true;
		this.multiLineDownScaleLineLimit = lineLimit;
		this.multiLineDownScaleFactor = scaleFactor;
	}

	public void setMinTextSize(float minTextSize) {
		// Assert.state throws IllegalStateException when the condition is false.
		Assert.state(minTextSize > 0, "minTextSize must be > 0");
		Assert.state(minTextSize <= maxTextSize,
				"minTextSize must be <= max text size");
		this.minTextSize = minTextSize;
		float currentTextSize = getTextSize();
		if (currentTextSize < minTextSize) {
			// A relayout is triggered only when the current size is outside the new range.
			requestLayout();
			invalidate();
		}
	}

	public float getMinTextSize() {
		return minTextSize;
	}

	public void setMaxTextSize(float maxTextSize) {
		Assert.state(maxTextSize >= minTextSize,
				"maxTextSize must be >= min text size");
		this.maxTextSize = maxTextSize;
		float currentTextSize = getTextSize();
		if (currentTextSize > maxTextSize) {
			requestLayout();
			invalidate();
		}
	}

	public float getMaxTextSize() {
		return maxTextSize;
	}
}
