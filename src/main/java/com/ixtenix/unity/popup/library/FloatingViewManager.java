package com.ixtenix.unity.popup.library;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtenix.unity.R;

/**
 * Shows one view as an overlay window that can be dragged around the screen. While it is dragged a
 * trash icon shows at the bottom of the screen; dropping the view on it removes the view and tells
 * the listener.
 */
public class FloatingViewManager
{
    /**
     * How the floating view is placed.
     */
    public static class Options
    {
        /** Width to height ratio of the floating view; 1.0 is a circle. */
        public float shape = 1.0f;
        /** How many pixels the view may go past the left and right screen edges. */
        public int overMargin;
    }

    private final Context context;
    private final FloatingViewListener listener;
    private final WindowManager windowManager;
    private final ImageView trashView;
    private final WindowManager.LayoutParams trashParams;
    private FloatingView floatingView;
    private Options options;
    private int fixedTrashIcon;
    private int actionTrashIcon;

    public FloatingViewManager(Context context, FloatingViewListener listener)
    {
        this.context = context;
        this.listener = listener;
        windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        trashView = new ImageView(context);
        trashView.setVisibility(View.GONE);
        int size = (int)(64 * context.getResources().getDisplayMetrics().density);
        trashParams = newParams(size, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    static WindowManager.LayoutParams newParams(int size, int flags)
    {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | flags,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        return params;
    }

    public void setFixedTrashIconImage(int resId)
    {
        fixedTrashIcon = resId;
    }

    public void setActionTrashIconImage(int resId)
    {
        actionTrashIcon = resId;
    }

    public void addViewToWindow(View view, Options options)
    {
        this.options = options;
        DisplayMetrics metrics = getScreen();
        floatingView = new FloatingView(context, this);
        floatingView.addView(view);
        floatingView.params.y = metrics.heightPixels / 4;
        // The trash sits centred, half its size above the bottom edge.
        trashParams.x = (metrics.widthPixels - trashParams.width) / 2;
        trashParams.y = metrics.heightPixels - trashParams.height * 3 / 2;
        windowManager.addView(trashView, trashParams);
        windowManager.addView(floatingView, floatingView.params);
    }

    public void removeAllViewToWindow()
    {
        if(floatingView != null)
        {
            windowManager.removeView(floatingView);
            windowManager.removeView(trashView);
            floatingView = null;
        }
    }

    /**
     * 1 shows the floating view, 2 hides it.
     */
    public void setDisplayMode(int mode)
    {
        if(floatingView != null)
        {
            floatingView.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
            if(mode != 1)
            {
                trashView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows or hides the text beside the head; an empty text stays hidden.
     */
    public void showText(boolean show)
    {
        if(floatingView != null)
        {
            TextView text = (TextView)floatingView.findViewById(R.id.text_view_right);
            if(text != null)
            {
                text.setVisibility(show && text.length() > 0 ? View.VISIBLE : View.GONE);
            }
        }
    }

    void onDrag(FloatingView view, int x, int y)
    {
        DisplayMetrics metrics = getScreen();
        view.params.x = Math.max(-options.overMargin, Math.min(x, metrics.widthPixels - view.getWidth() + options.overMargin));
        view.params.y = Math.max(0, Math.min(y, metrics.heightPixels - view.getHeight()));
        windowManager.updateViewLayout(view, view.params);
        trashView.setImageResource(isOverTrash(view) ? actionTrashIcon : fixedTrashIcon);
        trashView.setVisibility(View.VISIBLE);
    }

    void onDrop(FloatingView view)
    {
        trashView.setVisibility(View.GONE);
        if(isOverTrash(view))
        {
            removeAllViewToWindow();
            listener.onFinishFloatingView();
        }
    }

    private boolean isOverTrash(FloatingView view)
    {
        int x = view.params.x + view.getWidth() / 2;
        int y = view.params.y + view.getHeight() / 2;
        return x >= trashParams.x && x <= trashParams.x + trashParams.width
                && y >= trashParams.y && y <= trashParams.y + trashParams.height;
    }

    private DisplayMetrics getScreen()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }
}
