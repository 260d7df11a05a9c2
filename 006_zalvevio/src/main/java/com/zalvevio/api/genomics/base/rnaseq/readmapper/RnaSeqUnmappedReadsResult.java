/*
 * Gives the reads that were not mapped as an iterator of RnaSeqUnmapped items.
 */
package com.zalvevio.api.genomics.base.rnaseq.readmapper;

import com.zalvevio.api.genomics.base.rnaseq.unmapped.RnaSeqUnmapped;

import java.util.Iterator;

public interface RnaSeqUnmappedReadsResult {

	Iterator<? extends RnaSeqUnmapped> getUnmapped();

}
