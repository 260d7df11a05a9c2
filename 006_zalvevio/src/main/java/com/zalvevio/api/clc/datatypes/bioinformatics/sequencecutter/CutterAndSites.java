/*
 * Holds the restriction sites that one cutter found in one sequence, along with that sequence's
 * name and length. For storage it stands in as a CutterAndSitesValue: writeReplace copies the four
 * fields out, and restoreState copies them back, casting the cutter to SequenceCutter.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.restriction.CutterAndSitesValue;

import java.io.ObjectStreamException;
import java.util.List;

public class CutterAndSites implements Replaceable {

	public String sequenceName;
	public int sequenceLength;
	public SequenceCutter cutter;
	public List<RestrictionHit> positions;
	
	public CutterAndSites() {
	}
	
	public CutterAndSites(SequenceCutter cutter,List<RestrictionHit> positions) {
		// Without a sequence, the name is empty and the length is -1.
		sequenceName = "";
		sequenceLength = -1;
		this.cutter = cutter;
		this.positions = positions;
	}
	
	public CutterAndSites(Sequence seq,SequenceCutter cutter,List<RestrictionHit> positions) {
		// The name and length are read once here, so later changes to the sequence do not show in
		// this object.
		this.sequenceName = seq.getName();
		this.sequenceLength = seq.getLength();
		this.cutter = cutter;
		this.positions = positions;
	}
	
	@Override
	public void restoreState(Object obj) throws ObjectStreamException {
		CutterAndSitesValue cv = (CutterAndSitesValue) obj;
		cutter = (SequenceCutter)cv.cutter;
		sequenceName = cv.sequenceName;
		sequenceLength = cv.sequenceLength;
		positions = cv.positions;
	}
	
	@Override
	public Object writeReplace() throws ObjectStreamException {
		CutterAndSitesValue cv = new CutterAndSitesValue();
		cv.sequenceName = sequenceName;
		cv.sequenceLength = sequenceLength;
		cv.cutter = cutter;
		cv.positions = positions;
		return cv;
	}
	
	
}
