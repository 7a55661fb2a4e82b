/*
 * Backs the map with a HashMap keyed by weak references that hash and compare by identity. Each
 * public operation is synchronized and first drains the reference queue, removing entries whose
 * keys the garbage collector has cleared. It then wraps the given key and looks it up, so two
 * equal but distinct objects are two keys.
 */
package com.evvelix.aspect;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A Map whose keys are compared by identity and held weakly, so that an entry goes once its key
 * is no longer used elsewhere.
 */
class WeakIdentityHashMap extends AbstractMap {
	private HashMap map = new HashMap();

	/**
	 * Only the references made by put are registered with this queue, so only stored keys are ever
	 * enqueued; lookups use wrappers with no queue.
	 */
	private ReferenceQueue queue = new ReferenceQueue();

	public synchronized Object put(Object key, Object value) {
		removeCollectedKeys();
		return map.put(new IdentityWeakReference(key, queue), value);
	}

	public synchronized Object get(Object key) {
		removeCollectedKeys();
		return map.get(new IdentityWeakReference(key, null));
	}

	public synchronized boolean containsKey(Object key) {
		removeCollectedKeys();
		return map.containsKey(new IdentityWeakReference(key, null));
	}

	/**
	 * A copy of the entries whose keys are still held.
	 */
	public synchronized Set entrySet() {
		removeCollectedKeys();
		Set entries = new HashSet();
		for (Iterator iter = map.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			Object key = ((IdentityWeakReference) entry.getKey()).get();
			if (key != null) {
				entries.add(new SimpleEntry(key, entry.getValue()));
			}
		}
		return entries;
	}

	private void removeCollectedKeys() {
		Reference ref;
		while ((ref = queue.poll()) != null) {
			map.remove(ref);
		}
	}

	private static class IdentityWeakReference extends WeakReference {
		private int hash;

		IdentityWeakReference(Object key, ReferenceQueue queue) {
			super(key, queue);
			// The identity hash is taken while the referent is still reachable, so a cleared
			// reference keeps its bucket and removeCollectedKeys can still find and remove it.
			hash = System.identityHashCode(key);
		}

		public int hashCode() {
			return hash;
		}

		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			// Once cleared, a reference equals only itself; that identity match is what lets
			// map.remove(ref) drop the enqueued entry.
			return o instanceof IdentityWeakReference
					&& get() != null && get() == ((IdentityWeakReference) o).get();
		}
	}
}
