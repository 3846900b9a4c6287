/*
 * Root layout that calls the activity's onFirstLayout once, on the first layout pass where the
 * bounds change to a non-zero width and height.
 */
package o7.org.nexage.sourcekit.vast.activity;

import android.content.Context;
import android.widget.RelativeLayout;

final class RootLayout extends RelativeLayout {
	
    RootLayout(final O7VASTActivity2 activity, Context applicationContext) {
    	super(applicationContext);
    	this.activity = activity;
    }

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
        if(changed) {
            final int width = right - left;
            final int height = bottom - top;
            if(width > 0 && height > 0) {
                // layoutCount is post-incremented, so only the call that sees 0 triggers
                // onFirstLayout; later qualifying layouts just raise the count.
                if(activity.layoutCount++ == 0)
                    activity.onFirstLayout();
            }
        }					
	}

	final O7VASTActivity2 activity;
}
