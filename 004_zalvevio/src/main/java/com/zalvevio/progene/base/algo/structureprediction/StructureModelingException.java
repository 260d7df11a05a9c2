/*
 * Checked exception for failures while building a structure model, with ready message texts for a
 * BLAST query that came back changed, a structure database that no longer matches the public PDB,
 * and a reference protein with an internal stop codon.
 */
package com.zalvevio.progene.base.algo.structureprediction;

import com.zalvevio.progene.base.algo.pdbblastdb.SequenceToStructureDatabase;

public class StructureModelingException extends Exception {

	private static final long serialVersionUID = 1L;
	public static final String CORRUPTED_SEQUENCE_MESSAGE = "The sequence to be modeled was corrupted during BLAST search";
	/**
	 * Being static final, this text is formatted once at class initialization, so it holds the
	 * database display name as it was at that moment.
	 */
	public static final String OUT_OF_SYNC_MESSAGE = String.format("The %s database is out of sync with the RCSB PDB and may need updating",
			SequenceToStructureDatabase.getDisplayName());
	/**
	 * Each %n becomes the platform line separator, so the pairs put a blank line between the three
	 * paragraphs.
	 */
	public static final String INTERNAL_STOP_CODON_MESSAGE = String.format(
			"The reference protein contains an internal stop codon."
					+ "%n%nThis could indicate the use of an incorrect translation table, or a problem with the protein data source (e.g. CDS tracks)."
					+ "%n%nThis warning can also be triggered by polymorphic pseudogenes, where the reference sequence represents a non-functional copy of the gene.");

	public StructureModelingException() {
		super();
	}

	public StructureModelingException(String message) {
		super(message);
	}

	public StructureModelingException(String message, Throwable cause) {
		super(message, cause);
	}

	public StructureModelingException(Throwable cause) {
		super(cause);
	}

}
