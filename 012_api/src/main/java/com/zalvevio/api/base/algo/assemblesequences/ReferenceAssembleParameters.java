/*
 * Interprets AlgoParameters for assembling reads against reference sequences. It adds five keys to
 * the minimum length, stringency and conflict keys registered by SharedAssembleParameters. The
 * mandatory reference key is limited by an add constraint on the count and total length of the
 * selected sequences. The history method removes keys according to the reference mode and flags,
 * then hands the rest to the shared loop, where each key writes itself into a HistoryEntry.
 */
package com.zalvevio.api.base.algo.assemblesequences;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.Set;

public class ReferenceAssembleParameters extends SharedAssembleParameters {
	
	/**
	 * Creates a new parameters instance
	 */
	public ReferenceAssembleParameters(final AlgoParameters parameters) {
		super(parameters);
		// By this point the superclass constructor has created keys holding the shared keys, and
		// this class's field initializers have run. The five keys added here are therefore
		// non-null.
		keys.addKeys(reference, useRefenceInContig, keepOnlyPartOfReference, referenceContigExtra, useTrim);
	}
	
	/**
	 * Groups are declared parent first because initializers run in textual order and childOf reads
	 * its parent field.
	 */
	private final ParameterGroup topReferenceGroup = ParameterGroup.topLevel("reference", "Reference parameters");
	
	private final ParameterGroup referenceGroup = ParameterGroup.childOf(topReferenceGroup, "Reference sequence");
	
	private final ParameterGroup optionGroup = ParameterGroup.childOf(topReferenceGroup, "Reference options");
	private final ParameterGroup ekstraSubGroup = ParameterGroup.childOf(optionGroup, "Extra options");
	
	private final ParameterGroup trimmingGroup = ParameterGroup.childOf(topReferenceGroup, "Trimming options");
	
	private static final String REFERENCE_KEY = "reference";
	
	private static final String USE_REFERENCE_IN_CONTIG_KEY = "include-reference";
	
	private static final String KEEP_ONLY_PART_OF_REFERENCE_KEY = "include-partly";
	
	private static final String REFERENCE_CONTIG_EXTRA_KEY = "residues";
	
	private static final String USE_TRIM_KEY = "use-trim";
	
	/**
	 * Multiplicity allows any number of objects. The constraint below reports an error once the
	 * selection plus the candidate would exceed 1000 sequences or 20000000 nucleotides in total.
	 */
	public final ClcObjectKey reference = Keys.newClcObjectKey(this, REFERENCE_KEY)
	    .labelled("Reference sequence(s)")
	    .describedAs("Reference sequences or genome track")
	    .mandatory()
	    .inGroup(referenceGroup)
	    .allowedTypes(NucleotideSequence.class, NucleotideSequenceList.class)
      .withMultiplicity(1, Integer.MAX_VALUE)
      .allowAddWhen(new MaxElementCountConstraint(1000, 20000000)).done();
	
	public final EnumKey<ReferenceMode> useRefenceInContig = Keys.newEnumKey(this, USE_REFERENCE_IN_CONTIG_KEY, ReferenceMode.class)
	    .labelled("Should include reference(s) in contig(s)")
	    .defaultsTo(ReferenceMode.INCLUDE_REFERENCE)
	    .describedAs("Whether to include reference sequence(s) in contig(s) or not")
	    .inGroup(optionGroup)
	    .done();
	
	public final BooleanKey keepOnlyPartOfReference = Keys.newBooleanKey(this, KEEP_ONLY_PART_OF_REFERENCE_KEY)
	    .labelled("Only include part of reference sequence(s) in the contig(s)")
	    .describedAs("Remove ends of the reference sequence(s) that do not align with any reads")
	    .defaultsTo(false)
	    .inGroup(optionGroup)
	    .done();
	
	/**
	 * Recorded in history only when the output is not treated as new output and
	 * keepOnlyPartOfReference is true, as the three-argument
	 * enrichHistoryEntryWithRelevantParameters shows.
	 */
	public final IntegerKey referenceContigExtra = Keys.newIntegerKey(this, REFERENCE_CONTIG_EXTRA_KEY)
	    .labelled("Extra residues")
	    .describedAs("The number of overhanging residues to keep from the reference sequence(s)")
	    .defaultsTo(100)
	    .inGroup(ekstraSubGroup)
	    .done();
	
	public final BooleanKey useTrim = Keys.newBooleanKey(this, USE_TRIM_KEY)
	    .labelled("Use existing trim information")
	    .describedAs("Exclude regions of sequencing reads which have previously been trimmed")
	    .defaultsTo(false)
	    .inGroup(trimmingGroup)
	    .done();
	
	public static enum ReferenceMode implements Named, Described {
		
		INCLUDE_REFERENCE("Include reference sequence(s) in contig(s)",
				              "Generate a new contig based on the reference sequence and trace data"),
		
		EXCLUDE_REFERENCE("Do not include reference sequence(s) in contig(s)",
						          "Use reference as scaffold, but only include trace data in the contig");
		
		private final String name;
		
		private final String desc;
		
		ReferenceMode(String name, String desc) {
			this.name = name;
			this.desc = desc;
		}
		
		@Override
		public String getDescription() {
			return desc;
		}
		
		@Override
		public String getName() {
			return name;
		}
		
	}
	
	@Override
	public String getClassKey() {
		return "com.zalvevio.api.base.algo.assemblesequences.ReferenceAssemblyParameters2";
	}
	
	/**
	 * Same as the three-argument form, with the reference key allowed in the entry.
	 */
	public void enrichHistoryEntryWithRelevantParameters(final HistoryEntry entry, final Boolean isNewOutput) {
		enrichHistoryEntryWithRelevantParameters(entry, isNewOutput, true);
	}
	
	public void enrichHistoryEntryWithRelevantParameters(final HistoryEntry entry, final Boolean isNewOutput, final boolean includeReference) {
		// Starts from the full key list, shared and reference-specific, and removes keys that do
		// not apply below.
		final Set <Key <?>> historyKeys = CreateSet.from(getKeyObjects());
		if(reference.get() == null) {
			historyKeys.remove(reference);
		}
		
		boolean useNewOutput;
		// Null means the caller leaves the choice to the mode. EXCLUDE_REFERENCE counts as new
		// output and INCLUDE_REFERENCE does not.
		if(isNewOutput == null) {
			useNewOutput = useRefenceInContig.get() == ReferenceMode.EXCLUDE_REFERENCE;
		}
		else {
			useNewOutput = isNewOutput;
		}
		
		if(useNewOutput) {
			historyKeys.remove(keepOnlyPartOfReference);
		}
		
		// Example: with isNewOutput null, INCLUDE_REFERENCE and keepOnlyPartOfReference true, both
		// that flag and the extra residues are kept. With the flag false, the extra residues are
		// dropped. With EXCLUDE_REFERENCE, both are dropped.
		if(!useNewOutput && keepOnlyPartOfReference.get()) {
			// Keys stays in set
		}
		else {
			historyKeys.remove(referenceContigExtra);
		}
		
		// Removes the reference even when it is set, for callers passing includeReference false.
		if( ! includeReference) {
			historyKeys.remove(reference);
		}
		
		super.enrichHistoryEntryWithRelevantParameters(entry, historyKeys);
	}
	
	/**
	 * Checks a candidate object against the current reference selection and reports at most one
	 * message per call through errorMessages.
	 */
	private final class MaxElementCountConstraint implements SelectionAddConstraint {
		
		private final int maxElm;
		
		private final int maxNucs;
		
		public MaxElementCountConstraint(final int maxNoOfElements, final int maxNoOfNucleotides) {
			maxElm = maxNoOfElements;
			maxNucs = maxNoOfNucleotides;
		}
		
		@Override
		public void check(final ClcObject[] inputObjects, final ClcObject[] currentSelectedObjects, final ClcObject candidateObject, final Target <String> errorMessages) {
			// Counts cover the current selection plus the candidate, so with 1000 already
			// selected, one more gives 1001 and is reported. The length check runs only when the
			// count passes.
			if(SequenceTools.getSequenceCount(SequenceType.ALL, currentSelectedObjects, candidateObject) > maxElm) {
				// The plural suffix is added only when the limit is above one.
				errorMessages.put("At most " + maxElm + " reference" + (maxElm > 1 ? "s" : "") + " can be selected");
			}
			else if(SequenceTools.getSequenceLength(SequenceType.ALL, currentSelectedObjects, candidateObject) > maxNucs) {
				errorMessages.put("The total length of the references must not exceed " + maxNucs + " nucleotide" + (maxNucs > 1 ? "s" : ""));
			}
		}
		
	}
	
}
