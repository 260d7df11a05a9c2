/*
 * Holds one chromosome's worth of double values in a lazily loaded IoArray, with bucketed min,
 * average and max statistics kept in a separate lazy or eager reference. Values are written once,
 * either by initDoubles from an iterator or by the sequential builder. Either path fills the array
 * and a DoubleStatsBuilder in the same pass, then checks the array in and stores the built stats.
 * Readers get the data through asDoubleSource, a single-item cursor, or a TrackSession that uses
 * the stored min, max and buckets. Serialization picks one of two value classes depending on
 * whether the stats are held inline or by reference.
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
import java.util.List;
import java.util.concurrent.Executor;

public class DoubleIoArrayTracklet extends AbstractLazyTracklet<IoArray.Double, DoubleSource>
    implements GraphTracklet, Replaceable
{

	private static final long serialVersionUID = 1L;
	
    /**
     * Adds the stats reference to the parent's lazy children only when it is lazy. An eager
     * reference holds its data inline, so there is nothing separate to load or store.
     */
    @Override
	public List<LazyReference<?>> getLazyChildren() {
    	try {
			if (statsDataReference.isEager()) {
				return super.getLazyChildren();
			}
			List<LazyReference<?>> list = new ArrayList<LazyReference<?>>(super.getLazyChildren());
			list.add(statsDataReference);
			return Collections.unmodifiableList(list);
		} catch (IllegalArgumentException e) {
			throw e;
		}
	}

	/**
	 * Set in the constructor and replaced in restoreState. It is eager only when restored from a
	 * DoubleIoArrayTrackletValue, and lazy otherwise.
	 */
	DoubleStatsDataReference statsDataReference;  
    
	/**
	 * Restores tracklets written with their stats inline, which is the eager branch of
	 * writeReplace.
	 */
	public static final Resolvable RESOLVABLE = new Resolvable() {

		/* (non-Javadoc)
		 * @see com.zalvevio.data.persistence.Resolvable#getReplaceable()
		 */
		@Override
		public Replaceable getReplaceable() {
			return new DoubleIoArrayTracklet();
		}

		/* (non-Javadoc)
		 * @see com.zalvevio.data.persistence.Resolvable#getValueObjectClass()
		 */
		@Override
		public Class<?> getValueObjectClass() {
			return DoubleIoArrayTrackletValue.class;
		}

	};
	
    /**
     * Restores tracklets written with only the stats reference ids, which is the lazy branch of
     * writeReplace.
     */
    public static final Resolvable RESOLVABLE2 = new Resolvable() {
		@Override
		public Replaceable getReplaceable() {
			return new DoubleIoArrayTracklet();
		}

		@Override
		public Class<?> getValueObjectClass() {
			return DoubleIoArrayTrackletValue2.class;
		}

	};
	
    DoubleIoArrayTracklet(Chromosome chromosome) {
        super(chromosome);
        // New tracklets start with an empty lazy stats reference. getData returns null until
        // initDoubles or the builder's finish stores real stats.
        statsDataReference = DoubleStatsDataReference.createLazy(this);
    }

    @Override
    public GraphTrack getTrack() {
        return (GraphTrack)super.getContainerObject();
    }

    @Override
    public DoubleSource asDoubleSource() {
        // Every call checks out the array and opens a new session over it.
        return SourceTools.asDoubleSource(checkOutData().createSession());
    }

    /**
     * Copies by streaming this tracklet's values through initDoubles. The copy therefore gets its
     * own array and freshly built stats at the same granularity.
     */
    @Override
    protected DoubleIoArrayTracklet createObjectInner(Activity activity) throws InterruptedException {
        DoubleIoArrayTracklet tracklet = new DoubleIoArrayTracklet(getChromosome());
        super.copyFields(tracklet);
        DoubleSource source = asDoubleSource();
        tracklet.initDoubles(new DoubleSourceIterator(source), statsDataReference.getData().getGranularity(), activity);
        return tracklet;
    }


    /**
     * Needs the iterator to yield exactly getLength() values, otherwise it throws
     * IllegalArgumentException. The array is closed and checked in, and the stats are stored, only
     * after the whole loop succeeds.
     */
    void initDoubles(DoubleIterator iterator, Granularity granularity, Activity activity) throws InterruptedException {
        final int limit = this.getLength();
        final IoArray.Double ioArray = checkOutData();
        IoArray.Session.Double session = ioArray.createSession();
        DoubleStatsBuilder statsBuilder = new DoubleStatsBuilder(limit, granularity);
        try {
            double value;
            for (int i = 0 ; i < limit; i++) {
                if (!iterator.hasNext()) {
                    throw new IllegalArgumentException("ints iterator returned too few integers");
                }
                value = iterator.next();
                session.set(i, value);
                statsBuilder.add(value);
                // Masking with 0x3ff is zero when i is a multiple of 1024, such as 0, 1024 or
                // 2048. Stop requests and progress are therefore checked once per 1024 values, not
                // on every value.
                if ((i & 0x3ff) == 0) {
                    activity.checkStop();
                    activity.setProgress((double)i/(double)limit);
                }
            }
            if (iterator.hasNext()) {
                throw new IllegalArgumentException("ints iterator returned too many integers");
            }
        } catch (InterruptedException e) {
            throw e;
        }
        // Closes the session before checkInData hands the array back, then publishes the stats so
        // readers see them together with the finished data.
        session.close();
        checkInData(ioArray);
        statsDataReference.setData(statsBuilder.build());
    }
    
	/**
	 * Takes the overall range from the stored stats, so the stats must already be set. At
	 * Granularity.ONE the plain per-value session is returned.
	 */
	public TrackSession<?> createTrackSession(Executor executor, Granularity granularity) {
		DoubleStatsData statsData = statsDataReference.getData();
		DoubleSource source = asDoubleSource();
		DoubleDouble minMax = new DoubleDouble(statsData.getMin(), statsData.getMax());
		DoubleSourceTrackSession base = new DoubleSourceTrackSession(executor, source, minMax, this);
		if (granularity == Granularity.ONE) {
			return base;
		} else if (granularity.compareTo(statsData.getGranularity()) < 0) {
			return new GranularTrackSession(executor, base, granularity);
		} else {
			return new GranularTrackSession(executor, base, statsData, granularity);
		}
	}

	   static RandomAccessDoubleGraphTrackletBuilder createRandomAccessBuilder(
	            final Chromosome chromosome, final Granularity granularity)
	    {
	        return new RandomAccessTrackletBuilder(chromosome, granularity);
	    }
	  
	    	
	/**
	 * Returns a builder that fills a new tracklet strictly in order. position counts the values
	 * written so far and may never pass the chromosome length.
	 */
	static SequentialDoubleGraphTrackletBuilder createSequentialBuilder(
			final Chromosome chromosome, final Granularity granularity) {
		return new SequentialDoubleGraphTrackletBuilder() {
			final DoubleIoArrayTracklet tracklet = new DoubleIoArrayTracklet(chromosome);
			final IoArray.Session.Double session = tracklet.checkOutData()
					.createSession();
			final DoubleStatsBuilder builder = new DoubleStatsBuilder(
					chromosome.getLength(), granularity);
			int position = 0;

			public void add(double value) {
				// Adding a single value once all chromosome.getLength() slots are filled throws.
				if (position == chromosome.getLength()) {
					throw new IllegalStateException();
				}
				session.set(position++, value);
				builder.add(value);
			}

			public void add(double b, int length) {
				if (chromosome.getLength() < position + length) {
					throw new IllegalStateException();
				}
				// A zero run only advances position and leaves those array slots unwritten. Zeros
				// are still fed to the stats builder, so the bucket stats stay aligned with
				// positions.
				if (b == 0) {
					position += length;
					for (int i=0; i < length; i++) {
						builder.add(0.0);
					}
				} else {
					for (int i=0; i < length; i++) {
						session.set(position++, b);
						builder.add(b);
					}
				}
			}

			@Override
			public void add(double[] b, int offset, int length) {
				// For example, with length 100 and position 90, adding 20 values throws "Already
				// added 90 of 100. Cannot add 20 more".
				if (chromosome.getLength() < position + length) {
					throw new IllegalStateException("Already added " + position + " of "
							+ chromosome.getLength() + ". Cannot add " + length + " more");
				}
				session.arrayCopy(b, offset, position, length);
				for (int i=0; i < length; i++) {
					builder.add(b[offset + i]);
				}
				position += length;
			}

			@Override
			public GraphTracklet finish() {
				if (position != chromosome.getLength()) {
					throw new IllegalStateException();
				}
				session.close();
				tracklet.checkInData(session.getIoArray());
				tracklet.statsDataReference.setData(builder.build());
				return tracklet;
			}

			// Discards the partly filled array and moves the tracklet's usage count up and back
			// down.
			public void cleanup() {
				session.getIoArray().cleanup();
				tracklet.increaseUsage();
				tracklet.decreaseUsage();
			}
		};
	}

	/* (non-Javadoc)
     * @see com.zalvevio.data.Replaceable#getClassKey()
     */
    @Override
    public String getClassKey() {
        // A fixed string, not derived from getClass(), so the persisted key stays the same if the
        // class is moved or renamed.
        return "com.zalvevio.datatypes.bioinformatics.gis.track.DoubleIoArrayTracklet";
    }

    @Override
    protected IoArray.Double createDataObject() {
        return IoArrayFactory.createDoubleArray(getLength());
    }
    
	/**
	 * Used only by the resolvables. restoreState fills the fields afterwards.
	 */
	private DoubleIoArrayTracklet() {}
	  
    /**
     * Eager stats are written inline in a DoubleIoArrayTrackletValue. Lazy stats are written as
     * their unique id and id in a DoubleIoArrayTrackletValue2, so the stats object itself is not
     * serialized here.
     */
    public Object writeReplace() throws ObjectStreamException {
		if (statsDataReference.isEager()) {
	    	DoubleIoArrayTrackletValue value = new DoubleIoArrayTrackletValue();
	    	super.writeReplaceAbstractLazyTracklet(value);
	    	value.statsData = statsDataReference.getData();
	    	return value;
		} 
	    DoubleIoArrayTrackletValue2 value = new DoubleIoArrayTrackletValue2();
	    super.writeReplaceAbstractLazyTracklet(value);
	    value.statsDataUniqueId = statsDataReference.getUniqueId();
	    value.statsDataId = statsDataReference.getId();
	    return value;
    }
    
    @Override
    public void restoreState(Object state) throws ObjectStreamException {
    	// Picks the reference kind from the value class, matching the two branches of
    	// writeReplace. The stats reference is rebuilt before the shared tracklet state is
    	// restored.
    	if (state instanceof DoubleIoArrayTrackletValue2) {
    		DoubleIoArrayTrackletValue2 value = (DoubleIoArrayTrackletValue2)state;
    		this.statsDataReference = DoubleStatsDataReference.deserializeLazy(this, value.statsDataUniqueId, value.statsDataId);
    		super.restoreStateAbstractLazyTracklet(value);
    	} else {
    		DoubleIoArrayTrackletValue value = (DoubleIoArrayTrackletValue)state;
    		this.statsDataReference = DoubleStatsDataReference.deserializeEager(this, (DoubleStatsData) value.statsData);
    		super.restoreStateAbstractLazyTracklet(value);
    	}
    }

	@Override
	public TrackCursor<DoubleSource> getCursor() {
		// Exposes the whole tracklet as one item covering positions 0 up to the length.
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
