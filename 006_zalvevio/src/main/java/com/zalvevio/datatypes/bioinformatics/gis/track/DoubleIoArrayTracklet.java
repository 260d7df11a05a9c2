/*
 * Stores a chromosome's graph values in a lazily loaded double IoArray, along with DoubleStatsData
 * of per-bucket minimum, average and maximum values, held through a reference that is either eager
 * or lazy. Values are written by initDoubles or by one of two builders: a sequential one that
 * accumulates stats while values arrive, and a random-access one that computes them in finish.
 * Each writer checks the array out, writes through a session, checks it back in, and sets the
 * stats last. createTrackSession puts session wrappers around the array and stats, and
 * writeReplace and restoreState turn the tracklet into one of two value classes and back,
 * depending on whether the stats are held eagerly.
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
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.BaseGraphTrackSession;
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

public class DoubleIoArrayTracklet extends AbstractLazyTracklet<IoArray.Double, DoubleSource> implements GraphTracklet, Replaceable {

	private static final long serialVersionUID = 1L;
	/**
	 * Not final because restoreState replaces it with a reference rebuilt from the serialized
	 * value.
	 */
	private DoubleStatsDataReference statsDataReference;

	DoubleIoArrayTracklet(Chromosome chromosome) {
		super(chromosome);
		statsDataReference = DoubleStatsDataReference.createLazy(this);
	}
	
	
	@Override public List<LazyReference<?>> getLazyChildren() {
		// A lazy stats reference must be reported as a lazy child as well; an eager one is already
		// held in memory.
		if (statsDataReference.isEager()) {
			return super.getLazyChildren();
		} else {
			List<LazyReference<?>> result = new ArrayList<>(super.getLazyChildren());
			result.add(statsDataReference);
			return Collections.unmodifiableList(result);
		}
	}

	@Override public GraphTrack getTrack() {
		return (GraphTrack)getContainerObject();
	}

	@Override public DoubleSource asDoubleSource() {
		return SourceTools.asDoubleSource(checkOutData().createSession());
	}

	@Override protected DoubleIoArrayTracklet createObjectInner(Activity activity) throws InterruptedException {
		DoubleIoArrayTracklet clone = new DoubleIoArrayTracklet(getChromosome());
		copyFields(clone);
		// The copy reads every value through a session and recomputes stats at the same
		// granularity as the current stats data.
		clone.initDoubles(new DoubleSourceIterator(SourceTools.asDoubleSource(checkOutData().createSession())), statsDataReference.getData().getGranularity(), activity);
		return clone;
	}
	
	void initDoubles(DoubleIterator doubles, Granularity granularity, Activity activity) throws InterruptedException {
		final int n = getLength();
                IoArray.Session.Double session;
                final IoArray.Double array = checkOutData();
                session=array.createSession();
		DoubleStatsDataAccumulator acc = new DoubleStatsDataAccumulator(n, granularity);
		// Exactly getLength values are taken: an early end of the iterator fails here, and
		// leftover values fail after the loop.
		for (int i=0; i<n; i++) {
			if (!doubles.hasNext()) {
				throw new IllegalArgumentException("ints iterator returned too few integers");
			}
			final double v = doubles.next();
			session.set(i, v);
			acc.accumulateValue(v);
			// The stop check and progress run only when i is a multiple of 1024, such as 0, 1024
			// or 2048, to keep the per-value cost low.
			if ((i&1023)==0) {
				activity.checkStop();
				activity.setProgress(((double)i)/n);
			}
		}
		if (doubles.hasNext()) {
			throw new IllegalArgumentException("ints iterator returned too many integers");
		}
		// The session is closed before the array is checked in, and the stats are set only after
		// every value has been written.
		session.close();
                checkInData(array);
		statsDataReference.setData(acc.finish());
	}
	
	static SequentialDoubleGraphTrackletBuilder createSequentialBuilder(final Chromosome chromosome, final Granularity granularity) {
		return new SequentialDoubleGraphTrackletBuilder() {
			// The tracklet, array and session are created together with the builder, so the array
			// stays checked out until finish.
			final DoubleIoArrayTracklet tracklet = new DoubleIoArrayTracklet(chromosome);
                        IoArray.Session.Double session;
                        
			final IoArray.Double array = tracklet.checkOutData();
                            {
                                session = array.createSession();
                            }
			final DoubleStatsDataAccumulator acc = new DoubleStatsDataAccumulator(chromosome.getLength(), granularity);
			// Next position to write; it also counts values for the stats accumulator, which
			// expects them in order.
			int added = 0;
			public void add(double value) {
				if (added==chromosome.getLength()) throw new IllegalStateException();
				session.set(added++, value);
				acc.accumulateValue(value);
			}

			public void add(double value, int count) {
				if (chromosome.getLength()<added+count) throw new IllegalStateException();
				// Zeros advance the position without writing to the session, but they are still
				// fed to the accumulator so that bucket stats stay aligned with positions.
				if (value==0) {
					added+=count;
					for (int i=0; i<count; i++){
						acc.accumulateValue(0);
					}
				} else {
					for (int i=0; i<count; i++){
						session.set(added++, value);
						acc.accumulateValue(value);
					}
				}
			}

			@Override public void add(double[] src, int srcOffset, int count) {
				// The bounds check runs before any copy, so an overflowing call writes nothing.
				if (chromosome.getLength()<added+count) throw new IllegalStateException("Already added "+added+" of "+chromosome.getLength()+". Cannot add "+count+" more");
				session.arrayCopy(src, srcOffset, added, count);
				for (int i=0; i<count; i++) {
					acc.accumulateValue(src[srcOffset+i]);
				}
				added+=count;
			}

			@Override public GraphTracklet finish() {
				// finish accepts only a complete track, with exactly one value for each chromosome
				// position.
				if (added != chromosome.getLength()) throw new IllegalStateException();
                                session.close();
                                tracklet.checkInData(array);
				tracklet.statsDataReference.setData(acc.finish());
				return tracklet;
			}

			public void cleanup() {
                          array.cleanup();
                          tracklet.increaseUsage();
                          tracklet.decreaseUsage();
			}
		};
	}
	
	static RandomAccessDoubleGraphTrackletBuilder createRandomAccessBuilder(final Chromosome chromosome, final Granularity granularity) {
		return new RandomAccessDoubleGraphTrackletBuilder() {
			final DoubleIoArrayTracklet tracklet = new DoubleIoArrayTracklet(chromosome);
                        IoArray.Session.Double session;
                            {
                                session = tracklet.checkOutData().createSession();

                            }
			public void add(int position, double[] values) {
				ArrayTrackletRangeChecks.validateAddRange(chromosome, position, values.length);
				session.arrayCopy(values, 0, position, values.length);
			}

			public void addCircular(int position, double[] values) {
				ArrayTrackletRangeChecks.validateAddRangeCircular(chromosome, position, values.length);
				// For a length of 1000, position 990 and 20 values, the else branch copies 10
				// values to 990 through 999 and the other 10 to positions 0 through 9.
				if (position+values.length<chromosome.getLength()) {
					session.arrayCopy(values, 0, position, values.length);
				} else {
					session.arrayCopy(values, 0,position, chromosome.getLength()-position);
					session.arrayCopy(values, chromosome.getLength()
                                                -position, 0, values.length-(chromosome.getLength()-position));
				}
			}

			public GraphTracklet finish() {
				// Writes may arrive in any order, so stats are computed only here, by walking the
				// whole array block by block in session order.
				DoubleStatsDataAccumulator acc = new DoubleStatsDataAccumulator(chromosome.getLength(), granularity);
				for (double[] values: session) {
					for (int i=0; i<values.length; i++) {
						acc.accumulateValue(values[i]);
					}
				}
				tracklet.checkInData(session.getIoArray());
				tracklet.statsDataReference.setData(acc.finish());
				return tracklet;
			}

			public void cleanup() {
                            session.getIoArray().cleanup();
                            tracklet.increaseUsage();
                            tracklet.decreaseUsage();
			}
			
		};
	}

	@Override public TrackSession<?> createTrackSession(Executor executor, Granularity granularity) {
		DoubleStatsData statsData = statsDataReference.getData();
		BaseGraphTrackSession base = new DefaultBaseGraphTrackSession(executor, 
                    SourceTools.asDoubleSource(checkOutData().createSession()), 
				new DoubleDouble(statsData.getMin(), statsData.getMax()), this);
		// Granularity ONE needs no bucketing, so the raw base session is returned as is.
		if (granularity == Granularity.ONE) return base;
		// The stats data is passed on only when the requested granularity is not finer than the
		// stats granularity.
		if (granularity.compareTo(statsData.getGranularity()) < 0) {
			return new FastAccessStatsGraphTrackSession(executor, base, granularity);
		} else {
			return new FastAccessStatsGraphTrackSession(executor, base, statsData, granularity);
		}
	}

	@Override public String getClassKey() {
		return "com.zalvevio.datatypes.bioinformatics.gis.track.DoubleIoArrayTracklet";
	}

	@Override protected IoArray.Double createDataObject() {
		return  IoArrayFactory.createDoubleArray(getLength());
	}
	
	/**
	 * Creates an empty instance; its fields are filled by restoreState.
	 */
	private DoubleIoArrayTracklet() {
		//Restored by Resolvable
	}
        
	/**
	 * The two resolvables map each value class back to an empty tracklet, so data written in
	 * either form can be read.
	 */
	public static final Resolvable RESOLVABLE = new Resolvable() {
		@Override public Replaceable getReplaceable() {
			return new DoubleIoArrayTracklet();
		}
		@Override public Class<?> getValueObjectClass() {
			return DoubleIoArrayTrackletValue.class;
		}
	};
	
	public static final Resolvable RESOLVABLE2 = new Resolvable() {
		@Override public Replaceable getReplaceable() {
			return new DoubleIoArrayTracklet();
		}
		@Override public Class<?> getValueObjectClass() {
			return DoubleIoArrayTrackletValue2.class;
		}
	};
	
	@Override public Object writeReplace() throws ObjectStreamException {
		// Eager stats are embedded in the value; lazy stats are stored only by their unique id and
		// id.
		if (statsDataReference.isEager()) {
			DoubleIoArrayTrackletValue value = new DoubleIoArrayTrackletValue();
			writeReplaceAbstractLazyTracklet(value);
			value.statsData = statsDataReference.getData();
			return value;
		} else {
			DoubleIoArrayTrackletValue2 value = new DoubleIoArrayTrackletValue2();
			writeReplaceAbstractLazyTracklet(value);
			value.statsDataUniqueId = statsDataReference.getUniqueId();
			value.statsDataId = statsDataReference.getId();
			return value;
		}
	}

	@Override public void restoreState(Object o) throws ObjectStreamException {
		// The type of the value decides which form to restore; any other value is treated as the
		// eager form.
		if (o instanceof DoubleIoArrayTrackletValue2) {
			DoubleIoArrayTrackletValue2 value = (DoubleIoArrayTrackletValue2)o;
			statsDataReference = DoubleStatsDataReference.deserializeLazy(this, value.statsDataUniqueId, value.statsDataId);
			restoreStateAbstractLazyTracklet(value);
		} else {
			DoubleIoArrayTrackletValue value = (DoubleIoArrayTrackletValue)o;
			statsDataReference = DoubleStatsDataReference.deserializeEager(this, (DoubleStatsData) value.statsData);
			restoreStateAbstractLazyTracklet(value);
		}
	}


	@Override public TrackCursor<DoubleSource> getCursor() {
		// The cursor yields a single item covering every position from 0 to the track length.
		return TrackCursorTools.singleton(
			new TrackItem<DoubleSource>() {
				@Override public DoubleSource get() {
					return DoubleIoArrayTracklet.this.asDoubleSource();
				}
				@Override public int getStart() {
					return 0;
				}
				@Override public int getEnd() {
					return DoubleIoArrayTracklet.this.getLength();
				}
				@Override public Tracklet<DoubleSource> getTracklet() {
					return DoubleIoArrayTracklet.this;
				}
			}
		);
	}
	
}
