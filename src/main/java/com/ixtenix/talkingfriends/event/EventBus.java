package com.ixtenix.talkingfriends.event;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The one event bus of the app. Events are negative ids, for example -1 activity resumed, -2 paused,
 * -6 destroyed and -13 new intent; each is handed to its listeners on the caller's thread.
 */
public class EventBus {

	private static final EventBus instance = new EventBus();

	private final SparseArray<List<EventListener>> listeners = new SparseArray<List<EventListener>>();

	public static EventBus getInstance() {
		return instance;
	}

	public synchronized void addListener(int eventId, EventListener listener) {
		List<EventListener> list = listeners.get(eventId);
		if (list == null) {
			list = new ArrayList<EventListener>();
			listeners.put(eventId, list);
		}
		if (!list.contains(listener)) {
			list.add(listener);
		}
	}

	public synchronized void removeListener(int eventId, EventListener listener) {
		List<EventListener> list = listeners.get(eventId);
		if (list != null) {
			list.remove(listener);
		}
	}

	public void fireEvent(int eventId, Object param) {
		List<EventListener> copy;
		synchronized (this) {
			List<EventListener> list = listeners.get(eventId);
			if (list == null) {
				return;
			}
			// A copy, so a listener may add or remove listeners while the event is handed on.
			copy = new ArrayList<EventListener>(list);
		}
		for (EventListener listener : copy) {
			listener.onEvent(eventId, param);
		}
	}
}
