/*
 * Reference to the BLAST output for one ORF region of the query, kept together with that Region.
 * AutoAnnotationObject finds entries by Region equality and reads their hits only when noHitsFound
 * is not set.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.autoannotation;

import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.bioinformatics.autoannotation.OrfBlastOutputValue;

import java.io.ObjectStreamException;

public class OrfBlastOutput extends AbstractReferenceToBlastOutput {

	private static final long serialVersionUID = 9074735382318716753L;
	private Region orfRegion;

	public OrfBlastOutput(BlastOutput bo, Region orfRegion, String boFolderId, String comment, boolean noHitsFound) {
		super(boFolderId, bo, comment, noHitsFound);
		this.orfRegion = orfRegion;
	}

	/**
	 * Defaults noHitsFound to true, so getAllHitIds and getNonEmptyOrfBos skip this entry while
	 * the flag stays set.
	 */
	public OrfBlastOutput(BlastOutput bo, Region orfRegion, String boFolderId, String comment) {
		this(bo, orfRegion, boFolderId, comment, true);
	}

	/**
	 * Also defaults the comment to an empty string.
	 */
	public OrfBlastOutput(BlastOutput bo, Region orfRegion, String boFolderId) {
		this(bo, orfRegion, boFolderId, "");
	}

	public Region getOrfRegion() {
		return orfRegion;
	}

	public void setOrfRegion(Region orfRegion) {
		this.orfRegion = orfRegion;
	}

	public OrfBlastOutput() {
		super();
	}

	@Override
	public String getClassKey() {
		return "com.zalvevio.api.clc.datatypes.autoannotation.SubSeqBlastOutput";
	}

	@Override
	public void restoreState(final Object value) throws ObjectStreamException {
		// The base reference state is restored before the region, in the same order writeReplace
		// writes it.
		final OrfBlastOutputValue val = (OrfBlastOutputValue) value;
		super.restoreState(val);
		orfRegion = (Region) val.orfRegion;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		final OrfBlastOutputValue val = new OrfBlastOutputValue();
		super.writeReplace(val);
		val.orfRegion = orfRegion;
		return val;
	}
}
