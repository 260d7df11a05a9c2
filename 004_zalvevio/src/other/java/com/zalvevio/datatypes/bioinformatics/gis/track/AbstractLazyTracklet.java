/*
 * Keeps a tracklet's data object behind a DataReference, a ConditionalLazyReference whose
 * createObject and handleLazily calls are forwarded back to the enclosing tracklet. Subclasses
 * read data through checkOutData, hand it back through checkInData and build new data in
 * createDataObject. Copies get a fresh reference, and serialization goes through value objects:
 * writeReplaceAbstractLazyTracklet records the reference ids and, when not lazy, the data itself,
 * and restoreStateAbstractLazyTracklet rebuilds the reference from them.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackDataAccessException;
import com.zalvevio.api.free.datatypes.lazyreference.ConditionalLazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.data.bioinformatics.gis.track.AbstractLazyTrackletValue;

import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.List;

abstract class AbstractLazyTracklet<D, I> extends AbstractTracklet<I> implements LazyReferenceUser {

  private static final long serialVersionUID = 1;

  /**
   * Null in instances made with the no-argument constructor until restoreStateAbstractLazyTracklet
   * runs.
   */
  private DataReference dataRef;

  AbstractLazyTracklet(Chromosome chromosome) {
    super(chromosome);
    dataRef = new DataReference();
  }

  /**
   * Called through DataReference.createObject whenever the reference asks for a new data object.
   */
  abstract protected D createDataObject();

  @Override
  @SuppressWarnings("unchecked")
  public void copyFields(AbstractClcObject copy) {
    // The new reference is created with t.new so its outer instance, which receives
    // createDataObject and handleLazily calls, is the copy rather than this tracklet; it is set
    // before super.copyFields runs.
    AbstractLazyTracklet<D, I> t = (AbstractLazyTracklet<D, I>)copy;

    // Important: start with a new reference object.
    t.dataRef = t.new DataReference();
    super.copyFields(t);
  }

  protected boolean handleLazily(D dataObject)
  {
    // By default every data object is handled lazily; DataReference forwards its own handleLazily
    // here so subclasses can decide per object.
    return true;
  }

  protected final D checkOutData() {
    try {
      // A PersistenceExceptionUnchecked during check-out is rethrown as a TrackDataAccessException
      // built from the caught exception.
      return (D) dataRef.checkOut();
    } catch (PersistenceExceptionUnchecked e) {
      throw TrackDataAccessException.notFoundInPersistence(e);
    }
  }

  protected final void checkInData(D data) {
    dataRef.checkIn(data);
  }

  @Override
  public List<LazyReference<?>> getLazyChildren() {
    // The reference is reported as a lazy child only while it is lazy; otherwise the list is
    // empty.
    if (dataRef.isLazy()) {
      return Collections.<LazyReference<?>>singletonList(dataRef);
    }
    return Collections.emptyList();
  }

  private final class DataReference extends ConditionalLazyReference<D> {

    private static final long serialVersionUID = 1L;

    public DataReference() {
      // Fresh references get a new unique id from LazyReference.getNewUniqueId.
      super(AbstractLazyTracklet.this, LazyReference.getNewUniqueId());
    }

    public DataReference(String uniqueId, int id, boolean eager, D eagerObject) {
      // Used on restore to rebuild a reference with its saved ids, eager flag and eager data.
      super(AbstractLazyTracklet.this, uniqueId, id, eager, eagerObject);
    }

    @Override
    protected D createObject() {
      return AbstractLazyTracklet.this.createDataObject();
    }

    protected boolean handleLazily(D dataObject) {
      return AbstractLazyTracklet.this.handleLazily(dataObject);
    }
  }

  // No-argument constructor; dataRef is set by restoreStateAbstractLazyTracklet.
  AbstractLazyTracklet() {
  }

  //----------------------------------------------------------------------------
  // To be used from readResolve() of subclasses.
  //----------------------------------------------------------------------------

  protected final void restoreStateAbstractLazyTracklet(AbstractLazyTrackletValue vs) {
    super.restoreStateAbstractTracklet(vs);
    // Superclass state is restored first, then the reference is rebuilt from the unique id, id,
    // eager flag and eager data held in the value object.
    dataRef = new DataReference(vs.dataUniqueId, vs.dataId, vs.isEager, (D)vs.eagerData);
  }

  // To be used from writeReplace() of subclasses.
  protected final void writeReplaceAbstractLazyTracklet(AbstractLazyTrackletValue vs) throws ObjectStreamException {
    super.writeReplaceAbstractTracklet(vs);
    vs.dataUniqueId = dataRef.getUniqueId();
    vs.dataId = dataRef.getId();
    // A lazy reference records only its ids and leaves isEager and eagerData unset.
    if (dataRef.isLazy()) {
      return;
    }
    vs.isEager = true;
    // An eager reference whose id is 0 stores null data; any other id stores the checked-out data
    // object.
    vs.eagerData = dataRef.getId() == 0 ? null : dataRef.checkOut();
  }

  //----------------------------------------------------------------------------
  // Abstract stuff
  //----------------------------------------------------------------------------

  @Override
  public abstract TrackCursor<I> getCursor();

}
