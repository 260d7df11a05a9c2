/*
 * Stores a per-position integer graph for one chromosome in a lazily loaded int IoArray, with
 * per-bucket min/average/max statistics held in a separate lazy reference. Values arrive through
 * initInts or one of two builders, sequential or random access. Each path fills an array session,
 * checks the array back in and then attaches stats from an IntStatsDataAccumulator. Readers get
 * the values as a DoubleSource, a single-item cursor or a track session that uses the stats for
 * coarse granularities. Serialization writes either the stats inline or only their reference ids,
 * depending on whether the reference is eager.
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
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.BaseGraphTrackSession;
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
	 * Set to a lazy reference by the chromosome constructor and reassigned by restoreState.
	 */
	private IntStatsDataReference statsDataReference;

	IntIoArrayTracklet(Chromosome chromosome) {
		super(chromosome);

		statsDataReference = IntStatsDataReference.createLazy(this);
	}

	/**
	 * The stats reference is listed as an extra lazy child only when it is not eager, since
	 * writeReplace writes eager stats inline; the combined list is a new copy wrapped read-only.
	 */
	@Override
	public List<LazyReference<?>> getLazyChildren() {
		if (statsDataReference.isEager()) {
			return super.getLazyChildren();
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
		// Each call opens a new session on the checked-out array and views its ints as doubles.
		return SourceTools.asDoubleSource(SourceTools.asIntSource(checkOutData().createSession()));
	}

	@Override
	protected IntIoArrayTracklet createObjectInner(Activity activity) throws InterruptedException {
		IntIoArrayTracklet clone = new IntIoArrayTracklet(getChromosome());
		super.copyFields(clone);
		// The clone gets its own array and stats, rebuilt by streaming every int of this tracklet
		// through initInts at the granularity of this tracklet's stats.
		clone.initInts(new IntSourceIterator(SourceTools.asIntSource(checkOutData().createSession())), statsDataReference.getData()
				.getGranularity(), activity);
		return clone;
	}

	/**
	 * Copies exactly getLength() ints from the iterator into the array and feeds each one to a
	 * stats accumulator. Too few or too many values throw IllegalArgumentException, so the array
	 * is checked in and the stats are set only after an exact pass.
	 */
	void initInts(IntegerIterator ints, Granularity granularity, Activity activity) throws InterruptedException {
		int n = getLength();

		IoArray.Int array = checkOutData();
		IoArray.Session.Int session = array.createSession();

		IntStatsDataAccumulator acc = new IntStatsDataAccumulator(n, granularity);

		for (int i = 0; i < n; i++) {

			if (!ints.hasNext()) {
				throw new IllegalArgumentException("ints iterator returned too few integers");
			}

			int v = ints.next();
			session.set(i, v);
			acc.accumulateValue(v);

			// Runs at i = 0, 1024, 2048 and so on, polling for a stop and reporting the fraction
			// written; for example i = 2048 of n = 8192 reports 0.25.
			if ((i & 1023) == 0) {
				activity.checkStop();
				activity.setProgress((double) i / n);
			}
		}

		if (ints.hasNext()) {
			throw new IllegalArgumentException("ints iterator returned too many integers");
		}

		// The session is closed before the array is checked in, and the stats are set last so they
		// describe the fully written array.
		session.close();
		checkInData(array);

		statsDataReference.setData(acc.finish());
	}

	/**
	 * Builder for values in position order: each add writes at the running index added and rejects
	 * input that would pass the chromosome length. finish requires exactly that length before it
	 * closes the session, checks in the array and attaches the stats.
	 */
	static SequentialIntegerGraphTrackletBuilder createSequentialBuilder(final Chromosome chromosome, final Granularity granularity) {
		return new SequentialIntegerGraphTrackletBuilder() {
			final IntIoArrayTracklet tracklet = new IntIoArrayTracklet(chromosome);
			final IoArray.Session.Int session = tracklet.checkOutData().createSession();
			final IntStatsDataAccumulator acc = new IntStatsDataAccumulator(chromosome.getLength(), granularity);
			int added = 0;

			public void add(int value) {
				if (added == chromosome.getLength()) {
					throw new IllegalStateException();
				}

				session.set(added++, value);
				acc.accumulateValue(value);
			}

			@Override
			public void add(int value, int count) {
				// The length check comes before any write, so an over-long run throws and leaves
				// the builder unchanged.
				if (chromosome.getLength() < added + count) {
					throw new IllegalStateException();
				}

				if (value == 0) {
					// Zeroes are not written to the session, only counted
					added += count;
					for (int i = 0; i < count; i++) {
						acc.accumulateValue(0);
					}
				} else {
					for (int i = 0; i < count; i++) {
						session.set(added++, value);
						acc.accumulateValue(value);
					}
				}
			}

			public void add(int[] src, int srcOffset, int count) {
				if (chromosome.getLength() < added + count) {
					throw new IllegalStateException("Already added " + added + " of " + chromosome.getLength() + ". Cannot add " + count
							+ " more");
				}

				// Copies count ints from src, starting at srcOffset, into positions added to added
				// + count - 1; with added = 100 and count = 50 it fills 100..149.
				session.arrayCopy(src, srcOffset, added, count);
				for (int i = 0; i < count; i++) {
					acc.accumulateValue(src[srcOffset + i]);
				}

				added += count;
			}

			public GraphTracklet finish() {
				if (added != chromosome.getLength()) {
					throw new IllegalStateException();
				}

				session.close();
				tracklet.checkInData(session.getIoArray());
				tracklet.statsDataReference.setData(acc.finish());

				return tracklet;
			}

			public void cleanup() {
				// Discards the partly filled array instead of finishing it.
				session.getIoArray().cleanup();
				
				// Bump the usage count to free it
				tracklet.increaseUsage();
				tracklet.decreaseUsage();
			}
		};
	}

	/**
	 * Builder that writes blocks at any position in any order. Positions that are never written
	 * keep whatever the new array holds, and the stats are computed only in finish by scanning the
	 * array.
	 */
	static RandomAccessIntegerGraphTrackletBuilder createRandomAccessBuilder(final Chromosome chromosome, final Granularity granularity) {
		return new RandomAccessIntegerGraphTrackletBuilder() {
			final IntIoArrayTracklet tracklet = new IntIoArrayTracklet(chromosome);
			final IoArray.Session.Int session = tracklet.checkOutData().createSession();

			@Override
			public void add(int position, int[] values) {
				ArrayTrackletRangeChecks.validateAddRange(chromosome, position, values.length);

				session.arrayCopy(values, 0, position, values.length);
			}

			// Writes a block that may wrap past the chromosome end back to position 0; with length
			// 100, position 95 and 10 values, values[0..4] go to 95..99 and values[5..9] go to
			// 0..4.
			public void addCircular(int position, int[] values) {
				ArrayTrackletRangeChecks.validateAddRangeCircular(chromosome, position, values.length);

				// A block that ends exactly at the length (position 90 with 10 values on length
				// 100) takes the else branch, and its second copy then has length 0.
				if (position + values.length < chromosome.getLength()) {
					session.arrayCopy(values, 0, position, values.length);
				} else {
					session.arrayCopy(values, 0, position, chromosome.getLength() - position);
					session.arrayCopy(values, chromosome.getLength() - position, 0, values.length - (chromosome.getLength() - position));
				}
			}

			public GraphTracklet finish() {
				IntStatsDataAccumulator acc = new IntStatsDataAccumulator(chromosome.getLength(), granularity);

				// Every value in every chunk the session yields is fed to the accumulator in
				// order.
				for (int[] values : session) {
					for (int i = 0; i < values.length; i++) {
						acc.accumulateValue(values[i]);
					}
				}

				tracklet.checkInData(session.getIoArray());
				tracklet.statsDataReference.setData(acc.finish());

				return tracklet;
			}

			@Override
			public void cleanup() {
				session.getIoArray().cleanup();
				
				// Bump the usage count to free it
				tracklet.increaseUsage();
				tracklet.decreaseUsage();
			}
		};
	}

	/**
	 * Wraps the ints as doubles in a base session whose value range is the overall stats min and
	 * max. Granularity.ONE returns the base session directly. A granularity that compares below
	 * the stored stats granularity gets a fast-access session without precomputed stats, and any
	 * other granularity gets one seeded with the int stats converted to DoubleStatsData.
	 */
	public TrackSession<?> createTrackSession(Executor executor, Granularity granularity) {
		IntStatsData statsData = statsDataReference.getData();

		BaseGraphTrackSession base = new DefaultBaseGraphTrackSession(executor, SourceTools.asDoubleSource(SourceTools.asIntSource(checkOutData()
				.createSession())), new DoubleDouble(statsData.getMin(), statsData.getMax()), this);

		if (granularity == Granularity.ONE) {
			return (TrackSession<?>) base;
		} else if (granularity.compareTo(statsData.getGranularity()) < 0) {
			return new FastAccessStatsGraphTrackSession(executor, base, granularity);
		} else {
			return new FastAccessStatsGraphTrackSession(executor, base, new DoubleStatsData(statsData), granularity);
		}
	}

	@Override
	public String getClassKey() {
		return "com.zalvevio.datatypes.bioinformatics.gis.track.IntIoArrayTrack";
	}

	@Override
	protected IoArray.Int createDataObject() {
		// Allocates an int array with getLength() entries.
		return IoArrayFactory.createIntArray(getLength());
	}

	private IntIoArrayTracklet() {
	}

	public static final Resolvable RESOLVABLE = new Resolvable() {

		public Replaceable getReplaceable() {
			return new IntIoArrayTracklet();
		}

		public Class<?> getValueObjectClass() {
			return IntIoArrayTrackletValue.class;
		}
	};

	public static final Resolvable RESOLVABLE2 = new Resolvable() {

		public Replaceable getReplaceable() {
			return new IntIoArrayTracklet();
		}

		public Class<?> getValueObjectClass() {
			return IntIoArrayTrackletValue2.class;
		}
	};

	@Override
	public Object writeReplace() throws ObjectStreamException {
		// Eager stats are written inline in an IntIoArrayTrackletValue; otherwise an
		// IntIoArrayTrackletValue2 carries only the stats reference's unique id and id.
		if (statsDataReference.isEager()) {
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
	public void restoreState(Object o) throws ObjectStreamException {
		// The value class decides the stats form: IntIoArrayTrackletValue2 restores a lazy
		// reference from its ids, and anything else is cast to IntIoArrayTrackletValue and
		// restored eagerly from its inline stats. RESOLVABLE and RESOLVABLE2 supply the blank
		// instance for each value class.
		if (o instanceof IntIoArrayTrackletValue2) {
			IntIoArrayTrackletValue2 value = (IntIoArrayTrackletValue2) o;
			statsDataReference = IntStatsDataReference.deserializeLazy(this, value.statsDataUniqueId, value.statsDataId);
			super.restoreStateAbstractLazyTracklet(value);
		} else {
			IntIoArrayTrackletValue value = (IntIoArrayTrackletValue) o;
			statsDataReference = IntStatsDataReference.deserializeEager(this, (IntStatsData) value.statsData);
			super.restoreStateAbstractLazyTracklet(value);
		}
	}

	public TrackCursor<DoubleSource> getCursor() {
		// Exposes the whole tracklet as one item spanning 0 to getLength(); get opens a new double
		// view on each call.
		return TrackCursorTools.singleton(new TrackItem<DoubleSource>() {
			public DoubleSource get() {
				return asDoubleSource();
			}

			public int getStart() {
				return 0;
			}

			public int getEnd() {
				return getLength();
			}

			public Tracklet<DoubleSource> getTracklet() {
				return IntIoArrayTracklet.this;
			}
		});
	}
}
