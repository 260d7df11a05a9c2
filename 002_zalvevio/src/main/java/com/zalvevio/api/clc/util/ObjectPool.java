package com.zalvevio.api.clc.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A pool of reusable objects that are checked out and checked in again.
 * Unused objects expire after {@code expirationTime} milliseconds.
 * 
 * @param <T> the type of the parameter that will be accepted by the checkIn and returned from the checkOut methods
 */
public abstract class ObjectPool<T> {

  protected long expirationTime;

  private Hashtable<T,Long> locked, unlocked;

  public ObjectPool() {
    // Subclasses may change this value. Idle time is counted from checkIn.
    expirationTime = 30000; // 30 seconds
    locked = new Hashtable<T, Long>();
    unlocked = new Hashtable<T, Long>();
  }

  protected abstract T create();

  public abstract boolean validate(T o);

  public abstract void expire(T o);

  public synchronized T checkOut() {
    long now = System.currentTimeMillis();
    T t;
    if (unlocked.size() > 0) {
      Enumeration<T> keys = unlocked.keys();
      while(keys.hasMoreElements()) {
        t = keys.nextElement();
        // Expiry is only checked here, during checkOut, so idle objects stay pooled until the next
        // checkOut. The keys() enumeration of a Hashtable is not fail-fast, so removing keys
        // during the walk does not throw.
        if((now - unlocked.get(t).longValue()) > expirationTime) {
          // object has expired
          unlocked.remove(t);
          expire(t);
          t = null;
        } else {
          if (validate(t)) {
            unlocked.remove(t);
            locked.put(t, now);
            return (t);
          } else {
            // object failed validation
            unlocked.remove(t);
            expire(t);
            t = null;
          }
        }
      }
    }
    // no objects available, create a new one
    t = create();
    // Newly created objects are not validated. A null from create() throws, because Hashtable
    // rejects null keys.
    locked.put(t, now);
    return (t);
  }

  public synchronized void checkIn(T t) {
    locked.remove(t);
    // An object that was never checked out is still added to the pool. A null argument throws
    // NullPointerException.
    unlocked.put(t, System.currentTimeMillis());
  }
}
