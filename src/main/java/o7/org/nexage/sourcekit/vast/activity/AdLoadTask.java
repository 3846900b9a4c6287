/*
 * Asks for one ad by going through the ad manager's providers in list order and stopping at the
 * first one whose lowercased name maps to an instream ad that accepts the request; that work runs
 * on the loader's handler.
 */
package o7.org.nexage.sourcekit.vast.activity;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

class AdLoadTask
	implements Runnable
{

	public void run()
	{
		synchronized(loader)
		{
			// A load is already in flight, so this run is skipped. The count goes up here and only
			// comes back down in the finally block after the posted work finishes.
			if(loader.runningCount > 0)
				return;
			loader.runningCount++;
		}
		loader.handler.post(new Runnable() {

			public void run() {
				try
				{
					List<String> providers = O7VASTActivity2.adManager.getAdProvidersList();
					Iterator<String> iterator = providers.iterator();
					do
					{
						if(!iterator.hasNext())
							break;
						String name = iterator.next();
						if(name != null)
						{
							O7VASTActivity2.InstreamAd instreamAd = loader.activity.instreamAds.get(name.toLowerCase(Locale.US));
							if(instreamAd != null && instreamAd.request())
								break;
						}
					} while(true);
				}

				finally
				{
					synchronized(loader)
					{
						--loader.runningCount;
					}
				}
			}
		}
);
	}

	AdLoadTask(O7VASTActivity2.AdLoader loader)
	{
		this.loader = loader;
	}

	final O7VASTActivity2.AdLoader loader;
}
