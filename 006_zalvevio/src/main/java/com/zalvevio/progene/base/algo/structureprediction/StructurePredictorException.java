/*
 * Checked exception for structure-prediction failures, with ready-made messages for callers to
 * pass in.
 */
package com.zalvevio.progene.base.algo.structureprediction;

import com.zalvevio.progene.base.algo.pdbblastdb.SequenceToStructureDatabase;

public class StructurePredictorException extends Exception {

    private static final long serialVersionUID = 1;
    /**
     * Same text as the message StructurePredictorChain throws when the query segment disagrees
     * with the reference.
     */
    static public final String BLAST_TARGET_MISMATCH = "The sequence to be modeled was corrupted during BLAST search";
    /**
     * Built once at class initialization from the database display name.
     */
    static public final String BLAST_TEMPLATE_MISMATCH = String.format("The %s database is " +
            "out of sync with the RCSB PDB and may need updating", SequenceToStructureDatabase.getDisplayName());
    static public final String STOP_CODON_FOUND =
            String.format("The reference protein contains an internal stop codon." +
                    "%n%nThis could indicate the use of an incorrect translation table, or a problem with the " +
                    "protein data source (e.g. CDS tracks)." +
                    "%n%nThis warning can also be triggered by polymorphic pseudogenes, where the reference " +
                    "sequence represents a non-functional copy of the gene.");

    public StructurePredictorException() {
    }

    public StructurePredictorException(String message) {
        super(message);
    }

    public StructurePredictorException(String message, Throwable cause) {
        super(message, cause);
    }

    public StructurePredictorException(Throwable cause) {
        super(cause);
    }
}
