/*
 * Shows a floating popup over other apps while the home launcher is in the foreground, or at all
 * times when the "aFN" preference is "true", and opens this app when the popup is tapped. onCreate
 * builds the popup layout, the floating-view manager and a main-thread Handler, then starts a
 * background thread that polls every 500 ms and posts show or hide work to that Handler.
 * onStartCommand copies text, icon, sound and altId extras into fields and the layout, and sets
 * the isPlaySound and RESHOW_TEXT flags that the next show tick consumes. Stopping the service
 * releases the view, ends the polling loop and frees the sound pool.
 */
package com.ixtenix.unity.popup;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.push.BQEventQueue;
import com.ixtenix.unity.R;
import com.ixtenix.unity.popup.library.FloatingViewListener;
import com.ixtenix.unity.popup.library.FloatingViewManager;

public class PopupService extends Service implements FloatingViewListener
{
    public static final String PREFS_NR_OF_POPUP_CLOSES = "nrOfPopupCloses";
    public static final String PREFS_IS_POPUP_SETTING_CHECKED = "isPopupSettingChecked";
    public static final String OPENED_FROM_POPUP = "openedPopup";
    public static final String RESHOW_TEXT = "reshowText";

    private FloatingViewManager floatingViewManager;
    private Handler handler;
    private LinearLayout layoutPopup;
    /**
     * Counts show ticks since the text was last forced visible or the popup was hidden; it is
     * compared against twice the "dFN" seconds.
     */
    private int threadLoopCounter = 0;
    /**
     * Set only after the layout has been added to the window, so releaseResources removes views
     * only when there are views to remove.
     */
    private boolean isPopupInitialized;
    /**
     * Volatile because releaseResources writes it on the main thread while the polling thread
     * reads it.
     */
    private volatile boolean isThreadRunning = true;
    private boolean eventLogged = false;
    private SharedPreferences prefs;
    private String text;
    private boolean isPlaySound;
    /**
     * Static so the static logEvent can attach it; being static, it keeps its value across service
     * instances in the same process.
     */
    private static String altId;
    /**
     * For these three ids, 0 means no resource, which is what getIdentifier returns when a name is
     * not found.
     */
    private int icon = 0;
    private int bigIcon = 0;
    private int sound = 0;
    private FloatingViewManager.Options options;
    private SoundPool soundPool;


    @Override
    public void onCreate()
    {
        super.onCreate();

        // Resolves the default home activity to learn the launcher's package name, which the
        // polling thread checks against the foreground process.
        Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo defaultLauncher = getPackageManager().resolveActivity(homeIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        final String launcherPackage = defaultLauncher.activityInfo.packageName;
        // May be null; the click handler then does nothing.
        final Intent intentApp = getPackageManager().getLaunchIntentForPackage(getPackageName());

        layoutPopup = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.popup_view, null, false);
        layoutPopup.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(intentApp != null)
                {
                    intentApp.putExtra(OPENED_FROM_POPUP, true);
                    startActivity(intentApp);
                    logEvent(PopupService.this,"click");
                    // Stopping the service leads to onDestroy, which removes the popup and ends
                    // the polling thread.
                    stopSelf();
                }
            }
        });

        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

        options = new FloatingViewManager.Options();
        options.shape = 1.0f;
        // Converts 16 dp to pixels, e.g. a density of 2.0 gives 32 px.
        options.overMargin = (int)(16 * metrics.density);
        floatingViewManager = new FloatingViewManager(this, this);
        floatingViewManager.setFixedTrashIconImage(R.drawable.ic_trash_fixed);
        floatingViewManager.setActionTrashIconImage(R.drawable.ic_trash_action);
        // View work must run on the main thread, so the polling thread posts to this Handler
        // instead of touching views itself.
        handler = new Handler(Looper.getMainLooper());
        prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);

        // The loop starts before any start command, so text, icons and sound keep their defaults
        // until onStartCommand runs.
        startListeningForProcesses(launcherPackage);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Committed synchronously so the next show tick sees the flag and makes the text visible
        // again.
        prefs.edit().putBoolean(RESHOW_TEXT, true).commit();
        isPlaySound = true;

        getDataFromBundle(intent);

        if(text != null)
        {
            ((TextView)layoutPopup.findViewById(R.id.text_view_right)).setText(text);
        }
        else
        {
            layoutPopup.findViewById(R.id.text_view_right).setVisibility(View.GONE);
        }
        // For example, with "iFN" "true" and icon extra "x", the badges are cleared and the head
        // uses the "ic_chat_head_x" drawable, or the default head if that drawable is missing.
        if(!isUseDifferentBigIcon(this) && icon != 0)
        {
            ((ImageView)layoutPopup.findViewById(R.id.chat_badge_left)).setImageResource(icon);
            ((ImageView)layoutPopup.findViewById(R.id.chat_badge_right)).setImageResource(icon);
        }
        else
        {
            ((ImageView)layoutPopup.findViewById(R.id.chat_badge_left)).setImageDrawable(null);
            ((ImageView)layoutPopup.findViewById(R.id.chat_badge_right)).setImageDrawable(null);
        }
        if(isUseDifferentBigIcon(this) && bigIcon != 0)
        {
            ((ImageView)layoutPopup.findViewById(R.id.chat_head)).setImageResource(bigIcon);
        }
        else
        {
            ((ImageView)layoutPopup.findViewById(R.id.chat_head)).setImageResource(R.drawable.ic_chat_head);
        }

        // If the process is killed, the system restarts the service with the last intent, so the
        // extras are read again.
        return START_REDELIVER_INTENT;
    }


    @Override
    public void onDestroy()
    {
        releaseResources();
        super.onDestroy();
    }


    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }


    @Override
    public void onFinishFloatingView()
    {
        stopSelf();
    }

    private void releaseResources()
    {
        if (floatingViewManager != null && isPopupInitialized)
        {
            try
            {
                floatingViewManager.removeAllViewToWindow();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            floatingViewManager = null;
        }

        // The polling loop ends at its next check, after at most one more 500 ms sleep.
        isThreadRunning = false;
        if(soundPool != null)
        {
            soundPool.release();
        }
    }

    private void getDataFromBundle(Intent intent)
    {
        if(intent != null && intent.getExtras() != null)
        {
            Bundle bundle = intent.getExtras();
            // Each extra overwrites its field only when present, so missing extras keep values
            // from earlier start commands.
            if(bundle.getString("long") != null)
            {
                text = bundle.getString("long");
            }
            if(bundle.getString("altId") != null)
            {
                altId = bundle.getString("altId");
            }
            if(bundle.getString("icon") != null)
            {
                // An icon extra "x" looks up the drawables "popup_x" and "ic_chat_head_x"; either
                // id is 0 if that drawable does not exist.
                icon = getResources().getIdentifier("popup_" + bundle.getString("icon"), "drawable", getPackageName());
                bigIcon = getResources().getIdentifier("ic_chat_head_" + bundle.getString("icon"), "drawable", getPackageName());
            }
            if(bundle.containsKey("sound"))
            {
                // A null value or "true" disables the sound; otherwise ".wav" is stripped, so
                // "chime.wav" looks up the raw resource "chime". Without the key, the previous
                // sound is kept.
                if (bundle.getString("sound") != null && !bundle.getString("sound").equals("true"))
                {
                    sound = getResources().getIdentifier(bundle.getString("sound").replace(".wav", ""), "raw", getPackageName());                
                }
                else
                {
                    sound = 0;
                }
            }
        }
    }

    private void startListeningForProcesses(final String launcherPackage)
    {
        new Thread()
        {
            @Override
            public void run()
            {
                while(isThreadRunning)
                {
                    try
                    {
                        // The preferences are re-read on each tick, so a change to "aFN" takes
                        // effect within about 500 ms.
                        if(isAlwaysShow(PopupService.this) || ProcessUtils.isHomePackageForegroundProcess(launcherPackage))
                        {
                            showPopup();
                        }
                        else
                        {
                            hidePopup();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        // Any exception ends the thread for good, leaving the popup in its last
                        // posted state.
                        break;
                    }

                    try
                    {
                        Thread.sleep(500);
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt only skips the rest of the sleep; the loop goes on while
                        // isThreadRunning is true.
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    private void showPopup()
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The first show tick only adds the view; display mode, text and the counter start
                // on the next tick.
                if (!isPopupInitialized)
                {
                    floatingViewManager.addViewToWindow(layoutPopup, options);
                    isPopupInitialized = true;
                }
                else if (floatingViewManager != null)
                {
                    floatingViewManager.setDisplayMode(1);
                    showText();
                    threadLoopCounter++;
                    // the loop ticks every 500 ms, so two ticks per second
                    if(threadLoopCounter >= getSecondsOfTextShow(PopupService.this) * 2)
                    {
                        // With "dFN" at its default "5", the limit is 10 ticks, so the text is
                        // hidden about five seconds after showText reset the counter.
                        floatingViewManager.showText(false);
                    }
                }
                // Called on every show tick, but playSound acts once per start command because it
                // clears isPlaySound.
                playSound();

                // The flag is per instance, so "show" is logged at most once for each service
                // instance.
                if(eventLogged == false)
                {
                    eventLogged = true;
                    logEvent(PopupService.this, "show");
                }
            }
        });
    }

    private void hidePopup()
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if(floatingViewManager != null)
                {
                    floatingViewManager.setDisplayMode(2);
                    // Restarting the count makes the text timer run again from the moment the
                    // popup is next shown.
                    threadLoopCounter = 0;
                }
            }
        });
    }

    private void showText()
    {
        // onStartCommand sets this flag and this method clears it, so the text is forced visible
        // once per start command.
        if(prefs.getBoolean(RESHOW_TEXT, false))
        {
            prefs.edit().putBoolean(RESHOW_TEXT, false).commit();
            floatingViewManager.showText(true);
            threadLoopCounter = 0;
        }
    }

    private void playSound()
    {
        if(isPlaySound && sound != 0)
        {
            isPlaySound = false;
            // Loading is asynchronous, so playback waits for the load callback. Status 0 means the
            // load succeeded.
            // Only the latest start command's pool is kept.
            if(soundPool != null)
            {
                soundPool.release();
            }
            // One stream at a time, on the notification audio stream.
            soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);

            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
            {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
                {
                    if(status == 0)
                    {
                        // Plays at full volume on both channels with priority 0, no loop and
                        // normal rate.
                        soundPool.play(sampleId, 1, 1, 0, 0, 1);
                    }
                }
            });
            soundPool.load(this, sound, 1);
        }
    }

    /**
     * Builds a "notification" event labelled "show" or "click", with p1 "floating" and p2 set to
     * altId when one has been received.
     */
    public static void logEvent(Context context, final String label)
    {
        BigQueryEvent.Builder builder = new BigQueryEvent.Builder("notification", label);
        builder.addParam("p1","floating");
        if(altId != null)
        {
            builder.addParam("p2", altId);
        }
        BQEventQueue.logEvent(context, builder.build(context));
    }

    public static int getNrOfPopupClosesNeeded(Context context)
    {
        // Values are stored as strings, so a non-numeric value makes parseInt throw
        // NumberFormatException; the default is 3.
        return Integer.parseInt(context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("sFN", "3"));
    }

    public static int getSecondsOfTextShow(Context context)
    {
        // The default is 5 seconds, which is 10 ticks of the polling loop.
        return Integer.parseInt(context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("dFN", "5"));
    }

    public static boolean isAlwaysShow(Context context)
    {
        // Only the exact string "true" turns this on; any other value or a missing key gives
        // false.
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("aFN", "false").equals("true");
    }

    public static boolean isJustClassic(Context context)
    {
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("cFN", "false").equals("true");
    }

    public static boolean isUseDifferentBigIcon(Context context)
    {
        // Decides between the big head icon and the small badge icons in onStartCommand; only
        // "true" selects the big icon.
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("iFN", "false").equals("true");
    }
}
