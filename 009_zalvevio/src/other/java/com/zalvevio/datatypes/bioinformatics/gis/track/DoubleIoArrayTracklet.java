/*
 * Stores one double per chromosome position in a lazily loaded IoArray and keeps min, max and
 * granularity statistics for those values in a separate stats reference. Values arrive in one of
 * three ways: initDoubles copies them from an iterator, the sequential builder appends them in
 * order, or the random-access builder writes blocks at any offset. Each of these writes through a
 * session on the checked-out array, checks the array back in, and then sets the stats. Readers
 * reach the values as a DoubleSource through asDoubleSource, getCursor or createTrackSession.
 * writeReplace and restoreState map the tracklet to and from one of two value classes, and the two
 * Resolvable constants supply the blank instances to fill.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.iterator.DoubleIterator;
import com.zalvevio.api.base.util.iterator.DoubleSourceIterator;
import com.zalvevio.api.base.util.sources.DoubleSource;
import com.zalvevio.api.base.util.sources.SourceTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursorTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.RandomAccessDoubleGraphTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SequentialDoubleGraphTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArray;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArrayFactory;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.DoubleIoArrayTrackletValue;
import com.zalvevio.data.bioinformatics.gis.track.DoubleIoArrayTrackletValue2;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Graph tracklet whose backing array is sized to the tracklet length by createDataObject, paired
 * with a stats reference that describes the stored values.
 */
public class DoubleIoArrayTracklet extends AbstractLazyTracklet<IoArray.Double, DoubleSource> implements GraphTracklet, Replaceable {
   private static final long serialVersionUID = 1;
   /**
    * Set to a lazy reference by the chromosome constructor and replaced by restoreState. The
    * builders and initDoubles set its data only after the value array is checked in, so the stats
    * describe the stored doubles.
    */
   private DoubleStatsDataReference statsDataReference;
   /**
    * Index 0 is returned by getClassKey. initDoubles throws index 2 when the iterator runs out
    * early and index 1 when it has values left over.
    */
   private static final String[] STRINGS = decodeStrings(120, 5, 74, 2, 50, "", "", "");

   /**
    * Pairs this class with DoubleIoArrayTrackletValue, the form writeReplace emits for eager
    * stats; getReplaceable gives a blank tracklet that restoreState then fills.
    */
   public static final Resolvable resolvable = new Resolvable() {
      @Override
      public Replaceable getReplaceable() {
         return new DoubleIoArrayTracklet();
      }

      @Override
      public Class<?> getValueObjectClass() {
         return DoubleIoArrayTrackletValue.class;
      }
   };

   /**
    * Counterpart for DoubleIoArrayTrackletValue2, the form writeReplace emits when the stats
    * reference is lazy.
    */
   public static final Resolvable resolvable2 = new Resolvable() {
      @Override
      public Replaceable getReplaceable() {
         return new DoubleIoArrayTracklet();
      }

      @Override
      public Class<?> getValueObjectClass() {
         return DoubleIoArrayTrackletValue2.class;
      }
   };

   // Each character is XOR-ed with the key value at its position modulo five.
   private static String[] decodeStrings(int key0, int key1, int key2, int key3, int key4, String... encoded) {
      String[] decoded = new String[encoded.length];
      for(int i = 0; i < encoded.length; ++i) {
         char[] chars = encoded[i].toCharArray();
         for(int j = 0; j < chars.length; ++j) {
            int mask;
            switch(j % 5) {
               case 0:
                  mask = key0;
                  break;
               case 1:
                  mask = key1;
                  break;
               case 2:
                  mask = key2;
                  break;
               case 3:
                  mask = key3;
                  break;
               default:
                  mask = key4;
                  break;
            }
            chars[j] = (char)(chars[j] ^ mask);
         }
         decoded[i] = new String(chars).intern();
      }
      return decoded;
   }

   /**
    * Used by both builders and by createObjectInner; the tracklet starts with a lazy stats
    * reference bound to itself.
    */
   DoubleIoArrayTracklet(Chromosome chromosome) {
      super(chromosome);
      this.statsDataReference = DoubleStatsDataReference.createLazy(this);
   }

   @Override
   public List<LazyReference<?>> getLazyChildren() {
      // A lazy stats reference is reported as an extra child after the superclass children; an
      // eager one is not listed.
      if(AbstractStatsData.enabled || this.statsDataReference.isEager()) {
         return super.getLazyChildren();
      } else {
         // The superclass list is copied before the stats reference is added, so that list is left
         // unchanged; the result is read-only.
         ArrayList list = new ArrayList(super.getLazyChildren());
         list.add(this.statsDataReference);
         return Collections.unmodifiableList(list);
      }
   }

   @Override
   public GraphTrack getTrack() {
      return (GraphTrack)this.getContainerObject();
   }

   /**
    * Checks out the data and opens a new session on every call, so each returned source reads
    * through its own session.
    */
   public DoubleSource asDoubleSource() {
      return SourceTools.asDoubleSource(this.checkOutData().createSession());
   }

   @Override
   protected DoubleIoArrayTracklet createObjectInner(Activity activity) throws InterruptedException {
      DoubleIoArrayTracklet tracklet = new DoubleIoArrayTracklet(this.getChromosome());
      super.copyFields(tracklet);
      tracklet.initDoubles(new DoubleSourceIterator(SourceTools.asDoubleSource(this.checkOutData().createSession())), this.statsDataReference.getData().getGranularity(), activity);
      return tracklet;
   }

   /**
    * The iterator must yield exactly getLength() values. Too few throws inside the loop and too
    * many throws after it, both before the session is closed or the stats are set. Each value is
    * written to the session and fed to the accumulator in the same step.
    */
   void initDoubles(DoubleIterator iterator, Granularity granularity, Activity activity) throws InterruptedException {
      boolean enabled = AbstractStatsData.enabled;
      int length = this.getLength();
      IoArray.Double data = this.checkOutData();
      IoArray.Session.Double session = data.createSession();
      DoubleStatsAccumulator accumulator = new DoubleStatsAccumulator(length, granularity);
      int i = 0;

      while(i < length) {
         if(!enabled && !iterator.hasNext()) {
            throw new IllegalArgumentException(STRINGS[2]);
         }

         double value = iterator.next();
         session.set(i, value);
         accumulator.add(value);
         if(enabled) {
            break;
         }

         // report progress every 1024 values
         if((i & 1023) == 0) {
            // The mask test is true at i = 0, 1024, 2048 and so on, so a stop request is checked
            // before the first block as well. For example, i = 3072 with length 4096 reports
            // progress 0.75.
            activity.checkStop();
            activity.setProgress((double)i / (double)length);
         }

         ++i;
      }

      if(iterator.hasNext()) {
         throw new IllegalArgumentException(STRINGS[1]);
      }

      // The session is closed before the array is checked in, and the stats are set last, once the
      // data is in place.
      session.close();
      this.checkInData(data);
      this.statsDataReference.setData(accumulator.getStats());
   }

   /**
    * Returns a builder that appends values in order from position 0. Stats are accumulated as
    * values arrive, so finish needs no second pass. finish requires exactly chromosome.getLength()
    * values.
    */
   static SequentialDoubleGraphTrackletBuilder createSequentialBuilder(final Chromosome chromosome, final Granularity granularity) {
      return new SequentialDoubleGraphTrackletBuilder() {
         final DoubleIoArrayTracklet tracklet = new DoubleIoArrayTracklet(chromosome);
         final IoArray.Session.Double session;
         final DoubleStatsAccumulator statsAccumulator;
         // Index of the next write and count of values added so far; it never exceeds the
         // chromosome length on the checked paths.
         int position;
         private final String[] messages = decodeStrings(55, 6, 112, 6, 59, "", "", "", "");

         {
            this.session = this.tracklet.checkOutData().createSession();
            this.statsAccumulator = new DoubleStatsAccumulator(chromosome.getLength(), granularity);
            this.position = 0;
         }

         public void add(double value) {
            if(!AbstractStatsData.enabled) {
               // Adding past the end throws before the session is touched.
               if(this.position == chromosome.getLength()) {
                  throw new IllegalStateException();
               }

               this.session.set(this.position++, value);
            }

            this.statsAccumulator.add(value);
         }

         public void add(double value, int count) {
            boolean enabled = AbstractStatsData.enabled;
            // A run fits only if position + count does not exceed the length. For example, length
            // 100 and position 95 accept count 5 but throw on count 6.
            if(enabled || chromosome.getLength() >= this.position + count) {
               int start;
               if(enabled) {
                  start = chromosome.getLength();
               } else {
                  // Zero runs advance position without writing to the session. The accumulator
                  // still receives count zeros, so the stats count every position.
                  if(value == 0.0D) {
                     this.position += count;
                     for(int i = 0; i < count; ++i) {
                        this.statsAccumulator.add(0.0D);
                     }

                     return;
                  }

                  start = 0;
               }

               for(int i = start; i < count; ++i) {
                  this.session.set(this.position++, value);
                  this.statsAccumulator.add(value);
                  if(enabled) {
                     break;
                  }
               }

            } else {
               throw new IllegalStateException();
            }
         }

         public void add(double[] values, int offset, int count) {
            boolean enabled = AbstractStatsData.enabled;
            if(enabled || chromosome.getLength() >= this.position + count) {
               int start;
               if(enabled) {
                  start = chromosome.getLength();
               } else {
                  // The whole block is copied in one arrayCopy before the loop feeds each value to
                  // the accumulator; position advances after both.
                  this.session.arrayCopy(values, offset, this.position, count);
                  start = 0;
               }

               for(int i = start; i < count; ++i) {
                  this.statsAccumulator.add(values[offset + i]);
                  if(enabled) {
                     return;
                  }
               }

               this.position += count;
            } else {
               // The message reports the current position, the chromosome length and the rejected
               // count.
               throw new IllegalStateException(this.messages[3] + this.position + this.messages[0] + chromosome.getLength() + this.messages[2] + count + this.messages[1]);
            }
         }

         // position must equal the chromosome length, meaning every index was added. The session
         // is then closed, the array checked in and the stats set, in that order.
         public GraphTracklet finish() {
            if(!AbstractStatsData.enabled) {
               if(this.position != chromosome.getLength()) {
                  throw new IllegalStateException();
               }

               this.session.close();
               this.tracklet.checkInData(this.session.getIoArray());
               this.tracklet.statsDataReference.setData(this.statsAccumulator.getStats());
            }

            return this.tracklet;
         }

         public void cleanup() {
            // Discards the builder's array. The paired increaseUsage and decreaseUsage leave the
            // tracklet's usage count where it was.
            this.session.getIoArray().cleanup();
            this.tracklet.increaseUsage();
            this.tracklet.decreaseUsage();
         }
      };
   }

   /**
    * Returns a builder that takes blocks at any offset in any order. It has no coverage check, and
    * finish computes the stats in one pass over the session.
    */
   static RandomAccessDoubleGraphTrackletBuilder createRandomAccessBuilder(final Chromosome chromosome, final Granularity granularity) {
      return new RandomAccessDoubleGraphTrackletBuilder() {
         final DoubleIoArrayTracklet tracklet = new DoubleIoArrayTracklet(chromosome);
         final IoArray.Session.Double session;
         private final String[] messages = decodeStrings(102, 94, 2, 108, 7, "", "", "", "", "", "", "", "");

         {
            this.session = this.tracklet.checkOutData().createSession();
         }

         public void add(int offset, double[] values) {
            boolean enabled = AbstractStatsData.enabled;
            // The offset must be non-negative and offset + values.length below the chromosome
            // length. On failure the message shows the requested range and the valid index range 0
            // to length - 1.
            if(enabled || offset >= 0) {
               int end = enabled ? offset : offset + values.length;
               if(end < chromosome.getLength()) {
                  this.session.arrayCopy(values, 0, offset, values.length);
                  return;
               }
            }

            throw new IllegalArgumentException(this.messages[0] + offset + this.messages[2] + (offset + values.length) + this.messages[1] + chromosome.getName() + this.messages[3] + (chromosome.getLength() - 1) + "");
         }

         // Writes a block starting at offset and wraps past the chromosome end back to index 0. It
         // requires 0 <= offset < length and no more values than the chromosome length.
         public void addCircular(int offset, double[] values) {
            boolean enabled = AbstractStatsData.enabled;
            if(enabled || offset >= 0 && offset < chromosome.getLength()) {
               if(enabled || values.length <= chromosome.getLength()) {
                  int end = enabled ? offset : offset + values.length;
                  if(end < chromosome.getLength()) {
                     this.session.arrayCopy(values, 0, offset, values.length);
                     if(!enabled) {
                        return;
                     }
                  }

                  // wrap around the end of the chromosome
                  this.session.arrayCopy(values, 0, offset, chromosome.getLength() - offset);
                  // The remainder goes to index 0. For example, length 100, offset 95 and 8 values
                  // put values[0..4] at 95..99 and values[5..7] at 0..2 (8 - 5 = 3).
                  this.session.arrayCopy(values, chromosome.getLength() - offset, 0, values.length - (chromosome.getLength() - offset));
               } else {
                  // The block is longer than the chromosome, so it cannot fit even with wrapping.
                  throw new IllegalArgumentException(this.messages[4] + values.length + this.messages[7] + chromosome.getLength() + "");
               }
            } else {
               throw new IllegalArgumentException(this.messages[6] + offset + this.messages[5] + chromosome.getName() + this.messages[3] + (chromosome.getLength() - 1) + "");
            }
         }

         // Feeds every value the session iterator yields, chunk by chunk, to a new accumulator,
         // then checks the array in and sets the stats.
         public GraphTracklet finish() {
            boolean enabled = AbstractStatsData.enabled;
            DoubleStatsAccumulator accumulator = new DoubleStatsAccumulator(chromosome.getLength(), granularity);
            Iterator iterator = this.session.iterator();

            while(iterator.hasNext()) {
               double[] values = (double[])iterator.next();
               if(enabled) {
                  break;
               }

               for(int i = 0; i < values.length; ++i) {
                  accumulator.add(values[i]);
                  if(enabled) {
                     break;
                  }

                  if(enabled) {
                     break;
                  }
               }

               if(!enabled) {
                  continue;
               }
               break;
            }

            this.tracklet.checkInData(this.session.getIoArray());
            this.tracklet.statsDataReference.setData(accumulator.getStats());
            return this.tracklet;
         }

         public void cleanup() {
            this.session.getIoArray().cleanup();
            this.tracklet.increaseUsage();
            this.tracklet.decreaseUsage();
         }
      };
   }

   /**
    * Wraps the raw values in a full-resolution session whose value range is the stats min and max.
    * With granularity ONE that session is returned as is. A request finer than the stored stats
    * granularity gets a SimpleStatsTrackSession built without the stats. An equal or coarser
    * request gets one that reuses the precomputed stats.
    */
   public TrackSession<?> createTrackSession(Executor executor, Granularity granularity) {
      DoubleStatsData data = this.statsDataReference.getData();
      DoubleSourceTrackSession session = new DoubleSourceTrackSession(executor, SourceTools.asDoubleSource(this.checkOutData().createSession()), new DoubleDouble(data.getMin(), data.getMax()), this);
      Granularity threshold = Granularity.ONE;
      if(!AbstractStatsData.enabled) {
         if(granularity == threshold) {
            return session;
         }

         threshold = data.getGranularity();
      }

      if(granularity.compareTo(threshold) < 0) {
         return new SimpleStatsTrackSession(executor, session, granularity);
      } else {
         return new SimpleStatsTrackSession(executor, session, data, granularity);
      }
   }

   /**
    * The class key comes from the decoded STRINGS table.
    */
   public String getClassKey() {
      return STRINGS[0];
   }

   @Override
   protected IoArray.Double createDataObject() {
      // One double per position of the tracklet.
      return IoArrayFactory.createDoubleArray(this.getLength());
   }

   /**
    * Reached through the two Resolvable factories; restoreState later sets the fields, including
    * statsDataReference.
    */
   private DoubleIoArrayTracklet() {
   }

   /**
    * Eager stats are embedded in DoubleIoArrayTrackletValue. A lazy reference is written to
    * DoubleIoArrayTrackletValue2 as its unique id and id, so the stats object itself is not
    * written.
    */
   public Object writeReplace() throws ObjectStreamException {
      if(this.statsDataReference.isEager()) {
         DoubleIoArrayTrackletValue value = new DoubleIoArrayTrackletValue();
         super.writeReplaceAbstractLazyTracklet(value);
         value.statsData = this.statsDataReference.getData();
         return value;
      } else {
         DoubleIoArrayTrackletValue2 value = new DoubleIoArrayTrackletValue2();
         super.writeReplaceAbstractLazyTracklet(value);
         value.statsDataUniqueId = this.statsDataReference.getUniqueId();
         value.statsDataId = this.statsDataReference.getId();
         return value;
      }
   }

   /**
    * The value class decides the reference kind: DoubleIoArrayTrackletValue2 rebuilds a lazy
    * reference from the ids, and any other state is cast to DoubleIoArrayTrackletValue and rebuilt
    * as eager. The stats reference is set before the superclass state is restored.
    */
   public void restoreState(Object state) throws ObjectStreamException {
      boolean enabled = AbstractStatsData.enabled;
      if(!enabled && state instanceof DoubleIoArrayTrackletValue2) {
         DoubleIoArrayTrackletValue2 value = (DoubleIoArrayTrackletValue2)state;
         this.statsDataReference = DoubleStatsDataReference.deserializeLazy(this, value.statsDataUniqueId, value.statsDataId);
         super.restoreStateAbstractLazyTracklet(value);
      } else {
         DoubleIoArrayTrackletValue value = (DoubleIoArrayTrackletValue)state;
         this.statsDataReference = DoubleStatsDataReference.deserializeEager(this, (DoubleStatsData)value.statsData);
         super.restoreStateAbstractLazyTracklet(value);
      }

   }

   @Override
   public TrackCursor<DoubleSource> getCursor() {
      return TrackCursorTools.singleton(new TrackItem<DoubleSource>() {
         @Override
         public DoubleSource get() {
            return DoubleIoArrayTracklet.this.asDoubleSource();
         }

         @Override
         public int getStart() {
            return 0;
         }

         @Override
         public int getEnd() {
            return DoubleIoArrayTracklet.this.getLength();
         }

         public Tracklet<DoubleSource> getTracklet() {
            return DoubleIoArrayTracklet.this;
         }
      });
   }
}
