/*
 * Lazily creates the list of ClcObject belonging to an RnaSeqSampleImpl, the reference's user.
 * Each checkout and each setContextOn call sets that sample as the list's transient context, so
 * the list has its context again before it is used.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectIoList;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;

class RnaSeqContigsLazyReference extends LazyReference<ClcObjectIoList<ClcObject>> {

	private static final long serialVersionUID = 7930919498263985070L;

	/**
	 * A new reference gets a fresh unique id, while the other constructor restores a known unique
	 * id and numeric id.
	 */
	RnaSeqContigsLazyReference(RnaSeqSampleImpl rnaSeqSample) {
		super(rnaSeqSample, LazyReference.getNewUniqueId());
	}

	RnaSeqContigsLazyReference(RnaSeqSampleImpl rnaSeqSample, String uniqueId, int id) {
		super(rnaSeqSample, uniqueId);
		setId(id);
	}

	@Override
	public ClcObjectIoList<ClcObject> createObject() {
		return new ClcObjectIoList<ClcObject>((RnaSeqSampleImpl)getUser(), null, 100);
	}

	@Override
	public synchronized void setContextOn(ClcObjectIoList<ClcObject> list) throws PersistenceExceptionUnchecked {
		list.setTransientContext((RnaSeqSampleImpl)getUser(), null);
	}

	@Override
	public ClcObjectIoList<ClcObject> checkOut() {
		ClcObjectIoList<ClcObject> list = super.checkOut();
		list.setTransientContext((RnaSeqSampleImpl)getUser(), null);
		return list;
	}

}
