/*
 * Lets a state hold an attached Storage payload and hand it back.
 */
package com.zalvevio.base.algo.alignment.emodel.rate;

public interface StorageState {
	void setStorage(Storage o);

	Storage getStorage();
}
