/*
 * List view that, whenever its size changes, refreshes the activity's adapter and smooth-scrolls
 * the activity's list to the checked item.
 */
package o7.org.nexage.sourcekit.vast.activity;

import android.content.Context;
import android.widget.AdapterView;
import android.widget.ListView;

final class PlaylistView extends ListView {
	
    PlaylistView(final O7VASTActivity2 activity, Context applicationContext) {
    	super(applicationContext);
    	this.activity = activity;
	   	setScrollingCacheEnabled(false);
    }

 @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        activity.listAdapter.notifyDataSetChanged();
        final int pos = activity.listView.getCheckedItemPosition();
        // INVALID_POSITION means no item is checked, so no scroll happens.
        if(pos != AdapterView.INVALID_POSITION) {
            activity.listView.smoothScrollToPosition(pos);
        }
    }

final O7VASTActivity2 activity;
}
