/*
 * Resolves a stored reference into a sequence used as a SymbolSource on demand, and turns
 * persistence failures into track data access errors. It follows the same value-object
 * serialization scheme: writeReplace and restoreState pass the base reference state to and from
 * SequenceReferenceGetterStrategyValue, and RESOLVABLE supplies the blank instance to restore
 * into.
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

public class SequenceReferenceGetterStrategy extends AbstractClcObjectReferenceGetterStrategy implements Replaceable {

  SequenceReferenceGetterStrategy(Sequence sequence) {
    super(sequence);
  }
  private SequenceReferenceGetterStrategy() {
  }

  public SymbolSource get() {
    try {
      // The loaded object must be a Sequence or the cast throws ClassCastException; a
      // PersistenceException raised while loading becomes
      // TrackDataAccessException.notFoundInPersistence.
      return (Sequence)getObject();
    } catch (PersistenceException e) {
      throw TrackDataAccessException.notFoundInPersistence(e);
    }
  }
  
  static final Resolvable RESOLVABLE = new Resolvable() {
    public Replaceable getReplaceable() {
      return new SequenceReferenceGetterStrategy();
    }

    public Class<?> getValueObjectClass() {
      return SequenceReferenceGetterStrategyValue.class;
    }
  };

  public Object writeReplace() throws ObjectStreamException {
    SequenceReferenceGetterStrategyValue o = new SequenceReferenceGetterStrategyValue();
    super.writeReplace(o);
    return o;
  }

  public void restoreState(Object state) throws ObjectStreamException {
    SequenceReferenceGetterStrategyValue o = (SequenceReferenceGetterStrategyValue) state;
    // This class holds no fields of its own, so only the base reference state is restored.
    super.restoreState(o);
  }

}
