/*
 * Provides a match tracklet for a chromosome that has no alignments: it wraps the reference
 * sequence and an empty match list built once from the sequence's length and circularity. Its
 * cursor yields nothing. At single-position granularity a track session shows the match list's
 * global alignment with no local alignments; at coarser granularity it shows a constant zero
 * signal. Copying and persistence through EmptyMatchTrackletValue carry the match list along, and
 * RESOLVABLE supplies blank instances for the persistence layer to fill.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.sources.SourceTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.EmptyMatchTrackletValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.Executor;

public class EmptyMatchTracklet extends AbstractClcObjectTracklet<ScatteredLocalAlignment> implements MatchTracklet, Replaceable {
    private static final long serialVersionUID = 1L;

    /**
     * Owned by this tracklet and reported through getContainedObjects. It is null only in a blank
     * instance, until restoreState or createObjectInner sets it.
     */
    private MatchList matchList;
    EmptyMatchTracklet(Chromosome chromosome, Sequence sequence)
    {
        super(chromosome, sequence, false);
        // The builder is finished with NullActivity.INSTANCE. An InterruptedException is treated
        // as impossible here and rethrown as an AssertionError rather than declared.
        try {
            matchList = FactoryManager.getInstance().getSequenceClusterFactory().createMatchListBuilder(
                    sequence.getLength(), !sequence.isLinear()).finish(NullActivity.INSTANCE);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Registers this tracklet as the container of the new match list.
        matchList.getObjectHolder().setContainerObject(this, matchList, false);
    }
    
    @Override
    public String getSizeDescription()
    {
        return getReferencedObject().getSizeDescription();
    }

    @Override
    public MatchTrack getTrack()
    {
        return (MatchTrack) getContainerObject();
    }

    @Override
    public SymbolSource getReferenceSequence()
    {
        // The cast relies on the referenced object being the Sequence passed to the constructor.
        return (Sequence) getReferencedObject();
    }

    @Override
    public MatchList asMatchList() {
        return matchList;
    }

    @Override
    public List<ClcObject> getContainedObjects()
    {
        // Copies the parent's contained objects, appends the match list, and returns a read-only
        // view, so callers cannot change the list.
        List<ClcObject> list = new ArrayList<ClcObject>(super.getContainedObjects());
        list.add(matchList);
        return Collections.unmodifiableList(list);
    }

    @Override
    protected EmptyMatchTracklet createObjectInner(Activity activity) throws InterruptedException
    {
        // Starts from the blank private constructor. copyFields then fills the inherited state
        // before the match list is duplicated.
        EmptyMatchTracklet tracklet = new EmptyMatchTracklet();
        super.copyFields(tracklet);
        tracklet.matchList = (MatchList) matchList.createObject();
        // Re-parents the duplicated list so that its container is the copy rather than this
        // tracklet.
        tracklet.matchList.getObjectHolder().setContainerObject(tracklet, tracklet.matchList, false);
        return tracklet;
    }

    @Override
    public TrackSession<?> createTrackSession(Executor executor, Granularity granularity)
    {
        final Sequence reference = (Sequence) getReferencedObject();
        // At single-position granularity the alignment view sees the match list's global
        // alignment, an empty local-alignment list and the reference sequence.
        if (granularity == Granularity.ONE) {
            return new MatchTrackSession2(this, new AlignmentData() {

                @Override
                public GlobalAlignment getGlobalAlignment() {
                    return matchList.getGlobalAlignment();
                }

                @Override
                public List<ScatteredLocalAlignment> getLocalAlignments() {
                    return Collections.emptyList();
                }

                @Override
                public SymbolSource getSymbolSource() {
                    return reference;
                }
                
            }, executor);
        } else {
            DoubleStatsData data = null;
            // Coarser granularities display a constant 0.0 over the whole sequence length.
            DoubleSourceTrackSession trackSession = new DoubleSourceTrackSession(executor, SourceTools.getConstantDoubleSource(0.0, getLength()), new DoubleDouble(0, 0), this);
            // Precomputed statistics are supplied only for granularities finer than THOUSAND. One
            // zero-filled array is shared by all three statistic slots, since every value is 0.
            // Otherwise data stays null.
            if (granularity.compareTo(Granularity.THOUSAND) < 0) {
                double[] array = new double[Granularity.THOUSAND.getBucketCount(getLength())];
                data = new DoubleStatsData(getLength(), Granularity.THOUSAND, array, array, array);
            }
            return new GranularTrackSession(executor, trackSession, data, granularity);
        }
    }

    @Override
    public TrackCursor<ScatteredLocalAlignment> getCursor() {
        // The cursor is always empty. next throws NoSuchElementException, as an exhausted iterator
        // would.
        return new TrackCursor<ScatteredLocalAlignment>() {

            @Override
            public boolean hasNext() {
                return false;
            }

            @Override
            public TrackItem<ScatteredLocalAlignment> next() {
                throw new NoSuchElementException();
            }

            @Override
            public void close() {}
            
        };
    }

    /*PERSISTENCE*/
    
    @Override
    public String getClassKey()
    {
        return EmptyMatchTracklet.class.getName();
    }
    
    /**
     * Used for copying and persistence only. It leaves matchList unset.
     */
    private EmptyMatchTracklet()
    {
        super();
    }
    
    @Override
    public void restoreState(Object obj) throws ObjectStreamException
    {
        EmptyMatchTrackletValue value = (EmptyMatchTrackletValue) obj;
        // The match list is taken from the value before the parent restores the shared tracklet
        // state.
        matchList = (MatchList) value.matchList;
        super.restoreStateAbstractClcObjectTracklet(value);
    }

    public Object writeReplace() throws ObjectStreamException
    {
        EmptyMatchTrackletValue value = new EmptyMatchTrackletValue();
        // Stores the match list alongside the parent's state, so restoreState can read it back.
        value.matchList = this.matchList;
        super.writeReplaceAbstractClcObjectTracklet(value);
        return value;
    }

    /**
     * Hands the persistence layer a blank instance for each EmptyMatchTrackletValue. restoreState
     * then fills it.
     */
    public static final Resolvable RESOLVABLE = new Resolvable() {

        @Override
        public Replaceable getReplaceable()
        {
            return new EmptyMatchTracklet();
        }

        @Override
        public Class<?> getValueObjectClass()
        {
            return EmptyMatchTrackletValue.class;
        }
        
    };
}
