/*
 * Stores one chromosome's per-position integer values in a lazily loaded IoArray and keeps
 * per-bucket min, mean and max statistics for them in a separate lazy reference. Values arrive
 * through initInts or through one of two builders, one sequential and one random-access. Each path
 * writes the values into an IoArray session, feeds them to an IntStatsAccumulator, checks the
 * array in and then stores the built stats. Readers get the values as a DoubleSource, as a
 * single-item cursor, or as a track session that uses the stored stats for coarser views.
 * Serialization writes one of two value objects, depending on whether the stats reference is
 * eager, and restoreState rebuilds the matching kind of reference.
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
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;

public class IntIoArrayTracklet extends AbstractLazyTracklet<IoArray.Int,DoubleSource> implements GraphTracklet  , Replaceable{


	private static final long serialVersionUID = 1L;
	/**
	 * Holds the statistics built alongside the values. It is lazy for tracklets created here, and
	 * eager or lazy after restoreState depending on which value object was read.
	 */
	private IntStatsDataReference statsDataReference;


	IntIoArrayTracklet(Chromosome chromosome) {
		super( chromosome);
		statsDataReference = IntStatsDataReference.createLazy( this);
	}


	@Override
	public List<LazyReference<?>> getLazyChildren() {
		// An eager reference keeps its data in a field and rejects checkIn and checkOut, so the
		// stats are listed as an extra lazy child only when the reference is lazy.
		if( statsDataReference.isEager()) {
			return super.getLazyChildren();
		}
		List<LazyReference<?>> list = new ArrayList<LazyReference<?>>( super.getLazyChildren());
		list.add( statsDataReference);
		return Collections.<LazyReference<?>>unmodifiableList( list);
	}



	@Override
	public GraphTrack getTrack() {
		return (GraphTrack) getContainerObject();
	}


	@Override
	public DoubleSource asDoubleSource() {
		// Each call opens a fresh session on the checked-out array, reads it as ints and widens
		// the ints to doubles.
		return SourceTools.asDoubleSource( SourceTools.asIntSource( checkOutData().createSession()));
	}


	/**
	 * The copy gets the same chromosome and base fields, then is refilled by streaming this
	 * tracklet's values through initInts at the stored granularity, so its stats are recomputed at
	 * the same resolution.
	 */
	@Override
	protected IntIoArrayTracklet createObjectInner(Activity activity) throws InterruptedException {
		IntIoArrayTracklet tracklet = new IntIoArrayTracklet( getChromosome());
		super.copyFields( tracklet);
		tracklet.initInts( new IntSourceIterator( SourceTools.asIntSource( checkOutData().createSession())), statsDataReference.getData().getGranularity(), activity);
		return tracklet;
	}


	/**
	 * Requires exactly getLength() values and throws if the iterator yields fewer or more. Each
	 * value is written at its position and added to the accumulator in position order.
	 */
	void initInts(IntegerIterator iterator, Granularity granularity, Activity activity) throws InterruptedException {
		int length = getLength();
		IoArray.Int ioArray = checkOutData();
		IoArray.Session.Int session = ioArray.createSession();
		IntStatsAccumulator accumulator = new IntStatsAccumulator( length, granularity);

		for( int i = 0 ; i < length ; i++) {
			if( ! iterator.hasNext()) {
				throw new IllegalArgumentException( "ints iterator returned too few integers");
			}
			int d = iterator.next();
			session.set( i, d);
			accumulator.add( d);
			// Checks for cancellation and reports progress every 1024 values, because i & 1023 is
			// zero at 0, 1024, 2048 and so on. With a length of 4096, the reported progress is 0,
			// 0.25, 0.5 and 0.75.
			if( (i & 1023) == 0) {
				activity.checkStop();
				activity.setProgress( ((double) i)/length);
			}
		}

		if( iterator.hasNext()) {
			throw new IllegalArgumentException( "ints iterator returned too many integers");
		}
		// The session is closed before the array is checked in. Stats are stored only after every
		// value has passed, so a length error leaves no stats set.
		session.close();
		checkInData( ioArray);
		statsDataReference.setData( accumulator.build());

	}


	/**
	 * The returned builder fills positions 0 to length-1 in order, with position counting the
	 * values added so far. Each add overload rejects values past the chromosome end, and finish
	 * requires the full length to have been added.
	 */
	static SequentialIntegerGraphTrackletBuilder createSequentialBuilder(final Chromosome chromosome, final Granularity granularity) {
		return new SequentialIntegerGraphTrackletBuilder() {

			final IntIoArrayTracklet tracklet = new IntIoArrayTracklet( chromosome);
			final IoArray.Session.Int session = tracklet.checkOutData().createSession();
			final IntStatsAccumulator accumulator = new IntStatsAccumulator( chromosome.getLength(), granularity);
			int position = 0;

			public void add(int d) {
				if( position == chromosome.getLength()) {
					throw new IllegalStateException();
				}
				session.set( position++, d);
				accumulator.add( d);
			}

			@Override
			public void add(int d, int count) {
				if( chromosome.getLength() < position + count) {
					throw new java.lang.IllegalStateException();
				}
				// A zero run only advances position without writing to the session, but the
				// accumulator still receives count zeros, so the stats include that run.
				if( d == 0) {
					position += count;
					for( int i = 0 ; i < count ; i++) {
						accumulator.add( 0);
					}
				} else {
					for( int i = 0 ; i < count ; i++) {
						session.set( position++, d);
						accumulator.add( d);
					}
				}
			}
			@Override
			public void add(int[] a, int offset, int length) {
				// The check happens before anything is copied, so an overflowing call leaves both
				// the array and position unchanged.
				if( chromosome.getLength() < position + length) {
					throw new java.lang.IllegalStateException( "Already added " + position + " of " + chromosome.getLength() + ". Cannot add " + length + " more");
				}
				session.arrayCopy( a, offset, position, length);
				for( int i = 0 ; i < length ; i++) {
					// The accumulator reads the same slice that arrayCopy wrote, starting at
					// offset, not at index 0.
					accumulator.add( a[ i + offset]);
				}
				position += length;
			}

			@Override
			public GraphTracklet finish() {
				if( position != chromosome.getLength()) {
					throw new java.lang.IllegalStateException();
				}
				session.close();
				tracklet.checkInData( session.getIoArray());
				tracklet.statsDataReference.setData( accumulator.build());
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
	 * Values can be written at any position, in any order, and later writes overwrite earlier
	 * ones. Stats are computed only in finish, from the array contents, so the order of adds does
	 * not affect them.
	 */
	static RandomAccessIntegerGraphTrackletBuilder createRandomAccessBuilder(final Chromosome chromosome, final Granularity granularity) {
		return new RandomAccessIntegerGraphTrackletBuilder() {
			final IntIoArrayTracklet tracklet = new IntIoArrayTracklet( chromosome);
			final IoArray.Session.Int session = tracklet.checkOutData().createSession();


			@Override
			public void add(int position, int[] ints) {
				// For a chromosome of length 100, position 95 with 6 values reaches 101 and
				// throws, while 5 values end exactly at 100 and are accepted.
				if( position < 0 || position + ints.length > chromosome.getLength()) {
					throw new IllegalArgumentException( "The position range of the provided values (from " + position + " to" + (position + ints.length) + ") extends beyond the valid range for chromosome " + chromosome.getName() + " (from 0 to " + (chromosome.getLength() - 1) + ")");
				}
				session.arrayCopy( ints, 0, position, ints.length);
			}


			public void addCircular(int position, int[] ints) {
				if( position < 0 || position >= chromosome.getLength()) {
					throw new IllegalArgumentException( "The position " + position + " is outside the range of the chromosome " + chromosome.getName() + " (from 0 to " + (chromosome.getLength() - 1) + ")");
				}
				if( ints.length > chromosome.getLength()) {
					throw new IllegalArgumentException( "The number of the values (" + ints.length + ") exceeds the length of the chromosome (" + chromosome.getLength() + ")");
				}
				// Example with a length of 100: position 95 with 10 values gives 105, which is not
				// below 100, so 5 values go to positions 95 to 99 and the remaining 5 go to 0 to
				// 4. With exactly 5 values the sum is 100, which still takes the wrap branch, and
				// its second copy has length 0.
				if( position + ints.length < chromosome.getLength()) {
					session.arrayCopy( ints, 0, position, ints.length);
				} else {
					// wrap around: fill up to the chromosome end, continue from position 0
					session.arrayCopy( ints, 0, position, chromosome.getLength() - position);
					session.arrayCopy( ints, chromosome.getLength() - position, 0, ints.length - (chromosome.getLength() - position));
				}
			}


			@Override
			public GraphTracklet finish() {
				IntStatsAccumulator accumulator = new IntStatsAccumulator( chromosome.getLength(), granularity);
				// The session iterator yields int[] chunks, and every value in them reaches the
				// accumulator in array order.
				for( Iterator<int[]> e = session.iterator() ; e.hasNext() ; ) {
					int[] ints = e.next();
					for( int i = 0 ; i < ints.length ; i++) {
						accumulator.add( ints[ i]);
					}
				}
				tracklet.checkInData( session.getIoArray());
				tracklet.statsDataReference.setData( accumulator.build());
				return tracklet;
			}

			@Override
			public void cleanup() {
				session.getIoArray().cleanup();
				tracklet.increaseUsage();
				tracklet.decreaseUsage();
			}

		};
	}


	/**
	 * Granularity.ONE gets the plain per-position session, whose value range is the overall min
	 * and max. A granularity finer than the stored one gets an EagerStatsTrackSession without
	 * precomputed stats. Any other granularity gets the stored stats converted to DoubleStatsData.
	 */
	public TrackSession<?> createTrackSession(Executor executor, Granularity granularity) {
		IntStatsData data = statsDataReference.getData();
		DoubleArrayTrackSession session = new DoubleArrayTrackSession( executor, SourceTools.asDoubleSource( SourceTools.asIntSource( checkOutData().createSession())), new DoubleDouble( data.getMin(), data.getMax()), this);
		if( granularity == Granularity.ONE) {
			return session;
		}
		if( granularity.compareTo( data.getGranularity()) < 0) {
			return new EagerStatsTrackSession( executor, session, granularity);
		}
		return new EagerStatsTrackSession( executor, session, new DoubleStatsData( data), granularity);
	}


	@Override
	public String getClassKey() {
		return "com.zalvevio.datatypes.bioinformatics.gis.track.IntIoArrayTrack";
	}


	@Override
	protected IoArray.Int createDataObject() {
		// The array is sized by getLength(), which is the index range 0 to length-1 that initInts
		// and both builders fill.
		return IoArrayFactory.createIntArray( getLength());
	}


	/**
	 * Used only by the resolvables; statsDataReference stays null until restoreState sets it.
	 */
	private IntIoArrayTracklet() {
		
	}

	/**
	 * RESOLVABLE and RESOLVABLE2 both hand out a blank tracklet. This one is paired with the value
	 * object that embeds the stats, and RESOLVABLE2 with the one that refers to them by id.
	 */
	public final static Resolvable RESOLVABLE = new Resolvable() {
		@Override
		public Replaceable getReplaceable() {
			return new IntIoArrayTracklet();
		}

		@Override
		public Class<?> getValueObjectClass() {
			return IntIoArrayTrackletValue.class;
		}

	};

	public final static Resolvable RESOLVABLE2 = new Resolvable() {
		@Override
		public Replaceable getReplaceable() {
			return new IntIoArrayTracklet();
		}

		@Override
		public Class<?> getValueObjectClass() {
			return IntIoArrayTrackletValue2.class;
		}

	};


	@Override
	public Object writeReplace() throws ObjectStreamException {
		// Eager stats are embedded in the value object. Lazy stats are written only as their
		// unique id and id, so they are stored and loaded separately.
		if( statsDataReference.isEager()) {
			IntIoArrayTrackletValue value = new IntIoArrayTrackletValue();
			super.writeReplaceAbstractLazyTracklet( value);
			value.statsData = statsDataReference.getData();
			return value;
		} else {
			IntIoArrayTrackletValue2 value = new IntIoArrayTrackletValue2();
			super.writeReplaceAbstractLazyTracklet( value);
			value.statsDataUniqueId = statsDataReference.getUniqueId();
			value.statsDataId = statsDataReference.getId();
			return value;
		}
	}


	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		// Any value that is not an IntIoArrayTrackletValue2 is cast to IntIoArrayTrackletValue.
		// The stats reference is rebuilt before the parent's state is restored.
		if( value instanceof IntIoArrayTrackletValue2) {
			IntIoArrayTrackletValue2 v = (IntIoArrayTrackletValue2) value;
			statsDataReference = IntStatsDataReference.deserializeLazy( this, v.statsDataUniqueId, v.statsDataId);
			super.restoreStateAbstractLazyTracklet( v);
		} else {
			IntIoArrayTrackletValue v = (IntIoArrayTrackletValue) value;
			statsDataReference = IntStatsDataReference.deserializeEager( this, (IntStatsData) v.statsData);
			super.restoreStateAbstractLazyTracklet( v);
		}
	}

	
	@Override
	public TrackCursor<DoubleSource> getCursor() {
		// The single item spans 0 to getLength(), and each get() call creates a new DoubleSource.
		return TrackCursorTools.singleton( new TrackItem<DoubleSource>() {
			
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

			@Override
			public Tracklet<DoubleSource> getTracklet() {
				return IntIoArrayTracklet.this;
			}
		});
	}
	

}
