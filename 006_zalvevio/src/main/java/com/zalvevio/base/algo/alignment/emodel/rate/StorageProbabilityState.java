/*
 * A probability state that carries a Storage payload next to its vector. The payload starts null
 * and is set and read through the StorageState methods, while equality and hashing still use only
 * the vector.
 */
package com.zalvevio.base.algo.alignment.emodel.rate;

public class StorageProbabilityState extends ProbabilityState implements StorageState {
	private Storage storage;

	public StorageProbabilityState(double[] dist) {
		super(dist);
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalvevio.base.algo.alignment.emodel.rate.StorageState#setStorage(com.zalvevio.base.algo.alignment.emodel.rate.Storage)
	 */
	public void setStorage(Storage o) {
		storage = o;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalvevio.base.algo.alignment.emodel.rate.StorageState#getStorage()
	 */
	public Storage getStorage() {
		return storage;
	}
}
