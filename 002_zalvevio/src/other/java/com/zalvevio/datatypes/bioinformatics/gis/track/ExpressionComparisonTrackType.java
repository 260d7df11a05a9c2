/*
 * Defines a single shared track type named "Expression Comparison" that accepts every feature and
 * is tied to the ExpressionComparisonTrack interface. It holds no state of its own: writeReplace
 * writes an empty value object, and RESOLVABLE resolves that value back to the shared INSTANCE.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.clc.datatypes.bioinformatics.gis.track.ExpressionComparisonTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.ExpressionComparisonTrackTypeValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;

/**
 * Type of track responsible for displayed expression comparison features.
 */
public class ExpressionComparisonTrackType extends AbstractTrackType<Feature> implements Replaceable {
    
    /**
     * INSTANCE is declared below, but getReplaceable reads it only when called, after class
     * initialisation has set it.
     */
    public static final Resolvable RESOLVABLE =  new Resolvable() {

        @Override
        public Replaceable getReplaceable()
        {
            return INSTANCE;
        }

        @Override
        public Class<?> getValueObjectClass()
        {
            return ExpressionComparisonTrackTypeValue.class;
        }
        
    };
    
    public static final ExpressionComparisonTrackType INSTANCE = new ExpressionComparisonTrackType();
    
    /**
     * Private, so INSTANCE is the only object of this type.
     */
    private ExpressionComparisonTrackType() {
        super("Expression Comparison");
    }

    @Override
    public Class<ExpressionComparisonTrack> getTrackInterface()
    {
        return ExpressionComparisonTrack.class;
    }

    @Override
    public boolean typeChecks(Feature feature)
    {
        // No feature is filtered out by this type.
        return true;
    }
    
    /* PERSISTENCE */

    @Override
    public void restoreState(Object obj) throws ObjectStreamException
    {
    }

    public Object writeReplace() throws ObjectStreamException
    {
        // No fields are written, since the type is fully described by its shared instance.
        return new ExpressionComparisonTrackTypeValue();
    }
}
