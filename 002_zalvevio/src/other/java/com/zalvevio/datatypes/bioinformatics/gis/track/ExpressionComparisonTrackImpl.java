/*
 * Implements a genome-wide feature track for expression comparison. Per-chromosome tracklets come
 * from the parent and are exposed as FeatureTracklets. Its only extra state is an expression type,
 * which is carried through copying, persistence and content comparison. Persistence goes through
 * ExpressionComparisonTrackValue: writeReplace stores the parent state plus the type's value, and
 * REPLACER rebuilds a blank track and restores it. The feature types are fixed to the single name
 * "Expression Comparison", and the table model comes from ExpressionComparisonTableFactory.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.datatypes.bioinformatics.gis.track.ExpressionComparisonTrack;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.gis.track.ExpressionComparisonTrackValue;

import java.io.ObjectStreamException;
import java.util.HashSet;
import java.util.Set;

/**
 * Default implementation for {@link ExpressionComparisonTrack}.
 */
public class ExpressionComparisonTrackImpl extends AbstractTrack<Feature> implements ExpressionComparisonTrack, Replaceable {

    private static final long serialVersionUID = 1L;

    private ExpressionType expressionType;
    
    /**
     * The expression type is stored without a null check. It must be non-null, because
     * writeReplace calls getValue on it.
     */
    ExpressionComparisonTrackImpl(Genome genome, ExpressionType expressionType)
    {
        super(genome);
        this.expressionType = expressionType;
    }

    @Override
    public FeatureTracklet getTracklet(Chromosome chromosome)
    {
        // The cast assumes every tracklet held by this track is a FeatureTracklet.
        return (FeatureTracklet) getTrackletFor(chromosome);
    }
    
    /*update*/
    
    @Override
    protected Track<Feature> createObjectInner(Activity activity) throws InterruptedException
    {
        ExpressionComparisonTrackImpl track = new ExpressionComparisonTrackImpl();
        // The parent copies the shared track state into the blank instance; only the expression
        // type is added here.
        super.copyFields(track);
        track.expressionType = expressionType;
        return track;
    }

    /*PERSISTENCE*/
    
    @Override
    public String getClassKey()
    {
        return ExpressionComparisonTrackImpl.class.getName();
    }
    
    private ExpressionComparisonTrackImpl()
    {
        super();
    }
    
    @Override
    public void restoreState(Object obj) throws ObjectStreamException
    {
        ExpressionComparisonTrackValue value = (ExpressionComparisonTrackValue) obj;
        super.restoreStateAbstractTrack(value);
        // The parent state is restored first. The stored value is then turned back into an
        // ExpressionType by ExpressionType.convert.
        expressionType = ExpressionType.convert(value.expressionTypeValue);
    }

    public Object writeReplace() throws ObjectStreamException
    {
        ExpressionComparisonTrackValue value = new ExpressionComparisonTrackValue();
        super.writeReplaceAbstractTrack(value);
        // Saves the type's value rather than the type itself, matching the conversion done in
        // restoreState.
        value.expressionTypeValue = expressionType.getValue();
        return value;
    }

    /**
     * Turns each saved ExpressionComparisonTrackValue into a track by restoring a blank instance.
     * Stream errors are rethrown unchecked, because getReplacementFor declares no checked
     * exception.
     */
    public static final Replacer<ExpressionComparisonTrackValue> REPLACER = new AbstractReplacer<ExpressionComparisonTrackValue>(ExpressionComparisonTrackImpl.class, ExpressionComparisonTrackValue.class) {

        @Override
        public Replaceable getReplacementFor(ExpressionComparisonTrackValue value)
        {
            ExpressionComparisonTrackImpl track = new ExpressionComparisonTrackImpl();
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
    public Set<String> getFeatureTypes() {
        // A new mutable set is built on each call, so changes a caller makes do not affect later
        // results.
        Set<String> set = new HashSet<String>(1);
        set.add("Expression Comparison");
        return set;
    }

    @Override
    public FeatureTrackTableModel getTableModel()
    {
        return ExpressionComparisonTableFactory.createTableModel(this);
    }

    @Override
    public ExpressionType getExpressionType() {
        return expressionType;
    }
    
    @Override
    protected boolean sameContentsAsInner(AbstractClcObject other)
    {
        // The parent comparison runs first. The cast below is reached only when that comparison
        // succeeds.
        if (!super.sameContentsAsInner(other)) {
            return false;
        }
        ExpressionComparisonTrack otherTrack = (ExpressionComparisonTrack) other;
        // Expression types are compared by reference with !=, not with equals.
        if (expressionType != otherTrack.getExpressionType()) {
            return false;
        }
        return true;
    }
}
