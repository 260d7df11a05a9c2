/*
 * Extends the base read mapping summary so that it also supplies symbol-pair counts as a
 * NucleotideMapping.
 */
package com.zalvevio.api.genomics.base.algo.mappingreport;

import com.zalvevio.api.clc.datatypes.bioinformatics.samplereport.BaseReadMappingSummary;

public interface ReadMappingSummary extends BaseReadMappingSummary
{
    NucleotideMapping getNucleotideMapping();
}
