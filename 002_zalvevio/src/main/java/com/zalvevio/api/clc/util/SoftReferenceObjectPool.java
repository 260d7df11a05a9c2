package com.zalvevio.api.clc.util;

import java.lang.ref.SoftReference;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Pool of reusable objects held through soft references.
 */
public abstract class SoftReferenceObjectPool<T> {

	// Reusable objects of type Object.
	private Hashtable<SoftReference<T>, Long> unlocked;

	// Objects in use of type Object.
	private Hashtable<T, Long> locked;

	// Expiration time for objects in the pool.
	protected long expirationTime = 30000; //milliseconds

	public SoftReferenceObjectPool() {
		unlocked = new Hashtable<SoftReference<T>, Long>();
		locked   = new Hashtable<T, Long>();
	}

	/**
	 * This method must be provided to allow the object to have knowledge
	 * of how to create an instance of the objects it is pooling.
	 *
	 * @return the instance
	 */
	protected abstract T create();

	/**
	 * This method must be provided to get the object to check to see
	 * if the objects it is pooling are still valid.
	 *
	 * @param o the object to check
	 * @return <code>true</code> if still valid, <code>false</code> otherwise
	 */
	public abstract boolean validate(T o);

	/**
	 * This method must be provided to give the pool a hook to do whatever
	 * cleanup operations are necessary for the objects it is pooling.
	 *
	 * @param o the object to expire
	 */
	public abstract void expire(T o);

	/**
	 * Gets an object out of the pool
	 *
	 * @return instance of the object
	 */
	public synchronized T checkOut() {
		long now = System.currentTimeMillis();
		Object t;
		if (unlocked.size() > 0) {	//check unlocked, can tell whether GC has gotten the object with get();
			Enumeration<SoftReference<T>> e = unlocked.keys();
			while (e.hasMoreElements()) {
				SoftReference<T> t_ref = e.nextElement();
				t = t_ref.get();
				// Entries whose referent the GC has cleared, or that have sat idle longer than
				// expirationTime, are dropped. In the cleared case expire receives null. Example:
				// checked in at 10000 ms and scanned at 45000 ms gives 35000 > 30000, so the entry
				// is expired.
				if (t == null || (now - (unlocked.get(t_ref)).longValue()) > expirationTime) {
					// object has expired
					unlocked.remove(t_ref);
					expire((T)t);
					t = null;
				} else {
					// Only the first entry that passes validation is handed out. Entries not yet
					// reached stay pooled.
					if (validate((T) t) == true) {
						unlocked.remove(t_ref);
						locked.put((T) t, now);
						return (T) t;
					} else {
						// object failed validation
						unlocked.remove(t_ref);
						expire((T) t);
						t = null;
					}
				}
			}
		}
		// no objects available, create a new one
		t = create();
		// A new object is created only when no pooled entry survives the scan. Every checked-out
		// object is kept in locked with its checkout time.
		locked.put((T) t, now);
		return (T) t;
	}

	/**
	 * Returns an object to the pool.
	 *
	 * @param t instance of the object
	 */
	public synchronized void checkIn(T t) {
		locked.remove(t);
		// A fresh SoftReference is made on each check-in, so the object may be reclaimed while
		// idle. The stored time starts its expiration clock.
		unlocked.put(new SoftReference<T>(t), System.currentTimeMillis());
	}
}
