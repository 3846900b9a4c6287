/*
 * Shows at most one full-screen native view at a time over the Unity activity: news, grid, offers,
 * video gallery or interstitial, each picked by a negative id. checkAndOpenSoftView resolves the
 * helper, pauses Unity, wraps the helper in an immersive dialog and shows it. Each overriding
 * helper's hideImpl calls checkAndCloseSoftView with its own id, which dismisses the dialog and
 * resumes Unity. mainPaused, driven by events -1 and -2 in onEvent, and appSoftPaused, set while a
 * view is shown, both block any new open. A single-thread pool builds and drives the VG object off
 * the UI thread.
 */
package com.ixtenix.unity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.grid.GridSoftViewHelper;
import com.ixtenix.funnetworks.news.SoftHTMLNewsViewHelper;
import com.ixtenix.funnetworks.o7interstitial.O7InterstitialData;
import com.ixtenix.funnetworks.o7interstitial.O7InterstitialLoadedCallback;
import com.ixtenix.funnetworks.o7interstitial.O7InterstitialManager;
import com.ixtenix.funnetworks.o7interstitial.O7InterstitialViewHelper;
import com.ixtenix.funnetworks.ui.SoftVideoSharingGalleryView;
import com.ixtenix.funnetworks.ui.SoftViewHelper;
import com.ixtenix.funnetworks.ui.dialog.ImmersiveDialog;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.talkingfriends.gui.view.nonwardrobe.OffersViewHelper;
import com.ixtenix.talkingfriends.vg.VG;
import com.ixtenix.unity.ads.UnityAdManager;
import com.ixtenix.unity.ads.UnityAdManagerCallback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

public class SoftViewHandler implements EventListener {
	
	/**
	 * One worker thread, so tasks run in submission order: the VG construction queued by the
	 * constructor finishes before any later task touches vg.
	 */
	private ExecutorService tpool = Executors.newFixedThreadPool(1);
    private VG vg;
	private UnityHelper main;

	/**
	 * Set by event -2 and cleared by -1; while true, no soft view opens.
	 */
	private boolean mainPaused;
	/**
	 * True from a successful open until close or a failed show; it keeps a second view from
	 * opening.
	 */
	private boolean appSoftPaused;
	
	private Dialog shownDialog;
	private SoftViewHelper shownSoftView;
	private SoftHTMLNewsViewHelper newsHTMLViewHelper;
	private SoftVideoSharingGalleryView videoGalleryView;
	private O7InterstitialViewHelper interstitialViewHelper;
	private O7InterstitialManager interstitialManager;
	private GridSoftViewHelper gridViewHelper;
    private OffersViewHelper offersViewHelper;
	
	public SoftViewHandler(UnityHelper main) {
		this.main = main;
		initSoftViews();
        tpool.execute(new Runnable() {
            @Override
            public void run() {
                // Built on the pool thread; the third argument is the same expression that
                // openVideoGalleryView later writes to vg.showAds.
                vg = new VG(main, UnityAdManagerCallback.isInDebugMode(main), !main.isVcaAccountTotalPurchasedSet());
            }
        });
    }
	
	private void initSoftViews() {
		// Every helper renders into softViewPlaceholder, and each hideImpl override closes through
		// checkAndCloseSoftView with the id that resolveSoftView maps to that helper.
		newsHTMLViewHelper = new SoftHTMLNewsViewHelper(main, R.id.softViewPlaceholder) {
			
			@Override
			protected void hideImpl() {
				checkAndCloseSoftView(-2);
			}
			
			@Override
			protected boolean canShowInternal() {
				return this.isPreloaded();
			}
			
			@Override
			public void reportWontShow() {
				// Tells Unity the dialog was cancelled when this view declines to show.
				UnityHelper.unitySendMessage("_NativeDialogCancelled", "");
			}
		};
		
		gridViewHelper = new GridSoftViewHelper(main, R.id.softViewPlaceholder) {

			@Override
			protected void hideImpl() {
				checkAndCloseSoftView(-3);
		    	
    			// After the grid closes, a saved gridPage that is no longer below the stored
    			// buttons length is removed, e.g. gridPage 3 with 3 buttons; a parse failure is
    			// only logged.
    			SharedPreferences p = main.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    			if(p.contains("buttons")) {
    				JSONArray buttons;
					try {
						buttons = new JSONArray(p.getString("buttons", null));
						if(p.contains("gridPage") && p.getInt("gridPage", 0) >= buttons.length()) {
	    					//page not available anymore
	    					p.edit().remove("gridPage").commit();
	    				}
					} catch (Exception e) {
						e.printStackTrace();
					} 
    				
    				//show new grid button in case it's not loaded
    				Thread gridCheck = new Thread() {
    					@Override
    					public void run() {
    						// Runs on a separate plain thread, so showGridButton is called off the
    						// UI thread.
    						SoftViewHandler.this.main.getGridManager().gridButtonHandler.showGridButton();
    					}
    				};
    				gridCheck.start();
    			}
			}
		};
		
		offersViewHelper = new OffersViewHelper(main, R.id.softViewPlaceholder);
		offersViewHelper.setHideEarnTextView(false);
		
		videoGalleryView = new SoftVideoSharingGalleryView(main, (ViewGroup) main.findViewById(R.id.softViewPlaceholder), EventBus.getInstance()) {
			
			@Override
			protected void hideImpl() {
				// Passes the gallery's closing-on-pause state as pausing, so Unity is not resumed
				// when the gallery closes during a pause.
				checkAndCloseSoftView(-5, videoGalleryView.isClosingOnPause());
			}
		};
		
		interstitialViewHelper = new O7InterstitialViewHelper(main, R.id.softViewPlaceholder) {
			@Override
			protected void hideImpl() {
				checkAndCloseSoftView(-7);
			}

			@Override
			protected boolean canShowInternal() {
				return this.isPreloaded();
			}

			@Override
			public void reportWontShow() {
				UnityHelper.unitySendMessage("_NativeDialogCancelled", "");
			}
		};

		interstitialManager = new O7InterstitialManager(main, interstitialViewHelper);
		interstitialManager.setCallback(new O7InterstitialLoadedCallback() {
			@Override
			public void onInterstitialLoaded(O7InterstitialData data) {
				// The placement is marked ready only when the manager reports the loaded data
				// ready; otherwise nothing is reported.
				if(interstitialManager.isReady(data)) {
					UnityAdManager.setO7InterstitialAdReady(data.placementId, data.interstitialId, true);
				}
			}
		});
	}

	public SoftViewHelper checkAndOpenSoftView(int id) {
		return checkAndOpenSoftView(id, null);
	}

	public SoftViewHelper checkAndOpenSoftView(int id, final String url) {
		SoftViewHelper softViewHelper;
		// Refused with null while the activity is paused or another soft view is shown; callers
		// treat null as not opened.
		if(mainPaused) {
			return null;
		} else if(appSoftPaused) {
			return null;
		}
		
		softViewHelper = resolveSoftView(id, url);
		if(softViewHelper == null) {
			return null;
		}
		
		// The helper's own readiness check; news and interstitial, for example, need a preloaded
		// page.
		if(!softViewHelper.canShow()) {
			return null;
		}
		
		// State is set before the dialog shows, so a second open is refused while it is shown.
		shownSoftView = softViewHelper;
		appSoftPaused = true;
		main.pauseUnity();
		shownDialog = new ImmersiveDialog(main, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
			@Override
			public void onBackPressed() {
				handleOnBackPressedEvent();
			}
		};
		shownDialog.setContentView(R.layout.soft_view_placeholder);
		// The dialog is not cancelable, so back reaches the shown helper only through the
		// onBackPressed override.
		shownDialog.setCancelable(false);
		shownDialog.setOwnerActivity(main);
		shownDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Consumes the first SEARCH key press; repeats and all other keys fall through to
				// default handling.
				if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
					return true;
				}

				return false;
			}
		});

		// A failed show is logged and undone: nothing is shown and Unity resumes.
		try {
			shownDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
			shownDialog = null;
			shownSoftView = null;
			appSoftPaused = false;
			main.resumeUnity();
			return null;
		}
		
		// Attached only after a successful show. The gallery also gets the dialog's own
		// placeholder, because its container was first taken from the activity's layout.
		softViewHelper.setDialog(shownDialog);
		if(softViewHelper instanceof SoftVideoSharingGalleryView) {
			SoftVideoSharingGalleryView videoGalleryHelper = (SoftVideoSharingGalleryView) softViewHelper;
			videoGalleryHelper.setContainer((ViewGroup) shownDialog.findViewById(R.id.softViewPlaceholder));
		}
		softViewHelper.show();
		
		return softViewHelper;
	}

	protected SoftViewHelper resolveSoftView(int id, String url) {
		SoftViewHelper softViewHelper;
		switch (id) {
			// Ids are -2 news, -3 grid, -4 offers, -5 video gallery and -7 interstitial; any other
			// id yields null, and open and close then do nothing.
			case -2:
				softViewHelper = newsHTMLViewHelper;
				break;
			case -3:
				// With a url, the grid loads it and uses the gallery close button. With null, it
				// loads GridManager's grid url with the second flag true and uses the news close
				// button. Closing calls this with null, so it also resets the grid to that
				// default.
				gridViewHelper.setLoadUrl(url != null ? url : GridManager.getGridUrl(main), url == null);
				gridViewHelper.setCloseButton(url != null ? R.drawable.button_close_video_gallery : R.drawable.close_news);
				softViewHelper = gridViewHelper;
				break;
			case -4:
				softViewHelper = offersViewHelper;
				break;
			case -5:
				softViewHelper = videoGalleryView;
				break;
			case -7:
				softViewHelper = interstitialViewHelper;
				break;
			default:
				softViewHelper = null;
		}
		return softViewHelper;
	}

	public void checkAndCloseSoftView(int id) {
		checkAndCloseSoftView(id, false);
	}
	
	public void checkAndCloseSoftView(int id, boolean pausing) {
		SoftViewHelper softViewHelper;
		softViewHelper = resolveSoftView(id, null);
		
		// Does nothing unless a dialog is shown; the id is not compared with shownSoftView, so any
		// mapped id dismisses the current dialog.
		if(softViewHelper == null || shownDialog == null) {
			return;
		}
		
		softViewHelper.hide();
		// Dismiss failures are only logged; state is reset regardless, so a new view can open.
		try {
			shownDialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		shownDialog = null;
		shownSoftView = null;
		appSoftPaused = false;
		// When closing because of a pause, Unity stays paused.
		if (!pausing) {
			main.resumeUnity();
		}
	}
	
	public boolean handleOnBackPressedEvent() {
		// Back goes to the shown helper; returns false when nothing is shown.
		if (shownSoftView != null) {
			return shownSoftView.onBackPressed();
		} else {
			return false;
		}
	}

	public SoftHTMLNewsViewHelper getNewsHTMLViewHelper() {
		return newsHTMLViewHelper;
	}

	public GridSoftViewHelper getGridViewHelper() {
		return gridViewHelper;
	}
	
	public SoftVideoSharingGalleryView getVideoGalleryView() {
		return videoGalleryView;
	}
	
	public O7InterstitialManager getInterstitialManager() {
		return interstitialManager;
	}

	@Override
	public void onEvent(int eventId, Object param) {
		switch (eventId) {
			case -2:
				mainPaused = true;
				break;
			case -1:
				mainPaused = false;
				break;
			default:
				throw new IllegalStateException("Unhandeled event in AudioManager: " + eventId);
		}
	}

	public boolean isAppSoftPaused(){
		return appSoftPaused;
	}

	public void openVideoGalleryView(final String vid, final String room) {
		// A non-empty vid opens the gallery directly. Otherwise VG is refreshed and shown on the
		// pool thread, and the gallery opens only through the callback VG is given.
		if(vid != null && !vid.isEmpty()) {
            openOldVideoGalleryView(vid);
        } else {
            tpool.execute(new Runnable() {
                @Override
                public void run() {
                    vg.showAds = !main.isVcaAccountTotalPurchasedSet();
                    vg.initVG();
                    vg.show(new Runnable() {
                        @Override
                        public void run() {
                            openOldVideoGalleryView(vid);
                        }
                    }, room);
                }
            });
        }

	}
	
	private void openOldVideoGalleryView(final String vid) {
        // Opening creates and shows a dialog, so it is posted through runOnUiThreadCustom.
        UnityHelper.runOnUiThreadCustom(new Runnable(){
			@Override
			public void run() {
	    		if(checkAndOpenSoftView(-5) != null) {
	    			if(vid != null && !vid.isEmpty()) {
						// A vid with "?" is split at the first one: "a?b" plays deeplink "a" with
						// vid "b".
						if (vid.contains("?")) {
							String deeplink = vid.substring(0, vid.indexOf("?"));
							String vidWithoutDeeplink = vid.substring(vid.indexOf("?") + 1);
							getVideoGalleryView().play(deeplink, vidWithoutDeeplink);
						} else {
							getVideoGalleryView().play(vid);
						}
	    			}
	    		} else {
	    			// If the gallery could not open, Unity is told the dialog was cancelled.
	    			UnityHelper.unitySendMessage("_NativeDialogCancelled", "");
	    		}
	    	}
    	});
	}
	public void reportVGButtonImpression() {
        // Queued on the pool, so it runs after the VG construction.
        tpool.execute(new Runnable() {
            @Override
            public void run() {
                vg.reportVGButtonImpression();
            }
        });
	}
}
