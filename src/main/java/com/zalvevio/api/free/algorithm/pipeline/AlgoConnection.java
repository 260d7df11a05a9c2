package com.zalvevio.api.free.algorithm.pipeline;

import com.zalvevio.api.base.algorithm.CollectingOutputHandler;
import com.zalvevio.api.base.algorithm.KnownEndIteratorProvider;
import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * Links one algo of a {@link PipeLineAlgo} to the next: it picks, from what the first algo put
 * out, the objects the next one gets as input. Outputs it does not pick are posted as by-products.
 */
public interface AlgoConnection {

	/**
	 * @param outputOfPreviousAlgo what the previous algo put out
	 * @return the input objects of the next algo
	 */
	KnownEndIteratorProvider<? extends ClcObject> getInputObjectIteratorProvider(CollectingOutputHandler outputOfPreviousAlgo);
}
