/*
 * Seek bar that passes its laid-out height, bottom minus top, to the activity's
 * updateSeekBarHeight.
 */
package o7.org.nexage.sourcekit.vast.activity;

import android.content.Context;
import android.widget.SeekBar;

final class PlayerSeekBar extends SeekBar {
	
    PlayerSeekBar(final O7VASTActivity2 activity, Context applicationContext) {
    	super(applicationContext);
    	this.activity = activity;
    }

    @Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
        // This runs on every layout pass, not only when changed is true.
        activity.updateSeekBarHeight(bottom - top);
	}

	final O7VASTActivity2 activity;

}
