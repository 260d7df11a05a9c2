package com.zalvevio.api.base.algorithm;

import com.zalvevio.api.base.math.misc.SingleReference;
import com.zalvevio.api.base.math.misc.Source;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class Channels {

  private Channels() {}

  public static <T> void pipeSingleton(final OutputChannel<? extends T> output,
      InputChannel<? super T> input) {
    final CollectingOutputDataHandler<T, T> handler =
        OutputDataHandlers.createSingletonCollector();
    output.addHandler(handler);
    InputChannels.putSingleton(input, new Source<T>() {

      @Override
      public T get() {
        try {
          return handler.getCollected();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          throw new ChannelException(e);
        }
      }
    });
  }


  public static <T> void pipeList(final OutputChannel<? extends T> output,
      InputChannel<? super T> input) {
    final CollectingOutputDataHandler<T, List<T>> handler =
        OutputDataHandlers.createListCollector();
    output.addHandler(handler);
    InputChannels.putCollection(input, new Source<List<T>>() {
      @Override
      public List<T> get() {
        try {
          return handler.getCollected();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          throw new ChannelException(e);
        }
      }
    });
  }


  /**
   * Connects a source of data to a sink of data through a bounded buffer. The
   * source may thus produce data up to at most the buffer capacity earlier than
   * the data is consumed; posting blocks while the buffer is full. The end of
   * the data is marked by a private terminator object put into the buffer when
   * posting ends.
   * 
   * @param <T> the contents of the channels
   * @param output output channel containing the data to pipe
   * @param input input channel which the data in output will come into
   * @param bufferCapacity maximum buffer capacity
   */
  public static <T> void pipeBuffered(final OutputChannel<? extends T> output,
      InputChannel<? super T> input, final int bufferCapacity) {
    // A fresh private object marks the end. It is compared by identity, so no posted item can be
    // taken for it.
    @SuppressWarnings("unchecked")
    final T terminator = (T) new Object();
    // bufferCapacity must be at least 1. The queue rejects null, so null objects cannot be posted
    // through this pipe.
    final BlockingQueue<T> queue = new ArrayBlockingQueue<T>(bufferCapacity);
    output.addHandler(new OutputDataHandler<T>() {

      @Override
      public void startPosting() {}

      @Override
      public void postOutputObject(T object) {
        try {
          // Blocks while the buffer is full.
          queue.put(object);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          throw new ChannelException(e);
        }
      }

      @Override
      public void endPosting() {
        try {
          // The terminator also needs a free slot, so endPosting can block too.
          queue.put(terminator);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          throw new ChannelException(e);
        }
      }
    });

    input.setProvider(new InputDataProvider<T>() {
      // One-element lookahead; null means nothing has been taken from the queue yet.
      SingleReference<T> next;


      @Override
      public boolean hasNext() {
        if (next == null) {
          next = new SingleReference<T>(findNext());
        }
        // May block until the producer posts an item or ends.
        return next.r != terminator;
      }

      private T findNext() {
        try {
          return queue.take();
        } catch (InterruptedException e) {
          throw new ChannelException(e);
        }
      }

      @Override
      public T next() {
        if (next == null) {
          next = new SingleReference<T>(findNext());
        }
        if (next.r == terminator) {
          // Once the end is reached it stays reached, and further calls keep throwing.
          throw new NoSuchElementException();
        }
        T t = next.r;
        // Takes the following item at once, so next blocks until another item or the end arrives.
        next.r = findNext();
        return t;
      }

      @Override
      public void done() {}

    });
  }
}
