/*
 * Implements a genome-wide expression track that records the name of one expression view to
 * display. Per-chromosome tracklets come from the parent and are exposed as ExpressionTracklets.
 * Persistence always writes an ExpressionTrackValue2 that holds the view name. restoreState reads
 * either that form or an ExpressionTrackValue, which carries no view and yields "Default".
 * RESOLVABLE resolves ExpressionTrackValue, REPLACER handles ExpressionTrackValue2, and both go
 * through restoreState.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrackTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.gis.track.ExpressionTrackValue;
import com.zalvevio.data.bioinformatics.gis.track.ExpressionTrackValue2;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.Set;

/**
 * Implementation for {@link ExpressionTrack}.
 */
public class ExpressionTrackImpl extends AbstractTrack<Feature> implements ExpressionTrack, Replaceable
{
    private static final long serialVersionUID = 1L;

    /**
     * Name of view visualized on the track.
     */
    private String view;
    
    /**
     * Only the view's name is kept, not the view object.
     */
    ExpressionTrackImpl(Genome genome, ExpressionView.View view)
    {
        super(genome);
        this.view = view.getName();
    }

    @Override
    public ExpressionTracklet getTracklet(Chromosome chromosome)
    {
        // The cast assumes every tracklet of this track is an ExpressionTracklet.
        return (ExpressionTracklet) getTrackletFor(chromosome);
    }

    /*update*/
    
    @Override
    protected Track<Feature> createObjectInner(Activity activity) throws InterruptedException
    {
        ExpressionTrackImpl track = new ExpressionTrackImpl();
        super.copyFields(track);
        track.view = this.view;
        return track;
    }
    
    /*PERSISTENCE*/
    
    @Override
    public String getClassKey()
    {
        return ExpressionTrackImpl.class.getName();
    }

    private ExpressionTrackImpl() {
        super();
    }
    
    /**
     * Supplies blank instances for ExpressionTrackValue, whose restore path sets the view to
     * "Default".
     */
    public static final Resolvable RESOLVABLE = new Resolvable() {

        @Override
        public Replaceable getReplaceable()
        {
            return new ExpressionTrackImpl();
        }

        @Override
        public Class<?> getValueObjectClass()
        {
            return ExpressionTrackValue.class;
        }
    };
    
    @Override
    public void restoreState(Object obj) throws ObjectStreamException
    {
        // Any object that is not an ExpressionTrackValue is cast to ExpressionTrackValue2, so
        // other types fail with a ClassCastException.
        if (obj instanceof ExpressionTrackValue) {
            ExpressionTrackValue value = (ExpressionTrackValue) obj;
            super.restoreStateAbstractTrack(value);
            this.view = "Default";
        } else {
            ExpressionTrackValue2 value = (ExpressionTrackValue2) obj;
            super.restoreStateAbstractTrack(value);
            this.view = value.view;
        }
    }

    public Object writeReplace() throws ObjectStreamException {
        // A track read from an ExpressionTrackValue is written back in this form with view
        // "Default".
        ExpressionTrackValue2 value = new ExpressionTrackValue2();
        super.writeReplaceAbstractTrack(value);
        value.view = this.view;
        return value;
    }

    /**
     * Rebuilds a track from an ExpressionTrackValue2 by restoring a blank instance. Stream errors
     * are rethrown unchecked.
     */
    public static final Replacer<ExpressionTrackValue2> REPLACER = new AbstractReplacer<ExpressionTrackValue2>(ExpressionTrackImpl.class, ExpressionTrackValue2.class) {

        @Override
        public Replaceable getReplacementFor(ExpressionTrackValue2 value)
        {
            ExpressionTrackImpl track = new ExpressionTrackImpl();
            try {
                track.restoreState(value);
                return track;
            } catch (ObjectStreamException e) {
                throw new PersistenceExceptionUnchecked(e);
            }
        }

        @Override
        public int getTypeVersion() {
            return 1;
        }
        
    };
    
    /*Implementation Specific*/
    
    @Override
    public ExpressionTrackTableModel getTableModel()
    {
        return ExpressionTableFactory.createTableModel(this);
    }

    @Override
    public String getView() {
        return view;
    }

    public Set<String> getPossibleViews()
    {
        // Returns a one-element set holding the current view.
        return Collections.singleton(view);
    }
}
