package com.zalvevio.base.algo;

import com.zalvevio.api.base.algo.ClcAlgoFacade;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.session.ApplicationContext;

/**
 * Implementation of <code>ClcAlgoFacade</code> that provides concrete
 * implementations of the methods for Algos that are specific for CLC products.
 */
public class ClcAlgoFacadeImpl extends ClcAlgoFacade
{
	public static final int UNOBFUSCATED = 0;

	/**
	 * Get an algo for creating tracks from reference sequences and annotations.
	 * @param context the <code>ApplicationContext</code> for the algo
	 * @return an instance of the needed algo
	 */
	@Override
	public Algo getImportTrackAlgo(final ApplicationContext context)
	{
		// Returns a new ImportTracksAlgo bound to the given context on every call.
		return new ImportTracksAlgo(context);
	}
}
