/*
 * Lazily supplies the cluster list of a MultiContigTable. Each list it creates, rebinds through
 * setContextOn, or checks out gets the table's statistics as its block-change listener. Rebound
 * and checked-out lists also get the table as their transient context.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.table;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectIoList;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;

@Deprecated class MultiContigLazyReference  extends LazyReference<ClcObjectIoList<AssemblySequenceCluster>>{
	private final MultiContigTable mct;
	@SuppressWarnings("hiding")
	private static final long serialVersionUID = 7930919498263985070L;


	public MultiContigLazyReference(final MultiContigTable table, final String uniqueId) {
		// The table is passed to the superclass as the user and also kept here, so the cast in
		// createObject holds for every instance.
		super(table, uniqueId);
		this.mct = table;
	}

	@Override
	public ClcObjectIoList<AssemblySequenceCluster> createObject() {
		final ClcObjectIoList<AssemblySequenceCluster> result = new ClcObjectIoList<AssemblySequenceCluster>((MultiContigTable)getUser(), null, 50);
		result.setBlockChangeListener(mct.statistics);
		return result;
	}

	@Override
	public synchronized void setContextOn(final ClcObjectIoList<AssemblySequenceCluster> object) throws  PersistenceExceptionUnchecked {
		object.setTransientContext(mct, null);
		object.setBlockChangeListener(mct.statistics);
	}

	@Override public ClcObjectIoList<AssemblySequenceCluster> checkOut() {
		// The superclass result is rebound to this table and its statistics on every checkout, not
		// only when the list is first created.
		final ClcObjectIoList<AssemblySequenceCluster> list = super.checkOut();
		list.setTransientContext(mct, null);
		list.setBlockChangeListener(mct.statistics);
		return list;
	}
}
