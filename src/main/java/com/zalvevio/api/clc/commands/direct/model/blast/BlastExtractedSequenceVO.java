package com.zalvevio.api.clc.commands.direct.model.blast;

/**
 * One sequence extracted from a BLAST database: the unique id it was asked for by, and its
 * residues.
 */
public class BlastExtractedSequenceVO {
	private String uniqueId;
	private String sequence;

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getSequence() {
		return sequence;
	}

	public void setSequence(String sequence) {
		this.sequence = sequence;
	}

	@Override
	public String toString() {
		return "BlastExtractedSequenceVO [uniqueId=" + uniqueId + "]";
	}
}
