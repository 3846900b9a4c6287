package o7.org.nexage.sourcekit.vast.activity;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

class O7VASTActivity2$AdLoader$1
	implements Runnable
{

	public void run()
	{
		// Only one load may be queued or running; a run while one is pending is dropped.
		synchronized(loader)
		{
			if(loader.runningCount > 0)
				return;
			loader.runningCount++;
		}
		loader.handler.post(new Runnable() {

			public void run() {
				try
				{
					List adproviders = O7VASTActivity2.adManager.getAdProvidersList();
					new StringBuilder("adProvidersList = ").append(adproviders);
					Iterator iterator = adproviders.iterator();
					// Providers are tried in list order; null or unmatched names are skipped, and
					// the first successful request ends the loop.
					do
					{
						if(!iterator.hasNext())
							break;
						String s = (String)iterator.next();
						if(s != null)
						{
							O7VASTActivity2.InstreamAd instreamad = (O7VASTActivity2.InstreamAd)loader.activity.instreamAds.get(s.toLowerCase(Locale.US));
							if(instreamad != null && instreamad.request())
								break;
						}
					} while(true);
				}

				finally
				{
					// Released in finally so a throwing provider can't block later loads.
					synchronized(loader)
					{
						--loader.runningCount;
					}
				}
			}
		}
);
	}

	O7VASTActivity2$AdLoader$1(O7VASTActivity2.AdLoader adloader)
	{
		super();
		loader = adloader;
	}

	final O7VASTActivity2.AdLoader loader;
}
