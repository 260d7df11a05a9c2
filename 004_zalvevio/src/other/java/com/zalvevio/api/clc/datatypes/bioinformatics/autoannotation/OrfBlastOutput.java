/*
 * Refers to the stored BLAST output for one ORF and keeps the Region that ORF covers. The
 * constructors chain downward: the three-argument one uses an empty comment, and the four-argument
 * one sets noHitsFound to true. The five-argument one stores everything. Serialization writes an
 * OrfBlastOutputValue holding the base fields plus the region.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.autoannotation;

import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.bioinformatics.autoannotation.OrfBlastOutputValue;

import java.io.ObjectStreamException;

public class OrfBlastOutput extends AbstractReferenceToBlastOutput {	
	
	private static final long serialVersionUID = 9074735382318716753L;
	
	private Region orfRegion;
	
	public OrfBlastOutput(BlastOutput bo, Region orfRegion, String parentFolderId, String comment, boolean noHitsFound) {
		super(parentFolderId, bo, comment, noHitsFound);
		this.orfRegion = orfRegion;
	}

	public OrfBlastOutput(BlastOutput bo, Region orfRegion, String parentFolderId, String comment) {
		// Without an explicit flag, the output is recorded as having found no hits (true).
		this(bo, orfRegion, parentFolderId, comment, true);
	}
	
	public OrfBlastOutput(BlastOutput bo, Region orfRegion, String parentFolderId) {
		this(bo, orfRegion, parentFolderId, "");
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
	public void restoreState(Object value) throws ObjectStreamException {
		OrfBlastOutputValue oboValue = (OrfBlastOutputValue)value;
		super.restoreState(oboValue);
		// The value holds the region under a wider type, so it is cast back to Region; any other
		// stored type throws ClassCastException.
		this.orfRegion = (Region)oboValue.orfRegion;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		OrfBlastOutputValue oboValue = new OrfBlastOutputValue();
		super.writeReplace(oboValue);
		oboValue.orfRegion = this.orfRegion;
		return oboValue;
	}	
	
	
	
}
