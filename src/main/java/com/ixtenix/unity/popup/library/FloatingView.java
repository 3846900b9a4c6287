/*
 * Wraps the floating child in a frame that turns raw touch movement into window moves. Both touch
 * callbacks feed one tracker, which asks the manager to reposition the window during a drag and
 * reports the drop when the finger lifts. Interception starts only after a move passes the touch
 * slop, so taps still reach the child.
 */
package com.ixtenix.unity.popup.library;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * The window that holds the floating view. A touch that moves further than the touch slop drags
 * the window; shorter touches reach the child, so its clicks still work.
 */
class FloatingView extends FrameLayout
{
    /**
     * The manager writes x and y into this object and passes it to WindowManager, so it must stay
     * the same object the window was added with.
     */
    final WindowManager.LayoutParams params = FloatingViewManager.newParams(WindowManager.LayoutParams.WRAP_CONTENT, 0);
    private final FloatingViewManager manager;
    private final int touchSlop;
    private float downX;
    private float downY;
    /**
     * Window position at ACTION_DOWN; each drag target is this position plus the finger's raw
     * offset.
     */
    private int startX;
    private int startY;
    private boolean dragging;

    FloatingView(Context context, FloatingViewManager manager)
    {
        super(context);
        this.manager = manager;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        return track(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Events reach here once a drag was intercepted or when the child did not take them;
        // returning true keeps the rest of the gesture coming here.
        track(event);
        return true;
    }

    private boolean track(MotionEvent event)
    {
        // Read before the switch so that UP and CANCEL can still tell whether this gesture was a
        // drag after dragging is reset.
        boolean wasDragging = dragging;
        switch(event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                startX = params.x;
                startY = params.y;
                dragging = false;
                // Returning false on DOWN lets the child get the gesture first, so its click still
                // works.
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                // Raw coordinates are used because the window moves under the finger. With a slop
                // of 16 px, dx 12 and dy 12 give about 17 px, which starts a drag.
                if(dragging || Math.hypot(dx, dy) > touchSlop)
                {
                    dragging = true;
                    manager.onDrag(this, startX + (int)dx, startY + (int)dy);
                }
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if(wasDragging)
                {
                    manager.onDrop(this);
                }
                // Returning true after a drag intercepts the UP, so the child gets a cancel
                // instead of a click.
                return wasDragging;
            default:
                return dragging;
        }
    }
}
