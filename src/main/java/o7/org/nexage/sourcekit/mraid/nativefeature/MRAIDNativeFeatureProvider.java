/*
 * Turns an MRAID ad's native feature requests into system actions. Dialer, SMS, calendar, video
 * and browser requests go out as Intents through one starter, and pictures are queued with
 * DownloadManager. Call, SMS, calendar and picture requests first ask the feature manager whether
 * the feature is allowed; video and browser opens are not checked.
 */
package o7.org.nexage.sourcekit.mraid.nativefeature;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.CalendarContract;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Locale;

import o7.org.nexage.sourcekit.mraid.internal.MRAIDNativeFeatureManager;

/**
 * Carries out an ad's native feature calls, each through the system (an Intent, or the download
 * manager for pictures); features the manager does not allow are ignored.
 */
public class MRAIDNativeFeatureProvider {
	protected final Context context;
	protected final MRAIDNativeFeatureManager nativeFeatureManager;
	/** Set by users that show the ad full screen. */
	protected boolean isInterstitial;

	public MRAIDNativeFeatureProvider(Context context, MRAIDNativeFeatureManager nativeFeatureManager) {
		this.context = context;
		this.nativeFeatureManager = nativeFeatureManager;
	}

	private void start(Intent intent) {
		// Starting an activity from a context that is not an Activity requires
		// FLAG_ACTIVITY_NEW_TASK, otherwise startActivity throws.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			// When no app handles the Intent, the request is dropped instead of crashing the ad.
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}
	}

	public void callTel(String url) {
		if (nativeFeatureManager.isSupported("tel")) {
			// ACTION_DIAL only opens the dialer with the number filled in; the user still places
			// the call.
			start(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
		}
	}

	/** eventJSON holds the MRAID calendar fields description, location, summary, start, end. */
	public void createCalendarEvent(String eventJSON) {
		if (!nativeFeatureManager.isSupported("calendar")) {
			return;
		}
		try {
			JSONObject e = new JSONObject(eventJSON);
			// The title falls back to the description when the event has no summary.
			Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
					.putExtra(CalendarContract.Events.TITLE, e.optString("summary", e.optString("description")))
					.putExtra(CalendarContract.Events.DESCRIPTION, e.optString("description"))
					.putExtra(CalendarContract.Events.EVENT_LOCATION, e.optString("location"));
			// Times must match this pattern with a numeric zone offset such as +0100. A value that
			// doesn't parse throws, and the catch below drops the whole event.
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
			if (e.has("start")) {
				intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, f.parse(e.getString("start")).getTime());
			}
			if (e.has("end")) {
				intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, f.parse(e.getString("end")).getTime());
			}
			start(intent);
		} catch (Exception ex) {
		}
	}

	public void playVideo(String url) {
		start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*"));
	}

	public void openBrowser(String url) {
		start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public void storePicture(String url) {
		if (!nativeFeatureManager.isSupported("storePicture")) {
			return;
		}
		Uri uri = Uri.parse(url);
		// The picture is saved in the public Pictures folder under the url's last path segment,
		// and its notification stays after the download completes.
		DownloadManager.Request request = new DownloadManager.Request(uri)
				.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, uri.getLastPathSegment())
				.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
	}

	public void sendSms(String url) {
		if (nativeFeatureManager.isSupported("sms")) {
			start(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
		}
	}
}
