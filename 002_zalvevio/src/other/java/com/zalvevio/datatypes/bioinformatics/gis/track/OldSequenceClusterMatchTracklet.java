/*
 * Exposes a sequence cluster as a match tracklet whose cursor yields each ScatteredLocalAlignment,
 * spanning its main start and end positions. The referenced object is cast to MatchList for the
 * items and for the size text, and to SequenceCluster for the reference sequence, so it must be
 * both. Persistence uses SequenceClusterMatchTrackletValue, which carries only superclass state
 * because this class adds no fields. RESOLVABLE supplies the empty instance that restoreState
 * fills. Track sessions are not supported.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.SequenceClusterMatchTrackletValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.Iterator;
import java.util.concurrent.Executor;

public class OldSequenceClusterMatchTracklet extends AbstractClcObjectTracklet<ScatteredLocalAlignment> implements MatchTracklet, Replaceable {

    private static final long serialVersionUID = 1L;

    public static final Resolvable RESOLVABLE = new Resolvable() {
        public Replaceable getReplaceable() {
            return new OldSequenceClusterMatchTracklet();
        }

        public Class<?> getValueObjectClass() {
            return SequenceClusterMatchTrackletValue.class;
        }
    };

    /**
     * Drops everything up to and including the first " sequence, ". For example, "1 sequence, 42
     * matches" becomes "42 matches", and text without that marker is returned unchanged.
     */
    public String getSizeDescription() {
        String sizeDescription = asMatchList().getSizeDescription();
        final int offset = sizeDescription.indexOf(" sequence, ");
        if (0 <= offset) {
            sizeDescription = sizeDescription.substring(offset + " sequence, ".length());
        }
        return sizeDescription;
    }

    public MatchTrack getTrack() {
        return (MatchTrack) getContainerObject();
    }

    /**
     * Read from the cluster's main sequence on each call, with no length check against getLength.
     */
    public SymbolSource getReferenceSequence() {
        return ((SequenceCluster) getReferencedObject()).getMainSequence();
    }

    public MatchList asMatchList() {
        return (MatchList) getReferencedObject();
    }

    /**
     * The copy holds only superclass state, added by copyFields.
     */
    protected OldSequenceClusterMatchTracklet createObjectInner(Activity activity) throws InterruptedException {
        final OldSequenceClusterMatchTracklet tracklet = new OldSequenceClusterMatchTracklet();
        super.copyFields(tracklet);
        return tracklet;
    }

    /**
     * Sessions are not offered for this tracklet; every call throws.
     */
    public TrackSession<?> createTrackSession(Executor executor, Granularity granularity) {
        throw new UnsupportedOperationException();
    }

    public TrackCursor<ScatteredLocalAlignment> getCursor() {
        return new TrackCursor<ScatteredLocalAlignment>() {

            // Created with the cursor, so each cursor starts from the first match in list order.
            final Iterator<ScatteredLocalAlignment> iterator = asMatchList().iterator();

            public boolean hasNext() {
                return iterator.hasNext();
            }

            public TrackItem<ScatteredLocalAlignment> next() {
                final ScatteredLocalAlignment scatteredLocalAlignment = iterator.next();
                return new TrackItem<ScatteredLocalAlignment>() {

                    public ScatteredLocalAlignment get() {
                        return scatteredLocalAlignment;
                    }

                    // Positions are taken from the alignment's main sequence.
                    public int getStart() {
                        return scatteredLocalAlignment.getMainStartPosition();
                    }

                    public int getEnd() {
                        return scatteredLocalAlignment.getMainEndPosition();
                    }

                    public Tracklet<ScatteredLocalAlignment> getTracklet() {
                        return OldSequenceClusterMatchTracklet.this;
                    }
                };
            }

            // No resources are held, so there is nothing to release.
            public void close() {
            }
        };
    }

    /**
     * Fixed key equal to this class's fully qualified name.
     */
    public String getClassKey() {
        return "com.zalvevio.datatypes.bioinformatics.gis.track.OldSequenceClusterMatchTracklet";
    }

    /**
     * Private, so instances come only from RESOLVABLE and createObjectInner.
     */
    private OldSequenceClusterMatchTracklet() {
    }

    /**
     * Only superclass state is restored; the cast rejects any other value class with
     * ClassCastException.
     */
    public void restoreState(Object valueObject) throws ObjectStreamException {
        SequenceClusterMatchTrackletValue v = (SequenceClusterMatchTrackletValue) valueObject;
        super.restoreStateAbstractClcObjectTracklet(v);        
    }

    /**
     * The reverse of restoreState; the value object gets superclass state only.
     */
    public Object writeReplace() throws ObjectStreamException {
        SequenceClusterMatchTrackletValue v = new SequenceClusterMatchTrackletValue();
        super.writeReplaceAbstractClcObjectTracklet(v);       
        return v;
    }
}
