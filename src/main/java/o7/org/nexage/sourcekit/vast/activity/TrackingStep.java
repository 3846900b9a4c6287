package o7.org.nexage.sourcekit.vast.activity;

import android.view.View;

class TrackingStep
	implements Runnable
{

	public void run()
	{
		// One tracking step on the UI thread: a position past 0 tells the watchdog that playback
		// started; the seek bar follows the position, and an ad's progress events fire once each.
		O7VASTActivity2 activity = tracker.activity;
		O7VASTActivity2.Playback playback = activity.currentPlayback;
		if(playback == null || !activity.videoView.isPlaying())
			return;
		int position = activity.videoView.getCurrentPosition();
		int duration = activity.videoView.getDuration();
		if(position <= 0)
			return;
		tracker.monitor.onPlaybackStarted();
		activity.loadingView.setVisibility(View.GONE);
		if(duration > 0)
		{
			activity.seekBar.setMax(duration);
			activity.seekBar.setProgress(position);
		}
		if(playback.isAd)
		{
			long quarter = duration > 0 ? position * 4L / duration : 0L;
			while(tracker.trackingIndex < O7VASTActivity2.AD_PROGRESS_EVENTS.length && tracker.trackingIndex <= quarter)
			{
				tracker.trackedPoints.add(position);
				activity.trackAd(O7VASTActivity2.AD_PROGRESS_EVENTS[tracker.trackingIndex]);
				tracker.trackingIndex++;
			}
		}
	}

	TrackingStep(TrackingTask tracker)
	{
		this.tracker = tracker;
	}

	final TrackingTask tracker;
}
