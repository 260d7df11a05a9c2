package com.zalvevio.api.free.actions.framework.execution;

import java.awt.EventQueue;

/**
 * Similar to {@link ThreadLocal} except that the value is associated with a "thread-like" context called an execution.
 * In general, behavior is undefined if accessed on different threads. There is one exception to this rule:
 * <ul>
 * <li> If the a separate {@link ExecutionLocalAccessor} is created, any thread can use it to get the value (see
 *         {@link #getUsingAccessor(ExecutionLocalAccessor)}). (It is probably a good idea to call
 *         {@link #getOrFailUsingAccessor(ExecutionLocalAccessor)} if the value is expected to be initialized)
 *         
 * </ul>
 * In particular {@link #put(Object)} is only allowed on the EDT.
 * 
 *  If the thread-safe property is not enough (e.g. because the accessor pattern is too cumbersome), use the DEBUGMODE flag to
 *  fail if multi-thread access is attempted.
 *  
 *  Typical usage:
 *  <ul>
 *  <li>Create an {@code ExecutionLocalHandle} with one or more {@code ExecutionLocal} instance associated with it. Normally these can
 *      be final fields in the containing class. 
 *  <li>Ensure {@link ExecutionLocalHandle#begin()} and {@link ExecutionLocalHandle#end()} is called at appropriate interval to create/reset
 *      the execution. 
 *    
 */
public class ExecutionLocal<T> {
   /**
    * Supplies a lazy default. get() stores the result in the current execution, but
    * getUsingAccessor() does not, so there getInitial() runs again on every read with no stored
    * value.
    */
   public static interface InitialSource<T> {
      /**
       * 
       * If the value is not set and {@link ExecutionLocal#get()} is called, this method is used to create an (initial) value.
       * It will be associated with the current execution so future {@link ExecutionLocal#get()} calls will see the same non-null
       * value.
       */
      T getInitial();

   }

   private final ExecutionLocalHandle executionLocalHandle;

   private final InitialSource<T> initialSource;

   /* Constructors */

   public ExecutionLocal(ExecutionLocalHandle holder) {
      // With no initial source, get() returns null until put() is called.
      this(holder, null);
   }

   public ExecutionLocal(ExecutionLocalHandle executionLocalHandle, InitialSource<T> initialSource){
      super();

      // Checked here so a missing handle fails at construction and not on first access.
      if (null == executionLocalHandle)
         throw new IllegalArgumentException("The execution holder cannot be null");

      this.executionLocalHandle = executionLocalHandle;
      this.initialSource = initialSource;
   }

   /*
    * Get
    */

   /**
    * Gets the value associated with this {@code ExecutionLocal} from the current execution.
    * 
    * Must be called on the EDT; other threads can use {@link #getUsingAccessor(ExecutionLocalAccessor)} with an
    * accessor from {@link ExecutionLocalHandle#createAccessor()}.
    * 
    * @throws ExecutionLocalException
    *            If not within an execution, or if called from the wrong thread
    */
   public T get() throws ExecutionLocalException {
      // Uses hasValue rather than a null test, so an explicitly stored null is returned as null
      // and getInitial() is not called.
      if (null != initialSource && !this.executionLocalHandle.hasValue(this)) {
         T initialValue = initialSource.getInitial();
         executionLocalHandle.putValue(this, initialValue);
         return initialValue;
      }

      // if no initialize or there is a value, use .getValue
      T value = executionLocalHandle.getValue(this);
      return value;
   }

   /**
    * With an initial source this throws only if getInitial() returned null or null was put.
    */
   public T getOrFail() throws ExecutionLocalException {
      T value = get();
      if (null == value)
         throw new ExecutionLocalException("No value has been set");
      return value;
   }

   /*
    * Set
    */

   /**
    * Associate the value with this {@code ExecutionLocal} in the current execution.
    * 
    * Can only be called on the EDT. Other threads can <b>get</b>
    * the
    * put value later through a call to {@link ExecutionLocalHandle#createAccessor()}.
    * 
    * 
    * @throws ExecutionLocalException
    *            If not within an execution, or if called from the wrong thread
    */
   public void put(T value) throws ExecutionLocalException {
      executionLocalHandle.putValue(this, value);
   }

   /*
    * Difference (get only)
    */

   /**
    * Similar to {@link #get()} but with an explicitly provided accessor.
    */
   public T getUsingAccessor(ExecutionLocalAccessor accessor) {
      // The accessor reads the map of the execution it was created in. Values from getInitial()
      // are never stored here.
      if (null != initialSource && !accessor.hasValue(this)) {
         // Maintain the behavior from normal get, to return a value created by the provided initialSource.
         // However, the value is not stored, so a new value is created on each call.
         return initialSource.getInitial();
      }

      // if no initialize or there is a value, use .getValue
      T value = accessor.getValue(this);
      return value;
   }

   public T getOrFailUsingAccessor(ExecutionLocalAccessor accessor) throws ExecutionLocalException {
      T value = getUsingAccessor(accessor);
      if (null == value)
         throw new ExecutionLocalException("No value has been set");
      return value;
   }

   /**
    * Identity semantics: each instance is its own key in the handle's map, so two ExecutionLocals
    * never share a value.
    */
   @Override
   public int hashCode() {
      return super.hashCode();
   }

   @Override
   public boolean equals(Object obj) {
      return super.equals(obj);
   }

   @Override
   public String toString() {
      // The value is only read on the EDT, where access is allowed.
      if (!EventQueue.isDispatchThread())
         return "-not on UI thread-";

      // On the EDT this may call getInitial() and store the result, or throw outside an execution,
      // so printing can change state.
      T t = get();
      if (t == null)
         return "-not set-";
      return t.toString();
   }
}
