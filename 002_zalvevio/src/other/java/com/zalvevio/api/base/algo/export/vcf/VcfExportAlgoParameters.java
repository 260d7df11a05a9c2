/*
 * Declares the VCF export parameters: beyond the inherited export keys it adds a mandatory single
 * reference track, a diploid switch defaulting to true, and a list of chromosome names excluded
 * from diploid output. The list is tied to the reference track key and is enabled only while the
 * switch is on or unset. Validation checks each name against the selected track's genome.
 */
package com.zalvevio.api.base.algo.export.vcf;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.algorithm.selection.SingleElementAddConstraint;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Export parameters for VCF export.
 * The keys are described below.
 * 
 */
public class VcfExportAlgoParameters extends ExportAlgoParameters {

    /**
     * Reference sequence track.
     */
    public final ClcObjectKey referenceTrack;


    /**
     * This will treat the data as diploid when creating the vcf file. This means
     * that homozygous variants will be represented with two genotypes.
     */
    public final BooleanKey enforceDiploid;

    /**
     * Select one or more chromosomes that should not be treated as diploid (e.g. male X and Y, and MT for humans).
     */
    public final ChromosomeSelectionKey chromosomeSelection;

    /**
     * Shared by all three keys; as a field initialiser it runs after the super constructor, so
     * exportTopGroup already exists here.
     */
    private final ParameterGroup vcfSpecificParameters = ParameterGroup.childOf(exportTopGroup, "VCF parameters");

    public VcfExportAlgoParameters(final AlgoParameters p, boolean setMaximumMultiplicityAndOrderToNull) {
        super(p,setMaximumMultiplicityAndOrderToNull);

        // Accepts only SymbolTrack objects, is mandatory, and carries two add constraints: the
        // anonymous one below for genome compatibility and SingleElementAddConstraint for a single
        // element.
        referenceTrack = ((ClcObjectKeyBuilder) ((ClcObjectKeyBuilder) ((ClcObjectKeyBuilder) ((ClcObjectKeyBuilder) ((ClcObjectKeyBuilder) Keys.newClcObjectKey(this, "referenceTrack").allowedTypes(new Class[]{SymbolTrack.class}).labelled("Reference sequence track")).describedAs("Reference sequence track")).withOptionKey("reference-track"))
                .allowAddWhen(new SelectionAddConstraint() {

                    @Override
                    public void check(ClcObject[] oldSelection, ClcObject[] selectionToBeRemoved, ClcObject selectionToBeAdded, Target<String> addError) {
                        // With an empty current selection there is nothing to compare against, so
                        // the first track passes this check.
                        if (Null.isEmpty(oldSelection)) {
                            return;
                        }
                        else {
                            Track alreadySelected = (Track)oldSelection[0];

                            // An incompatible genome puts an error message into addError instead
                            // of throwing; a compatible one returns with no message.
                            if (!alreadySelected.getGenome().isCompatible(((SymbolTrack)selectionToBeAdded).getGenome())) {
                                addError.put(StringResources.TRACK_GENERIC_INCOMPATIBLE_GENOMES);
                            }
                            else return;
                        }
                    }
                }).allowAddWhen(new SingleElementAddConstraint()).allowedTypesDescription("reference track").mandatory()).inGroup(vcfSpecificParameters)).done();
        addExtraKey((Key) referenceTrack);

        // With true as the default, the chromosome list starts out enabled and validated.
        enforceDiploid = ((BooleanKeyBuilder) ((BooleanKeyBuilder) ((BooleanKeyBuilder) ((BooleanKeyBuilder) ((BooleanKeyBuilder) ((BooleanKeyBuilder) Keys.newBooleanKey(this, "enforceDiploid").labelled("Enforce diploid export")).describedAs("This will treat the data as diploid when creating the vcf file. This means that homozygous variants will be represented with two genotypes.")).withOptionKey("enforce-diploid")).defaultsTo(Boolean.valueOf(true))).mandatory()).inGroup(vcfSpecificParameters)).done();
        addExtraKey((Key) enforceDiploid);

        // derivedFrom throws IllegalArgumentException unless every type allowed by referenceTrack
        // is a Track, so changing the reference type restriction can break construction.
        // Multiplicity 0 to Integer.MAX_VALUE lets the list be empty.
        chromosomeSelection = ((ChromosomeSelectionKeyBuilder) ((ChromosomeSelectionKeyBuilder) ((ChromosomeSelectionKeyBuilder) ((ChromosomeSelectionKeyBuilder) ((ChromosomeSelectionKeyBuilder) new ChromosomeSelectionKeyBuilder(p, getUniqueKey("chromosomeSelection")).derivedFrom(referenceTrack).withMultiplicity(0, Integer.MAX_VALUE)).inGroup(vcfSpecificParameters)).labelled("Exclude chromosomes from enforced diploid export")).describedAs("Select one or more chromosomes that should not be treated as diploid (e.g. male X and Y, and MT for humans).")).withOptionKey("exclude-from-diploid")).done();
        addExtraKey(chromosomeSelection);

    }

    /**
     * An enforceDiploid with no value counts as on; every key other than the chromosome list stays
     * enabled.
     */
    protected boolean isKeyEnabled(Key<?> key, AlgoInputSelection selection, Activity execution) throws InterruptedException {
        if (((Object) chromosomeSelection).equals(key)) {
            Boolean enforceDiploidValue = (Boolean)enforceDiploid.get();
            return enforceDiploidValue != null ? enforceDiploidValue : true;
        }
        else return true;
    }

    /**
     * Inherited checks run first; the chromosome list is checked only when the derivation key
     * resolves to a Track in the given application context.
     */
    @Override
    protected void validateInner(ParameterValidationHandler handler, ApplicationContext appCtx, Activity execution) throws InterruptedException {
        super.validateInner(handler, appCtx, execution);

        if ((Boolean) enforceDiploid.get()) {
            ClcObject referenceTrackValue = chromosomeSelection.getChromosomeDerivationKey().getClcObject(appCtx);
            if (referenceTrackValue != null && referenceTrackValue instanceof Track) {


                // Names go into a set so each selected name costs one lookup; for a genome with
                // chr1 and chrX and a selection of chrX and chrY, only chrY posts an error.
                Set<String> chromosomeNames = new HashSet<String>();
                for(Chromosome chr: (Set<Chromosome>) (Set) ((Track)referenceTrackValue).getGenome().getChromosomes()) chromosomeNames.add(chr.getName());
                for(String selectedChromosome: (List<String>) (List) chromosomeSelection.getAll()) {
                    if (!chromosomeNames.contains(selectedChromosome)) {
                        // Each unknown name posts its own message and the loop continues, so
                        // several bad names give several messages, each flagging both the
                        // reference track key and the chromosome key.
                        handler.postInconsistentParameters("Invalid chromosome name: '" + selectedChromosome + "'. The genome of the reference sequence has no chromosome with that name.", new Key[]{(Key) referenceTrack, chromosomeSelection});
                    }
                }
            }
        }
    }

}
