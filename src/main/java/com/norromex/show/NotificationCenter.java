/*
 * A process-wide registry of observers keyed by notification name. addObserver files an Observer
 * under a name, removeObserver takes it out, and postNotification calls every observer under a
 * name with the payload, on the thread that posts.
 */
package com.norromex.show;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observer;

public class NotificationCenter {
	private static NotificationCenter instance = null;
	/**
	 * A name's list is created on its first add and is never removed from the map, even when
	 * emptied.
	 */
	private final HashMap<String, List<Observer>> observers = new HashMap<String, List<Observer>>();

	public static synchronized NotificationCenter defaultCenter() {
		if (instance == null)
			instance = new NotificationCenter();
		return instance;
	}

	public synchronized void addObserver(String name, Observer observer) {
		List<Observer> list = observers.get(name);
		if (list == null) {
			list = new ArrayList<Observer>();
			observers.put(name, list);
		}
		// Adding the same observer twice under one name is ignored, so it is called once per post.
		if (!list.contains(observer))
			list.add(observer);
	}

	public synchronized void removeObserver(String name, Observer observer) {
		List<Observer> list = observers.get(name);
		if (list != null)
			list.remove(observer);
	}

	/** Calls update(null, userInfo) on each observer of name. */
	public void postNotification(String name, Object userInfo) {
		List<Observer> list;
		synchronized (this) {
			// The copy is taken under the lock and the calls run outside it, so an observer may
			// add or remove observers while it is being called.
			list = observers.containsKey(name) ? new ArrayList<Observer>(observers.get(name)) : new ArrayList<Observer>();
		}
		for (Observer observer : list)
			observer.update(null, userInfo);
	}
}
