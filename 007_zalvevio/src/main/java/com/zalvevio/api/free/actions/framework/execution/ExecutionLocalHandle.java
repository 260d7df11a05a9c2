package com.zalvevio.api.free.actions.framework.execution;

import com.zalvevio.api.base.session.ApplicationContext;

import java.awt.EventQueue;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Holds the values that are valid throughout an execution. An execution 
 * is equivalent to a transaction or a job.
 */
public class ExecutionLocalHandle {
   /**
    * Internal structure for the values.
    */
   private Map<ExecutionLocal<?>, Object> map;

   /**
    * Lock in addition to checkThread, used for ensuring other threads can do concurrent-safe get use {@link #createAccessor()}. 
    */
   private ReadWriteLock lock;

   /**
    * Used to allow nested/multiple begins.
    */
   private int beginCount = 0;
   
   /**
    * Ensure that ExecutionLocalException do not get thrown, but just tries to best handle the situation. 
    * 
    * To be used only for refactoring purposes - will cause silient failures instead of  exceptions that aid debugging :-)
    */
   private static boolean lenient = false; 

   /* Difference only for this module */

   <T> T getValue(ExecutionLocal<T> executionLocal) {
      // No lock taken: under this class's contract the only writer, putValue, runs on this same
      // thread.
      preAccessMap();
      @SuppressWarnings("unchecked")
      T val = (T) map.get(executionLocal);
      return val;
   }

   boolean hasValue(ExecutionLocal<?> executionLocal) {
      preAccessMap();
      return map.containsKey(executionLocal);
   }

   <T> void putValue(ExecutionLocal<T> executionLocal, T value) {
      // The write lock keeps accessors on other threads from reading the HashMap in the middle of
      // an update.
      preAccessMap();
      Lock writeLock = lock.writeLock();
      writeLock.lock();
      try {
         map.put(executionLocal, value);
      } finally {
         lock.writeLock().unlock();
      }
   }

   private void preAccessMap() {
      checkThread();
      // Outside an execution map and lock are null, so access must either fail or open an
      // execution first.
      if (0 == beginCount) {
         if (lenient) {
            // Implicit begin(): Correct but errorprone...
            begin();
            return;
         } else {
            throw new ExecutionLocalException("Not in a current execution");
         }
      }
   }

   /* Other */

   public void begin() {
      checkThread();
      // Only the outermost begin creates a fresh map and lock. For example begin, begin, end
      // leaves the count at 1 with values intact.
      if (0 == beginCount) {
         map = new HashMap<ExecutionLocal<?>, Object>();
         lock = new ReentrantReadWriteLock();
      }

      beginCount++;
   }

   public void end() {
      checkThread();
      if (0 == beginCount){
         throw new ExecutionLocalException("Unbalanced begin-end - count is already zero"); 
      }
      beginCount--;

      // Dropping the references lets the next execution start empty. Accessors made earlier keep
      // the old map and lock and still see the finished execution's values.
      if (0 == beginCount) {
         map = null;
         lock = null;
      }
   }

   private void checkThread() {
      if (lenient)
         return;

      // The thread check runs only in debug mode. Otherwise wrong-thread access is not detected.
      if (!ApplicationContext.DEBUGMODE)
         return;

      if (!EventQueue.isDispatchThread()) {
         throw new ExecutionLocalException(
               "Access to execution-local must be on EDT unless using a separate accessor");
      }
   }

   /**
    * Create an accessor for this execution. The returned {@code ExecutionLocalAccessor} is based on a
    * {@link Collections#unmodifiableMap(Map)} of the knowledge that the actually writing will only happen from current thread.
    * Be aware however that the contents of the map itself can still change and should thus be synch'ed externally: This is
    * enforced by the thread-checks in the methods.
    * 
    * The accessor created this way can be used freely among threads.
    */
   public ExecutionLocalAccessor createAccessor() {
      checkThread();
      preAccessMap();
      // An unmodifiable view reads through to the live map, so later puts in this execution are
      // visible to the accessor; it is not a copy.
      Map<ExecutionLocal<?>, Object> snapshotMap = Collections.unmodifiableMap(map);
      return new ExecutionLocalAccessor(snapshotMap, lock);
   }
   
   /**
    * Turn on lenient mode meaning ExceptionLocalException will not be thrown. 
    */
   public static void setupLenient(){
      // Static, so it affects every handle in the JVM.
      lenient = true;
   }

   /**
    * Turn off lenient mode, meaning ExceptionLocalException may now be thrown when error situation occur. 
    */
   public static void teardownLenient(){
      lenient = false;
   }

}
