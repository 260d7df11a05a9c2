/*
 * Combines the read mapping summary, with its nucleotide counts, and the base multi-reference
 * summary into one type, adding no members.
 */
package com.zalvevio.api.genomics.base.algo.mappingreport;

import com.zalvevio.api.clc.datatypes.bioinformatics.samplereport.BaseMultiReferenceReadMappingSummary;

public interface MultiReferenceReadMappingSummary extends ReadMappingSummary, BaseMultiReferenceReadMappingSummary
{

}
