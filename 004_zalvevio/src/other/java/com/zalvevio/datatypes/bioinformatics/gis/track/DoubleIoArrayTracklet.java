/*
 * Stores one double per chromosome position in an IoArray, which is checked out and checked in
 * through AbstractLazyTracklet. Alongside it sits a DoubleStatsData summary of per-bucket minimum,
 * maximum and graph values. Data arrives through initDoubles (used when copying) or through the
 * sequential and random-access builders. Each path writes through an IoArray session, runs every
 * value through a DoubleBucketAccumulator, checks the array back in, and only then stores the
 * stats. createTrackSession reads those stats to choose and set up a session. Persistence writes
 * one of two value classes, depending on whether the stats are held eagerly or by lazy reference.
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

public class DoubleIoArrayTracklet extends AbstractLazyTracklet<IoArray.Double, DoubleSource> implements GraphTracklet, Replaceable {

	private static final long serialVersionUID = 1L;

	/**
	 * Either holds the stats directly (eager) or refers to them lazily. It is replaced on
	 * restoreState, which is why it is not final.
	 */
	private DoubleStatsDataReference statsDataReference;
	
	DoubleIoArrayTracklet(Chromosome chromosome) {
		super(chromosome);
		this.statsDataReference = DoubleStatsDataReference.createLazy(this);
	}

	@Override
	public List<LazyReference<?>> getLazyChildren() {
		// The stats reference is reported as an extra lazy child only while it is lazy. The
		// combined list is returned unmodifiable.
		if (statsDataReference.isEager())
			return super.getLazyChildren();
		List<LazyReference<?>> retval = new ArrayList<LazyReference<?>>(super.getLazyChildren());
		retval.add(statsDataReference);
		return Collections.unmodifiableList(retval);
	}
	
	public GraphTrack getTrack() {
		return (GraphTrack) getContainerObject();
	}
	
	public DoubleSource asDoubleSource() {
		// Each call opens a new session on the checked-out array, so separate sources do not share
		// a read position.
		return SourceTools.asDoubleSource(checkOutData().createSession());
	}

	@Override
	protected DoubleIoArrayTracklet createObjectInner(Activity activity) throws InterruptedException {
		DoubleIoArrayTracklet retval = new DoubleIoArrayTracklet(getChromosome());
		super.copyFields(retval);
		retval.initDoubles(
				new DoubleSourceIterator(SourceTools.asDoubleSource(this.checkOutData().createSession())),
				statsDataReference.getData().getStatsGranularity(),
				activity);
		return retval;
	}
	
	/**
	 * The iterator must yield exactly getLength values, otherwise an IllegalArgumentException is
	 * thrown. The stop check and progress update run when the low ten bits of i are zero. For a
	 * length of 3000, that is at i = 0, 1024 and 2048. The session is closed before the array is
	 * checked in, and the stats are set last.
	 */
	void initDoubles(DoubleIterator ints, Granularity maxGranularity, Activity activity) throws InterruptedException {
		int expectedlength = getLength();
		IoArray.Double ioarray = checkOutData();
		IoArray.Session.Double session = ioarray.createSession();
		DoubleBucketAccumulator statsBuilder = new DoubleBucketAccumulator(expectedlength, maxGranularity);
		for (int i = 0; i < expectedlength; i++) {
			if (ints.hasNext()) {
				double next = ints.next();
				session.set(i, next);
				statsBuilder.addValue(next);
			} else {
				throw new IllegalArgumentException("ints iterator returned too few integers");
			}
			if ((i & 0x3FF) == 0) {
				activity.checkStop();
				activity.setProgress((double) i / (double) expectedlength);
			}
		}
		if (ints.hasNext()) {
			throw new IllegalArgumentException("ints iterator returned too many integers");
		}
		session.close();
		checkInData(ioarray);
		statsDataReference.setData(statsBuilder.toStats());
	}

	/**
	 * Values must be appended strictly in position order. The position counter is the next index
	 * to write, and finish refuses to run until it equals the chromosome length.
	 */
	static SequentialDoubleGraphTrackletBuilder createSequentialBuilder(final Chromosome chromosome, final Granularity maxGranularity) {
		return new SequentialDoubleGraphTrackletBuilder() {
			
			final DoubleIoArrayTracklet tracklet = new DoubleIoArrayTracklet(chromosome);
			final IoArray.Session.Double session = tracklet.checkOutData().createSession();
			final DoubleBucketAccumulator statsBuilder = new DoubleBucketAccumulator(chromosome.getLength(), maxGranularity);
			
			int position = 0;

			public void add(double i) {
				if (position == chromosome.getLength())
					throw new IllegalStateException();
				session.set(position++, i);
				statsBuilder.addValue(i);
			}
			
			// Fails if the run would pass the end. For example, with a length of 100, position 95
			// and a run of 10, 105 exceeds 100. A run of zeros only advances the position without
			// writing to the session, but the accumulator still receives one zero per position so
			// its count stays aligned.
			public void add(double value, int length) {
				if (chromosome.getLength() < position + length)
					throw new IllegalStateException();
				if (value == 0) {
					position += length;
					for (int i = 0; i < length; i++) {
						statsBuilder.addValue(0);
					}
				} else {
					for (int i = 0; i < length; i++) {
						session.set(position++, value);
						statsBuilder.addValue(value);
					}
				}
			}

			@Override
			public void add(double[] values, int position, int length) {
				if (chromosome.getLength() < this.position + length)
					throw new IllegalStateException("Already added "+this.position+" of "+chromosome.getLength()+". Cannot add "+length+" more");
				session.arrayCopy(values, position, this.position, length);
				for (int i = 0; i < length; i++) {
					statsBuilder.addValue(values[i+position]);
				}
				this.position += length;
			}

			// The session is closed before the array is checked in, and the stats are attached
			// before the tracklet is returned.
			public GraphTracklet finish() {
				if (position != chromosome.getLength())
					throw new IllegalStateException();
				session.close();
				tracklet.checkInData(session.getIoArray());
				tracklet.statsDataReference.setData(statsBuilder.toStats());
				return tracklet;
			}

			public void cleanup() {
				session.getIoArray().cleanup();
				tracklet.increaseUsage();
				tracklet.decreaseUsage();			
			}
		};
		
	}
	
	/**
	 * Values may be written at any positions and in any order, so the stats cannot be built during
	 * the adds. They are computed in finish instead.
	 */
	static RandomAccessDoubleGraphTrackletBuilder createRandomAccessBuilder(final Chromosome chromosome, final Granularity maxGranularity) {
		return new RandomAccessDoubleGraphTrackletBuilder() {
			
			final DoubleIoArrayTracklet tracklet = new DoubleIoArrayTracklet(chromosome);
			final IoArray.Session.Double session = tracklet.checkOutData().createSession();
			
			// The whole block must fit inside the chromosome. For example, with a length of 100, a
			// start of 95 and 10 values ends at 105, so it is rejected.
			public void add(int absolutePosition, double[] values) {
				if (absolutePosition < 0 || absolutePosition + values.length > chromosome.getLength())
					throw new IllegalArgumentException("The position range of the provided values (from "+absolutePosition+" to "+(absolutePosition+values.length)+") extends beyond the valid range for chromosome "+chromosome.getName()+" (from 0 to "+(chromosome.getLength()-1)+")");
				session.arrayCopy(values, 0, absolutePosition, values.length);
			}
			
			// Wraps the block past the end back to position 0. With a length of 100, a start of 95
			// and 10 values, 105 is not below 100. So values 0 to 4 go to positions 95 to 99, and
			// values 5 to 9 go to positions 0 to 4. A block ending exactly at 100 also takes the
			// wrap branch, with a second copy of length zero.
			public void addCircular(int absoluteStartPosition, double[] values) {
				if (absoluteStartPosition < 0 || absoluteStartPosition >= chromosome.getLength())
					throw new IllegalArgumentException("The position "+absoluteStartPosition+" is outside the range of the chromosome "+chromosome.getName()+" (from 0 to "+(chromosome.getLength()-1)+")");
				if (values.length > chromosome.getLength())
					throw new IllegalArgumentException("The number of the values ("+values.length+") exceeds the length of the chromosome ("+chromosome.getLength()+")");
				if (absoluteStartPosition + values.length < chromosome.getLength()) {
					session.arrayCopy(values, 0, absoluteStartPosition, values.length);
				} else {
					session.arrayCopy(values, 0, absoluteStartPosition, chromosome.getLength()-absoluteStartPosition);
					session.arrayCopy(values, chromosome.getLength()-absoluteStartPosition, 0, values.length-(chromosome.getLength()-absoluteStartPosition));
				}
			}

			// Stats are gathered by walking the session chunk by chunk, so every position is
			// counted, including ones no add call wrote.
			public GraphTracklet finish() {
				DoubleBucketAccumulator statsBuilder = new DoubleBucketAccumulator(chromosome.getLength(), maxGranularity);
				for (double [] chunk : session)
					for (int i = 0; i < chunk.length; i++)
						statsBuilder.addValue(chunk[i]);
				tracklet.checkInData(session.getIoArray());
				tracklet.statsDataReference.setData(statsBuilder.toStats());
				return tracklet;
			}

			public void cleanup() {
				session.getIoArray().cleanup();
				tracklet.increaseUsage();
				tracklet.decreaseUsage();			
			}
		};
	}
	
	/**
	 * The base session gets the overall min and max from the stats. A maximum granularity of ONE
	 * returns that raw session. Otherwise it is wrapped in an EagerStatsTrackSession. The stored
	 * stats are passed to the wrapper only when maxGranularity does not compare below the
	 * granularity they were built at.
	 */
	public TrackSession<?> createTrackSession(Executor executor, Granularity maxGranularity) {
		DoubleStatsData stats = statsDataReference.getData();
		DoubleArrayTrackSession dataSession = new DoubleArrayTrackSession(executor, SourceTools.asDoubleSource(checkOutData().createSession()), new DoubleDouble(stats.getMin(), stats.getMax()), this);
		if (maxGranularity != Granularity.ONE) {
			if (maxGranularity.compareTo(stats.getStatsGranularity()) < 0) {
				return new EagerStatsTrackSession(executor, dataSession, maxGranularity);
			} else {
				return new EagerStatsTrackSession(executor, dataSession, stats, maxGranularity);
			}
		}
		return dataSession;
	}
	
	public String getClassKey() {
		return "com.zalvevio.datatypes.bioinformatics.gis.track.DoubleIoArrayTracklet";
	}

	/**
	 * Sized by getLength, so that length must already be known when the data object is first
	 * created.
	 */
	@Override
	protected IoArray.Double createDataObject() {
		return IoArrayFactory.createDoubleArray(getLength());
	}
	
	// For persistence
	private DoubleIoArrayTracklet() {
	}

	/**
	 * Reads the older format, in which the stats data is embedded in the value.
	 */
	public static final Resolvable RESOLVABLE = new Resolvable() {

		public Replaceable getReplaceable() {
			return new DoubleIoArrayTracklet();
		}

		public Class<?> getValueObjectClass() {
			return DoubleIoArrayTrackletValue.class;
		}
	};
	
	/**
	 * Reads the format in which the stats are stored only as reference ids.
	 */
	public static final Resolvable RESOLVABLE2 = new Resolvable() {

		public Replaceable getReplaceable() {
			return new DoubleIoArrayTracklet();
		}

		public Class<?> getValueObjectClass() {
			return DoubleIoArrayTrackletValue2.class;
		}
	};

	/**
	 * Eager stats are embedded in the value itself. Lazy stats are written only as their unique id
	 * and id, and restoreState resolves them lazily on reading.
	 */
	public Object writeReplace() throws ObjectStreamException {
		if (statsDataReference.isEager()) {
			DoubleIoArrayTrackletValue value = new DoubleIoArrayTrackletValue();
			super.writeReplaceAbstractLazyTracklet(value);
			value.statsData = statsDataReference.getData();
			return value;
		} else {
			DoubleIoArrayTrackletValue2 value = new DoubleIoArrayTrackletValue2();
			super.writeReplaceAbstractLazyTracklet(value);
			value.statsDataUniqueId = statsDataReference.getUniqueId();
			value.statsDataId = statsDataReference.getId();
			return value;
		}
	}


	/**
	 * The stats reference is rebuilt before the superclass state is restored, in the same form
	 * (lazy or eager) that writeReplace chose.
	 */
	public void restoreState(Object value) throws ObjectStreamException {
		if (value instanceof DoubleIoArrayTrackletValue2) {
			DoubleIoArrayTrackletValue2 trackletValue2 = (DoubleIoArrayTrackletValue2) value;
			this.statsDataReference = DoubleStatsDataReference.deserializeLazy(this, trackletValue2.statsDataUniqueId, trackletValue2.statsDataId);
			super.restoreStateAbstractLazyTracklet(trackletValue2);
		} else { 
			DoubleIoArrayTrackletValue trackletValue = (DoubleIoArrayTrackletValue) value;
			this.statsDataReference = DoubleStatsDataReference.deserializeEager(this, (DoubleStatsData) trackletValue.statsData);
			super.restoreStateAbstractLazyTracklet(trackletValue);
		}
	}

	/**
	 * One item spans the whole chromosome, from 0 to getLength. Each get returns a new source over
	 * the data.
	 */
	public TrackCursor<DoubleSource> getCursor() {
		return TrackCursorTools.singleton(new TrackItem<DoubleSource>() {
			
			public DoubleSource get() {
				return asDoubleSource();
			}
			
			public int getStart() {
				return 0;
			}
			
			public int getEnd() {
				return DoubleIoArrayTracklet.this.getLength();
			}
			
			@SuppressWarnings("unchecked")
			public Tracklet<DoubleSource> getTracklet() {
				return (Tracklet<DoubleSource>) DoubleIoArrayTracklet.this;
			}
			
		});
	}

}
