/*
 * Returns long counts for a pair of nucleotides, or marginal counts for one; each lookup accepts
 * char or byte codes.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.samplereport.dataitems;

public interface NucleotideMappingItem {

	public long getCount(char nucleotide0, char nucleotide1);

	public long getCount(byte nucleotide0, byte nucleotide1);

	public long getFromMarginalCount(char nucleotide0);

	public long getFromMarginalCount(byte nucleotide0);

}
