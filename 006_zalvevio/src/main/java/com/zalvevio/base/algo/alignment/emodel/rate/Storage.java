/*
 * A comparable payload that combines with another payload into a new one.
 */
package com.zalvevio.base.algo.alignment.emodel.rate;

public interface Storage extends Comparable<Storage> {
	public Storage join(Storage storage);
}
