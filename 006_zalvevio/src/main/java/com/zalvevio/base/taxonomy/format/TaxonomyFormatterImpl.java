/*
 * Implements the formatter interface by passing each call straight to the matching static
 * TaxonomyParseTool method, and keeps no state of its own. The one-argument format and parse
 * variants leave the choice of format to the tool. parse and normalize pass TaxonomyParseException
 * on to the caller unchanged.
 */
package com.zalvevio.base.taxonomy.format;

import com.zalvevio.api.clc.base.taxonomy.Taxonomy;
import com.zalvevio.api.clc.base.taxonomy.TaxonomyFormat;
import com.zalvevio.api.clc.base.taxonomy.TaxonomyFormatter;
import com.zalvevio.api.clc.base.taxonomy.TaxonomyParseException;
import com.zalvevio.api.clc.base.taxonomy.format.TaxonomyParseTool;

public class TaxonomyFormatterImpl implements TaxonomyFormatter {
    @Override
    public String format(Taxonomy taxonomy) {
        return TaxonomyParseTool.format(taxonomy);
    }

    @Override
    public String format(Taxonomy taxonomy, TaxonomyFormat format) {
        return TaxonomyParseTool.format(taxonomy, format);
    }

    @Override
    public Taxonomy parse(String taxonomy, TaxonomyFormat format) throws TaxonomyParseException {
        return TaxonomyParseTool.parseTaxonomy(taxonomy, format);
    }

    @Override
    public Taxonomy parse(String taxonomy) throws TaxonomyParseException {
        return TaxonomyParseTool.parseTaxonomy(taxonomy);
    }

    @Override
    public String normalize(String taxonomy) throws TaxonomyParseException {
        return TaxonomyParseTool.normalize(taxonomy);
    }
}
