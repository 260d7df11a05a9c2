/*
 * Matches reference sequences supplied to the import against a SAM header's sequence dictionary
 * and gives them indices. Header records must be added first: each records a SAM name's length and
 * its circular topology from the TP attribute, and marks the name missing until a sequence is
 * added for it. Each added sequence is resolved to a SAM name by exact match, then by synonym. Its
 * length including gaps is checked against the header, and it is stored in parallel lists under
 * the next index. getReferenceNumber then maps alignment records to those indices.
 */
package com.zalvevio.api.genomics.base.algo.ngsimport.sam.builders;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

import htsjdk.samtools.SAMFormatException;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ReferenceInfos {
	private final Map<String, Integer> referenceNameToId = new HashMap<String, Integer>();
	private final Map<String, Integer> samReferenceNameToLength = new HashMap<String, Integer>();
	private final Set<String> missingReferences = new LinkedHashSet<String>();
	private final Set<String> circularReferences = new LinkedHashSet<String>();
	
	private int referenceCounter;
	private List<SymbolSource> references = CreateList.of();
	private List<int[]> gapsList = CreateList.of();
	private List<String> referenceNames = CreateList.of();

	/**
	 * Counts records rejected by getReferenceNumber because they end past a linear reference's
	 * padded length.
	 */
	int extendsMain = 0;
	
	public ReferenceInfos() {
	}

	public int getLength(int referenceIndex) {
		// Padded length: the sequence length plus one column per gap.
		return references.get(referenceIndex).getLength() + gapsList.get(referenceIndex).length;
	}

	public Set<String> getMissingReferences() {
		return Collections.unmodifiableSet(missingReferences);
	}

	public int[] getReferenceGaps(int referenceIndex) {
		return gapsList.get(referenceIndex);
	}
	
	public List<? extends SymbolSource> getReferenceSequences() {
		return Collections.unmodifiableList(references);
	}

	public List<String> getReferenceNames() {
		return Collections.unmodifiableList(referenceNames);
	}


	public SymbolSource getReferenceSequence(int index) {
		return references.get(index);
	}

	
	public void add(SymbolSource seq, String refName) {
		add(seq, refName, ArrayTools.NO_INTS);
	}
	
	public void add(BasicSequence seq, int[] gaps) {
		add(seq, seq.getName(), gaps);
	}
	
	public boolean isCircular(String name) {
		return circularReferences.contains(name);
	}

	private void add(SymbolSource seq, String refName, int[] gaps) {
		String samReferenceName = getSamReferenceName(seq, refName, gaps.length);	
		missingReferences.remove(samReferenceName);
		references.add(seq);
		referenceNames.add(refName);
		gapsList.add(gaps);
		referenceNameToId.put(samReferenceName, referenceCounter++);

		// A reference marked circular in the header must be supplied as circular. A non-linear
		// sequence marks both its SAM name and its own name circular.
		if(seq.isLinear() && isCircular(samReferenceName)) {
			throw new SAMFormatException("The reference (" + refName + ") is marked as circular in the input file. Then it must also be circular in the reference provided.");
		} 
		else if(!(seq.isLinear())) {
			if(!(isCircular(samReferenceName) && isCircular(refName))) {
				circularReferences.add(samReferenceName);
				circularReferences.add(refName);
			}
		}
	}

	private String getSamReferenceName(SymbolSource seq, String refName, int gapLength) {
		// Without header dictionary entries there is nothing to match, so the given name only goes
		// through SamTools.checkReferenceName.
		if(samReferenceNameToLength.isEmpty()) {
			return SamTools.checkReferenceName(refName);
		}
		int seqLength = seq.getLength()+gapLength;
		String exactMatch = lookForExactMatch(refName, seqLength);
		if(exactMatch != null) return exactMatch;
		return lookForSynonym(refName, seqLength);
	}

	private String lookForSynonym(String refName, int seqLength) {
		Pair<String, Integer> synonym = SamTools.lookForSynonym(refName, samReferenceNameToLength);
		return checkName(synonym, refName, seqLength);
	}
	
	private String lookForExactMatch(String refName, int seqLength) {
		Pair<String, Integer> exactMatch = SamTools.lookForExactMatch(refName, samReferenceNameToLength);
		return checkName(exactMatch, refName, seqLength);
	}
	
	private String checkName(Pair<String, Integer> match, String refName, int seqLength) {
		if(match != null) {
			int length = match.right();
			// The header length is compared with sequence length plus gaps, e.g. 1000 bases with 5
			// gaps must match a header length of 1005.
			if(length != seqLength) {
				throw new SAMFormatException("Length of reference (" + refName + ") should be " + length + " bp.");
			}
			return match.left();
		}
		return null;
	}

	public void add(SAMSequenceRecord reference) {
		final String sequenceName = reference.getSequenceName();
		samReferenceNameToLength.put(sequenceName, reference.getSequenceLength());
		if("circular".equals(reference.getAttribute("TP"))) {
			circularReferences.add(sequenceName);
		}
		missingReferences.add(sequenceName);
	}

	// -1: no usable reference, -2: reference name not known
	int getReferenceNumber(SAMRecord record) {
		if(record.getAlignmentStart() == 0) return -1;

		if(record.getReadUnmappedFlag()) return -1;
		
		final Integer index = referenceNameToId.get(record.getReferenceName());
		if(index == null) return -2;
		
		// For a linear reference, an alignment ending past the padded length is rejected, e.g. an
		// end of 1010 on 1000 bases with 5 gaps. Circular references skip this check.
		if(!isCircular(record.getReferenceName())) {
			if(record.getAlignmentEnd() > getLength(index)) {
				extendsMain++;
				return -1;
			}
		}
		return index;
	}
}
