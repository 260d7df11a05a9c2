/*
 * Column headers and a delimiter for immune repertoire tables. The four segment headers are read
 * from the SegmentType symbols at class initialisation, so they follow those symbols. Each CDR3
 * sequence header has a long and a short form.
 */
package com.zalvevio.api.genomics.base.immune;

import com.zalvevio.api.genomics.base.immune.references.SegmentType;

public class ImmuneRepertoireTableConstants {
	
	public static final String CHAIN = "Chain"; 
	
	public static final String V_SEGMENT = SegmentType.V.getSymbol();
	public static final String D_SEGMENT = SegmentType.D.getSymbol();
	public static final String J_SEGMENT = SegmentType.J.getSymbol();
	public static final String C_SEGMENT = SegmentType.C.getSymbol();
	
    public static final String CDR3_NUCLEOTIDE_SEQUENCE = "CDR3 nucleotide sequence";
    public static final String CDR3_NT = "CDR3 NT";
    public static final String CDR3_AMINO_ACID_SEQUENCE = "CDR3 amino acid sequence";
    public static final String CDR3_AA = "CDR3 AA";
    public static final String CDR3_LENGTH = "CDR3 length";
    public static final String COUNT = "Count";
    public static final String PRODUCTIVE = "Productive";

    public static final String DELIMITER = ",";

}
