/*
 * Supplies a SymbolSource by reading the referenced object as a Sequence, and turns a persistence
 * failure during that read into a TrackDataAccessException. Its state lives in the GetterStrategy
 * base class and moves through a SequenceReferenceGetterStrategyValue in writeReplace and
 * restoreState. In this class, the private constructor is called only by RESOLVABLE, which creates
 * the empty instance that restoreState then fills.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackDataAccessException;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.SequenceReferenceGetterStrategyValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;

public class
SequenceReferenceGetterStrategy
    extends GetterStrategy
    implements Replaceable
{
    //  main constructor
    //
    
    private
    SequenceReferenceGetterStrategy()
    {}
    
    //  from GetterStrategy
    
    @Override
    public SymbolSource
    get()
    {
        try {
            // Only a PersistenceException is caught; a referenced object that is not a Sequence
            // still fails with ClassCastException.
            return (Sequence)getReferencedObject();
        } catch (PersistenceException ex) {
            // Callers get a TrackDataAccessException built from the caught exception instead of
            // the persistence one.
            throw TrackDataAccessException.notFoundInPersistence(ex);
        }
    }
    
    /*
        -------------------------------------------------------------------------------------------------------------------
        Resolvable implementation
        -------------------------------------------------------------------------------------------------------------------
    */
    
    static final Resolvable RESOLVABLE = new Resolvable() {
        @Override
        public Replaceable
        getReplaceable()
        {
            // Empty instance whose base state is set later by restoreState.
            return new SequenceReferenceGetterStrategy();
        }
        @Override
        public Class<?>
        getValueObjectClass()
        {
            // Names the value class that writeReplace produces and restoreState expects.
            return SequenceReferenceGetterStrategyValue.class;
        }
    };
    
    /*
        -------------------------------------------------------------------------------------------------------------------
        Replaceable implementation
        -------------------------------------------------------------------------------------------------------------------
    */

    @Override
    public Object
    writeReplace()
        throws ObjectStreamException
    {
        SequenceReferenceGetterStrategyValue result = new SequenceReferenceGetterStrategyValue();
        // The base class writes its state into the value object; this class adds none of its own.
        super.writeStateTo(result);
        return result;
    }

    @Override
    public void
    restoreState(Object valueObject)
        throws ObjectStreamException
    {
        // A value object of any other type throws ClassCastException here.
        SequenceReferenceGetterStrategyValue value = (SequenceReferenceGetterStrategyValue)valueObject;
        // Reads the base state back from the same value type that writeReplace produces.
        super.restoreStateFrom(value);
    }
    
}
