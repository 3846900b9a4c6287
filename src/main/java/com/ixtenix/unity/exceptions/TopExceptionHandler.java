package com.ixtenix.unity.exceptions;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The default uncaught-exception handler: keeps the last crash (stack trace and time) in the prefs,
 * then hands the exception on to the handler it replaced.
 */
public class TopExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final Context context;
	private final Thread.UncaughtExceptionHandler defaultHandler;

	public TopExceptionHandler(Context context) {
		this.context = context;
		this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
				.putString("crashStackTrace", trace.toString())
				.putLong("crashTime", System.currentTimeMillis())
				.commit();
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, e);
		}
	}
}
