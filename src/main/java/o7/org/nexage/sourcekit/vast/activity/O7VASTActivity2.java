/*
 * Plays either a video list, where choosing a row may first ask the instream providers for a VAST
 * ad that plays before the chosen video, or a single clip whose VAST model comes from Comm.
 * startPlayback and stopPlayback own the current Playback, the watchdog and the tracking task. The
 * media callbacks then take the ad path (tracking, countdown, onAdEnded) or the video path. Work
 * from the VAST loading, scheduler and watchdog threads comes back through handler or
 * runOnUiThread. The static config and adManager are rebuilt on each onCreate.
 */
package o7.org.nexage.sourcekit.vast.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.video.Comm;
import com.ixtenix.talkingfriends.ad.video.O7VideoAdActivity;
import com.ixtenix.talkingfriends.clips.S2SClips;
import com.ixtenix.unity.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import o7.org.nexage.sourcekit.vast.VASTPlayer;
import o7.org.nexage.sourcekit.vast.model.TRACKING_EVENTS_TYPE;
import o7.org.nexage.sourcekit.vast.model.VASTModel;

/**
 * Plays a list of videos (extras "videos" and "titles", with an instream VAST ad before each chosen
 * video when "showAds"), or one S2S VAST clip (extra "adInstance"). Its views and tasks are the
 * package's other classes.
 */
public class O7VASTActivity2 extends Activity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		View.OnClickListener, SeekBar.OnSeekBarChangeListener, Comm.O7VideoAdActivityInterface {

	private static final String TAG = "O7VASTActivity2";

	/** Ad progress events, fired as playback reaches 0, 1/4, 1/2 and 3/4 of the ad. */
	static final TRACKING_EVENTS_TYPE[] AD_PROGRESS_EVENTS = { TRACKING_EVENTS_TYPE.start,
			TRACKING_EVENTS_TYPE.firstQuartile, TRACKING_EVENTS_TYPE.midpoint, TRACKING_EVENTS_TYPE.thirdQuartile };

	/**
	 * Static so the package's task classes can read the settings; onCreate replaces it, so values
	 * from an earlier instance don't carry over.
	 */
	static Config config = new Config();
	/**
	 * Starts with ads off until onCreate builds the real manager from the Intent.
	 */
	static InstreamAdManager adManager = new InstreamAdManager(false, null);
	static boolean debug;

	interface StateListener {
		void onReady();
	}

	/** Player settings; the video list's "settings" object overrides them. */
	static class Settings {
		boolean forceAdsToFullScreen = true;
		int watchDogLimitSeconds = 15;
		/** Countdown length while an ad's duration is unknown. */
		int adCountdownSeconds = 5;
		int autoHideSeconds = 3;
		/**
		 * AdLoadTask matches these names lower-cased against instreamAds, where onCreate puts only
		 * "vast".
		 */
		List<String> adProviders = Arrays.asList("vast");
	}

	static class Config {
		Settings settings = new Settings();
	}

	static class Video {
		final String title;
		final String url;

		Video(String title, String url) {
			this.title = title;
			this.url = url;
		}
	}

	static class Playback {
		final Video video;
		final boolean isAd;
		final VASTModel model;

		Playback(Video video, boolean isAd, VASTModel model) {
			this.video = video;
			this.isAd = isAd;
			this.model = model;
		}

		/** An ad can't be closed; it gives close back when it ends. */
		boolean canClose() {
			return !isAd;
		}
	}

	/** The instream ad providers by name; none while ads are off. */
	static class InstreamAdManager {
		final boolean showAds;
		final List<String> providers;

		InstreamAdManager(boolean showAds, List<String> providers) {
			this.showAds = showAds;
			this.providers = providers;
		}

		List<String> getAdProvidersList() {
			// Returns an empty list, never null, when ads are off, so callers can test isEmpty and
			// iterate without a null check.
			return showAds && providers != null ? providers : Collections.<String>emptyList();
		}
	}

	/** Requests a VAST ad from the "vastAdUrl" setting. */
	static class InstreamAd implements VASTPlayer.VASTPlayerListener {
		final O7VASTActivity2 activity;
		VASTPlayer player;

		InstreamAd(O7VASTActivity2 activity) {
			this.activity = activity;
		}

		boolean request() {
			// A missing or empty url means this provider has no ad to offer, so the loader goes on
			// to the next name.
			String url = Util.getSetting(activity, "vastAdUrl", R.string.vastAdUrl);
			if (url == null || url.length() == 0) {
				return false;
			}
			// AdLoader.load posts checkAdRequested after the provider loop on the same handler, so
			// this flag is set by the time that check runs.
			activity.adRequested = true;
			player = new VASTPlayer(activity, this);
			player.loadVideoWithUrl(url);
			return true;
		}

		@Override
		public void vastReady() {
			final VASTModel model = player.getModel();
			// VASTPlayer calls back on its loading thread; the model is read there, and the views
			// are touched only on the UI thread.
			activity.runOnUiThread(() -> activity.onAdReady(model));
		}

		@Override
		public void vastError(int error) {
			log("instream ad error " + error);
			activity.runOnUiThread(activity::onAdFailed);
		}

		@Override
		public void vastClick() {
		}

		@Override
		public void vastComplete() {
		}

		@Override
		public void vastDismiss() {
		}
	}

	static class AdLoader {
		final O7VASTActivity2 activity;
		final Handler handler;
		int runningCount;

		AdLoader(O7VASTActivity2 activity) {
			this.activity = activity;
			handler = activity.handler;
		}

		/** Asks the providers in turn; when none took the request, the chosen video plays. */
		void load() {
			// AdLoadTask posts the provider loop to handler, so the check posted next runs after
			// the loop on the same main looper.
			new AdLoadTask(this).run();
			handler.post(activity::checkAdRequested);
		}
	}

	/** Reports a playback that does not start within config.settings.watchDogLimitSeconds. */
	static class PlayWatchDog {
		final O7VASTActivity2 activity;
		/**
		 * Both conditions belong to this lock, so every await and signal must hold it.
		 */
		final Lock lock = new ReentrantLock();
		final Condition watchDogStarted = lock.newCondition();
		final Condition playbackStarted = lock.newCondition();
		Thread thread;

		PlayWatchDog(O7VASTActivity2 activity) {
			this.activity = activity;
		}

		/** Returns once the watchdog thread waits. */
		void start() {
			// Any earlier watchdog thread is interrupted before a new one is made.
			stop();
			lock.lock();
			try {
				thread = new WatchDogThread(this);
				thread.start();
				// Waits at most one second for the thread's signal; start returns anyway on
				// timeout or interrupt.
				watchDogStarted.await(1, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			} finally {
				lock.unlock();
			}
		}

		void onPlaybackStarted() {
			lock.lock();
			try {
				// Wakes every waiter on playbackStarted, which requires the lock held as here.
				playbackStarted.signalAll();
			} finally {
				lock.unlock();
			}
		}

		void stop() {
			if (thread != null) {
				thread.interrupt();
				thread = null;
			}
		}
	}

	/** A container that shows at once and hides through a posted HideContainerTask. */
	static class RelContainer extends RelativeLayout {
		final O7VASTActivity2 activity;
		final Runnable hideTask;
		boolean shown = true;

		RelContainer(O7VASTActivity2 activity) {
			super(activity);
			this.activity = activity;
			hideTask = new HideContainerTask(this);
		}

		void show() {
			// Drops a hide posted earlier but not yet run, so a show right after a hide wins.
			removeCallbacks(hideTask);
			shown = true;
			setVisibility(VISIBLE);
		}

		void hide() {
			// Posted rather than applied at once, so show() can still cancel it; reusing one task
			// object is what lets removeCallbacks find it.
			post(hideTask);
		}
	}

	/** Holds the top bar (toolbarView), which is hidden while an ad plays. */
	static class ToolBarLayout extends FrameLayout {
		final O7VASTActivity2 activity;
		boolean toolbarShown = true;

		ToolBarLayout(O7VASTActivity2 activity) {
			super(activity);
			this.activity = activity;
		}

		void showToolbar() {
			post(new ShowToolbarTask(this));
		}

		void hideToolbar() {
			// Takes effect at once, unlike showToolbar, which is posted.
			activity.toolbarView.setVisibility(GONE);
			toolbarShown = false;
		}
	}

	/** The ad label with the countdown to the end of the ad. */
	static class AdInfoLayout extends LinearLayout {
		final O7VASTActivity2 activity;
		final TextView countdownView;
		ScheduledFuture<?> countdownTask;
		/**
		 * Volatile because the scheduler thread reads it while the UI thread sets and clears it; 0
		 * means no countdown runs.
		 */
		volatile long countdownEnd;

		AdInfoLayout(O7VASTActivity2 activity) {
			super(activity);
			this.activity = activity;
			setBackgroundColor(0xA0000000);
			TextView label = activity.label(R.string.vast_ad);
			label.setTextColor(Color.YELLOW);
			addView(label);
			countdownView = activity.label(0);
			addView(countdownView);
			setVisibility(GONE);
		}

		/** Called on the scheduler's thread. */
		void updateCountdown(long millisLeft) {
			// Rounds up to whole seconds and never goes below zero: 4001 ms shows 5, 1 ms shows 1,
			// and -300 ms shows 0.
			final long seconds = Math.max(0L, (millisLeft + 999L) / 1000L);
			// The text is set through post because this runs off the UI thread.
			post(() -> countdownView.setText(activity.getString(R.string.vast_ad_countdown, seconds)));
		}
	}

	/** Any row click goes to onListItemClick; position, view and id are ignored. */
	static class PlaylistClick implements AdapterView.OnItemClickListener {
		final O7VASTActivity2 activity;

		PlaylistClick(O7VASTActivity2 activity) {
			this.activity = activity;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			activity.onListItemClick();
		}
	}

	static class CloseClick implements View.OnClickListener {
		final O7VASTActivity2 activity;

		CloseClick(O7VASTActivity2 activity) {
			this.activity = activity;
		}

		public void onClick(View view) {
			// Closes only with no playback or one that allows it.
			if (activity.currentPlayback == null || activity.currentPlayback.canClose()) {
				// Setting shuttingDown first makes pending ad callbacks and timeouts do nothing
				// once the activity is closing.
				activity.prepareToClose();
				activity.setResult(RESULT_OK);
				activity.finish();
			}
		}
	}

	/** Both full-screen buttons: toggles full-screen mode, then hides the controls container. */
	static class FullScreenClick implements View.OnClickListener {
		final O7VASTActivity2 activity;

		FullScreenClick(O7VASTActivity2 activity) {
			this.activity = activity;
		}

		public void onClick(View view) {
			activity.toggleFullScreen();
			activity.controlsContainer.hide();
		}
	}

	static class PlayPauseClick implements View.OnClickListener {
		final O7VASTActivity2 activity;

		PlayPauseClick(O7VASTActivity2 activity) {
			this.activity = activity;
		}

		public void onClick(View view) {
			// prepareAction runs before performAction; controls are hidden after both.
			activity.prepareAction();
			activity.performAction();
			activity.controlsContainer.hide();
		}
	}

	/** The top bar's play/pause: runs linkedButton's click listener, then hides the controls. */
	static class LinkedPlayPauseClick implements View.OnClickListener {
		final O7VASTActivity2 activity;

		LinkedPlayPauseClick(O7VASTActivity2 activity) {
			this.activity = activity;
		}

		public void onClick(View view) {
			// performClick runs PlayPauseClick on the controls' button, so both play/pause buttons
			// share one path.
			activity.linkedButton.performClick();
			activity.controlsContainer.hide();
		}
	}

	static class NextClick implements View.OnClickListener {
		final O7VASTActivity2 activity;

		NextClick(O7VASTActivity2 activity) {
			this.activity = activity;
		}

		public void onClick(View view) {
			// Runs the secondary action, then hides the controls container.
			activity.performSecondaryAction();
			activity.controlsContainer.hide();
		}
	}

	/**
	 * Main-looper handler that background callbacks use to get back to the UI thread.
	 */
	final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Runs the tracking, countdown and auto-hide tasks; onDestroy shuts it down.
	 */
	final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
	/**
	 * Instream ad providers keyed by lower-case name, as AdLoadTask looks them up.
	 */
	final Map<String, InstreamAd> instreamAds = new HashMap<String, InstreamAd>();
	final List<Video> videos = new ArrayList<Video>();
	AdLoader adLoader;
	PlayWatchDog playWatchDog;
	StateListener stateListener;

	RelativeLayout rootLayout;
	RelativeLayout playerLayout;
	VideoView videoView;
	View loadingView;
	View readyView;
	View errorView;
	RelContainer primaryContainer;
	RelContainer secondaryContainer;
	RelContainer controlsContainer;
	ToolBarLayout toolBarLayout;
	View toolbarView;
	AdInfoLayout adInfoLayout;
	ListView listView;
	ArrayAdapter<String> listAdapter;
	SeekBar seekBar;
	LinearLayout controlsRow;
	Button closeButton;
	Button fullScreenButton;
	Button linkedButton;
	Toast toast;

	Playback currentPlayback;
	ScheduledFuture<?> trackingTask;
	int layoutCount;
	int seekBarHeight;
	/**
	 * Length of the current ad's countdown in seconds; CountdownStartTask reads it through
	 * getCountdownSeconds to know when to stop updating.
	 */
	int countdownSeconds;
	/**
	 * Index of the video to play after the ad, or -1 when no video is waiting.
	 */
	int pendingVideo = -1;
	/**
	 * Set by a provider that took the ad request; checkAdRequested falls back to the video when it
	 * stays false.
	 */
	boolean adRequested;
	boolean fullScreen;
	boolean fullScreenBeforeAd;
	/**
	 * Set by AdStartTask and AdEndTask; while true, taps, seeking, list choices and next are
	 * ignored.
	 */
	volatile boolean adPlaying;
	/**
	 * Read through isShuttingDown by AutoHideTask on the scheduler thread, hence volatile.
	 */
	volatile boolean shuttingDown;
	/** The S2S clip's key ("adInstance"), or null for the video list. */
	String hash;

	static void log(String s) {
		if (debug) {
			Log.d(TAG, s);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		hash = intent.getStringExtra("adInstance");
		// debug and config are static, so each new activity resets them from its own Intent.
		debug = intent.getBooleanExtra("debug", false);
		config = new Config();
		String settings = intent.getStringExtra("settings");
		if (settings != null) {
			try {
				// Fields missing from the JSON keep the defaults above because Gson builds
				// Settings with its no-arg constructor; JSON that fails to parse leaves the
				// default settings.
				config.settings = new Gson().fromJson(settings, Settings.class);
			} catch (RuntimeException e) {
				log("bad settings " + settings);
			}
		}
		String[] urls = intent.getStringArrayExtra("videos");
		String[] titles = intent.getStringArrayExtra("titles");
		List<String> names = new ArrayList<String>();
		for (int i = 0; urls != null && i < urls.length; i++) {
			// A missing title becomes an empty row rather than shifting the list, so 3 urls and 2
			// titles give a third row titled "".
			String title = titles != null && i < titles.length ? titles[i] : "";
			videos.add(new Video(title, urls[i]));
			names.add(title);
		}
		// Ads are possible only in list mode, and only when the Intent asks for them.
		adManager = new InstreamAdManager(hash == null && intent.getBooleanExtra("showAds", false),
				config.settings.adProviders);
		instreamAds.put("vast", new InstreamAd(this));
		adLoader = new AdLoader(this);
		playWatchDog = new PlayWatchDog(this);
		stateListener = this::onReady;
		buildViews(names);
		setContentView(rootLayout);

		// Clip mode shows only the player: full screen, with no playlist.
		if (hash != null) {
			fullScreen = true;
			secondaryContainer.setVisibility(View.GONE);
			Comm.registerTarget(hash, this);
			final VASTModel[] model = new VASTModel[1];
			// The one-element array lets the lambda hand the model back; without a VAST player or
			// model the activity finishes.
			Comm.submitCall(hash, commIF -> model[0] = commIF.getVastPlayer() == null ? null : commIF.getVastPlayer().getModel());
			if (model[0] == null) {
				finish();
			} else {
				onAdReady(model[0]);
			}
		} else if (videos.isEmpty()) {
			finish();
		} else {
			// Checks and chooses the first row, which starts the list as if it had been tapped.
			listView.setItemChecked(0, true);
			onListItemClick();
		}
	}

	TextView label(int text) {
		TextView v = new TextView(this);
		// 0 means no text resource, used by labels whose text is set later (countdown, title).
		if (text != 0) {
			v.setText(text);
		}
		v.setTextColor(Color.WHITE);
		v.setGravity(Gravity.CENTER);
		v.setPadding(8, 4, 8, 4);
		return v;
	}

	private Button button(int text, View.OnClickListener listener) {
		Button b = new Button(this);
		b.setText(text);
		b.setOnClickListener(listener);
		return b;
	}

	private static RelativeLayout.LayoutParams params(int w, int h, int rule) {
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(w, h);
		p.addRule(rule);
		return p;
	}

	private void buildViews(List<String> names) {
		final int match = ViewGroup.LayoutParams.MATCH_PARENT;
		final int wrap = ViewGroup.LayoutParams.WRAP_CONTENT;
		rootLayout = new RootLayout(this, getApplicationContext());
		rootLayout.setBackgroundColor(Color.BLACK);
		playerLayout = new RelativeLayout(this);
		rootLayout.addView(playerLayout, new RelativeLayout.LayoutParams(match, match));

		videoView = new VideoView(this);
		videoView.setOnPreparedListener(this);
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
		videoView.setOnClickListener(this);
		playerLayout.addView(videoView, params(match, match, RelativeLayout.CENTER_IN_PARENT));
		loadingView = label(R.string.vast_loading);
		playerLayout.addView(loadingView, params(wrap, wrap, RelativeLayout.CENTER_IN_PARENT));
		errorView = label(R.string.vast_error);
		errorView.setBackgroundColor(0xFF802020);
		errorView.setVisibility(View.GONE);
		playerLayout.addView(errorView, params(wrap, wrap, RelativeLayout.CENTER_IN_PARENT));
		adInfoLayout = new AdInfoLayout(this);
		playerLayout.addView(adInfoLayout, params(wrap, wrap, RelativeLayout.CENTER_HORIZONTAL));

		// Top bar: close, title (the ready view), play/pause (linked to the controls' one), full screen.
		primaryContainer = new RelContainer(this);
		toolBarLayout = new ToolBarLayout(this);
		toolbarView = new ToolbarView(this, getApplicationContext());
		toolbarView.setBackgroundColor(0xA0000000);
		LinearLayout bar = new LinearLayout(this);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		closeButton = button(R.string.vast_close, new CloseClick(this));
		bar.addView(closeButton);
		readyView = label(0);
		readyView.setVisibility(View.GONE);
		// Zero width with weight 1 lets the title take the space the buttons leave.
		bar.addView(readyView, new LinearLayout.LayoutParams(0, wrap, 1f));
		bar.addView(button(R.string.vast_play_pause, new LinkedPlayPauseClick(this)));
		fullScreenButton = button(R.string.vast_full_screen, new FullScreenClick(this));
		bar.addView(fullScreenButton);
		((ViewGroup) toolbarView).addView(bar, new RelativeLayout.LayoutParams(match, match));
		toolBarLayout.addView(toolbarView, new FrameLayout.LayoutParams(match, wrap));
		primaryContainer.addView(toolBarLayout, new RelativeLayout.LayoutParams(match, wrap));
		playerLayout.addView(primaryContainer, params(match, wrap, RelativeLayout.ALIGN_PARENT_TOP));

		// Controls: play/pause, next and full screen above the seek bar.
		controlsContainer = new RelContainer(this);
		controlsContainer.setBackgroundColor(0xA0000000);
		seekBar = new PlayerSeekBar(this, getApplicationContext());
		// The seek bar needs an id for the controls row's ABOVE rule.
		seekBar.setId(View.generateViewId());
		seekBar.setOnSeekBarChangeListener(this);
		controlsContainer.addView(seekBar, params(match, wrap, RelativeLayout.ALIGN_PARENT_BOTTOM));
		controlsRow = new LinearLayout(this);
		controlsRow.setGravity(Gravity.CENTER);
		linkedButton = button(R.string.vast_play_pause, new PlayPauseClick(this));
		controlsRow.addView(linkedButton);
		controlsRow.addView(button(R.string.vast_next, new NextClick(this)));
		controlsRow.addView(button(R.string.vast_full_screen, new FullScreenClick(this)));
		RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(match, wrap);
		rowParams.addRule(RelativeLayout.ABOVE, seekBar.getId());
		controlsContainer.addView(controlsRow, rowParams);
		controlsContainer.setVisibility(View.GONE);
		// The controls start hidden, so shown is cleared to match.
		controlsContainer.shown = false;
		playerLayout.addView(controlsContainer, params(match, wrap, RelativeLayout.ALIGN_PARENT_BOTTOM));

		// The playlist beside (landscape) or below (portrait) the player.
		secondaryContainer = new RelContainer(this);
		secondaryContainer.setBackgroundColor(0xFF202020);
		listView = new PlaylistView(this, getApplicationContext());
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new PlaylistClick(this));
		secondaryContainer.addView(listView, new RelativeLayout.LayoutParams(match, match));
		// Zero size until layoutViews gives the playlist its share of the screen.
		rootLayout.addView(secondaryContainer, params(0, 0, RelativeLayout.ALIGN_PARENT_BOTTOM));
	}

	/** Called by the root layout on its first real layout, when its size is known. */
	void onFirstLayout() {
		handler.post(this::layoutViews);
	}

	/** Sizes the player and the playlist for the root's size and the full-screen mode. */
	void layoutViews() {
		int w = rootLayout.getWidth();
		int h = rootLayout.getHeight();
		// Before the first real layout the size is unknown, so nothing changes.
		if (w == 0 || h == 0) {
			return;
		}
		int pw = w;
		int ph = h;
		if (!fullScreen && hash == null) {
			RelativeLayout.LayoutParams list;
			if (w > h) {
				// Landscape: the player takes two thirds of the width and the list the rest, so
				// 1920x1080 gives a 1280-wide player and a 640-wide list.
				pw = w * 2 / 3;
				list = params(w - pw, h, RelativeLayout.ALIGN_PARENT_RIGHT);
			} else {
				// Portrait: the player height is 16:9 of the width and the list takes the rest, so
				// 1080x1920 gives a 607-high player and a 1313-high list.
				ph = w * 9 / 16;
				list = params(w, h - ph, RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
			secondaryContainer.setLayoutParams(list);
		}
		// In full screen or clip mode the player fills the root, and the list keeps its last
		// params.
		playerLayout.setLayoutParams(new RelativeLayout.LayoutParams(pw, ph));
	}

	void updateSeekBarHeight(int height) {
		// The buttons above the bar are made at least as tall as the bar.
		if (height != seekBarHeight) {
			seekBarHeight = height;
			handler.post(() -> controlsRow.setMinimumHeight(height));
		}
	}

	boolean isShuttingDown() {
		// isFinishing also covers a finish that came without prepareToClose, such as onAdFailed in
		// clip mode.
		return shuttingDown || isFinishing();
	}

	void showToast(String message) {
		runOnUiThread(new ToastTask(this, message));
	}

	void toggleFullScreen() {
		// The clip is always full screen, so toggling does nothing there.
		if (hash != null) {
			return;
		}
		fullScreen = !fullScreen;
		layoutViews();
		// layoutViews runs first so the new sizes apply before the panels change.
		runOnUiThread(fullScreen ? new HidePanelsTask(this) : new ShowPanelsTask(this));
	}

	/** The checked row is chosen: with ads on, an ad is asked for first. */
	void onListItemClick() {
		int position = listView.getCheckedItemPosition();
		// With no checked row, a row past the list, or an ad on screen, there is nothing to choose
		// now.
		if (position == ListView.INVALID_POSITION || position >= videos.size() || adPlaying) {
			return;
		}
		if (adManager.getAdProvidersList().isEmpty()) {
			playVideo(position);
			return;
		}
		// The current video stops while the ad is fetched; pendingVideo keeps the row to play
		// afterwards.
		stopPlayback();
		pendingVideo = position;
		adRequested = false;
		loadingView.setVisibility(View.VISIBLE);
		adLoader.load();
	}

	void checkAdRequested() {
		// No provider took the request, so the chosen video plays at once through the failure
		// path.
		if (!adRequested) {
			onAdFailed();
		}
	}

	void onAdFailed() {
		// A clip has no video to fall back on, so it closes.
		if (hash != null) {
			finish();
			return;
		}
		int position = pendingVideo;
		// Cleared before playing so that a later failure or ad end does not act on the same video
		// again.
		pendingVideo = -1;
		if (position >= 0 && !shuttingDown) {
			playVideo(position);
		}
	}

	void onAdReady(VASTModel model) {
		if (model == null || model.getMediaFile() == null) {
			onAdFailed();
			return;
		}
		// Dropped when closing, when an ad already plays, or in list mode when no video is
		// waiting.
		if (shuttingDown || adPlaying || (hash == null && pendingVideo < 0)) {
			return;
		}
		// AdStartTask runs before startPlayback, so ad mode (full screen, hidden toolbar) is on
		// before the ad loads.
		new AdStartTask(this).run();
		// An ad Playback has no Video; its url is the model's media file.
		startPlayback(new Playback(null, true, model), model.getMediaFile());
	}

	void onAdModeChanged(boolean ad) {
		if (ad) {
			toolBarLayout.hideToolbar();
		} else {
			toolBarLayout.showToolbar();
			// Clearing countdownEnd makes the countdown task stop updating.
			adInfoLayout.countdownEnd = 0L;
		}
		adInfoLayout.setVisibility(ad ? View.VISIBLE : View.GONE);
		// The playlist cannot change the video during an ad.
		listView.setEnabled(!ad);
	}

	private void onAdEnded() {
		// Playback stops before AdEndTask leaves ad mode; in list mode onAdFailed then plays the
		// video waiting in pendingVideo.
		stopPlayback();
		new AdEndTask(this).run();
		// A clip's player stays open at its end, under the end card that its template may make,
		// until the card or the user closes it.
		if (hash == null) {
			onAdFailed();
		}
	}

	private void playVideo(int position) {
		Video video = videos.get(position);
		startPlayback(new Playback(video, false, null), video.url);
	}

	private void startPlayback(Playback playback, String url) {
		// Any earlier playback, watchdog and tracking task stop first, so only this playback's
		// tracking task stays scheduled.
		stopPlayback();
		currentPlayback = playback;
		loadingView.setVisibility(View.VISIBLE);
		readyView.setVisibility(View.GONE);
		errorView.setVisibility(View.GONE);
		if (playback.video != null) {
			((TextView) readyView).setText(playback.video.title);
		}
		videoView.setVideoURI(Uri.parse(url));
		playWatchDog.start();
		// Tracking runs every 250 ms on the scheduler, starting 250 ms after the url is set.
		trackingTask = scheduler.scheduleAtFixedRate(new TrackingTask(this), 250L, 250L, TimeUnit.MILLISECONDS);
	}

	private void stopPlayback() {
		playWatchDog.stop();
		if (trackingTask != null) {
			trackingTask.cancel(false);
			trackingTask = null;
		}
		currentPlayback = null;
		videoView.stopPlayback();
	}

	/** Called on the watchdog's thread. */
	void onPlaybackTimeout() {
		// Captured now so the posted check can tell whether another playback replaced this one
		// meanwhile.
		final Playback playback = currentPlayback;
		handler.post(() -> {
			if (playback != currentPlayback || isShuttingDown()) {
				return;
			}
			if (playback.isAd) {
				onAdError();
			} else {
				stopPlayback();
				loadingView.setVisibility(View.GONE);
				errorView.setVisibility(View.VISIBLE);
				showToast(getString(R.string.vast_error));
			}
		});
	}

	private void onAdError() {
		Playback playback = currentPlayback;
		// The ad's error urls fire, and in clip mode the template hears error(), before the ad
		// ends.
		fire(playback.model.getErrors());
		execJS("error();");
		onAdEnded();
		// A clip closes on error; in list mode onAdEnded has already moved on to the pending
		// video.
		if (hash != null) {
			finish();
		}
	}

	int getCountdownSeconds() {
		return countdownSeconds;
	}

	/** Fires the ad's urls of the event, with the impressions at its start. */
	void trackAd(TRACKING_EVENTS_TYPE event) {
		Playback playback = currentPlayback;
		if (playback == null || !playback.isAd) {
			return;
		}
		if (event == TRACKING_EVENTS_TYPE.start) {
			// Impressions fire once, with start, which comes first in AD_PROGRESS_EVENTS.
			fire(playback.model.getImpressions());
			execJS("impression();");
		}
		fire(playback.model.getTracking().get(event));
		// In clip mode the template gets a JS call named after the event, such as
		// firstQuartile();.
		execJS(event.name() + "();");
	}

	private void fire(List<String> urls) {
		if (urls != null && !urls.isEmpty()) {
			O7VideoAdActivity.fireUrls(urls);
		}
	}

	private void execJS(String js) {
		if (hash != null) {
			Comm.execJS(hash, js);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		runOnUiThread(new ShowReadyTask(this));
	}

	void onReady() {
		// A prepare that arrives after stopPlayback starts nothing.
		if (currentPlayback == null) {
			return;
		}
		videoView.start();
		if (currentPlayback.isAd) {
			int duration = videoView.getDuration();
			// Rounds the duration up to whole seconds, so 15200 ms gives 16; an unknown duration
			// (0 or less) falls back to adCountdownSeconds.
			countdownSeconds = duration > 0 ? (duration + 999) / 1000 : config.settings.adCountdownSeconds;
			adInfoLayout.countdownEnd = System.currentTimeMillis() + countdownSeconds * 1000L;
			// Posted to the layout so the countdown timer is scheduled from the UI thread.
			adInfoLayout.post(new CountdownStartTask(adInfoLayout));
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Playback playback = currentPlayback;
		if (playback == null) {
			return;
		}
		if (playback.isAd) {
			// complete is tracked before onAdEnded clears currentPlayback, which trackAd needs.
			trackAd(TRACKING_EVENTS_TYPE.complete);
			onAdEnded();
		} else {
			// A finished video stops the watchdog and shows the controls for what comes next.
			playWatchDog.stop();
			controlsContainer.show();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		log("playback error " + what + "/" + extra);
		Playback playback = currentPlayback;
		if (playback != null && playback.isAd) {
			onAdError();
		} else {
			stopPlayback();
			loadingView.setVisibility(View.GONE);
			errorView.setVisibility(View.VISIBLE);
		}
		// Returning true tells MediaPlayer the error was handled, so onCompletion is not called
		// after it.
		return true;
	}

	/** A tap on the video shows the top bar and the controls; in full screen the top bar hides again. */
	@Override
	public void onClick(View v) {
		if (adPlaying) {
			return;
		}
		primaryContainer.show();
		controlsContainer.show();
		if (fullScreen) {
			// Only the top bar is hidden later; the controls stay until one of their buttons hides
			// them.
			scheduler.schedule(new AutoHideTask(this), config.settings.autoHideSeconds, TimeUnit.SECONDS);
		}
	}

	/** Clears a shown error before the action. */
	void prepareAction() {
		errorView.setVisibility(View.GONE);
	}

	/** Play/pause; with nothing playing, the checked video is chosen again. */
	void performAction() {
		if (currentPlayback == null) {
			// With nothing playing, play chooses the checked row again, which may fetch an ad
			// first.
			onListItemClick();
		} else if (videoView.isPlaying()) {
			videoView.pause();
			// Stopping the watchdog on pause keeps it from timing out while nothing is meant to
			// play.
			playWatchDog.stop();
		} else {
			videoView.start();
		}
	}

	/** Plays the next video of the list. */
	void performSecondaryAction() {
		if (adPlaying || videos.isEmpty()) {
			return;
		}
		int position = listView.getCheckedItemPosition();
		// Wraps to the first row after the last, so with 3 videos row 2 goes to 0; with no checked
		// row (-1) it also goes to 0.
		listView.setItemChecked((position + 1) % videos.size(), true);
		onListItemClick();
	}

	void prepareToClose() {
		shuttingDown = true;
		stopPlayback();
	}

	@Override
	public void onBackPressed() {
		// Back goes through the close button, so it follows the same rule that an ad can't be
		// closed.
		closeButton.performClick();
	}

	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		// Seeks only on user drags and never during an ad; progress is passed to seekTo as
		// milliseconds.
		if (fromUser && !adPlaying && currentPlayback != null) {
			videoView.seekTo(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar) {
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (videoView.isPlaying()) {
			videoView.pause();
		}
		playWatchDog.stop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		shuttingDown = true;
		playWatchDog.stop();
		// shutdownNow cancels the scheduler's pending tracking, countdown and auto-hide tasks.
		scheduler.shutdownNow();
		videoView.stopPlayback();
		if (hash != null) {
			// In clip mode the template hears finish(), and the clip's delayed closing routine is
			// queued through Comm.
			Comm.execJS(hash, "finish();");
			Comm.submitCallAsync(hash, commIF -> ((S2SClips.LocalCommIF) commIF).runDelayedClosingRoutine());
		}
	}

	// What an S2S clip's template may do with this player (an end card over it), as in O7VpaidAdActivity.

	@Override
	public void close() {
		// The template's close finishes the activity on the UI thread, and onDestroy then runs the
		// clip's cleanup.
		runOnUiThread(this::finish);
	}

	@Override
	public void enableCloseButton() {
	}

	@Override
	public void enableReplayButton() {
	}

	@Override
	public void disableReplayButton() {
	}

	@Override
	public void enableClick() {
	}

	@Override
	public void enableMuteButton() {
	}

	@Override
	public void disableMuteButton() {
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public void makeBlank() {
		// Hides the whole root so nothing of the player shows; posted to run on the UI thread.
		handler.post(() -> rootLayout.setVisibility(View.GONE));
	}
}
