/*
 * Starts the layout's countdown ticker at most once, updating it every 1000 ms from countdownEnd.
 */
package o7.org.nexage.sourcekit.vast.activity;

import java.util.concurrent.TimeUnit;

class CountdownStartTask
	implements Runnable
{

	public void run()
	{
		if(layout.countdownTask == null)
			layout.countdownTask = layout.activity.scheduler.scheduleAtFixedRate(new Runnable() {

				public void run()
				{
					if(layout.countdownEnd != 0L)
					{
						// The 500 ms offset is taken off first: with countdownEnd 10,000 ms ahead,
						// millisLeft is 9,500. Once millisLeft falls past -(countdownSeconds+1)
						// seconds, countdownEnd is reset to 0 and later ticks do nothing.
						long millisLeft = layout.countdownEnd - System.currentTimeMillis() - 500L;
						if(millisLeft < -(layout.activity.getCountdownSeconds() + 1L) * 1000L)
							layout.countdownEnd = 0L;
						else
							layout.updateCountdown(millisLeft);
					}
				}
			}
, 0L, 1000L, TimeUnit.MILLISECONDS);
	}

	CountdownStartTask(O7VASTActivity2.AdInfoLayout layout)
	{
		this.layout = layout;
	}

	final O7VASTActivity2.AdInfoLayout layout;
}
