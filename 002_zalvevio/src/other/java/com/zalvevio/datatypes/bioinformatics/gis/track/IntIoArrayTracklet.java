/*
 * Stores one int per chromosome position in an IoArray held through the lazy tracklet base,
 * alongside IntStatsData bucket statistics held in an IntStatsDataReference. Values are filled
 * either by initInts from an iterator or by the sequential builder. Both write through an IoArray
 * session while feeding an IntStatsAccumulator, then check the array in and store the stats.
 * Readers check the array out and wrap a session as a double source for cursors and track
 * sessions, whose value range comes from the stats. Serialization writes a value object that
 * either embeds the stats or records the reference's ids, and restoreState rebuilds the matching
 * reference.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.iterator.IntSourceIterator;
import com.zalvevio.api.base.util.iterator.IntegerIterator;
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
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.RandomAccessIntegerGraphTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SequentialIntegerGraphTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArray;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArrayFactory;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.IntIoArrayTrackletValue;
import com.zalvevio.data.bioinformatics.gis.track.IntIoArrayTrackletValue2;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

public class IntIoArrayTracklet extends AbstractLazyTracklet<IoArray.Int, DoubleSource> implements GraphTracklet, Replaceable {
	private static final long serialVersionUID = 1L;

	/**
	 * This field is not final because restoreState replaces it. It is eager when deserialized with
	 * embedded stats and lazy otherwise.
	 */
	IntStatsDataReference statsDataReference;
	
    /**
     * Both resolvables create an empty tracklet for restoreState. They differ only in the value
     * class they accept, one for each writeReplace form.
     */
    public static final Resolvable RESOLVABLE = new Resolvable() {
        @Override
        public Replaceable getReplaceable() {
            return new IntIoArrayTracklet();
        }

        @Override
        public Class<?> getValueObjectClass() {
            return IntIoArrayTrackletValue.class;
        }
    };

    public static final Resolvable RESOLVABLE2 = new Resolvable() {
        @Override
        public Replaceable getReplaceable() {
            return new IntIoArrayTracklet();
        }

        @Override
        public Class<?> getValueObjectClass() {
            return IntIoArrayTrackletValue2.class;
        }
    };

	IntIoArrayTracklet(Chromosome chromosome) {
		super(chromosome);
		statsDataReference = IntStatsDataReference.createLazy(this);
	}
	
    @Override
    public List<LazyReference<?>> getLazyChildren() {
    	try {
			// Eager stats travel inside the serialized value, so only a lazy stats reference is
			// reported as an extra child.
			if(statsDataReference.isEager()) {
				return super.getLazyChildren();
			}
		} catch (IllegalArgumentException e) {
			throw e;
		}
    	List<LazyReference<?>> result = new ArrayList<LazyReference<?>>(super.getLazyChildren());
    	result.add(statsDataReference);
    	return Collections.unmodifiableList(result);
    }
	
	@Override
	public GraphTrack getTrack() {
		return (GraphTrack) getContainerObject();
	}
	
	@Override
	public DoubleSource asDoubleSource() {
		// Each call opens a new session on the checked-out array.
		return SourceTools.asDoubleSource(SourceTools.asIntSource(checkOutData().createSession()));
	}
	
	@Override
	protected IntIoArrayTracklet createObjectInner(Activity activity) throws InterruptedException {
		IntIoArrayTracklet result = new IntIoArrayTracklet(getChromosome());
		super.copyFields(result);
		// Copies the values by streaming them back through initInts with the granularity of the
		// existing stats, so the copy gets the same bucketing.
		result.initInts(new IntSourceIterator(SourceTools.asIntSource(checkOutData().createSession())), statsDataReference.getData().getGranularity(), activity);
		return result;
	}
	/**
	 * The iterator must yield exactly getLength() ints, or IllegalArgumentException is thrown for
	 * too few or too many. Each value is written to the array and added to the stats. The array is
	 * checked in and the stats stored only after all values have passed.
	 */
	void initInts(IntegerIterator values, Granularity granularity, Activity activity) throws InterruptedException {
		int length = getLength();
		IoArray.Int ioArray = checkOutData();
		IoArray.Session.Int session = ioArray.createSession();
		IntStatsAccumulator builder = new IntStatsAccumulator(length, granularity);
		try {
			for (int i = 0; i < length; i++) {
				if(!values.hasNext()) {
					throw new IllegalArgumentException("ints iterator returned too few integers");
				}
				int next;
				next = values.next();
				try {
					session.set(i, next);
					builder.add(next);
					// This is true for i = 0, 1024, 2048 and so on, so cancellation is checked and
					// progress reported once per 1024 values.
					if(((i & 1023)==0)) {
						activity.checkStop();
						activity.setProgress((double)i / (double)length);
					}
				} catch (InterruptedException e) {
					throw e;
				}
			}
			if(values.hasNext()) {
				throw new IllegalArgumentException("ints iterator returned too many integers");
			}
		} catch (InterruptedException e) {
			throw e;
		}
		session.close();
		checkInData(ioArray);
		statsDataReference.setData(builder.toStatsData());
	}
	
	static SequentialIntegerGraphTrackletBuilder createSequentialBuilder(final Chromosome chromosome, final Granularity granularity) {
		return new SequentialIntegerGraphTrackletBuilder() {
			// The anonymous builder's state is the tracklet being filled, one open session on its
			// array, the stats accumulator, and i, the next position to write.
			final IntIoArrayTracklet t = new IntIoArrayTracklet(chromosome);
			final IoArray.Session.Int session = t.checkOutData().createSession();
			final IntStatsAccumulator builder = new IntStatsAccumulator(chromosome.getLength(), granularity);
			int i = 0;
			
			
			// Throws IllegalStateException once every chromosome position has been filled.
			public void add(int v) {
				try {
					if (i == chromosome.getLength()) {
						throw new IllegalStateException();
					}
				} catch (IllegalStateException e) {
					throw e;
				}
				session.set(i++, v);
				builder.add(v);
			}
			
			public void add(int v, int count) {
				try {
					// The bounds check runs before any write, so an oversized run leaves i and the
					// array unchanged.
					if(chromosome.getLength()<i+count) {
						throw new IllegalStateException();
					}
				} catch (IllegalStateException e) {
					throw e;
				}
				// A zero run only advances i and feeds zeros to the stats, without writing to the
				// session.
				if (v==0) {
					i+=count;
					try {
						for (int j = 0; j < count; j++) {
							builder.add(0);
						}
					} catch (IllegalStateException e) {
						throw e;
					}
				} else {
					try {
						for (int j = 0; j < count; j++) {
							session.set(i++, v);
							builder.add(v);
						}
					} catch (IllegalStateException e) {
						throw e;
					}
				}
			}
			
			public void add(int[] array, int offset, int length) {
				try {
					if (chromosome.getLength()<i+length) {
						throw new IllegalStateException("Already added " + i + " of " + chromosome.getLength() + ". Cannot add " + length + " more");
					}
				} catch (IllegalStateException e) {
					throw e;
				}
				// Copies length ints from array starting at offset to positions i onward in one
				// call, then feeds them to the stats.
				session.arrayCopy(array, offset, i, length);
				try {
					for (int j = 0; j < length; j++) {
						builder.add(array[offset+j]);
					}
				} catch (IllegalStateException e) {
					throw e;
				}
				i += length;
			}
			
			public GraphTracklet finish() {
				try {
					// finish needs exactly chromosome length values. It closes the session, checks
					// the filled array into the tracklet and stores the stats.
					if (i != chromosome.getLength()) {
						throw new IllegalStateException();
					}
				} catch (IllegalStateException e) {
					throw e;
				}
				session.close();
				t.checkInData(session.getIoArray());
				t.statsDataReference.setData(builder.toStatsData());
				return t;
			}
			
			public void cleanup() {
				session.getIoArray().cleanup();
				t.increaseUsage();
				t.decreaseUsage();
			}
		};
	}
	static RandomAccessIntegerGraphTrackletBuilder createRandomAccessBuilder(Chromosome chromosome, Granularity granularity) {
		return new RandomAccessBuilder(chromosome, granularity);
	}
	
	/**
	 * Builds a unit-granularity session over the raw values, using the stats' overall min and max
	 * as its value range, then picks how the requested granularity is served.
	 */
	public TrackSession<?> createTrackSession(Executor executor, Granularity granularity) {
		IntStatsData statsData = statsDataReference.getData();
		DoubleSourceTrackSession unitSession = new DoubleSourceTrackSession(executor, SourceTools.asDoubleSource(SourceTools.asIntSource(checkOutData().createSession())), new DoubleDouble(statsData.getMin(), statsData.getMax()), this);
		try {
			// Granularity.ONE is served directly by the unit session.
			if(granularity==Granularity.ONE) {
				return unitSession;
			}
		} catch(IllegalArgumentException e) {
			throw e;
		}
		try {
			// When the requested granularity orders before the stored stats' granularity, the
			// granular session gets only the unit session. Otherwise it also receives the stored
			// buckets converted to DoubleStatsData.
			if(granularity.compareTo(statsData.getGranularity())<0) {
				return new GranularTrackSession(executor, unitSession, granularity);
			}
		} catch(IllegalArgumentException e) {
			throw e;
		}
		return new GranularTrackSession(executor, unitSession, new DoubleStatsData(statsData), granularity);
	}
	
	@Override
	public String getClassKey() {
		return "com.zalvevio.datatypes.bioinformatics.gis.track.IntIoArrayTrack";
	}

	@Override
	protected IoArray.Int createDataObject() {
		// The array is sized to the chromosome length, one int per position.
		return IoArrayFactory.createIntArray(getLength());
	}
	
    // Used by RESOLVABLE and RESOLVABLE2 when restoring a serialized tracklet
    private IntIoArrayTracklet() { 
    }

    public Object writeReplace() throws ObjectStreamException {
		// Eager stats are embedded in an IntIoArrayTrackletValue. A lazy reference is written as
		// IntIoArrayTrackletValue2 holding its unique id and id, so restoreState can reconnect to
		// the stored stats.
		if(statsDataReference.isEager()) {
	        IntIoArrayTrackletValue value = new IntIoArrayTrackletValue();
	        super.writeReplaceAbstractLazyTracklet(value);
	        value.statsData = statsDataReference.getData();
	        return value;
		}
		IntIoArrayTrackletValue2 value = new IntIoArrayTrackletValue2();
        super.writeReplaceAbstractLazyTracklet(value);
        value.statsDataUniqueId = statsDataReference.getUniqueId();
        value.statsDataId = statsDataReference.getId();
        return value;
    }

    @Override
    public void restoreState(Object value) throws ObjectStreamException {
    	// Any value that is not IntIoArrayTrackletValue2 is cast to IntIoArrayTrackletValue. In
    	// both cases the stats reference is rebuilt before the base state is restored.
    	if(value instanceof IntIoArrayTrackletValue2) {
    		IntIoArrayTrackletValue2 value2 = (IntIoArrayTrackletValue2)value;
			statsDataReference = IntStatsDataReference.deserializeLazy(this, value2.statsDataUniqueId, value2.statsDataId);
	        super.restoreStateAbstractLazyTracklet(value2);
    	} else {
    		IntIoArrayTrackletValue value2 = (IntIoArrayTrackletValue)value;
			statsDataReference = IntStatsDataReference.deserializeEager(this, (IntStatsData) value2.statsData);
	        super.restoreStateAbstractLazyTracklet(value2);
    	}
    }
	
    @Override
	public TrackCursor<DoubleSource> getCursor() {
		// The single item spans positions 0 to getLength(), and each get opens a new double
		// source.
		return TrackCursorTools.singleton(new TrackItem<DoubleSource>() {
			@Override
			public DoubleSource get() {
				return IntIoArrayTracklet.this.asDoubleSource();
			}
			@Override
			public int getStart() {
				return 0;
			}
			@Override
			public int getEnd() {
				return IntIoArrayTracklet.this.getLength();
			}
			public Tracklet<DoubleSource> getTracklet() {
				return IntIoArrayTracklet.this;
			}
		});
	}
}
