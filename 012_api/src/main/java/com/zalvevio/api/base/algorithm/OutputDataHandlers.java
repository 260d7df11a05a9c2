/*
 * Factory methods for handlers that gather what a channel posts and hand it out through
 * getCollected. Each collector counts down a one-shot latch in endPosting, and getCollected blocks
 * on that latch, except in the disposing collector, so a consumer thread can wait until the
 * producer finishes the round. The collectors differ in what they keep: the first object, a list,
 * a block-buffered IoList, a built SequenceList, or nothing at all, with each object released as
 * it arrives. cleanup drops whatever was collected.
 */
package com.zalvevio.api.base.algorithm;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectComponent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class OutputDataHandlers {

  /**
   * Holder for static factories; never instantiated.
   */
  private OutputDataHandlers() {
  }

  public static <T> CollectingOutputDataHandler<T, T> createSingletonCollector() {
    return new CollectingOutputDataHandler<T, T>() {
      private T t;
      private final CountDownLatch doneLatch = new CountDownLatch(1);

      @Override
      public void startPosting() {
      }

      @Override
      public void postOutputObject(T obj) {
        // Keeps the first non-null object and ignores later ones; posting a then b leaves a, while
        // posting null then b leaves b.
        if (t == null) {
          t = obj;
        }
      }

      @Override
      public void endPosting() {
        doneLatch.countDown();
      }

      @Override
      public void cleanup() {
        t = null;
      }

      @Override
      public T getCollected() throws InterruptedException {
        // Blocks until endPosting has run once; after that it returns at once because the latch
        // stays at zero.
        doneLatch.await();
        return t;
      }
    };
  }

  public static <T> CollectingOutputDataHandler<T, List<T>> createListCollector() {
    return new CollectingOutputDataHandler<T, List<T>>() {
      private List<T> list = new ArrayList<>();
      private CountDownLatch doneLatch = new CountDownLatch(1);

      @Override
      public void startPosting() {
      }

      @Override
      public void postOutputObject(T obj) {
        list.add(obj);
      }

      @Override
      public void endPosting() {
        doneLatch.countDown();
      }

      @Override
      public void cleanup() {
        // Empties and drops the list, so a later getCollected returns null.
        list.clear();
        list = null;
      }

      @Override
      public List<T> getCollected() throws InterruptedException {
        doneLatch.await();
        return list;
      }
    };
  }

  public static <T> CollectingOutputDataHandler<T, IoList<T>> createIoListCollector(Class<T> type, final int blockSize) {
    // ClcObjectComponent subtypes are refused with IllegalArgumentException before any buffer is
    // created.
    if (ClcObjectComponent.class.isAssignableFrom(type)) {
      throw new IllegalArgumentException("Cannot create stand-alone IoList for ClcObjectComponents");
    }
    return new CollectingOutputDataHandler<T, IoList<T>>() {
      // Additions go through a buffer over a DefaultIoList with the given block size; buffered
      // elements reach the list only on flush.
      private IoListBuffer<T> list = new IoListBuffer<>(new DefaultIoList<T>(blockSize));
      private final CountDownLatch doneLatch = new CountDownLatch(1);

      @Override
      public void startPosting() {
      }

      @Override
      public void postOutputObject(T obj) {
        list.add(obj);
      }

      @Override
      public void endPosting() {
        // Flushes so buffered elements are in the list before waiting threads are released.
        list.flush();
        doneLatch.countDown();
      }

      @Override
      public void cleanup() {
        if (list != null) {
          list.getList().clear();
          list = null;
        }
      }

      @Override
      public IoList<T> getCollected() throws InterruptedException {
        doneLatch.await();
        // Flushes again before returning the underlying list, so anything buffered after
        // endPosting is included.
        return list.flush().getList();
      }

    };

  }

  public static CollectingOutputDataHandler<BasicSequence, SequenceList> createSequenceCollector() {
    return new CollectingOutputDataHandler<BasicSequence, SequenceList>() {
      // The builder comes from the session's sequence list factory when the collector is created.
      private SequenceListBuilder builder
              = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
      private final CountDownLatch doneLatch = new CountDownLatch(1);

      @Override
      public void startPosting() {
      }

      @Override
      public void postOutputObject(BasicSequence seq) {
        builder.addSequence(seq);
      }

      @Override
      public void endPosting() {
        doneLatch.countDown();
      }

      @Override
      public void cleanup() {
        if (builder != null) {
          builder.cleanup();
          builder = null;
        }
      }

      @Override
      public SequenceList getCollected() throws InterruptedException {
        doneLatch.await();
        SequenceList result;
        // An empty round yields null instead of an empty SequenceList and cleans up the builder;
        // otherwise finish builds the list. Either way the builder field is then dropped.
        if (builder.getSequenceCount() == 0) {
          builder.cleanup();
          result = null;
        } else {
          result = builder.finish();
        }
        builder = null;
        return result;
      }
    };
  }

  public static <T, C> CollectingOutputDataHandler<T, C> createDisposingCollector() {
    return new CollectingOutputDataHandler<T, C>() {
      private final CountDownLatch doneLatch = new CountDownLatch(1);

      @Override
      public void startPosting() {
      }

      @Override
      public void postOutputObject(T o) {
        // Nothing is kept: a ClcObject has its usage count raised and then lowered, a Cleanupable
        // is cleaned up, and any other object is ignored.
        if (o instanceof ClcObject) {
          ((ClcObject) o).increaseUsage();
          ((ClcObject) o).decreaseUsage();
        } else if (o instanceof Cleanupable) {
          ((Cleanupable) o).cleanup();
        }
      }

      @Override
      public void endPosting() {
        doneLatch.countDown();
      }

      @Override
      public void cleanup() {
      }

      @Override
      public C getCollected() throws InterruptedException {
        // Always returns null without waiting on the latch, since nothing is collected.
        return null;
      }
    };
  }

}
