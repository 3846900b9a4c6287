/*
 * Drives PopupService and watches the windows it adds through Robolectric's window manager.
 * start() registers a home launcher and starts the service with string extras. windows() lists the
 * views the service added: index 0 is the trash image and index 1 the floating popup once both
 * exist. Settings go into the "prefs" store before or after start, and logged events are read back
 * from the bqEventQueue JSON file. waitFor() alternates real sleeps with main-looper idles because
 * the service's changes need both. tearDown destroys any service a test started.
 */
package com.ixtenix.unity.popup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.unity.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PopupServiceTest
{
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by start(); it stays null when a test never starts the service, which tearDown checks.
     */
    private ServiceController<PopupService> service;

    private void start(String... extras)
    {
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "home.launcher";
        // A MAIN/HOME intent now resolves to "home.launcher", the process name the foreground
        // check in showsOnlyWhileTheLauncherIsInFront matches.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher);
        // Flags 0 and start id 1; later pushes in the tests use start id 2.
        service = Robolectric.buildService(PopupService.class, push(extras)).create().startCommand(0, 1);
    }

    private Intent push(String... extras)
    {
        Intent intent = new Intent(app, PopupService.class);
        // Extras come as key, value pairs; an odd count makes extras[i + 1] throw
        // ArrayIndexOutOfBoundsException on the last key.
        for(int i = 0; i < extras.length; i += 2)
        {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    @After
    public void tearDown()
    {
        if(service != null)
        {
            service.destroy();
        }
    }

    private void setPref(String key, String value)
    {
        app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    private List<View> windows()
    {
        // Robolectric keeps the views added through the window manager in order and drops removed
        // ones, so an empty list means the service took all its windows down.
        return ((ShadowWindowManagerImpl)Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private ViewGroup floating() throws Exception
    {
        // Waits until both windows exist; the popup is then the second view.
        waitFor(() -> windows().size() == 2);
        return (ViewGroup)windows().get(1);
    }

    private void waitFor(Callable<Boolean> condition) throws Exception
    {
        // At most 80 rounds of 100 ms, about eight seconds. The final assertTrue checks again, so
        // a timeout fails the test instead of passing silently.
        for(int i = 0; i < 80 && !condition.call(); i++)
        {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    private String event(int index) throws Exception
    {
        // Each queued event has group, name and params, joined here as group/name followed by the
        // params JSON, for example notification/show{"p1":"floating","p2":"a1"}.
        JSONObject event = new JSONArray(Util.readFile(app, "bqEventQueue")).getJSONObject(index);
        return event.getString("group") + "/" + event.getString("name") + event.getJSONObject("params");
    }

    private int image(View view, int id)
    {
        ImageView image = (ImageView)view.findViewById(id);
        // Gives the resource id the ImageView's drawable was created from, or 0 when it has no
        // drawable, which is how the badge checks tell an empty image.
        return image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsTextHidesItLogsShowDestroyStops() throws Exception
    {
        setPref("dFN", "3");
        start("long", "Hello", "altId", "a1");
        setPref("aFN", "true");
        TextView text = (TextView)floating().findViewById(R.id.text_view_right);
        assertEquals("Hello", text.getText().toString());
        // A second push with no extras is expected to make the hidden text visible and then hide
        // it again, as the two waits check in turn.
        service.withIntent(push()).startCommand(0, 2);
        waitFor(() -> text.getVisibility() == View.VISIBLE);
        waitFor(() -> text.getVisibility() == View.GONE);
        // The second showing logs no further event, so only the first show is in the queue.
        assertEquals(1, new JSONArray(Util.readFile(app, "bqEventQueue")).length());
        assertEquals("notification/show{\"p1\":\"floating\",\"p2\":\"a1\"}", event(0));

        service.destroy();
        assertTrue(windows().isEmpty());
        // After 1.2 s of real time the main looper must have nothing queued, so destroy leaves no
        // pending work behind.
        Thread.sleep(1200);
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void iconSetsBadgesOrBigHeadNoTextIsGone() throws Exception
    {
        setPref("aFN", "true");
        start("icon", "bubble");
        View popup = floating();
        // Waits past one second so that any delayed text showing would have happened; with only an
        // icon extra the text stays GONE.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, popup.findViewById(R.id.text_view_right).getVisibility());
        // Without iFN, the icon "bubble" shows as a badge on both sides of the plain chat head.
        assertEquals(R.drawable.popup_bubble, image(popup, R.id.chat_badge_left));
        assertEquals(R.drawable.popup_bubble, image(popup, R.id.chat_badge_right));
        assertEquals(R.drawable.ic_chat_head, image(popup, R.id.chat_head));

        setPref("iFN", "true");
        // With iFN set, the next push changes the same popup view: the head takes the bubble image
        // and the left badge is cleared.
        service.withIntent(push("icon", "bubble")).startCommand(0, 2);
        assertEquals(0, image(popup, R.id.chat_badge_left));
        assertEquals(R.drawable.ic_chat_head_bubble, image(popup, R.id.chat_head));
    }

    @Test
    public void showsOnlyWhileTheLauncherIsInFront() throws Exception
    {
        start("long", "Hi");
        // The arguments are process name, pid and package list; the name matches the launcher
        // registered in start().
        RunningAppProcessInfo home = new RunningAppProcessInfo("home.launcher", 2, null);
        home.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        ActivityManager am = (ActivityManager)app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Arrays.asList(home));
        View window = floating();
        waitFor(() -> window.getVisibility() == View.VISIBLE);
        home.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(am).setProcesses(Arrays.asList(home));
        // The popup shows while the launcher process is FOREGROUND and hides once it drops to
        // CACHED. The service must therefore keep checking the running processes after it has
        // shown the popup.
        waitFor(() -> window.getVisibility() == View.GONE);
    }

    @Test
    public void clickOpensTheAppAndLogsClick() throws Exception
    {
        setPref("aFN", "true");
        start("altId", "a2");
        // Clicking the popup's first child starts the main activity with OPENED_FROM_POPUP set.
        floating().getChildAt(0).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.ixtenix.unity.UnityHelper", opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra(PopupService.OPENED_FROM_POPUP, false));
        // Index 1, because the show event logged at start sits at index 0.
        assertEquals("notification/click{\"p1\":\"floating\",\"p2\":\"a2\"}", event(1));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void draggingOntoTheTrashRemovesThePopup() throws Exception
    {
        setPref("aFN", "true");
        start("long", "Hi");
        ViewGroup head = floating();
        ImageView trash = (ImageView)windows().get(0);
        head.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // A drag of 100 px makes the trash visible in its idle image; releasing there, away from
        // the trash, keeps both windows.
        head.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 100, 0));
        assertEquals(View.VISIBLE, trash.getVisibility());
        assertEquals(R.drawable.ic_trash_fixed, shadowOf(trash.getDrawable()).getCreatedFromResId());
        head.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 100, 0));
        assertEquals(2, windows().size());
        LayoutParams h = (LayoutParams)head.getLayoutParams();
        LayoutParams t = (LayoutParams)trash.getLayoutParams();
        // Moves the head's centre onto the trash's centre: trash x plus half its width, minus head
        // x plus half its width. For example, trash at x 200 and width 100 with the head at x 20
        // and width 60 gives dx = 200 + 50 - 20 - 30 = 200.
        int dx = t.x + t.width / 2 - h.x - head.getWidth() / 2;
        int dy = t.y + t.height / 2 - h.y - head.getHeight() / 2;
        head.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        head.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, dx, dy, 0));
        // Over the trash the image switches to the action drawable; releasing there removes both
        // windows and the service stops itself.
        assertEquals(R.drawable.ic_trash_action, shadowOf(trash.getDrawable()).getCreatedFromResId());
        head.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, dx, dy, 0));
        assertTrue(windows().isEmpty());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void prefsReadersGiveTheirDefaults()
    {
        // With nothing in prefs, the readers give 3 closes, 5 seconds of text, and false for the
        // three flags checked.
        assertEquals(3, PopupService.getNrOfPopupClosesNeeded(app));
        assertEquals(5, PopupService.getSecondsOfTextShow(app));
        assertFalse(PopupService.isAlwaysShow(app) || PopupService.isJustClassic(app) || PopupService.isUseDifferentBigIcon(app));
    }
}
