/*
 * Defines six reference-related parameter keys for an owning interpreter and places them all in
 * the given group: reference type, references, gene track, mRNA track, spike-in option and
 * spike-in controls. addKeysFirst puts them ahead of the other keys in a KeyContainer. The chosen
 * reference type decides which track keys are enabled, validated and left out of history, and the
 * spike-in setting does the same for the spike-in controls key. Three selection constraints limit
 * what may be added as a reference: at most one track, no lists that look like reads, and sequence
 * lists only with one reference per transcript.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.WorkflowSettingsForKey;
import com.zalvevio.api.base.algorithm.parameter.validate.GenomeCompatibleChecker;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.control.SpikeInControl;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.spec.TypeTrackSpec;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Parameter key helper for reference settings for the RnaSeq algorithms.
 */
public class RnaSeqReferenceParameterHelper
{

    /**
     * This default enables both the gene and the mRNA track in isEnabled.
     */
    public static final RnaSeqInterpreter.ReferenceType DEFAULT_REFERENCE_TYPE = RnaSeqInterpreter.ReferenceType.GENOME_ANNOTATED_WITH_GENES_AND_TRANSCRIPTS;

    /**
     * These two constraints hold no state, so single static instances are shared by every helper;
     * the sequence-list constraint is instead created per helper because it reads that helper's
     * reference type.
     */
    public static final SelectionAddConstraint ONE_TRACK_ONLY = new OneTrackSelectionAddConstraint();
    public static final SelectionAddConstraint NO_READ_LISTS_FOR_REFERENCES = new NoReadListsForReferenceConstraint();

    /**
     * The gene key is built from FEATURE_TYPE_TRACK_SPEC, which accepts any FeatureTrack by class,
     * so whether the track really holds genes is checked later in validate.
     */
    public static final TypeTrackSpec FEATURE_TYPE_TRACK_SPEC = new TypeTrackSpec("gene track", FeatureTrack.class);
    public static final TypeTrackSpec GENE_TYPE_TRACK_SPEC = new TypeTrackSpec("gene track", FeatureTrackType.GENE);
    /**
     * Accepts both MRNA and MRNA_LIKE track types, matching the type test in validate.
     */
    public static final TypeTrackSpec MRNA_TYPE_TRACK_SPEC = new TypeTrackSpec("mRNA track", FeatureTrackType.MRNA, FeatureTrackType.MRNA_LIKE);

    /**
     * The keys are public and final, so code can compare against them with equals, as isEnabled
     * and validate do.
     */
    public final EnumKey<RnaSeqInterpreter.ReferenceType> referenceType;
    public final ClcObjectKey references;
    public final ClcObjectKey geneTrack;
    public final ClcObjectKey mRnaTrack;
    public final EnumKey<RnaSeqInterpreter.SpikeInSettings> spikeInOptions;
    public final ClcObjectKey spikeIn;

    /**
     * Each key is built against the owner and placed in referenceGroup; the casts turn the result
     * of inherited builder calls back into the specific builder type before done().
     */
    public RnaSeqReferenceParameterHelper(AlgoParametersInterpreter owner, ParameterGroup referenceGroup)
    {
        referenceType = ((EnumKeyBuilder) ((EnumKeyBuilder) ((EnumKeyBuilder) ((EnumKeyBuilder) ((EnumKeyBuilder) ((EnumKeyBuilder) Keys.newEnumKey(owner, "UKEY_REFERENCE_TYPE", RnaSeqInterpreter.ReferenceType.class)
                .defaultsTo(DEFAULT_REFERENCE_TYPE))
                .labelled("Reference type"))
                .describedAs("Select the type of reference used. Either (1) A reference genome, a gene and an mRNA track ('eukaryote' settings), (2) A reference genome and gene track ('prokaryote' settings) or (3) a list of ESTs"))
                .mandatory())
                .inGroup(referenceGroup))
                .withOptionKey("reference-type"))
                .done();
        
        // A mandatory key accepting nucleotide sequences, sequence lists or symbol tracks. The
        // three add constraints run when an object is added, refusing a track mixed with anything
        // else, read-like lists, and sequence lists under a reference type other than one
        // reference per transcript.
        references = ((ClcObjectKeyBuilder) ((ClcObjectKeyBuilder) Keys.newClcObjectKey(owner, "UKEY_REFERENCES")
                .labelled("Reference sequence")
                .withOptionKey("reference")
                .describedAs("Reference sequences or sequence track")
                .allowedTypesDescription("sequence track or reference sequences")
                .allowedTypes(getAllowedReferenceTypes())
                .allowAddWhen(ONE_TRACK_ONLY)
                .allowAddWhen(NO_READ_LISTS_FOR_REFERENCES)
                .allowAddWhen(getSequenceListConstraint())
                .inGroup(referenceGroup))
                .mandatory())
                .done();
        
        // A multiplicity of zero to one means an empty gene track is not refused here; validate
        // posts a missing parameter when the key is enabled but unset.
        geneTrack = ((ClcObjectKeyBuilder) ((ClcObjectKeyBuilder) Keys.newTrackKey(FEATURE_TYPE_TRACK_SPEC, owner, "genes")
                .withOptionKey("genes")
                .labelled("Gene track")
                .describedAs("Select gene track")
                .inGroup(referenceGroup)
                .withMultiplicity(0, 1))
                .workflowSettings(WorkflowSettingsForKey.UNLOCKED_IN_WORKFLOWS_BY_DEFAULT))
                .done();

        mRnaTrack = ((ClcObjectKeyBuilder) ((ClcObjectKeyBuilder) Keys.newTrackKey(MRNA_TYPE_TRACK_SPEC, owner, "mRNAs")
                .withOptionKey("mrna")
                .labelled("mRNA track")
                .describedAs("Select mRNA track")
                .inGroup(referenceGroup)
                .withMultiplicity(0, 1))
                .workflowSettings(WorkflowSettingsForKey.UNLOCKED_IN_WORKFLOWS_BY_DEFAULT))
                .done();

        // Defaults to NONE, so spikeIn starts disabled and is added to the ignored history keys.
        spikeInOptions =
                ((EnumKeyBuilder) ((EnumKeyBuilder) ((EnumKeyBuilder) ((EnumKeyBuilder) ((EnumKeyBuilder) ((EnumKeyBuilder) Keys.newEnumKey(owner, "UKEY_SPIKE_IN", RnaSeqInterpreter.SpikeInSettings.class)
                        .labelled("Enable handling of spike-in controls"))
                        .withOptionKey("spike-in-settings"))
                        .describedAs("Map reads to spike-in controls"))
                        .optional())
                        .defaultsTo(RnaSeqInterpreter.SpikeInSettings.NONE))
                        .inGroup(referenceGroup))
                        .done();

        // Accepts only SpikeInControl objects, at most one.
        spikeIn =
                ((ClcObjectKeyBuilder) Keys.newClcObjectKey(owner, "UKEY_SPIKE_IN_CONTROLS")
                        .allowedType(SpikeInControl.class)
                        .withOptionKey("spikein-controls")
                        .labelled("Spike-in controls")
                        .describedAs("Select spike-in controls")
                        .inGroup(referenceGroup)
                        .withMultiplicity(0, 1))
                        .done();
    }

    /**
     * This order is the order in which addKeysFirst inserts the keys.
     */
    public List<? extends Key<?>> getKeys()
    {
        return List.of(referenceType, references, geneTrack, mRnaTrack, spikeInOptions, spikeIn);
    }

    public void addKeysFirst(KeyContainer target)
    {
        List<? extends Key<?>> keys = getKeys();
        // The sized array lets the list be passed to the varargs addKeysFirst.
        target.addKeysFirst(keys.toArray(new Key[keys.size()]));
    }

    /**
     * Example: with GENOME_ANNOTATED_ONLY_WITH_GENES the gene track is enabled and the mRNA track
     * is not; with ONE_REFERENCE_PER_TRANSCRIPT both are disabled. Any other key, including keys
     * from outside this helper, reports true.
     */
    public boolean isEnabled(Key<?> key)
    {
        if (key.equals(geneTrack))
        {
            return referenceType.get() == RnaSeqInterpreter.ReferenceType.GENOME_ANNOTATED_ONLY_WITH_GENES
                    || referenceType.get() == RnaSeqInterpreter.ReferenceType.GENOME_ANNOTATED_WITH_GENES_AND_TRANSCRIPTS;
        } else if (key.equals(mRnaTrack))
        {
            return referenceType.get() == RnaSeqInterpreter.ReferenceType.GENOME_ANNOTATED_WITH_GENES_AND_TRANSCRIPTS;
        } else if (key.equals(spikeIn))
        {
            return this.spikeInOptions.get() == RnaSeqInterpreter.SpikeInSettings.SPIKE_IN;
        }
        return true;
    }

    /**
     * Unlike validate, this runs the sequence-list check without a key collection. Example: a
     * SequenceList reference under GENOME_ANNOTATED_ONLY_WITH_GENES posts an inconsistency naming
     * both the reference type and the references key.
     */
    public void validateKeys(ParameterValidationHandler handler, ApplicationContext applicationContext)
    {
        boolean containsSequenceList = references.getClcObjects(applicationContext).stream().anyMatch(ref -> ref instanceof SequenceList);
        var type = referenceType.get();
        boolean isUsingOneReferencePerTranscript = type.equals(RnaSeqInterpreter.ReferenceType.ONE_REFERENCE_PER_TRANSCRIPT);
        if (containsSequenceList && !isUsingOneReferencePerTranscript)
        {
            handler.postInconsistentParameters("Cannot use reference of type SequenceList with option: " + type.getName(), referenceType, references);
        }
    }

    /**
     * Only keys in the given collection are checked, each in its own branch. One
     * GenomeCompatibleChecker is shared across the loop, so the genome checks for the reference,
     * gene and mRNA tracks all go through the same instance.
     */
    public void validate(Collection<? extends Key<?>> keys, ParameterValidationHandler handler, ApplicationContext applicationContext)
    {

        GenomeCompatibleChecker genomeChecker = new GenomeCompatibleChecker(handler);

        for(Key<?> key : keys)
        {
            if (key.equals(references))
            {
                // Only a track reference has a genome to check; plain sequences and lists are
                // skipped here.
                ClcObject referenceTrackObj = references.getClcObject(applicationContext);
                if(referenceTrackObj instanceof Track)genomeChecker.check(((Track) referenceTrackObj).getGenome(), key);
            }
            else
            if (key.equals(geneTrack))
            {
                if (isEnabled(geneTrack))
                {
                    // The cast relies on the gene key's track spec, which names FeatureTrack.
                    FeatureTrack geneTrackObj = (FeatureTrack) geneTrack.getClcObject(applicationContext);
                    if (geneTrackObj == null) {
                        handler.postMissingParameter(geneTrack);
                    } else
                    {
                        genomeChecker.check(geneTrackObj.getGenome(), key);
                        // The GENE track type is only required in genes-and-transcripts mode; in
                        // genes-only mode any feature track is accepted.
                        if (referenceType.get() == RnaSeqInterpreter.ReferenceType.GENOME_ANNOTATED_WITH_GENES_AND_TRANSCRIPTS &&
                                !FeatureTrackType.GENE.equals(geneTrackObj.getTrackType()))
                        {
                            handler.postInvalidParameter("should contain genes", geneTrack);
                        }
                    }
                }
            }
            else if (key.equals(mRnaTrack))
            {
                if (isEnabled(mRnaTrack))
                {
                    FeatureTrack mRnaTrackObj = (FeatureTrack) mRnaTrack.getClcObject(applicationContext);
                    if (mRnaTrackObj == null) {
                        handler.postMissingParameter(mRnaTrack);
                    } else
                    {
                        genomeChecker.check(mRnaTrackObj.getGenome(), key);
                        // A track passes if its type equals MRNA or matches MRNA_LIKE by name
                        // through equalName.
                        if(!FeatureTrackType.MRNA.equals(mRnaTrackObj.getTrackType()) && !FeatureTrackType.MRNA_LIKE.equalName(mRnaTrackObj.getTrackType()))
                        {
                            handler.postInvalidParameter("should contain mRNAs", mRnaTrack);
                        }
                    }
                }
            } else if (key.equals(referenceType)) {
                // The same sequence-list check as validateKeys, run here only when the reference
                // type key is in the collection.
                var type = referenceType.get();
                boolean isUsingOneReferencePerTranscript = type.equals(RnaSeqInterpreter.ReferenceType.ONE_REFERENCE_PER_TRANSCRIPT);
                if(!isUsingOneReferencePerTranscript) {
                    List<ClcObject> references = this.references.getClcObjects(applicationContext);
                    boolean containsSequenceLists = references.stream().anyMatch(ref -> ref instanceof SequenceList);
                    if (containsSequenceLists) {
                        handler.postInconsistentParameters("Cannot use reference of type SequenceList with option: " + type.getName(), referenceType, this.references);
                    }
                }
            } else if (key.equals(spikeIn))
            {
                // An empty spike-in selection is only an error when SPIKE_IN is chosen; with NONE
                // it passes.
                boolean isEmpty = spikeIn.getClcObject(applicationContext) == null;
                if(spikeInOptions.get().equals(RnaSeqInterpreter.SpikeInSettings.SPIKE_IN) && isEmpty){
                    handler.postMissingParameter(spikeIn);
                }
            }
        }

    }

    /**
     * Adds the keys whose values have no effect under the current settings. Example:
     * ONE_REFERENCE_PER_TRANSCRIPT adds both tracks, and genes-and-transcripts adds neither track.
     * The reference type and references keys are never added.
     */
    public void addIgnoredHistoryKeys(Set<Key<?>> ignored)
    {
        if (!this.spikeInOptions.get().equals(RnaSeqInterpreter.SpikeInSettings.SPIKE_IN)){
            ignored.add(spikeIn);
        }
        switch(referenceType.get()){
            case GENOME_ANNOTATED_ONLY_WITH_GENES:
                ignored.add(mRnaTrack);
                break;
            case ONE_REFERENCE_PER_TRANSCRIPT:
                ignored.add(geneTrack);
                ignored.add(mRnaTrack);
                break;
        }
    }

    /**
     * For the spike-in option key, writes a yes/no entry and returns true. For any other key it
     * writes nothing and returns false.
     */
    public boolean enrichHistoryEntry(HistoryEntry entry, Key<?> key, List<ClcObject> inputObjects)
    {
        if (key.equals(spikeInOptions)){
            final boolean usesSpikeIn = spikeInOptions.get().equals(RnaSeqInterpreter.SpikeInSettings.SPIKE_IN);
            final String usesSpikeIns = usesSpikeIn ? "yes" : "no";
            entry.addParameterEntry("Use spike-in controls", usesSpikeIns);
            return true;
        }
        return false;
    }

    /**
     * A new array is built on each call, so a caller changing it affects no one else.
     */
    public static Class<?>[] getAllowedReferenceTypes()
    {
        return new Class<?>[] {NucleotideSequence.class, NucleotideSequenceList.class, SymbolTrack.class};
    }

    /**
     * A new instance is made on each call. As an inner class, it reads this helper's
     * referenceType.
     */
    public final SelectionAddConstraint getSequenceListConstraint()
    {
        return new RnaSeqReferenceSequenceListConstraint();
    }

    /**
     * Checks if the reference option type is compatible with SequenceList.
     */
    private class RnaSeqReferenceSequenceListConstraint implements SelectionAddConstraint{

        /**
         * The reference type is read at the moment of adding, so a list already selected stays
         * after the type changes; validate and validateKeys check this case again.
         */
        @Override
        public void check(ClcObject[] inputObjects, ClcObject[] currentSelectedObjects, ClcObject candidateObject, Target<String> errorMessages)
        {
            var type = referenceType.get();
            boolean isUsingOneReferencePerTranscript = type.equals(RnaSeqInterpreter.ReferenceType.ONE_REFERENCE_PER_TRANSCRIPT);
            boolean isSequenceList = candidateObject instanceof SequenceList;
            if(isSequenceList && !isUsingOneReferencePerTranscript)
            {
                errorMessages.put("SequenceLists cannot be used with reference option type: " + type.getName());
            }
        }
    }

    private static class OneTrackSelectionAddConstraint implements SelectionAddConstraint
    {
        @Override
        public void check(ClcObject[] inputObjects, ClcObject[] selectedObjects, ClcObject candidateObject, Target<String> errorMessages)
        {
            // The first test refuses a track when anything is already selected, and the second
            // refuses any candidate once the sole selection is a track. Example: with [sequence]
            // selected, adding a track gives "Only one track may be selected"; with [track]
            // selected, adding a sequence gives "A track has already been selected".
            if (candidateObject instanceof Track && 0 < selectedObjects.length)
            {
                errorMessages.put("Only one track may be selected");
            }

            if (selectedObjects.length == 1 && selectedObjects[0] instanceof Track)
            {
                errorMessages.put("A track has already been selected");
            }
        }
    }
    
    private static class NoReadListsForReferenceConstraint implements SelectionAddConstraint
    {

        @Override
        public void check(ClcObject[] inputObjects, ClcObject[] selectedObjects, ClcObject candidateObject, Target<String> errorMessages)
        {
            // Only SequenceList candidates are judged. Above 100000 sequences, a list counts as
            // reads if its read group names a platform, or if it is itself one of the input
            // objects. Above 50000000 it always counts as reads. Example: a list of 200000 with no
            // read group that is absent from the inputs passes; the same list among the inputs is
            // refused.
            boolean candidateAppearsToBeReads = false;
            if (candidateObject instanceof SequenceList)
            {
                SequenceList list = (SequenceList) candidateObject;
                if (100000 < list.size())
                {
                    if (list.getReadGroup() != null && list.getReadGroup().getPlatform() != null)
                    {
                        candidateAppearsToBeReads = true;
                    } else
                    {
                        // An index of zero or more means the candidate was found among the inputs.
                        if (inputObjects != null && 0 <= ArrayTools.indexOfEquals(inputObjects, candidateObject))
                        {
                            candidateAppearsToBeReads = true;
                        }
                    }
                }
                if (50000000 < list.size())
                {
                    candidateAppearsToBeReads = true;
                }
                if (candidateAppearsToBeReads)
                {
                    errorMessages.put("Read lists may not be selected");
                }
            }
        }
    }
}
