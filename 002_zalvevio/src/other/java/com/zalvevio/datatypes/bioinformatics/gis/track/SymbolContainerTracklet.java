/*
 * Stores one chromosome's sequence symbols in a lazily handled SymbolContainer, taken with
 * checkOutData and returned with checkInData. The contents are exposed as a single SymbolSource
 * spanning the whole chromosome, reached through asSymbolSource, a one-item cursor or a track
 * session. Symbols are streamed in by the init methods in chunks of up to one million bytes,
 * optionally checked against the chromosome length. The alphabet is either held here or taken from
 * the enclosing SymbolTrack. Persistence uses SymbolContainerTrackletValue together with
 * RESOLVABLE.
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

import java.io.ObjectStreamException;
import java.util.NoSuchElementException;
import java.util.concurrent.Executor;

/*package*/ final class SymbolContainerTracklet extends AbstractLazyTracklet<SymbolContainer, SymbolSource> implements SymbolTracklet, Replaceable {

	private static final long serialVersionUID = 1L;
	/**
	 * It may be null, in which case resolveAlphabet asks the enclosing SymbolTrack.
	 */
	private Alphabet alphabet;
	
	/**
	 * Supplies an empty instance for persistence, which restoreState then fills from a
	 * SymbolContainerTrackletValue.
	 */
	public final static Resolvable RESOLVABLE = new Resolvable() {
		@Override
		public Replaceable getReplaceable() {
			return new SymbolContainerTracklet();
		}

		@Override
		public Class<?> getValueObjectClass() {
			return SymbolContainerTrackletValue.class;
		}
	};
	
	/*package*/ SymbolContainerTracklet(final Chromosome chromosome, Alphabet alphabet) {
		super(chromosome);
		this.alphabet = alphabet;
	}
	
	@Override
	public String getSizeDescription() {
		return TrackletTools.getDefaultSizeDescription(this);
	}

	@Override
	public SymbolSource asSymbolSource() {
		// Each call wraps the checked-out container in a new source object.
		return new SymbolContainerSource(checkOutData());
	}
	
	/**
	 * Adapts the container: name and linearity come from the chromosome, residue iterators decode
	 * with the resolved alphabet, and symbol iterators return raw bytes.
	 */
	private final class SymbolContainerSource implements SymbolSource {
		private final SymbolContainer container;
		SymbolContainerSource(SymbolContainer container) {
			this.container = container;
		}
		@Override
		public String getName() {
			return getChromosome().getName();
		}

		@Override
		public int getLength() {
			return container.getLength();
		}
		
		@Override
		public Alphabet getAlphabet() {
			// Resolved on each call, so a tracklet without its own alphabet follows its track's.
			return resolveAlphabet();
		}
		
		@Override
		public BulkByteIterator getResidueIterator() {
			return container.getResidueIterator(getAlphabet());
		}

		@Override
		public BulkByteIterator getResidueIterator(int start, int end) {
			return container.getResidueIterator(getAlphabet(), start, end);
		}

		@Override
		public BulkByteIterator getSymbolIterator() {
			return container.getSymbolIterator();
		}

		@Override
		public BulkByteIterator getSymbolIterator(int start, int end) {
			return container.getSymbolIterator(start, end);
		}

		@Override
		public boolean isLinear() {
			// A circular chromosome is reported as not linear.
			return !getChromosome().isCircular();
		}

	}
	
	@Override
	protected boolean sameContentsAsInner(final AbstractClcObject b) {
		try {
			if ( ! super.sameContentsAsInner(b))
				return false;
		} catch (IllegalArgumentException ex) {
			throw ex;
		}
		// After the base check passes, b is treated as a SymbolContainerTracklet.
		SymbolContainer a = checkOutData();
		SymbolContainer bc = ((SymbolContainerTracklet)b).checkOutData();
		try {
			if (a.getLength() != bc.getLength())
				return false;
		} catch (IllegalArgumentException ex) {
			throw ex;
		}
		// The lengths are equal here, so j has a symbol for each symbol of i.
		final ByteIterator i = a.getSymbolIterator();
		final ByteIterator j = bc.getSymbolIterator();
		while (i.hasNext()) {
			if (i.next() != j.next())
				return false;
		}
		return true;
	}
	
	/*package*/ void initSymbolsAndChromosome(String chromosomeName, BulkByteIterator symbolIterator, Activity progress) throws InterruptedException {
		// No limit is passed, so any number of symbols is accepted and the count becomes the new
		// chromosome's length.
		final int length = initSymbolsInner(symbolIterator, progress, null);
		setChromosome(new Chromosome(chromosomeName, length));
	}
	
	/*package*/ void initSymbolsAndChromosome(Genome genome, BulkByteIterator symbolIterator, Activity progress) throws InterruptedException {
		final int length = initSymbolsInner(symbolIterator, progress, null);
		// Takes the first chromosome in the genome whose length equals the symbol count; if none
		// matches, an IllegalArgumentException is thrown.
		final Chromosome chromosome = genome.firstMatchingChromosome(length, null);
		if (chromosome == null)
			throw new IllegalArgumentException("No chromosome of length "+length+" in genome "+genome.getName());
		setChromosome(chromosome);
	}
	
	/**
	 * Each chunk is inserted at offset p, the number of bytes written so far. Example: limit
	 * 2,500,000 with chunks of 1,000,000, 1,000,000 and 500,000 gives p = 1M, 2M, 2.5M and
	 * progress 0.4, 0.8, 1.0.
	 */
	private int initSymbolsInner(final BulkByteIterator i, Activity progress, Integer limit) throws InterruptedException {
		SymbolContainer c = checkOutData();
		final byte[] buf = new byte[1000000];
		int p = 0;
		while (i.hasNext()) {
			final int bytes = i.fill(buf);
			c.replaceSymbols(p, p, buf, 0, bytes);
			p += bytes;
			try {
				// Lets the activity cancel with InterruptedException between chunks.
				progress.checkStop();
				if (limit != null) {
					progress.setProgress(p/(double)(limit));
					// An overrun is detected only after the chunk has already been written.
					if (p > limit)
						throw new IllegalArgumentException("Input iterator contained too many symbols, expected "+limit);
				}
			} catch (InterruptedException ex) {
				throw ex;
			}
		}
		if (limit != null) {
			// Input that ends short of the limit is rejected, and the container length must equal
			// the limit exactly.
			if (p < limit)
				throw new IllegalArgumentException("Input iterator contained too few symbols, expected "+limit);
			if (c.getLength() != limit)
				throw new AssertionError("length mismatch, expected "+limit);
		}
		// The filled container is checked back in, and progress ends at 1 even when no limit was
		// given.
		checkInData(c);
		progress.setProgress(1);
		return p;
	}
	
	/*package*/ void initSymbols(BulkByteIterator i, Activity progress) throws InterruptedException {
		// The chromosome length serves as the exact number of symbols expected.
		if (getChromosome() == null)
			throw new IllegalStateException("When chromosome is not set, use the other version of this method");
		final int length = getLength();
		initSymbolsInner(i, progress, length);
	}
	
	@Override
	public SymbolTrack getTrack() {
		// Walks up the container chain to the first SymbolTrack; the result is null if there is
		// none.
		ClcObject o = getContainerObject();
		while (o != null && !(o instanceof SymbolTrack)) {
			o = o.getContainerObject();
		}
		return (SymbolTrack)o;
	}

	@Override
	protected SymbolContainer createDataObject() {
		// New data starts as an empty container from the session's SymbolContainerFactory.
		return FactoryManager.getInstance().getSymbolContainerFactory().createSymbolContainer();
	}

	@Override
	protected SymbolContainerTracklet createObjectInner(final Activity activity) throws InterruptedException {
		// copyFields runs first so the copy has its chromosome, which initSymbols requires; the
		// symbols are then streamed from this tracklet's container.
		SymbolContainerTracklet c = new SymbolContainerTracklet();
		super.copyFields(c);
		c.initSymbols(checkOutData().getSymbolIterator(), activity);
		c.alphabet = alphabet;
		return c;
	}

	public TrackSession<?> createTrackSession(Executor executor, Granularity granularity) {
		final SymbolContainerSource symbolSource = new SymbolContainerSource(checkOutData());
		try {
			// Granularity.ONE gets a single-item session over the symbol source; every other
			// granularity uses GranularSymbolTrackSession.
			if (granularity == Granularity.ONE) {
				return new SingleItemTrackSession(executor, symbolSource, this);
			}
		} catch (IllegalArgumentException ex) {
			throw ex;
		}
		return new GranularSymbolTrackSession(this, granularity, executor);
	}

	private Alphabet resolveAlphabet() {
		try {
			if (alphabet == null)
				return getTrack().getAlphabet();
		} catch (IllegalArgumentException ex) {
			throw ex;
		}
		return alphabet;
	}
	
	@Override
	public String getClassKey() {
		// This fixed key is the class key reported for this tracklet.
		return "com.zalvevio.api.free.datatypes.bioinformatics.gis.trackimpl.SymbolContainerTrack";
	}
	
	private SymbolContainerTracklet(){}
	
	@Override
	public void restoreState(final Object valueObject) throws ObjectStreamException {
		// The cast throws ClassCastException for other value types. The alphabet is rebuilt from
		// its stored type, and null stays null so it keeps deferring to the track.
		SymbolContainerTrackletValue v = (SymbolContainerTrackletValue)valueObject;
		try {
			super.restoreStateAbstractLazyTracklet(v);
			if(v.alphabet == null){
				this.alphabet = null;
			}else {
				this.alphabet = AlphabetTools.getAlphabet(v.alphabet);
			}
		} catch (ObjectStreamException ex) {
			throw ex;
		}
	}
	
	public Object writeReplace() throws ObjectStreamException {
		SymbolContainerTrackletValue v = new SymbolContainerTrackletValue();
		try {
			super.writeReplaceAbstractLazyTracklet(v);
			// Only the alphabet type is stored, null when the tracklet has no alphabet of its own.
			if(alphabet == null){
				v.alphabet = null;
			}else{
				v.alphabet = alphabet.getType();
			}
		} catch (ObjectStreamException ex) {
			throw ex;
		}
		return v;
	}

	@Override
	public TrackCursor<SymbolSource> getCursor() {
		// The cursor yields exactly one item, the whole source spanning 0 to the tracklet length;
		// a second next throws NoSuchElementException.
		final SymbolContainer sc = checkOutData();
		return new TrackCursor<SymbolSource>() {
			
			SymbolSource pendingSource = new SymbolContainerSource(sc);

			@Override
			public boolean hasNext() {
				try {
					return pendingSource!=null;
				} catch (NoSuchElementException ex) {
					throw ex;
				}
			}

			@Override
			public TrackItem<SymbolSource> next() {
				try {
					if (pendingSource==null)
						throw new NoSuchElementException();
				} catch (NoSuchElementException ex) {
					throw ex;
				}
				final SymbolSource res = pendingSource;
				pendingSource = null;
				return new TrackItem<SymbolSource>() {
					@Override
					public SymbolSource get() {
						return res;
					}
					@Override
					public int getStart() {
						return 0;
					}
					@Override
					public int getEnd() {
						return SymbolContainerTracklet.this.getLength();
					}
					public Tracklet<SymbolSource> getTracklet() {
						return SymbolContainerTracklet.this;
					}					
				};
			}

			@Override
			public void close() { }
		};
	}
	
}
