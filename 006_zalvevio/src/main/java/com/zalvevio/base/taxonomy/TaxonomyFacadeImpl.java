/*
 * Bundles one taxonomy source and one formatter, both created in the constructor. Each getter
 * returns the same instance on every call, so all callers of one facade share them. The source is
 * always the NCBI-backed one.
 */
package com.zalvevio.base.taxonomy;

import com.zalvevio.api.clc.base.taxonomy.TaxonomyFacade;
import com.zalvevio.api.clc.base.taxonomy.TaxonomyFormatter;
import com.zalvevio.api.clc.base.taxonomy.TaxonomySource;
import com.zalvevio.api.clc.base.taxonomy.ncbi.NcbiTaxonomySource;
import com.zalvevio.base.taxonomy.format.TaxonomyFormatterImpl;

public class TaxonomyFacadeImpl implements TaxonomyFacade {
    private final TaxonomySource taxonomySource;
    private final TaxonomyFormatter taxonomyFormatter;

    public TaxonomyFacadeImpl() {
        this.taxonomySource = new NcbiTaxonomySource();
        this.taxonomyFormatter = new TaxonomyFormatterImpl();
    }

    @Override
    public TaxonomySource getTaxonomySource() {
        return taxonomySource;
    }

    @Override
    public TaxonomyFormatter getTaxonomyFormatter() {
        return taxonomyFormatter;
    }
}
