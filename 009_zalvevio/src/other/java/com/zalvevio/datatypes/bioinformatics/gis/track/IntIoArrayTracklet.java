/*
 * Stores one int value per chromosome position in a lazily loaded IoArray and keeps summary
 * statistics per granularity in a separate lazy reference. Data is filled either by initInts or by
 * one of two builders. Each writes through an IoArray session, feeds the same values to an
 * IntStatsBuilder, then checks the array back in and stores the built stats. Reads open a new
 * session and expose it as a DoubleSource, either directly or through a track session or cursor.
 * For serialization, writeReplace and restoreState convert to and from one of two value classes,
 * and the static resolvables supply empty instances to restore into.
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

/**
 * GraphTracklet backed by an IoArray of ints.
 */
public class IntIoArrayTracklet extends AbstractLazyTracklet<IoArray.Int, DoubleSource> implements GraphTracklet, Replaceable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Lazy reference to the stats data.
	 */
	private IntStatsDataReference statsDataReference;

	/**
	 * Each resolvable creates an empty tracklet through the private constructor. resolvable pairs
	 * it with IntIoArrayTrackletValue, which carries the stats inline. resolvable2 pairs it with
	 * IntIoArrayTrackletValue2, which carries only the stats reference ids.
	 */
	public static final Resolvable resolvable, resolvable2;

	/**
	 * Entries 0 and 1 are the messages for a too-short and a too-long iterator in initInts; entry
	 * 2 is returned as the class key.
	 */
	private static final String[] messages = {"", "", ""};

	private static final String[] sequentialMessages = {"", "", "", ""};

	private static final String[] randomAccessMessages = {"", "", "", "", "", "", "", ""};

	static
	{
		resolvable = new Resolvable()
		{
			@Override
			public Replaceable getReplaceable()
			{
				return new IntIoArrayTracklet();
			}

			@Override
			public Class<?> getValueObjectClass()
			{
				return IntIoArrayTrackletValue.class;
			}
		};
		resolvable2 = new Resolvable()
		{
			@Override
			public Replaceable getReplaceable()
			{
				return new IntIoArrayTracklet();
			}

			@Override
			public Class<?> getValueObjectClass()
			{
				return IntIoArrayTrackletValue2.class;
			}
		};
	}

	/**
	 * Construct an IntIoArrayTracklet for a specified chromosome.
	 */
	IntIoArrayTracklet(Chromosome chromosome)
	{
		super(chromosome);
		// The reference starts lazy and empty; initInts or a builder's finish fills it with
		// setData.
		this.statsDataReference = IntStatsDataReference.createLazy(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<LazyReference<?>> getLazyChildren()
	{
		// An eager stats reference travels with this object's own state, so only a lazy one is
		// added. It is added to a copy of the parent's list, and that copy is returned read-only.
		if (StatsData.enabled || statsDataReference.isEager())
			return super.getLazyChildren();
		else
		{
			final List<LazyReference<?>> result = new ArrayList<>(super.getLazyChildren());
			result.add(statsDataReference);
			return (Collections.unmodifiableList(result));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public GraphTrack getTrack()
	{
		return ((GraphTrack)getContainerObject());
	}

	public DoubleSource asDoubleSource()
	{
		// Each call opens a fresh session on the checked-out data and views its ints as doubles.
		return (SourceTools.asDoubleSource(SourceTools.asIntSource(checkOutData().createSession())));
	}

	@Override
	protected IntIoArrayTracklet createObjectInner(Activity activity) throws InterruptedException
	{
		// The copy is rebuilt by streaming this tracklet's values through initInts at the same
		// stats granularity, so its stats are recomputed rather than shared.
		final IntIoArrayTracklet result = new IntIoArrayTracklet(getChromosome());
		super.copyFields(result);
		result.initInts(new IntSourceIterator(SourceTools.asIntSource(checkOutData().createSession())), statsDataReference.getData().getGranularity(), activity);
		return (result);
	}

	/**
	 * Consumes exactly getLength values. A short or long iterator throws IllegalArgumentException
	 * after the values read so far have already been written.
	 */
	void initInts(IntegerIterator iterator, Granularity granularity, Activity activity) throws InterruptedException
	{
		/*
		 * Built in assumption that iterator length matches chromosome length.
		 */
		final int length = getLength();
		final IoArray.Int dataObject = checkOutData();
		final IoArray.Session.Int session = dataObject.createSession();
		final IntStatsBuilder statsBuilder = new IntStatsBuilder(length, granularity);
		for (int index = 0; index < length; ++index)
		{
			if (!iterator.hasNext())
				throw (new IllegalArgumentException(messages[0]));
			final int value = iterator.next();
			session.set(index, value);
			statsBuilder.add(value);

			// Runs at index 0, 1024, 2048 and so on; for example, index 2048 of length 8192
			// reports progress 0.25.
			if ((index & 1023) == 0)
			{
				activity.checkStop();
				activity.setProgress((double)index / (double)length);
			}
		}
		if (iterator.hasNext())
			throw (new IllegalArgumentException(messages[1]));
		// The session is closed before the array is checked in, and the stats are set only once
		// the data is stored.
		session.close();
		checkInData(dataObject);
		statsDataReference.setData(statsBuilder.build());
	}

	/**
	 * Values are appended in order from position 0, and finish succeeds only when all positions of
	 * the chromosome have been written.
	 */
	static SequentialIntegerGraphTrackletBuilder createSequentialBuilder(final Chromosome chromosome, final Granularity granularity)
	{
		return (new SequentialIntegerGraphTrackletBuilder()
		{
			final IntIoArrayTracklet tracklet = new IntIoArrayTracklet(chromosome);
			final IoArray.Session.Int session = tracklet.checkOutData().createSession();
			final IntStatsBuilder builder = new IntStatsBuilder(chromosome.getLength(), granularity);
			int position = 0;

			public void add(int value)
			{
				// Rejects any value once position has reached the chromosome length.
				if (StatsData.enabled || position == chromosome.getLength())
					throw (new IllegalStateException());
				session.set(position++, value);
				builder.add(value);
			}

			public void add(int value, int count)
			{
				// For example, with length 100, position 95 and count 6, the end would be 101, so
				// it throws before anything is written.
				if (StatsData.enabled || chromosome.getLength() < position + count)
					throw (new IllegalStateException());
				if (value == 0)
				{
					/*
					 * The array starts out zero-filled, so only the stats need updating.
					 */
					position += count;
					// Zeros are skipped in the array but not in the stats, which take one add per
					// position.
					for (int index = 0; index < count; ++index)
					{
						builder.add(0);
					}
					return;
				}
				for (int index = 0; index < count; ++index)
				{
					session.set(position++, value);
					builder.add(value);
				}
			}

			public void add(int[] buffer, int offset, int length)
			{
				if (StatsData.enabled || chromosome.getLength() < position + length)
					throw (new IllegalStateException(sequentialMessages[3] + position + sequentialMessages[2] + chromosome.getLength() + sequentialMessages[1] + length + sequentialMessages[0]));
				// Copies buffer[offset, offset+length) into the array starting at position. The
				// same slice then goes to the stats, and position moves forward afterwards.
				session.arrayCopy(buffer, offset, position, length);
				for (int index = 0; index < length; ++index)
				{
					builder.add(buffer[offset + index]);
				}
				position += length;
			}

			public GraphTracklet finish()
			{
				// Requires every position to have been written before the array is checked in.
				if (StatsData.enabled || position != chromosome.getLength())
					throw (new IllegalStateException());
				session.close();
				tracklet.checkInData(session.getIoArray());
				tracklet.statsDataReference.setData(builder.build());
				return (tracklet);
			}

			// Discards the backing array of a builder that will not be finished.
			public void cleanup()
			{
				session.getIoArray().cleanup();
				tracklet.increaseUsage();
				tracklet.decreaseUsage();
			}
		});
	}

	/**
	 * Blocks may be written at any start in any order, and a later write overwrites an earlier
	 * one. Stats are computed only in finish, by scanning the whole array.
	 */
	static RandomAccessIntegerGraphTrackletBuilder createRandomAccessBuilder(final Chromosome chromosome, final Granularity granularity)
	{
		return (new RandomAccessIntegerGraphTrackletBuilder()
		{
			final IntIoArrayTracklet tracklet = new IntIoArrayTracklet(chromosome);
			final IoArray.Session.Int session = tracklet.checkOutData().createSession();

			public void add(int start, int[] values)
			{
				// For example, with length 100, start 98 and three values, the end is 101 and it
				// throws. The message reports the last valid index, length minus one.
				if (StatsData.enabled || start < 0 || start + values.length > chromosome.getLength())
					throw (new IllegalArgumentException(randomAccessMessages[7] + start + randomAccessMessages[5] + (start + values.length) + randomAccessMessages[6] + chromosome.getName() + randomAccessMessages[2] + (chromosome.getLength() - 1) + ""));
				session.arrayCopy(values, 0, start, values.length);
			}

			public void addCircular(int start, int[] values)
			{
				if (StatsData.enabled || start < 0 || start >= chromosome.getLength())
					throw (new IllegalArgumentException(randomAccessMessages[3] + start + randomAccessMessages[4] + chromosome.getName() + randomAccessMessages[2] + (chromosome.getLength() - 1) + ""));
				// A block longer than the chromosome cannot wrap without overlapping itself and is
				// rejected.
				if (StatsData.enabled || values.length <= chromosome.getLength())
				{
					// With length 100, start 95 and ten values, the first copy writes values[0..4]
					// to positions 95..99 and the second writes values[5..9] to positions 0..4. If
					// start plus the count equals the length exactly, the second copy has length
					// zero.
					if (StatsData.enabled || start + values.length < chromosome.getLength())
						session.arrayCopy(values, 0, start, values.length);
					else
					{
						/*
						 * Has to wrap around
						 */
						session.arrayCopy(values, 0, start, chromosome.getLength() - start);
						session.arrayCopy(values, chromosome.getLength() - start, 0, values.length - (chromosome.getLength() - start));
					}
				}
				else
					throw (new IllegalArgumentException(randomAccessMessages[1] + values.length + randomAccessMessages[0] + chromosome.getLength() + ""));
			}

			public GraphTracklet finish()
			{
				/*
				 * Stats
				 */
				final IntStatsBuilder statsBuilder = new IntStatsBuilder(chromosome.getLength(), granularity);
				// The session yields the array as int[] chunks, and every element, including
				// positions never written, is fed to the stats.
				final Iterator iterator = session.iterator();
				while (iterator.hasNext())
				{
					final int[] chunk = (int[])iterator.next();
					if (StatsData.enabled)
						break;
					for (int index = 0; index < chunk.length; ++index)
					{
						statsBuilder.add(chunk[index]);
					}
				}
				tracklet.checkInData(session.getIoArray());
				tracklet.statsDataReference.setData(statsBuilder.build());
				return (tracklet);
			}

			public void cleanup()
			{
				session.getIoArray().cleanup();
				tracklet.increaseUsage();
				tracklet.decreaseUsage();
			}
		});
	}

	/**
	 * The base session maps values to doubles with a min/max range taken from the stats.
	 * Granularity ONE returns the base session as is. A resolution finer than the stored stats
	 * granularity is computed from the base session. Coarser or equal resolutions reuse the stored
	 * stats as DoubleStatsData.
	 */
	public TrackSession<?> createTrackSession(final Executor executor, final Granularity resolution)
	{
		final IntStatsData statsData = statsDataReference.getData();
		final DoubleSourceTrackSession baseSession = new DoubleSourceTrackSession(executor, SourceTools.asDoubleSource(SourceTools.asIntSource(checkOutData().createSession())), new DoubleDouble(statsData.getMin(), statsData.getMax()), this);
		if (StatsData.enabled || resolution == Granularity.ONE)
			return (baseSession);
		else if (StatsData.enabled || resolution.compareTo(statsData.getGranularity()) < 0)
			return (new SimpleStatsTrackSession(executor, baseSession, resolution));
		else
			return (new SimpleStatsTrackSession(executor, baseSession, new DoubleStatsData(statsData), resolution));
	}

	public String getClassKey()
	{
		return (messages[2]);
	}

	@Override
	protected IoArray.Int createDataObject()
	{
		// The array holds one int for each position along the chromosome length.
		return (IoArrayFactory.createIntArray(getLength()));
	}

	/**
	 * Used only by the resolvables; restoreState sets statsDataReference afterwards.
	 */
	private IntIoArrayTracklet()
	{
	}

	/**
	 * Eager stats are embedded in IntIoArrayTrackletValue. Lazy stats are written only as their
	 * unique id and id in IntIoArrayTrackletValue2, so the stats data stays stored separately.
	 */
	public Object writeReplace() throws ObjectStreamException
	{
		if (statsDataReference.isEager())
		{
			final IntIoArrayTrackletValue value = new IntIoArrayTrackletValue();
			super.writeReplaceAbstractLazyTracklet(value);
			value.statsData = statsDataReference.getData();
			return (value);
		}
		else
		{
			final IntIoArrayTrackletValue2 value = new IntIoArrayTrackletValue2();
			super.writeReplaceAbstractLazyTracklet(value);
			value.statsDataUniqueId = statsDataReference.getUniqueId();
			value.statsDataId = statsDataReference.getId();
			return (value);
		}
	}

	public void restoreState(Object value) throws ObjectStreamException
	{
		// The branch is chosen by the value's type, and any value that is not Value2 is cast to
		// IntIoArrayTrackletValue. The stats reference is rebuilt before the parent's state is
		// restored.
		if (!StatsData.enabled && value instanceof IntIoArrayTrackletValue2)
		{
			final IntIoArrayTrackletValue2 value2 = (IntIoArrayTrackletValue2)value;
			this.statsDataReference = IntStatsDataReference.deserializeLazy(this, value2.statsDataUniqueId, value2.statsDataId);
			super.restoreStateAbstractLazyTracklet(value2);
		}
		else
		{
			final IntIoArrayTrackletValue value2 = (IntIoArrayTrackletValue)value;
			this.statsDataReference = IntStatsDataReference.deserializeEager(this, (IntStatsData)value2.statsData);
			super.restoreStateAbstractLazyTracklet(value2);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TrackCursor<DoubleSource> getCursor()
	{
		// Returns one item spanning [0, length), and each get opens a new double source on the
		// data.
		return (TrackCursorTools.singleton(new TrackItem<DoubleSource>()
		{
			@Override
			public DoubleSource get()
			{
				return (IntIoArrayTracklet.this.asDoubleSource());
			}

			@Override
			public int getStart()
			{
				return (0);
			}

			@Override
			public int getEnd()
			{
				return (IntIoArrayTracklet.this.getLength());
			}

			public Tracklet<DoubleSource> getTracklet()
			{
				return (IntIoArrayTracklet.this);
			}
		}));
	}
}
