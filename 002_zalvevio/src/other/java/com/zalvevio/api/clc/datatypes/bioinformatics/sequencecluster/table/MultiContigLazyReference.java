/*
 * Lazy reference to a MultiContigTable's list of clusters at a given location. Every list it
 * creates, gives context to or checks out gets the table's statistics object as block change
 * listener, so block changes keep those statistics current; setting context and checking out also
 * attach the table as transient context.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.table;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectIoList;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;

@Deprecated
class
MultiContigLazyReference
extends
    LazyReference<ClcObjectIoList<AssemblySequenceCluster>> {

  //
  // Data members and constants
  //

  private final MultiContigTable mct;

  private static final long serialVersionUID = 7930919498263985070L;

  //
  // Constructors
  //

  public
  MultiContigLazyReference(
      final MultiContigTable mct,
      final String location) {
    super(mct, location);
    this.mct = mct;
  }

  //
  // Instance methods
  //

  @Override
  public ClcObjectIoList<AssemblySequenceCluster> createObject() {
    // New lists are owned by the reference's user, cast to MultiContigTable, with no transient
    // context set here.
    final ClcObjectIoList<AssemblySequenceCluster> ll = new ClcObjectIoList<AssemblySequenceCluster>((MultiContigTable) getUser(), null, 50);
    ll.setBlockChangeListener(mct.statistics);
    return ll;
  }

  @Override
  public synchronized void setContextOn(
      final ClcObjectIoList<AssemblySequenceCluster> object) throws PersistenceExceptionUnchecked {
    object.setTransientContext(mct, null);
    object.setBlockChangeListener(mct.statistics);
  }

  @Override
  public ClcObjectIoList<AssemblySequenceCluster> checkOut() {
    // Context and listener are re-applied on every checkout, not only when the list is created.
    final ClcObjectIoList<AssemblySequenceCluster> result = super.checkOut();
    result.setTransientContext(mct, null);
    result.setBlockChangeListener(mct.statistics);
    return result;
  }

}
/*No code after this point*/
