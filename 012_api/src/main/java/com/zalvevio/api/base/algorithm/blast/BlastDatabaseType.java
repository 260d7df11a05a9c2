/*
 * Lists the BLAST database kinds: DNA, Protein, and an Error value.
 */
package com.zalvevio.api.base.algorithm.blast;

public enum BlastDatabaseType {
	DNA, Protein, Error;
}
