/*
 * Checks the app's start-up under Robolectric: the application object, the main activity's life
 * cycle, the crash handler, the splash driven from a non-main thread, tip text fitting and
 * permission name mapping. Calls into the engine are observed as log messages under the
 * "UnityPlayer" tag, which engineLog() returns in logged order. The tests compare either the last
 * of these messages or a count of one of them. Tests that build the main activity tear it down
 * through the same controller at the end.
 */
package com.ixtenix.unity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.unity.exceptions.TopExceptionHandler;
import com.ixtenix.unity.splash.SplashScreenProgressBar;
import com.ixtenix.unity.splash.SplashView;
import com.ixtenix.unity.ui.O7TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityStartTest {

	static List<String> engineLog() {
		return ShadowLog.getLogsForTag("UnityPlayer").stream().map(i -> i.msg).collect(Collectors.toList());
	}

	@Test
	public void startsAndFollowsTheLifeCycle() {
		assertNotNull(UnityApplication.getAppContext());
		// Exactly one message under MultiDexApplication means the application was created once for
		// this test.
		assertEquals(1, ShadowLog.getLogsForTag("MultiDexApplication").size());
		ActivityController<UnityHelper> c = Robolectric.buildActivity(UnityHelper.class).setup();
		UnityHelper main = c.get();
		// After setup the activity is the static nativeActivity; the destroy at the end of the
		// test must clear it again.
		assertSame(main, UnityApplication.nativeActivity);
		assertTrue(((SplashView) main.findViewById(R.id.splashView)).isVisible());
		assertNotNull(main.findViewById(R.id.softViewPlaceholder));
		assertFalse(main.isPaused());
		// The last engine message is "resume" after setup and "pause" after pause(), so each
		// life-cycle step reaches the engine in order.
		assertEquals("resume", engineLog().get(engineLog().size() - 1));
		c.pause();
		assertTrue(main.isPaused());
		assertEquals("pause", engineLog().get(engineLog().size() - 1));
		assertFalse(main.isVcaAccountTotalPurchasedSet());
		Intent intent = new Intent("open");
		Object[] got = new Object[1];
		// The listener keeps the parameter it is handed. The EventBus instance is shared, so the
		// listener is removed right after newIntent and cannot catch events in other tests.
		EventListener l = (id, param) -> got[0] = param;
		EventBus.getInstance().addListener(-13, l);
		c.newIntent(intent);
		EventBus.getInstance().removeListener(-13, l);
		// newIntent must post the very same Intent object, not a copy, under id -13.
		assertSame(intent, got[0]);
		c.stop().destroy();
		assertNull(UnityApplication.nativeActivity);
	}

	@Test
	public void crashIsKeptAndHandedOn() {
		Application app = RuntimeEnvironment.getApplication();
		// Application start-up has already made TopExceptionHandler the default handler.
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof TopExceptionHandler);
		List<Throwable> handedOn = new ArrayList<>();
		// A recording handler is made the default first. The new TopExceptionHandler is then
		// expected to take its place and hand each crash on to it, which the asserts below check.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
		new TopExceptionHandler(app);
		RuntimeException crash = new RuntimeException("boom");
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		// Clearing the default keeps this test's handlers from catching crashes in later tests.
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertSame(crash, handedOn.get(0));
		SharedPreferences prefs = app.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		// The crash is kept in prefs: the stored stack trace contains the message "boom", and
		// crashTime holds a positive time.
		assertTrue(prefs.getString("crashStackTrace", "").contains("boom") && prefs.getLong("crashTime", 0) > 0);
		app.startActivity(new Intent(app, UnityHelper.class));
		// Starting an activity from the application context is expected to add
		// FLAG_ACTIVITY_NEW_TASK, checked as a bit in the intent Robolectric recorded.
		assertTrue((shadowOf(app).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void engineDrivesTheSplashFromItsThreadAndStartsOnFirstDraw() throws Exception {
		ActivityController<UnityHelper> c = Robolectric.buildActivity(UnityHelper.class).setup();
		UnityHelper main = c.get();
		SplashView splash = (SplashView) main.findViewById(R.id.splashView);
		O7TextView tip = (O7TextView) splash.findViewById(R.id.splashViewTip);
		tip.setMaxTextSize(30f); // the fitting grows the text up to its max
		onEngineThread(() -> {
			main.setSplashTip("Pop\nthem all", 0x336699, 0x000000);
			// A second tip with null colours must be ignored; the text checked below is still the
			// first one.
			main.setSplashTip("ignored", null, null);
			// 0.999 appears as 99 on the bar, so the progress is truncated rather than rounded up
			// to 100.
			main.setSplashProgress(0.999f);
		});
		assertEquals("Pop\nthem all", tip.getText().toString());
		// Colours given without an alpha byte are shown opaque: 0x336699 becomes 0xFF336699, and
		// 0x000000 becomes 0xFF000000.
		assertEquals(0xFF336699, tip.getCurrentTextColor());
		assertEquals(0xFF000000, tip.getShadowColor());
		SplashScreenProgressBar bar = (SplashScreenProgressBar) splash.findViewById(R.id.splashViewProgressBar);
		assertEquals(99, bar.getCompleted());
		assertTrue(bar.isShown());
		// The splash returns true for a touch, consuming it.
		assertTrue(splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
		Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		splash.draw(canvas);
		splash.draw(canvas);
		// Two draws give a single "start": the engine is started on the first draw only.
		assertEquals(1, engineLog().stream().filter("start"::equals).count());
		// Hiding the splash from the engine thread must also show the container that holds the
		// engine's view.
		onEngineThread(main::hideSplash);
		assertFalse(splash.isVisible());
		assertTrue(main.findViewById(R.id.unityViewContainer).isShown());
		c.pause().stop().destroy();
	}

	private static void onEngineThread(Runnable calls) throws InterruptedException {
		Thread engine = new Thread(calls);
		engine.start();
		engine.join();
		// join() lets every call finish first; idle() then runs what they posted to the main
		// looper, so the asserts see the updated views.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void tipFitsBetweenMinAndMaxSize() {
		ActivityController<UnityHelper> c = Robolectric.buildActivity(UnityHelper.class).setup();
		O7TextView tip = (O7TextView) c.get().findViewById(R.id.splashViewTip);
		tip.setMaxTextSize(30f);
		tip.setText("Tip");
		tip.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		// With room to spare, the fitting grows the short text up to the 30 px maximum.
		assertEquals(30f, tip.getTextSize(), 0.01f);
		// on this scaled screen, a later pass that cannot fit keeps the size in pixels, not as scaled points
		tip.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY));
		// Had the 30 been applied as scaled points, getTextSize would give 60 at this density.
		assertEquals(30f, tip.getTextSize(), 0.01f);
		tip.setMinTextSize(12f);
		tip.setText("A long tip that does not fit in one short line at all, so it shrinks");
		tip.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY));
		// A long text in a 100 by 20 box cannot fit even at the minimum, so the size stops at 12
		// rather than shrinking further.
		assertEquals(12f, tip.getTextSize(), 0.01f);
		assertThrows(IllegalStateException.class, () -> tip.setMinTextSize(0f));
		assertThrows(IllegalStateException.class, () -> tip.setMaxTextSize(0.5f));
		c.pause().stop().destroy();
	}

	@Test
	public void permissionNamesMapBothWays() {
		assertEquals("android.permission.RECORD_AUDIO", O7Permission.getNativeForUnityPermission("Microphone"));
		assertEquals("Microphone", O7Permission.getUnityForNativePermission("android.permission.RECORD_AUDIO"));
		// Only mapped names translate; an unmapped name such as "Camera" and a null input both
		// give null rather than throwing.
		assertNull(O7Permission.getNativeForUnityPermission("Camera"));
		assertNull(O7Permission.getUnityForNativePermission(null));
	}
}
