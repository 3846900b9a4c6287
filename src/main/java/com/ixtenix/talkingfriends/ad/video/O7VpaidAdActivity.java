/*
 * Plays a video ad inside a full-screen landscape WebView and passes its progress, tracking and
 * close events back through Comm, keyed by the hash from the launching intent. onCreate registers
 * the activity with Comm, builds the WebView and copies the ad's values. The root layout's first
 * sized layout pass then letterboxes the WebView, adds a bottom bar with segmented progress and a
 * close button, and loads the player page. The page drives the activity through the o7s2s
 * JavaScript interface: tick updates the bar, the tracking methods fire VAST URLs, and stopped,
 * error or close finish it. The page is told to resume only while the activity is resumed and its
 * window has focus.
 */
package com.ixtenix.talkingfriends.ad.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixtenix.ads.R;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.clips.S2SClips;

import java.io.IOException;

import o7.org.nexage.sourcekit.vast.model.TRACKING_EVENTS_TYPE;

@SuppressLint("SetJavaScriptEnabled")
public class O7VpaidAdActivity extends Activity implements Comm.O7VideoAdActivityInterface {

	/**
	 * Black root that letterboxes the WebView; makeBlank hides it.
	 */
	private RelativeLayout rootLayout;
	/**
	 * Main-thread handler used to move WebView and finish work off the JavaScript interface
	 * thread.
	 */
	private Handler mainHandler;

	/**
	 * Key from the intent's adInstance extra that identifies this ad to Comm; it stays null when
	 * onCreate finishes early, and onDestroy relies on that to skip teardown.
	 */
	private String hash;

	/**
	 * Bottom bar, created only in the first sized layout pass, so it is null before then.
	 */
	private O7ProgressBar pbContainer;

	private WebView  wv;

	/**
	 * appResumed follows onResume and onPause, and adResumed records whether the page was last
	 * told to resume; pauseOrResumeAdMaybe keeps them in step.
	 */
	private boolean appResumed;
	private boolean adResumed;
	/**
	 * Seconds of play after which the close button is shown even if the page does not report the
	 * ad as skippable; 0 or less turns this rule off.
	 */
	private int skippableAfterSeconds;

	/**
	 * Orientation in effect before landscape is forced below.
	 */
	int startupOrientation;

	public O7VpaidAdActivity() {
		mainHandler = new Handler(Looper.getMainLooper());
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A non-null state means the activity is being recreated; it finishes instead of
		// rebuilding, so hash stays null.
		if(savedInstanceState != null) {
			finish();
			return;
		}

		// Below KitKat the activity closes before any setup, again leaving hash null.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			finish();
			return;
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		startupOrientation = getResources().getConfiguration().orientation;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		Intent intent = getIntent();
		hash = intent.getStringExtra("adInstance");
		// Registered before the Comm calls below use the hash.
		Comm.registerTarget(hash, this);

		wv = setup();

		// Mutable holder so the anonymous callback and the layout subclass can share values that
		// captured locals could not reassign.
		final class CallParams {
			String adParams;
			String mediaFile;
			float aspectRatio;
		}

		final CallParams callParams = new CallParams();
		// Copies the ad's values out of the shared interface into callParams and
		// skippableAfterSeconds; the layout pass below reads them.
		Comm.submitCall(hash, new Comm.CommRunnable() {
			@Override
			public void run(Comm.CommIF commIF) {
				callParams.adParams = ((S2SClips.LocalCommIF) commIF).getAdId();
				callParams.mediaFile = ((S2SClips.LocalCommIF) commIF).getInstanceId();
				callParams.aspectRatio = ((S2SClips.LocalCommIF) commIF).getAspectRatio();
				skippableAfterSeconds = ((S2SClips.LocalCommIF) commIF).getAdType();
			}
		});

		rootLayout = new RelativeLayout(this) {
			{
				setBackgroundColor(Color.BLACK);
			}

			@Override
			protected void onLayout(boolean changed, int left, int top,
									int right, int bottom) {
				super.onLayout(changed, left, top, right, bottom);

				// Runs only on a changed layout while the WebView still has no parent, so the
				// setup happens once, after the root has real dimensions.
				if(changed && wv.getParent() == null) {

					// The bottom bar is 20 dp tall, for example 40 px at density 2, and is taken
					// off the height left for the video.
					int closeBarHeight = (int)(getResources().getDisplayMetrics().density * 20);
					int width = getWidth();
					int height = getHeight() - closeBarHeight;

					float surfaceAspect = (1.0f*width)/height;
					// A ratio at or below 0.1 counts as unknown and is replaced by the surface's
					// own ratio, which yields no padding.
					if(callParams.aspectRatio <= 0.1f) {
						callParams.aspectRatio = surfaceAspect;
					}

					int padLeft = 0;
					int padTop = 0;
					// Example: a 1920x1080 root at density 2 leaves 1920x1040, ratio about 1.846;
					// a 16:9 ad (1.778) is narrower, so the else branch gives padLeft = (1920 -
					// 1040*1.778)/2, about 35 px on each side.
					if(callParams.aspectRatio > surfaceAspect) {
						// top bottom blanks
						float h = (height - width/callParams.aspectRatio)/2.0f;
						padTop = (int)h;
					} else {
						// left right blanks
						float w = (width - height*callParams.aspectRatio)/2.0f;
						padLeft = (int)w;
					}

					// With zoom at 0 both additions are 0; a positive zoom would inset each side
					// by that fraction of half the video area.
					float zoom = 0.0f;
					padLeft += (int)(zoom*(width - 2*padLeft)/2.0f);
					padTop += (int)(zoom*(height - 2*padTop)/2.0f);

					setPadding(padLeft, padTop, padLeft, padTop);

					// The WebView fills the padded width and the height left after the bar and the
					// top and bottom padding.
					RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height - 2 * padTop);
					rlp.addRule(ALIGN_PARENT_TOP);
					wv.setLayoutParams(rlp);
					addView(wv);
					wv.setVisibility(View.VISIBLE);

					// The bar matches the video width; ALIGN_PARENT_BOTTOM inside the padded root
					// puts it directly under the WebView.
					pbContainer = new O7ProgressBar(width - 2*padLeft, closeBarHeight);
					addView(pbContainer);

					// Added last so the strip draws above the WebView along the top edge.
					setFingerprintBarcode(this);

					try {
						// The raw template receives mediaFile as its first format argument and
						// adParams as its second; a failed read closes the activity.
						final String content = String.format(Util.readRawResourceAsString(R.raw.vpaidplayerhtml,O7VpaidAdActivity.this), callParams.mediaFile, callParams.adParams) ;
						// load the player page after a short delay
						mainHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// wv is checked again because onDestroy may have destroyed and
								// cleared it during the delay.
								if(wv != null)
									wv.loadDataWithBaseURL("http://127.0.0.1/", content, "text/html", "UTF-8", null);
							}
						}, 500);
					} catch (IOException e) {
						finish();
					}
				}
			}

		};

		FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		rootLayout.setLayoutParams(rootParams);

		setContentView(rootLayout);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Skipped when onCreate finished early, since nothing was registered under a null hash.
		if(hash != null) {
			Comm.execJS(hash, "finish();");
			// Clearing wv makes any runnable still queued by evalJS or the delayed page load do
			// nothing.
			if(wv != null)
				wv.destroy();
			wv = null;

			Comm.submitCallAsync(hash, new Comm.CommRunnable() {
				@Override
				public void run(Comm.CommIF commIF) {
					((S2SClips.LocalCommIF) commIF).runDelayedClosingRoutine();
				}
			});
		}
	}

	/**
	 * Sends onPause or onResume to the page only on a change: the ad may play only while the
	 * activity is resumed and its window has focus, and adResumed stops the same call repeating.
	 * For example, a dialog taking focus while resumed pauses the ad, and regaining focus resumes
	 * it.
	 */
	private void pauseOrResumeAdMaybe() {
		boolean windowFocus = hasWindowFocus();
		if(adResumed) {
			if(!windowFocus || !appResumed) {
				evalJS("o7Ad.onPause();");
				adResumed = false;
			}
		} else {
			if(windowFocus && appResumed) {
				evalJS("o7Ad.onResume();");
				adResumed = true;
			}
		}
	}

	@Override
    protected void onResume() {
		super.onResume();
		appResumed = true;
		// appResumed is set before the check so the resume goes out at once if the window already
		// has focus.
		pauseOrResumeAdMaybe();

		if(wv != null)
			wv.onResume();

		Util.enableImmersiveMode(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		appResumed = false;
		pauseOrResumeAdMaybe();

		if(wv != null)
			wv.onPause();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		pauseOrResumeAdMaybe();
	}

	@Override
	public void onBackPressed() {
		if(wv != null) {
			// Back moves within the page only when the history index is above 1; otherwise it
			// closes the activity only once the close button is visible, and is ignored while the
			// ad cannot be skipped.
			WebBackForwardList history = wv.copyBackForwardList();
			if(history != null) {
				int currentIndex = history.getCurrentIndex();
				if(currentIndex > 1 && wv.canGoBack()) {
					wv.goBack();
					return;
				}
			}
		}
		if(pbContainer != null && pbContainer.canClose())
			super.onBackPressed();
	}

	private WebView setup(){

		// Built on the application context; the black background shows before the page paints.
		WebView webView = new WebView(getApplicationContext()){
			{
				setBackgroundColor(Color.BLACK);
			}
		};
		webView.setScrollContainer(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setFocusableInTouchMode(false);

		// Pointer down and up give the WebView focus, and returning false keeps the normal touch
		// handling.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_DOWN:
					if(!view.hasFocus()) {
						view.requestFocus();
					}
					break;
				}
				return false;
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);
		// Lets the player page start video without a user tap.
		webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		webView.setWebChromeClient(new MRAIDWebChromeClient());
		webView.setWebViewClient(new MRAIDWebViewClient());

		// Exposes this activity's @JavascriptInterface methods to the page as o7s2s.
		webView.addJavascriptInterface(this, "o7s2s");

		return webView;
	}

	private static class MRAIDWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		/**
		 * Returning false lets the WebView load every link itself.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return false;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

	}

	private static class MRAIDWebChromeClient extends WebChromeClient {

		/**
		 * Returning true for any non-null message marks it as handled by this client.
		 */
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			boolean res = false;
			if(consoleMessage != null && consoleMessage.message() != null) {
				res = true;
			}
			return res;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				JsResult result) {
			return handlePopups(result);
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, JsPromptResult result) {
			return handlePopups(result);
		}

		/**
		 * Cancelling and returning true answers confirm and prompt dialogs as dismissed without
		 * showing any UI.
		 */
		private boolean handlePopups(JsResult result) {
			result.cancel();
			return true;
		}

	}

	/**
	 * Posted to the main thread and checked against a cleared wv, so it does nothing after
	 * onDestroy; any exception from loadUrl is ignored.
	 */
	private void evalJS(final String js) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if(wv != null) {
					try {
						wv.loadUrl("javascript:"+js);
					} catch(Throwable e) {
					}
				}
			}
		});
	}

	@JavascriptInterface
	public void skip() {
		Comm.execJS(hash, "skip();");
		Comm.submitCallAsync(hash, new Comm.CommRunnable() {
			@Override
			public void run(final Comm.CommIF comm) {
			}
		});
	}

	@JavascriptInterface
	public void closeAd() {
		close();
	}

	/**
	 * Fires the VAST impression URLs asynchronously; any failure, such as a missing model, is
	 * dropped.
	 */
	@JavascriptInterface
	public void impression() {
		Comm.execJS(hash, "impression();");
		Comm.submitCallAsync(hash, new Comm.CommRunnable() {
			@Override
			public void run(final Comm.CommIF comm) {
				try {
					O7VideoAdActivity.fireUrls(comm.getVastPlayer().getModel().getImpressions());
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * The event string must exactly match a TRACKING_EVENTS_TYPE constant name; valueOf throws for
	 * anything else and the exception is swallowed, so no URLs fire. The same string is also sent
	 * to Comm as event + "();".
	 */
	@JavascriptInterface
	public void fireTrackingEvent(final String event) {
		Comm.execJS(hash, event+"();");
		Comm.submitCallAsync(hash, new Comm.CommRunnable() {
			@Override
			public void run(final Comm.CommIF comm) {
				try {
					O7VideoAdActivity.fireUrls(comm.getVastPlayer().getModel().getTracking().get(TRACKING_EVENTS_TYPE.valueOf(event)));
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Fires the click-tracking URLs; opening the click target is left to handleClick.
	 */
	@JavascriptInterface
	public void clickTracking() {
		Comm.execJS(hash, "click();");
		Comm.submitCallAsync(hash, new Comm.CommRunnable() {
			@Override
			public void run(final Comm.CommIF comm) {
				try {
					O7VideoAdActivity.fireUrls(comm.getVastPlayer().getModel().getVideoClicks().getClickTracking());
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Fires the error URLs, then closes the activity on the main thread.
	 */
	@JavascriptInterface
	public void error() {
		Comm.execJS(hash, "error();");
		Comm.submitCallAsync(hash, new Comm.CommRunnable() {
			@Override
			public void run(final Comm.CommIF comm) {
				try {
					O7VideoAdActivity.fireUrls(comm.getVastPlayer().getModel().getErrors());
				} catch (Exception e) {
				}
			}
		});
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});
	}

	/**
	 * Opens the URL in whatever app resolves it and only then closes the ad; if nothing resolves
	 * or parsing fails, the ad keeps playing.
	 */
	@JavascriptInterface
	public void handleClick(String url) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					Uri uri = Uri.parse(url);

					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					if(getPackageManager().resolveActivity(intent, PackageManager.GET_INTENT_FILTERS) != null) {
						startActivity(intent);
						finish();
					}
				} catch(Exception e) {
				}
			}
		});
	}

	/**
	 * Passes the page's progress to the bar, which posts the view changes to its own thread.
	 */
	@JavascriptInterface
	public void tick(float durationSec, float remainingTimeSec, boolean skippableNow) {
		pbContainer.tick(durationSec, remainingTimeSec, skippableNow);
	}

	/**
	 * Stopping the bar hides the segments and shows the close button before the activity finishes.
	 */
	@JavascriptInterface
	public void stopped() {
		Comm.execJS(hash, "stopped();");
		pbContainer.stop();
		finish();
	}

	/**
	 * Lets the page ask whether playback is currently allowed under the pause and resume rule.
	 */
	@JavascriptInterface
	public boolean canPlay() {
		return adResumed;
	}

	@JavascriptInterface
	public void execJS(String js) {
		Comm.execJS(hash, js);
	}

	/**
	 * Keeps the close button on through later ticks; disableCloseBtn only clears that flag, so the
	 * button stays until a tick hides it.
	 */
	@JavascriptInterface
	public void enableCloseBtn() {
		pbContainer.forceSkipEnabled();
	}

	@JavascriptInterface
	public void disableCloseBtn() {
		pbContainer.forceSkipDisabled();
	}

	@JavascriptInterface
	public void disableProgressBar() {
		pbContainer.stop();
	}

	/**
	 * Adds a 2 px black strip across the top holding the barcode view, only when Comm reports a
	 * non-zero fingerprint.
	 */
	private void setFingerprintBarcode(RelativeLayout parent) {

		int fingerprint = Comm.getFingerprint(hash);
		if(fingerprint != 0) {
			RelativeLayout layout = new RelativeLayout(this);
			RelativeLayout.LayoutParams barcodeLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 2);
			barcodeLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			layout.setLayoutParams(barcodeLp);
			layout.setBackgroundColor(Color.BLACK);
			
			View barcode = AdManager.setupBarCode(this, fingerprint);
			layout.addView(barcode);
			
			parent.addView(layout);
		}

	}

	/**
	 * A grey-framed row with one segment per second of ad and a square close button at the right.
	 * Every view change goes through post, since tick arrives from the JavaScript thread.
	 */
	private class O7ProgressBar extends LinearLayout {

		FrameLayout progressBarFrame;
		LinearLayout progressBar;
		int width, height;

		ImageButton closeButton;

		int durationSeconds;


		/**
		 * forceSkipEnabled keeps the close button shown whatever tick decides; stopped blocks
		 * further ticks.
		 */
		boolean forceSkipEnabled;
		boolean stopped;

		public O7ProgressBar(int w, int h) {
			super(O7VpaidAdActivity.this);

			width = w;
			height = h;
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			setLayoutParams(lp);
			setBackgroundColor(Color.BLACK);
			setOrientation(LinearLayout.HORIZONTAL);

			progressBarFrame = new FrameLayout(O7VpaidAdActivity.this);
			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
			progressBarFrame.setLayoutParams(lp2);
			int pbpad = (int)(3*getResources().getDisplayMetrics().density);
			progressBarFrame.setPadding(pbpad, pbpad, pbpad, pbpad);
			progressBarFrame.setBackgroundColor(0xFF303030);

			progressBar = new LinearLayout(O7VpaidAdActivity.this);
			progressBar.setBackgroundColor(Color.BLACK);

			// Multiplies the icon by gray while pressed and clears the filter on up, cancel or a
			// second pointer.
			closeButton = new ImageButton(O7VpaidAdActivity.this){

				{
					final PorterDuffColorFilter pressedColorFilter = new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);

					setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							boolean consumed = false;
							// Only gestures whose first pointer has id 0 are left unconsumed, so
							// the click can fire; any other stream is consumed and produces no
							// click.
							if(event.getPointerId(0) == 0) {
								int action = event.getAction();
								switch(action & MotionEvent.ACTION_MASK) {

								case MotionEvent.ACTION_DOWN:
									((ImageView)v).setColorFilter(pressedColorFilter);
									break;
								case MotionEvent.ACTION_UP:
									((ImageView)v).setColorFilter(null);
									break;
								case MotionEvent.ACTION_POINTER_UP:
									break;
								case MotionEvent.ACTION_CANCEL:
								case MotionEvent.ACTION_POINTER_DOWN:
									((ImageView)v).setColorFilter(null);
									break;
								case MotionEvent.ACTION_MOVE:
									break;
								}
						
	        	            } else {
	        	            	consumed = true;
	        	            }
							return consumed;
						}
					});

					// The button is a height-by-height square; the frame beside it takes the
					// remaining width through its weight.
					LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(height, height);
					setImageDrawable(getResources().getDrawable(R.drawable.vpaid_close));
					setLayoutParams(lp3);
					setScaleType(ImageView.ScaleType.FIT_XY);
					setBackgroundColor(Color.TRANSPARENT);
					setVisibility(View.VISIBLE);
					setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							close();
						}
					});
					setId(hashCode());
					setPadding(0, 0, 0, 0);
				}

			};

			// Segments span the bar width minus the square close button.
			FrameLayout.LayoutParams pbLp = new FrameLayout.LayoutParams(width - height, height);
			pbLp.gravity = Gravity.CENTER;
			progressBar.setLayoutParams(pbLp);
			int pbpad2 = 2*pbpad;
			progressBar.setPadding(pbpad2, pbpad2, pbpad2, pbpad2);

			progressBarFrame.addView(progressBar);

			addView(progressBarFrame);
			addView(closeButton);

			// Both stay hidden until tick decides to show them.
			closeButton.setVisibility(View.INVISIBLE);
			progressBarFrame.setVisibility(View.INVISIBLE);
		}

		/**
		 * Rounds the duration to whole seconds and rebuilds the segments only when that count
		 * changes; for example 14.6 s gives 15 equal-weight grey segments.
		 */
		void setupProgressBarMaybe(float durationSeconds) {
			int ds = (int) (durationSeconds + 0.5f);
			if(this.durationSeconds != ds) {
				this.durationSeconds = ds;
				int margin  = (int)(1*getResources().getDisplayMetrics().density);
				
				if(progressBarFrame.getVisibility() == View.INVISIBLE)
					progressBarFrame.setVisibility(View.VISIBLE);
				
				progressBar.removeAllViews();
				while(ds-- > 0) {
					FrameLayout elt = new FrameLayout(O7VpaidAdActivity.this);
					elt.setBackgroundColor(0xFF6E6E6E);
					LinearLayout.LayoutParams lp;
					lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
					lp.setMargins(margin, 0, margin, 0);
					lp.weight = 1.0f;
					elt.setLayoutParams(lp);
					progressBar.addView(elt);
				}
			}
		}

		/**
		 * Segment i turns black when 1 - i/duration exceeds the remaining fraction p. With 10
		 * segments and p = 0.4, segments 0 to 5 are black and 6 to 9 grey, so the grey segments
		 * count the seconds left.
		 */
		void selectHilightedElts(float p) {
			for(int i = 0; i < durationSeconds; i++) {
				View elt = progressBar.getChildAt(i);
				float q = (1.0f - i/(float)durationSeconds);
				if(q > p) {
					elt.setBackgroundColor(Color.BLACK);
				} else {
					elt.setBackgroundColor(0xFF6E6E6E);
				}
			}
		}

		/**
		 * stopped is checked before posting, so a tick already queued still runs after stop.
		 */
		void tick(final float durationSeconds, final float remainingTimeSeconds, final boolean isSkippable) {
			if(!stopped) {
				post(new Runnable() {
					@Override
					public void run() {

						if(durationSeconds > 0) {
							setupProgressBarMaybe(durationSeconds);
						}

						// stop passes a duration of -1 with 0 remaining, giving p of zero, which
						// hides the segment frame.
						float p = (remainingTimeSeconds)/durationSeconds;
						if(p < 0)
							p = 0;

						selectHilightedElts(p);

						if(p == 0) {
							progressBarFrame.setVisibility(View.INVISIBLE);
						} else if(p > 0 && progressBarFrame.getVisibility() == View.INVISIBLE) {
							progressBarFrame.setVisibility(View.VISIBLE);
						}

						boolean canSkip = isSkippable;
						// Example: with skippableAfterSeconds 5, duration 30 and remaining 24, 6 s
						// have played, more than 5, so the close button is shown even if the page
						// says the ad is not skippable.
						if(skippableAfterSeconds > 0) {
							float playedTime = durationSeconds - remainingTimeSeconds;
							if(playedTime > skippableAfterSeconds) {
								canSkip = true;
							}
						}

						if(canSkip || forceSkipEnabled) {
							enableCloseBtn();
						} else {
							disableCloseBtn();
						}
					}
				});

			}
		}

		void enableCloseBtn() {
			post(new Runnable() {
				@Override
				public void run() {

					if(closeButton.getVisibility() != View.VISIBLE) {
						closeButton.setVisibility(View.VISIBLE);
					}
				}
			});
		}

		void disableCloseBtn() {
			post(new Runnable() {
				@Override
				public void run() {
					if(closeButton.getVisibility() == View.VISIBLE) {
						closeButton.setVisibility(View.INVISIBLE);
					}
					
				}
			});
		}

		/**
		 * tick is called before stopped is set so this last update still goes through; afterwards
		 * the bar stays hidden and the close button shown.
		 */
		void stop() {
			tick(-1,0,true);
			stopped = true;
			enableCloseBtn();
		}

		/**
		 * onBackPressed closes the ad only when this returns true.
		 */
		boolean canClose() {
			return closeButton.getVisibility() == View.VISIBLE;
		}

		void forceSkipEnabled() {
			forceSkipEnabled = true;
			enableCloseBtn();
		}

		void forceSkipDisabled() {
			forceSkipEnabled = false;
		}
	}

	/**
	 * Both the interface close and the close button just finish; onDestroy does the teardown.
	 */
	@Override
	public void close() {
		finish();
	}

	/**
	 * These interface callbacks do nothing here, because the bottom bar manages its own close
	 * button.
	 */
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
	public void enableClick() { }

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

	/**
	 * Hides the whole ad view on the main thread while the activity stays open.
	 */
	@Override
	public void makeBlank() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				rootLayout.setVisibility(View.GONE);
			}
		});

	}

}
