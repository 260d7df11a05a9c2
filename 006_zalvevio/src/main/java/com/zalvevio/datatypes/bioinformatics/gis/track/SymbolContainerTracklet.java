/*
 * Holds one chromosome's symbols in a SymbolContainer that the lazy tracklet base checks out and
 * back in, and shows them as a single SymbolSource covering the whole chromosome. Symbols are
 * loaded by streaming a BulkByteIterator into the container in buffer-sized chunks, or by a direct
 * container copy when the source is another such tracklet. When a chromosome is already set, the
 * symbol count is checked against its length; otherwise a chromosome is made or chosen to fit the
 * count. The alphabet is either held here or taken from the nearest enclosing SymbolTrack.
 * Persistence goes through a SymbolContainerTrackletValue that stores the alphabet by type.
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
 * The lazily handled data object is a SymbolContainer, and each cursor item is a SymbolSource view
 * over that container.
 */
final class SymbolContainerTracklet extends AbstractLazyTracklet<SymbolContainer,SymbolSource> 
implements SymbolTracklet, Replaceable {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Size of the reusable chunk buffer in initSymbolsInner, one million bytes; a source of
     * 2,500,000 symbols needs at least three fill calls.
     */
    private static final int BUFFER_SIZE = 1 * 1000 * 1000;
    
    /**
     * A null alphabet means it is looked up on the enclosing SymbolTrack by resolveAlphabet; it is
     * set by the two-argument constructor, by cloning and by restoreState.
     */
    private Alphabet alphabet;
    
    SymbolContainerTracklet(Chromosome chromosome) {
        super(chromosome);
    }
    
    SymbolContainerTracklet(Chromosome chromosome, Alphabet alphabet) {
        super(chromosome);
        this.alphabet = alphabet;
    }
    
    @Override
    public String getSizeDescription() {
        return TrackletTools.getDefaultSizeDescription(this);
    }

    @Override
    public SymbolSource asSymbolSource() {
        return new ContainerSymbolSource(checkOutData());
    }
    
    @Override
    protected boolean sameContentsAsInner(AbstractClcObject o) {
        // Lengths are compared first so that the loop can advance the second iterator in step with
        // the first without running past its end.
        if (!super.sameContentsAsInner(o)) return false;
        SymbolContainer sc1 = checkOutData();
        SymbolContainer sc2 = ((SymbolContainerTracklet)o).checkOutData();
        if (sc1.getLength() != sc2.getLength()) return false;
        ByteIterator it1 = sc1.getSymbolIterator();
        ByteIterator it2 = sc2.getSymbolIterator();
        while (it1.hasNext()) {
            if (it1.next() != it2.next()) return false;
        }
        return true;
    }
    
    /**
     * No expected length is passed, so no fraction of progress is reported, and the new Chromosome
     * takes whatever count the iterator yielded.
     */
    void initSymbolsAndChromosome(String chromosomeName, BulkByteIterator symbols, Activity activity) throws InterruptedException {
        int length = initSymbolsInner(symbols, activity, null);
        setChromosome(new Chromosome(chromosomeName, length));
    }
    
    /**
     * The symbols are loaded before the genome is searched, so a failed match throws only after
     * the container has been filled.
     */
    void initSymbolsAndChromosome(Genome genome, BulkByteIterator symbols, Activity activity) throws InterruptedException {
        int length = initSymbolsInner(symbols, activity, null);
        Chromosome chromosome = genome.firstMatchingChromosome(length, null);
        if (chromosome == null) throw new IllegalArgumentException("No chromosome of length "+length+" in genome "+genome.getName());
        setChromosome(chromosome);
    }
    
    /**
     * Appends each chunk at the current end, because replaceSymbols(done, done, ...) inserts at
     * offset done and replaces nothing. With an expected length, an overrun is rejected as soon as
     * it happens: at length 1,500,000, chunks of 1,000,000 and 600,000 give done = 1,600,000 and
     * throw. A shortfall is only seen after the loop. The container is checked in only once
     * loading succeeds, and the return value is the number of symbols written.
     */
    private int initSymbolsInner(BulkByteIterator symbols, Activity activity, Integer length) throws InterruptedException {
        SymbolContainer sc = checkOutData();
        byte[] buffer = new byte[BUFFER_SIZE];
        int done = 0;
        while (symbols.hasNext()) {
            int filled = symbols.fill(buffer);
            sc.replaceSymbols(done, done, buffer, 0, filled);
            done += filled;
            // Checked after every chunk, so a stopped activity ends the load with
            // InterruptedException between chunks.
            activity.checkStop();
            if (length != null) {
                activity.setProgress((double)done/length);
                if (done > length) throw new IllegalArgumentException("Input iterator contained too many symbols, expected "+length);
            }
        }
        if (length != null) {
            if (done < length) throw new IllegalArgumentException("Input iterator contained too few symbols, expected "+length);
            if (sc.getLength() != length) throw new AssertionError("length mismatch, expected "+length);
        }
        checkInData(sc);
        activity.setProgress(1.0);
        return done;
    }
    
    void initSymbols(SymbolSource symbols, Activity activity) throws InterruptedException {
        // Fast path: when the source wraps another tracklet's container and this container is an
        // AbstractSymbolContainer, fastInitialize copies container to container. Otherwise the
        // generic iterator path is used, which needs the chromosome to be set.
        if (symbols instanceof ContainerSymbolSource) {
            SymbolContainer sc = checkOutData();
            if (sc instanceof AbstractSymbolContainer) {
                SymbolContainerTracklet symbolTracklet = ((ContainerSymbolSource)symbols).getContainerTracklet();
                ((AbstractSymbolContainer)sc).fastInitialize((AbstractSymbolContainer)symbolTracklet.checkOutData(), activity);
                checkInData(sc);
                return;
            }
        }
        initSymbols(symbols.getSymbolIterator(), activity);
    }
    
    void initSymbols(BulkByteIterator symbols, Activity activity) throws InterruptedException {
        // The chromosome's length is the expected symbol count that initSymbolsInner checks
        // against.
        if (getChromosome()==null) {
            throw new IllegalStateException("When chromosome is not set, use the other version of this method");
        }
        initSymbolsInner(symbols, activity, getLength());
    }

    @Override
    public SymbolTrack getTrack() {
        // Walks up the chain of containing objects and returns the first SymbolTrack; it is null
        // when no ancestor is one.
        ClcObject c = getContainerObject();
        while (c != null) {
            if (c instanceof SymbolTrack) return (SymbolTrack)c;
            c = c.getContainerObject();
        }
        return null;
    }
    
    @Override
    protected SymbolContainer createDataObject() {
        return FactoryManager.getInstance().getSymbolContainerFactory().createSymbolContainer();
    }
    
    @Override
    protected SymbolContainerTracklet createObjectInner(Activity activity) throws InterruptedException {
        // copyFields runs before initSymbols because initSymbols throws unless a chromosome is set
        // on the clone.
        SymbolContainerTracklet clone = new SymbolContainerTracklet();
        super.copyFields(clone);
        clone.initSymbols(checkOutData().getSymbolIterator(), activity);
        clone.alphabet = alphabet;
        return clone;
    }
    
    @Override
    public TrackSession<?> createTrackSession(Executor executor, Granularity granularity) {
        SymbolSource src = new ContainerSymbolSource(checkOutData());
        // Single-base granularity reads symbols directly through the source; any coarser
        // granularity goes to DefaultLineTrackSession.
        if (granularity==Granularity.ONE) {
            return new SymbolSourceTrackSession(executor, src, this);
        } else {
            return new DefaultLineTrackSession(this, granularity, executor);
        }
    }
    
    private Alphabet resolveAlphabet() {
        // When no alphabet is held, this dereferences getTrack(), so it needs an enclosing
        // SymbolTrack.
        return alphabet==null ? getTrack().getAlphabet() : alphabet;
    }
    
    @Override
    public String getClassKey() {
        return "com.zalvevio.api.free.datatypes.bioinformatics.gis.trackimpl.SymbolContainerTrack";
    }

    @Override
    protected boolean handleLazily(SymbolContainer object) {
        // Containers of more than 10,000 symbols are handled lazily: 10,000 is not, 10,001 is.
        return 10000 < object.getLength();
    }
    
    
    
    private SymbolContainerTracklet() {
        
    }
    
    /**
     * Supplies an empty instance through the private constructor, and restoreState then fills it
     * from a SymbolContainerTrackletValue.
     */
    public static final Resolvable RESOLVABLE = new Resolvable() {
        @Override
        public Replaceable getReplaceable() {
            return new SymbolContainerTracklet();
        } 
        @Override
        public Class<?> getValueObjectClass() {
            return SymbolContainerTrackletValue.class;
        }
    };
    
    @Override
    public void restoreState(Object o) throws ObjectStreamException {
        SymbolContainerTrackletValue value = (SymbolContainerTrackletValue)o;
        super.restoreStateAbstractLazyTracklet(value);
        // The alphabet is stored by its type and looked up again through AlphabetTools. A null is
        // kept, so the track's alphabet is still used after a round trip.
        this.alphabet = value.alphabet==null ? null : AlphabetTools.getAlphabet(value.alphabet); 
    }
    
    @Override
    public Object writeReplace() throws ObjectStreamException {
        SymbolContainerTrackletValue value = new SymbolContainerTrackletValue();
        super.writeReplaceAbstractLazyTracklet(value);
        value.alphabet = alphabet==null ? null : alphabet.getType();
        return value;
    }
    
    /**
     * Read-only view over a checked-out container. Its name and linearity come from the tracklet's
     * current chromosome, and the alphabet is resolved on every call. Residue iterators depend on
     * that alphabet, while symbol iterators read the container's stored bytes.
     */
    private final class ContainerSymbolSource implements SymbolSource {
        
        private final SymbolContainer sc;
        
        ContainerSymbolSource(SymbolContainer sc) {
            this.sc = sc;
        }
        
        @Override
        public String getName() {
            return getChromosome().getName();
        }
    
        @Override
        public int getLength() {
            return sc.getLength();
        }
    
        @Override
        public Alphabet getAlphabet() {
            return resolveAlphabet();
        }
    
        @Override
        public BulkByteIterator getResidueIterator() {
            return sc.getResidueIterator(getAlphabet());
        }
    
        @Override
        public BulkByteIterator getResidueIterator(int start, int end) {
            return sc.getResidueIterator(getAlphabet(), start, end);
        }
    
        @Override
        public BulkByteIterator getSymbolIterator() {
            return sc.getSymbolIterator();
        }
    
        @Override
        public BulkByteIterator getSymbolIterator(int start, int end) {
            return sc.getSymbolIterator(start, end);
        }
        
        @Override
        public boolean isLinear() {
            return !getChromosome().isCircular();
        }

        /**
         * Lets initSymbols reach the source tracklet so that it can take the fast container copy.
         */
        SymbolContainerTracklet getContainerTracklet() {
            return SymbolContainerTracklet.this;
        }
        
    }

    @Override
    public TrackCursor<SymbolSource> getCursor() {
        // The cursor yields exactly one item spanning 0 to getLength(), then reports no more.
        final SymbolContainer sc = checkOutData();
        return new TrackCursor<SymbolSource>() {
            SymbolSource next = new ContainerSymbolSource(sc);
            @Override
            public boolean hasNext() {
                return next != null;
            }
            @Override
            public TrackItem<SymbolSource> next() {
                if (next==null) throw new NoSuchElementException();
                final SymbolSource res = next;
                // Clearing next makes hasNext false, so a second call to next throws
                // NoSuchElementException.
                next = null;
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
                        return getLength();
                    }
                    @Override
                    public Tracklet<SymbolSource> getTracklet() {
                        return SymbolContainerTracklet.this;
                    }
                };
            }
            @Override
            public void close() {
                // Nothing to close
            }            
        };
    }
    
    
    
    
}
