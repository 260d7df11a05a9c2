/*
 * Answers each taxonomy request by creating a new NcbiTaxonomyEfetch and delegating to it, so no
 * fetcher is reused between calls. Algorithm, interruption and NCBI query exceptions pass through
 * unchanged.
 */
package com.zalvevio.base.taxonomy.ncbi;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.base.taxonomy.ncbi.NcbiTaxonomyDatabase;
import com.zalvevio.api.clc.base.taxonomy.ncbi.NcbiTaxonomyEfetchFactory;
import com.zalvevio.api.clc.search.ncbi.NcbiQueryException;

import java.util.Collection;

public class DefaultNcbiTaxonomyEfetchFactory extends NcbiTaxonomyEfetchFactory {

    @Override
    public NcbiTaxonomyDatabase getTaxonomyFor(Collection<Integer> taxonomyIds, Activity activity)
            throws AlgoException, InterruptedException, NcbiQueryException {

        return new NcbiTaxonomyEfetch().getTaxonomyFor(taxonomyIds, activity);
    }

}
