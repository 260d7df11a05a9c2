/*
 * Represents a genome-wide graph track whose per-chromosome tracklets are GraphTracklets over
 * DoubleSource values. All state lives in AbstractTrack; this class adds the type name, a fixed
 * class key, a typed tracklet lookup and copying. Serialization uses a GraphTrackValue that
 * carries only what AbstractTrack writes. RESOLVABLE and REPLACER both start from the private
 * empty constructor and restore into it.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.sources.DoubleSource;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.gis.track.GraphTrackValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;

public class GraphTrackImpl extends AbstractTrack<DoubleSource> implements GraphTrack, Replaceable {

    private static final long serialVersionUID = 1;

    GraphTrackImpl(Genome genome) {
        super(genome);
    }

    @Override
    public String getTypeName() {
        return "Graph Track";
    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.datatypes.bioinformatics.gis.track.GraphTrackImpl";
    }

    @Override
    public GraphTracklet getTracklet(Chromosome chrom) {
        // Throws ClassCastException if the tracklet stored for this chromosome is not a
        // GraphTracklet.
        return (GraphTracklet) super.getTrackletFor(chrom);
    }

    @Override
    protected Track<DoubleSource> createObjectInner(Activity act) throws InterruptedException {
        // The copy gets only the fields AbstractTrack copies, since this class has no state of its
        // own.
        GraphTrackImpl track = new GraphTrackImpl();
        super.copyFields(track);
        return track;
    }

    private GraphTrackImpl() {
        super();
    }


    public static final Resolvable RESOLVABLE = new Resolvable() {
        @Override
        public Replaceable getReplaceable() {return new GraphTrackImpl();}

        @Override
        public Class<?> getValueObjectClass() {return GraphTrackValue.class;}

    };

    public static final Replacer<GraphTrackValue> REPLACER = new AbstractReplacer<GraphTrackValue>(
            GraphTrackImpl.class, GraphTrackValue.class) {

        @Override
        public Replaceable getReplacementFor(GraphTrackValue v) {
            GraphTrackImpl gti = new GraphTrackImpl();
            try {
                // Turns the checked ObjectStreamException into an unchecked persistence exception,
                // so a failed restore never returns a half-built track.
                gti.restoreState(v);
            } catch (ObjectStreamException ex) {
                throw new PersistenceExceptionUnchecked(ex);
            }
            return gti;
        }

        @Override
        public int getTypeVersion() {
            // Type version 1 of the stored GraphTrackValue layout.
            return 1;
        }

    };

    // Replaceable
    @Override
    public void restoreState(Object object) throws ObjectStreamException {
        GraphTrackValue value = (GraphTrackValue) object;
        // A value of any other class fails this cast with ClassCastException.
        super.restoreStateAbstractTrack(value);
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        // Writes a fresh value object, so the stored form holds only AbstractTrack's state.
        GraphTrackValue value = new GraphTrackValue();
        super.writeReplaceAbstractTrack(value);
        return value;
    }
}
