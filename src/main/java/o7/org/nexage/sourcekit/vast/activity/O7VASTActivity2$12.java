package o7.org.nexage.sourcekit.vast.activity;

import android.view.View;
import android.widget.AdapterView;

class O7VASTActivity2$12
	implements android.widget.AdapterView.OnItemClickListener
{

	/**
	 * Any row click goes to onListItemClick; position, view and id are ignored.
	 */
	public void onItemClick(AdapterView adapterview, View view, int i, long l)
	{
		activity.onListItemClick();
	}

	O7VASTActivity2$12(O7VASTActivity2 o7vastactivity2)
	{
		super();
		activity = o7vastactivity2;
	}

	final O7VASTActivity2 activity;
}
