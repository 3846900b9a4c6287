package com.ixtenix.talkingfriends.ad;

import android.app.Activity;

import com.ixtenix.talkingfriends.clips.ExecContext;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Runs S2S template scripts with Rhino (interpreted). Each script gets a scope and a thread of its
 * own; the ExecContext's natives are the script's object "o7", and later calls (Script.eval) run
 * in the same scope on the same thread, one after another.
 */
public class S2SProtocol {

	/** Host values a template may ask for. */
	public interface JSCallback {
		int getAdWidth();
		int getAdHeight();
		int getScreenWidth();
		int getScreenHeight();
		float getDPI();
	}

	public static class Script {
		private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "S2SScript");
			t.setDaemon(true);
			return t;
		});
		private Scriptable scope;

		private Script() {
		}

		/** Evaluates js after everything handed in before it; errors in the script are dropped. */
		public void eval(final String js) {
			try {
				thread.execute(() -> run(js));
			} catch (Exception e) {
				// Closed: the instance is gone.
			}
		}

		private void run(String js) {
			Context cx = Context.enter();
			try {
				cx.setOptimizationLevel(-1);
				cx.evaluateString(scope, js, "s2s", 1, null);
			} catch (RhinoException e) {
			} finally {
				Context.exit();
			}
		}

		/** Lets what is queued finish, then ends the thread. */
		public void close() {
			thread.shutdown();
		}
	}

	/**
	 * Starts the template script on its own thread and returns at once.
	 */
	public static Script execJS(Activity activity, String js, final ExecContext ctx) {
		final Script script = new Script();
		ctx.start(activity, script);
		script.thread.execute(() -> {
			Context cx = Context.enter();
			try {
				cx.setOptimizationLevel(-1);
				script.scope = cx.initStandardObjects();
				ScriptableObject.putProperty(script.scope, "o7", Context.javaToJS(ctx, script.scope));
			} finally {
				Context.exit();
			}
		});
		script.eval(js);
		return script;
	}
}
