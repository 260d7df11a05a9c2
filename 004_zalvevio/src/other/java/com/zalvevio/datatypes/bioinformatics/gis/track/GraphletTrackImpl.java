/*
 * Genome-wide graph track whose per-chromosome tracklets are graphlet tracklets. Persistence
 * writes the track as a GraphletTrackValue. RESOLVABLE and REPLACER both start from an empty
 * instance and rebuild it through restoreState.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.graphlet.Graphlet;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.gis.track.GraphletTrackValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;

public class GraphletTrackImpl extends AbstractTrack<Graphlet> implements
        GraphletTrack, Replaceable {
    private static final long serialVersionUID = 1L;

    GraphletTrackImpl(Genome genome) {
        super(genome);
    }

    private GraphletTrackImpl() {

    }

    @Override
    public String getTypeName() {
        // Display name of the track type.
        return "Graph Track";
    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.datatypes.bioinformatics.gis.track.GraphletTrackImpl";
    }

    @Override
    public GraphletTracklet getTracklet(Chromosome chromosome) {
        // Casts the stored tracklet, so a tracklet of another kind fails with ClassCastException.
        return (GraphletTracklet) getTrackletFor(chromosome);
    }
    
    @Override
    protected GraphletTrack createObjectInner(Activity activity)
            throws InterruptedException {
        // Only the fields shared with AbstractTrack are copied, and tracklets are not touched
        // here.
        final GraphletTrackImpl result = new GraphletTrackImpl();
        super.copyFields(result);
        return result;
    }
    
    public static final Resolvable RESOLVABLE = new Resolvable() {
        @Override
        public Replaceable getReplaceable() {
            return new GraphletTrackImpl();
        }
        
        @Override
        public Class<?> getValueObjectClass() {
            return GraphletTrackValue.class;
        }
    };

    /**
     * Rebuilds a track from its value object, wrapping ObjectStreamException in an unchecked
     * persistence exception so it can escape getReplacementFor. It reports type version 1.
     */
    public static final Replacer<GraphletTrackValue> REPLACER = new AbstractReplacer<GraphletTrackValue>(
            GraphletTrackImpl.class, GraphletTrackValue.class) {
        @Override
        public Replaceable getReplacementFor(GraphletTrackValue vc) {
            GraphletTrackImpl result = new GraphletTrackImpl();
            try {
                result.restoreState(vc);
            } catch (ObjectStreamException e) {
                throw new PersistenceExceptionUnchecked(e);
            }
            return result;
        }
        
        @Override
        public int getTypeVersion() {
            return 1;
        }
    };

    @Override
    public Object writeReplace() throws ObjectStreamException {
        GraphletTrackValue value = new GraphletTrackValue();
        super.writeReplaceAbstractTrack(value);
        return value;
    }

    @Override
    public void restoreState(Object value) throws ObjectStreamException {
        // The cast requires the value written by writeReplace, so any other value type fails with
        // ClassCastException.
        super.restoreStateAbstractTrack((GraphletTrackValue) value);
    }

    @Override
    public GraphletTableModel getTableModel() {
        // Returns a new table model bound to this track on each call.
        return new GraphletTrackTable(this);
    }
    
}
