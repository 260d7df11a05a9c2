/*
 * Builds output channels that fan posted objects out to registered data handlers, and offers
 * helpers that run a full start, post and end sequence on a channel. Every channel made here is a
 * DirectOutputChannel, or a subclass that only adds a marker interface, so all of them share one
 * state machine. Handlers are added while the channel is idle, startPosting opens a round, objects
 * are posted, and endPosting closes the round so a new one can start. The postNothing,
 * postSingleton and postAll helpers wrap their posts in exactly one start and end pair, so
 * handlers see both calls even when nothing is posted.
 */
package com.zalvevio.api.base.algorithm;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class OutputChannels {

  public static <T> OutputChannel<T> createDefaultChannel(String identifier, String name, Class<T> outputType, String classKey, Multiplicity hasMany) {
    return new DirectOutputChannel<T>(identifier, name, outputType, classKey, hasMany);
  }

  /**
   * Same as the five-argument factory, with the multiplicity fixed to Multiplicity.ONE.
   */
  public static <T> OutputChannel<T> createDefaultChannel(String identifier, String name, Class<T> outputType, String classKey) {
    return new DirectOutputChannel<T>(identifier, name, outputType, classKey, Multiplicity.ONE);
  }

  public static <T> RepostOutputChannel<T> createDefaultRepostChannel(String key, String shortDescription, Class<T> elementType, String classKey, Multiplicity hasMultiple) {
    return new RepostOutputChannelImpl<T>(key, shortDescription, elementType, classKey, hasMultiple);
  }

  public static <T> NonWorkflowOutputChannel<T> createNonWorkflowOutputChannel(
          String key, String shortDescription, Class<T> elementType, String classKey, Multiplicity hasMultiple)
  {
    return new NonWorkflowOutputChannelImpl<T>(key, shortDescription, elementType, classKey, hasMultiple);
  }

  /**
   * Opens and closes a round with no objects, so each handler's endPosting still runs; a collector
   * waiting on its result is released with nothing posted.
   */
  public static <T> void postNothing(OutputChannel<T> channel) {
    channel.startPosting();
    channel.endPosting();
  }

  public static <T> void postSingleton(OutputChannel<T> channel, T outputObject) {
    channel.startPosting();
    channel.postOutputObject(outputObject);
    channel.endPosting();
  }

  /**
   * Elements reach handlers as separate postOutputObject calls through the iterator overload, not
   * as one batch, so no OutputInfo is passed on.
   */
  public static <T> void postAll(OutputChannel<T> channel, Collection<? extends T> outputObjects) {
    Iterator<? extends T> iterator = outputObjects.iterator();
    postAll(channel, iterator);
  }

  /**
   * Hands the whole collection over in one call so each handler can use the OutputInfo; a handler
   * that keeps the interface default posts the elements singly and ignores it.
   */
  public static <T> void postAll(OutputChannel<T> channel, Collection<? extends T> outputObjects, OutputInfo outputInfo) {
    channel.startPosting();
    channel.postOutputObjects(outputObjects, outputInfo);
    channel.endPosting();
  }

  /**
   * Consumes the iterator to its end inside a single round.
   */
  public static <T> void postAll(OutputChannel<T> channel, Iterator<? extends T> iterator) {
    channel.startPosting();
    while (iterator.hasNext()) {
      T outputObject = iterator.next();
      channel.postOutputObject(outputObject);
    }
    channel.endPosting();
  }

  private static class DirectOutputChannel<T> extends AbstractChannel<T> implements OutputChannel<T> {

    protected DirectOutputChannel(String key, String description, Class<T> elementType, String classKey, Multiplicity mtc) {
      super(key, description, elementType, classKey, mtc);
    }

    /**
     * Copy-on-write list, so each loop below walks a snapshot of the handlers taken when the loop
     * starts.
     */
    private final List<OutputDataHandler<? super T>> handlers = new CopyOnWriteArrayList<OutputDataHandler<? super T>>();
    /**
     * Set by startPosting when exactly one handler is registered, so posts call it directly and
     * skip the loop.
     */
    private OutputDataHandler<? super T> singleHandler;
    /**
     * True between startPosting and endPosting; checkState compares each call against it.
     */
    private boolean postingStarted = false;

    @Override
    public boolean hasHandlers() {
      return !handlers.isEmpty();
    }

    @Override
    public void addHandler(OutputDataHandler<? super T> outputHandler) {
      // Handlers can only be added while no round is open; adding after startPosting throws.
      checkState(false);
      handlers.add(outputHandler);
    }

    @Override
    public void startPosting() {
      checkState(false);
      for (OutputDataHandler<? super T> outputHandler : handlers) {
        outputHandler.startPosting();
      }
      if (handlers.size() == 1) {
        singleHandler = handlers.get(0);
      }
      postingStarted = true;
    }

    @Override
    public void postOutputObject(T outputObject) {
      checkState(true);
      // With one handler the direct call is used; otherwise every handler receives the object in
      // registration order, and with zero handlers the object goes nowhere.
      if (singleHandler != null) {
        singleHandler.postOutputObject(outputObject);
      } else {
        for (OutputDataHandler<? super T> outputHandler : handlers) {
          outputHandler.postOutputObject(outputObject);
        }
      }
    }

    @Override
    public void postOutputObjects(Collection<? extends T> outputObjects, OutputInfo info) {
      checkState(true);
      if (singleHandler != null) {
        singleHandler.postOutputObjects(outputObjects, info);
      } else {
        for (OutputDataHandler<? super T> outputHandler : handlers) {
          outputHandler.postOutputObjects(outputObjects, info);
        }
      }
    }

    @Override
    public void endPosting() {
      checkState(true);
      for (OutputDataHandler<? super T> outputHandler : handlers) {
        outputHandler.endPosting();
      }
      // Clearing the flag lets the channel start another round and accept new handlers.
      postingStarted = false;
    }

    /**
     * Throws IllegalStateException on an out-of-order call; for example, a second endPosting in a
     * row fails because postingStarted is already false.
     */
    private void checkState(boolean expectedPostingStarted) {
      if (postingStarted != expectedPostingStarted) {
        throw new IllegalStateException(
                "Invalid order of calls to startPosting, postOutputObject, and endPosting");
      }
    }

    @Override
    public String toString() {
      return "DirectOutputChannel[" + super.toString() + "]";
    }
  }

  /**
   * Keeps the direct channel behaviour unchanged and only adds the RepostOutputChannel type.
   */
  private static final class RepostOutputChannelImpl<T> extends DirectOutputChannel<T> implements RepostOutputChannel<T> {

    protected RepostOutputChannelImpl(String key, String description, Class<T> elementType, String classKey, Multiplicity mtc) {
      super(key, description, elementType, classKey, mtc);
    }

  }

  private static class NonWorkflowOutputChannelImpl<T> extends DirectOutputChannel<T> implements NonWorkflowOutputChannel<T> {

    protected NonWorkflowOutputChannelImpl(String key, String description, Class<T> elementType, String classKey, Multiplicity mtc) {
      super(key, description, elementType, classKey, mtc);
    }

  }

}
