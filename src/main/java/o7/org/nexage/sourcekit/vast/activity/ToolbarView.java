/*
 * Toolbar whose height is always measured as exactly 70 dp, capped at a quarter of the player
 * layout's height parameter.
 */
package o7.org.nexage.sourcekit.vast.activity;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

final class ToolbarView extends RelativeLayout {
	
    ToolbarView(final O7VASTActivity2 activity, Context applicationContext) {
    	super(applicationContext);
    	this.activity = activity;
    }
    
    private DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
    /**
     * Converts 70 dp to pixels; at density 2.0 this gives 140 px.
     */
    private final int barHeight = (int)(70F * displayMetrics.density);
    
    @Override
    protected final void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
    	final ViewGroup.LayoutParams pp = activity.playerLayout.getLayoutParams();
    	// Example: a player height of 400 px gives a cap of 100, so a 140 px bar is measured at
    	// 100. The width spec is passed through unchanged.
    	super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
            (barHeight > pp.height / 4) ? pp.height / 4 : barHeight,
            MeasureSpec.EXACTLY));					
    }

	final O7VASTActivity2 activity;

}
