package com.zalvevio.api.free.actions.framework.execution;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * View of the {@link ExecutionLocalHandle} that allows values to be read but not set.
 *
 * Can be used for example to inspect default values before entering a new execution.
 *
 *
 */
public class ExecutionLocalAccessor {
   /**
    * Backed by an empty map: getValue always returns null and hasValue always false, so
    * getUsingAccessor falls back to the initial source.
    */
   public static final ExecutionLocalAccessor NULL_INSTANCE = new ExecutionLocalAccessor(
         Collections.<ExecutionLocal<?>, Object> emptyMap(), new ReentrantReadWriteLock());

   /**
    * Unmodifieably wrapped map from a execution holder
    */
   private final Map<ExecutionLocal<?>, Object> map;

   /**
    * The lock from the holder, used to read the map safely from another thread.
    */
   private final ReadWriteLock lock;

   /* Constructors */

   /**
    * Can be instantiated in two ways:
    * <ul>
    * <li>Normally by {@link ExecutionLocalHandle#createAccessor()}
    * <li>Using the {@link ExecutionLocalAccessor#NULL_INSTANCE}
    * </ul>
    *
    */
   /* package */ ExecutionLocalAccessor(Map<ExecutionLocal<?>, Object> map, ReadWriteLock lock) {
      super();
      this.map = map;
      this.lock = lock;
   }

   /*
    * Get
    */

   <T> T getValue(ExecutionLocal<T> executionLocal) {
      // The read lock pairs with the write lock in ExecutionLocalHandle.putValue, so a read from
      // another thread never overlaps a put.
      Lock readLock = lock.readLock();
      readLock.lock();
      try {
         @SuppressWarnings("unchecked")
         T val = (T) map.get(executionLocal);
         return val;
      } finally {
         readLock.unlock();
      }
   }

   /**
    * Also true when null was stored for the key.
    */
   boolean hasValue(ExecutionLocal<?> executionLocal) {
      Lock readLock = lock.readLock();
      readLock.lock();
      try {
         return map.containsKey(executionLocal);
      } finally {
         readLock.unlock();
      }

   }
}
