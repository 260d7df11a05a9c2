package com.zalvevio.api.clc.persistence.readonly;

import com.zalvevio.api.base.persistence.model.RecycleBin;

/**
 * Counts and sizes come from the real bin. Emptying is ignored rather than rejected, so no deleted
 * items can be lost through this view.
 */
public class ReadOnlyRecycleBin extends ReadOnlyPersistenceContainer implements RecycleBin {
	/**
	 * Create a read-only substitution of the recycle bin.
	 *
	 * @param bin The real RecycleBin
	 * @param parent The read only substitute of this RecycleBin's parent
	 */
	public ReadOnlyRecycleBin(RecycleBin bin, ReadOnlyPersistenceModel parent) {
		super(bin, parent);
	}

	public int count() {
		return ((RecycleBin)wrapped).count();
	}

	public void empty() {
		//Do nothing...
	}

	public long size() {
		return ((RecycleBin)wrapped).size();
	}

}
