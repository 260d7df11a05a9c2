/*
 * A singleton track type for expression comparison tracks that accepts every Feature as a track
 * item and has no state to restore. For serialization, writeReplace writes an
 * ExpressionComparisonTrackTypeValue in its place, and RESOLVABLE pairs that value class with
 * INSTANCE.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.clc.datatypes.bioinformatics.gis.track.ExpressionComparisonTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.ExpressionComparisonTrackTypeValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;

public class
ExpressionComparisonTrackType
extends AbstractTrackType<Feature>
implements Replaceable
{
    // For the Replaceable interface

    public static final Resolvable RESOLVABLE = new Resolvable() {

        // INSTANCE is read when this is called, not when RESOLVABLE is built, so declaring
        // INSTANCE after RESOLVABLE does not make this return null.
        public Replaceable getReplaceable() {
            return INSTANCE;
        }

        public Class<?> getValueObjectClass() {
            return ExpressionComparisonTrackTypeValue.class;
        }

    };

    public static final ExpressionComparisonTrackType INSTANCE = new ExpressionComparisonTrackType(); // Singleton.

    private ExpressionComparisonTrackType() {
        super( "Expression Comparison" );
    }

    public Class<ExpressionComparisonTrack> getTrackInterface() { return ExpressionComparisonTrack.class; }

    /**
     * Every feature passes, so this type sets no limit on which track items it holds.
     */
    public boolean typeChecks( Feature trackItem ) {
        return true;
    }

    public void restoreState( Object object ) throws ObjectStreamException {
    }

    public Object writeReplace() throws ObjectStreamException {
        return new ExpressionComparisonTrackTypeValue();
    }

}
