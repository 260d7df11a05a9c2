/*
 * Supplies persistence resolvers for gene data: the resolvables come from PairedEndInfoTable, and
 * no replacers are offered.
 */
package com.zalvevio.gene.base.data;

import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.free.datatypes.bioinformatics.pairedend.PairedEndInfoTable;
import com.zalvevio.baseimplementation.ResolverRegistrant;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.persistence.Resolvable;

import java.util.Iterator;

/**
 * Registers resolvers for gene objects
 *
 */
public final class GeneResolverRegistrant implements ResolverRegistrant {


    public Iterator<Resolvable> getResolvables() {
        return PairedEndInfoTable.getResolvables().iterator();

    }

    public Iterator<Replacer<?>> getReplacers() {
        // An empty iterator rather than null, so callers can loop over it without a check.
        return IteratorTools.getEmptyIterator();
    }

}
