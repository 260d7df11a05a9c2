/*
 * Genome-wide graphlet track built on AbstractTrack. It casts the per-chromosome tracklets to
 * GraphletTracklet and copies itself through the base class fields. It is serialized as a
 * GraphletTrackValue and rebuilt through RESOLVABLE plus restoreState.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.graphlet.Graphlet;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.GraphletTrackValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;

public class GraphletTrackImpl extends AbstractTrack<Graphlet> implements GraphletTrack, Replaceable {

    private static final long serialVersionUID = 1L;
    
    /**
     * Supplies an empty track for deserialization, which restoreState then fills from a
     * GraphletTrackValue.
     */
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

    GraphletTrackImpl(Genome genome) {
        super(genome);
    }
    
    private GraphletTrackImpl() {
        // Needed for deserialization
    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.datatypes.bioinformatics.gis.track.GraphletTrackImpl";
    }

    @Override
    public GraphletTracklet getTracklet(Chromosome chr) {
        // Throws ClassCastException if the tracklet stored for chr does not implement
        // GraphletTracklet.
        return (GraphletTracklet) super.getTrackletFor(chr);
    }

    @Override
    protected GraphletTrack createObjectInner(Activity problemReporter) throws InterruptedException {
        // Only the fields known to AbstractTrack are copied, since this class adds no state of its
        // own.
        GraphletTrackImpl created = new GraphletTrackImpl();
        super.copyFields(created);
        return created;
    }

    public Object writeReplace() throws ObjectStreamException {
        GraphletTrackValue value = new GraphletTrackValue();
        super.writeReplaceAbstractTrack(value);
        return value;
    }

    @Override
    public void restoreState(Object obj) throws ObjectStreamException {
        // Expects exactly the GraphletTrackValue that writeReplace produces. Any other object
        // fails the cast.
        super.restoreStateAbstractTrack((GraphletTrackValue) obj);
    }

    @Override
    public GraphletTableModel getTableModel() {
        // A fresh table model is created on every call.
        return new GraphletTrackTableModel(this);
    }

}
