package com.ixtenix.talkingfriends.ad;

import static org.robolectric.Shadows.shadowOf;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class H2DebugTest {
	@Test
	public void dbg() throws Exception {
		InterstitialTest t = new InterstitialTest();
		t.startWith("\"smartmad\"", "");
		InterstitialTest.net(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_GPRS);
		InterstitialTest.act.getSharedPreferences("prefs", 0).edit().putBoolean("debugMode", true).commit();
		t.ad.fetchAd();
		for (int i = 0; i < 40; i++) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); Thread.sleep(5); }
		System.out.println("DBG events " + InterstitialTest.events(""));
		for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			StringBuilder sb = new StringBuilder();
			for (StackTraceElement el : e.getValue()) sb.append("\n   ").append(el);
			if (sb.toString().contains("ixtenix")) System.out.println("DBG thread " + e.getKey() + sb);
		}
	}
}
