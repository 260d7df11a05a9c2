/*
 * Holds one chromosome's symbol sequence in a SymbolContainer managed by the lazy-tracklet base
 * class, which hands the container out through checkOutData and takes it back through checkInData.
 * The init methods load symbols in one of two ways. They stream a BulkByteIterator into the
 * container in chunks of up to one million bytes, or, when both containers are
 * AbstractSymbolContainer instances, they copy one container directly into the other. Reads go
 * through ContainerSymbolSource, a view over the container that adds the chromosome's name and
 * circularity, plus an alphabet taken from this tracklet or, if none is set, from the enclosing
 * SymbolTrack. The cursor yields a single item spanning the whole chromosome. Persistence maps the
 * tracklet to SymbolContainerTrackletValue, storing the alphabet by its type.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.base.util.iterator.ByteIterator;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackletTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolContainer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.SymbolContainerTrackletValue;
import com.zalvevio.data.persistence.Resolvable;
import com.zalvevio.datatypes.bioinformatics.sequence.symbols.AbstractSymbolContainer;

import java.io.ObjectStreamException;
import java.util.NoSuchElementException;
import java.util.concurrent.Executor;

/**
 * Tracklet containing symbols.
 */
final class SymbolContainerTracklet
	extends AbstractLazyTracklet<SymbolContainer, SymbolSource>
	implements SymbolTracklet
	, Replaceable
{
	private static final long serialVersionUID = 1L;
	
	@Override
	public String getSizeDescription()
	{
		return TrackletTools.getDefaultSizeDescription(this);
	}
	
	/**
	 * The alphabet may be null, in which case resolveAlphabet falls back to the enclosing track's
	 * alphabet.
	 */
	SymbolContainerTracklet(Chromosome chromosome, Alphabet alphabet)
	{
		super(chromosome);
		this.alphabet = alphabet;
	}

	private Alphabet alphabet;
	
	@Override
	public SymbolSource asSymbolSource()
	{
		// Each call wraps the currently checked-out container in a new source view.
		return new ContainerSymbolSource(checkOutData());
	}

	@Override
	protected boolean sameContentsAsInner(AbstractClcObject other)
	{
		if (! super.sameContentsAsInner(other))
			return false;
		final SymbolContainer data = this.checkOutData();
		SymbolContainer otherData = ((SymbolContainerTracklet)other).checkOutData();
		// The base check runs first. Lengths are then compared, and only equal lengths reach the
		// byte-by-byte loop, so the other iterator can be advanced in step without its own hasNext
		// check.
		if (data.getLength() != otherData.getLength())
			return false;
		final ByteIterator iterator = data.getSymbolIterator();
		final ByteIterator otherIterator = otherData.getSymbolIterator();
		while (iterator.hasNext())
		{
			if (iterator.next() != otherIterator.next())
				return false;
		}
		return true;
	}
	
	void initSymbolsAndChromosome(String name, BulkByteIterator iterator, Activity activity)
		throws InterruptedException
	{
		// With no expected length, any number of symbols is accepted, and the count read becomes
		// the new chromosome's length.
		final int length = initSymbolsInner(iterator, activity, null);
		this.setChromosome(new Chromosome(name, length));
	}

	void initSymbolsAndChromosome(Genome genome, BulkByteIterator iterator, Activity activity)
		throws InterruptedException
	{
		final int length = initSymbolsInner(iterator, activity, null);
		// The chromosome is taken from the genome by matching the symbol count, and loading fails
		// if no chromosome matches.
		final Chromosome chromosome = genome.firstMatchingChromosome(length, null);
		if (chromosome == null)
			throw new IllegalArgumentException("No chromosome of length " + length + " in genome " + genome.getName());
		else
			this.setChromosome(chromosome);
	}
	
	private int initSymbolsInner(BulkByteIterator iterator, Activity activity, Integer expectedLength)
		throws InterruptedException
	{
		final SymbolContainer data = this.checkOutData();
		// For each fill, the start and end of the replaced range are both position, and position
		// then advances by count. Chunks are therefore written one after another in order.
		final byte buffer[] = new byte[1000000];
		int position = 0;
		while (iterator.hasNext())
		{
			int count = iterator.fill(buffer);
			data.replaceSymbols(position, position, buffer, 0, count);
			position += count;
			// Checked once per chunk, so a stop request is noticed after at most one million
			// symbols.
			activity.checkStop();
			if (expectedLength != null)
			{
				// For example, with an expected 2,500,000 symbols, progress after the first full
				// chunk is 1,000,000 / 2,500,000 = 0.4.
				activity.setProgress((double)position/ expectedLength);
				// Overflow is detected only after a chunk has been written, so the container may
				// already hold the extra symbols when this throws.
				if (position > expectedLength)
					throw new IllegalArgumentException("Input iterator contained too many symbols, expected " + expectedLength);
			}
		}
		if (expectedLength != null)
		{
			// The counted symbols and the container's own length are checked separately against
			// the expected length.
			if (position < expectedLength)
				throw new IllegalArgumentException("Input iterator contained too few symbols, expected " + expectedLength);
			if (data.getLength() != expectedLength)
				throw new AssertionError("length mismatch, expected " + expectedLength);
		}
		// The data is checked back in before the final progress update, and the symbol count is
		// returned to the caller.
		this.checkInData(data);
		activity.setProgress(1.0);
		return position;
	}
	
	void initSymbols(SymbolSource source, Activity activity)
		throws InterruptedException
	{
		// This fast path applies only when the source views another tracklet's container and this
		// tracklet's container is an AbstractSymbolContainer. All other cases stream through the
		// iterator.
		if (source instanceof ContainerSymbolSource)
		{
			SymbolContainer thisContainer = this.checkOutData();
			if (thisContainer instanceof AbstractSymbolContainer)
			{
				ContainerSymbolSource containerSource = (ContainerSymbolSource)source;
				SymbolContainerTracklet symbolContainerTracklet = containerSource.getOwnerTracklet();
				AbstractSymbolContainer symbolContainer = (AbstractSymbolContainer)symbolContainerTracklet.checkOutData();
				((AbstractSymbolContainer)thisContainer).copyFrom(symbolContainer, activity);
				this.checkInData(thisContainer);
				return;
			}
		}
		initSymbols(source.getSymbolIterator(), activity);
	}
	
	void initSymbols(BulkByteIterator iterator, Activity activity)
		throws InterruptedException
	{
		// The chromosome length becomes the expected length, so the input must hold exactly that
		// many symbols.
		if (this.getChromosome() == null)
			throw new IllegalStateException("When chromosome is not set, use the other version of this method");
		initSymbolsInner(iterator, activity, this.getLength());
	}

	@Override
	public SymbolTrack getTrack()
	{
		ClcObject obj = getContainerObject();
		// Walks up the chain of containing objects to the nearest SymbolTrack, and returns null if
		// there is none.
		while (obj != null && !(obj instanceof SymbolTrack))
			obj = obj.getContainerObject();
		@SuppressWarnings("unchecked")
		SymbolTrack track = (SymbolTrack)obj;
		return track;
	}

	@Override
	protected SymbolContainer createDataObject()
	{
		return FactoryManager.getInstance().getSymbolContainerFactory().createSymbolContainer();
	}
	
	@Override
	protected SymbolContainerTracklet createObjectInner(Activity activity)
		throws InterruptedException
	{
		SymbolContainerTracklet result = new SymbolContainerTracklet();
		super.copyFields(result);
		// copyFields must run first, because initSymbols throws unless a chromosome is set, and it
		// needs the chromosome's length as the expected count.
		result.initSymbols(checkOutData().getSymbolIterator(), activity);
		result.alphabet = alphabet;
		return result;
	}
	
	@SuppressWarnings({"rawtypes","unchecked"})
	public  TrackSession<?> createTrackSession(Executor executor, Granularity granularity)
	{
		SymbolSource symbolSource = new ContainerSymbolSource(checkOutData());
		// Granularity.ONE reads symbols through a fresh source view, and every other granularity
		// uses SymbolTrackSession2 over this tracklet.
		if (granularity == Granularity.ONE)
			return new SymbolSourceTrackSession(executor, symbolSource, this);
		else
			return new SymbolTrackSession2(this, granularity, executor);
	}
	
	/**
	 * A read-only view over one container. Name and circularity come from the owning tracklet's
	 * chromosome, while length and symbols come from the container itself.
	 */
	private final class ContainerSymbolSource
		implements SymbolSource
	{
		@Override
		public String getName()
		{
			return getChromosome().getName();
		}

		@Override
		public int getLength()
		{
			return container.getLength();
		}

		@Override
		public Alphabet getAlphabet()
		{
			return resolveAlphabet();
		}

		@Override
		public BulkByteIterator getResidueIterator()
		{
			return container.getResidueIterator(getAlphabet());
		}

		@Override
		public BulkByteIterator getResidueIterator(int start, int end)
		{
			return container.getResidueIterator(getAlphabet(), start, end);
		}

		@Override
		public BulkByteIterator getSymbolIterator()
		{
			return container.getSymbolIterator();
		}

		@Override
		public BulkByteIterator getSymbolIterator(int start, int end)
		{
			return container.getSymbolIterator(start, end);
		}

		@Override
		public boolean isLinear()
		{
			return ! getChromosome().isCircular();
		}
		ContainerSymbolSource(SymbolContainer container)
		{
			this.container = container;
		}

		SymbolContainerTracklet getOwnerTracklet()
		{
			return SymbolContainerTracklet.this;
		}

		private final SymbolContainer container;
	}
	
	private Alphabet resolveAlphabet()
	{

		// An alphabet set on the tracklet takes precedence, and otherwise the one from the
		// enclosing SymbolTrack is used.
		return alphabet == null ? getTrack().getAlphabet() : alphabet;
	}
	
	@Override
	public String getClassKey()
	{
		return "com.zalvevio.api.free.datatypes.bioinformatics.gis.trackimpl.SymbolContainerTrack";
	}
	
	@Override
	protected boolean handleLazily(SymbolContainer data)
	{
		// Containers longer than 10,000 symbols are handled lazily, while exactly 10,000 symbols
		// or fewer are not.
		return 10000 < data.getLength();
	}

	@Override
	public TrackCursor<SymbolSource> getCursor()
	{
		final SymbolContainer sc = this.checkOutData();
		return new TrackCursor<SymbolSource>()
		{
			// The cursor holds one pending source and clears it after the first next, so it yields
			// exactly one item.
			SymbolSource pendingSource = new ContainerSymbolSource(sc);
			
			@Override
			public boolean hasNext()
			{
				return pendingSource != null;
			}

			@Override
			public TrackItem<SymbolSource> next()
			{
				if (pendingSource == null)
					throw new NoSuchElementException();
				final SymbolSource res = pendingSource;
				pendingSource = null;
				return new TrackItem<SymbolSource>()
				{
					@Override
					public SymbolSource get()
					{
						return res;
					}

					@Override
					public int getStart()
					{
						// That single item covers the whole chromosome, from 0 to the tracklet
						// length.
						return 0;
					}

					@Override
					public int getEnd()
					{
						return SymbolContainerTracklet.this.getLength();
					}

					@Override
					public Tracklet<SymbolSource> getTracklet()
					{
						return SymbolContainerTracklet.this;
					}
				};
			}
			
			@Override
			public void close()
			{
				
			}
		};
	}

	/**
	 * Gives persistence an empty instance to fill through restoreState from a
	 * SymbolContainerTrackletValue.
	 */
	public static final Resolvable RESOLVABLE
		= new Resolvable()
		{
			@Override
			public Replaceable getReplaceable()
			{
				return new SymbolContainerTracklet();
			}
			
			@Override
			public Class<?> getValueObjectClass()
			{
				return SymbolContainerTrackletValue.class;
			}
		};

	private SymbolContainerTracklet() {
		// no-arg for deserialization
	}

	@Override
	public void restoreState(final Object objValue) throws ObjectStreamException {
		SymbolContainerTrackletValue value = (SymbolContainerTrackletValue)objValue;
		super.restoreStateAbstractLazyTracklet(value);
		// A stored null alphabet stays null, so after loading, resolveAlphabet again falls back to
		// the track.
		alphabet = value.alphabet == null ? null : AlphabetTools.getAlphabet(value.alphabet);
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		SymbolContainerTrackletValue value = new SymbolContainerTrackletValue();
		super.writeReplaceAbstractLazyTracklet(value);
		// The alphabet is stored by its type, which restoreState maps back through AlphabetTools.
		value.alphabet = alphabet == null ? null : alphabet.getType();
		return value;
	}
}
