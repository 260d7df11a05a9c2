package com.zalvevio.api.free.datatypes.bioinformatics.experiment;

/**
 * Both fields are compile-time constants, inlined into callers, which must be recompiled if a
 * value changes.
 */
public class TagConstants
{

	/**
	 * For storing a unique identifier for the annotation of an object. For RNA-seq data
	 * this could serve as a transcript ID or maybe gene id. For ChIP-seq data this could be 
	 * a locus ID.
	 */
	public static final String IDENTIFIER = "Identifier";

	/**
	 * For storing biotype information. 
	 */
	public static final String BIOTYPE = "Biotype";
	
}
