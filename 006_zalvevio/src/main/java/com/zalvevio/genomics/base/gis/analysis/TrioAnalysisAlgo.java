/*
 * Annotates each variant of a child's variant track with what the overlapping variants in a
 * mother's and a father's track show: their alteration strings, their zygosity, an inferred
 * inheritance label and a Mendelian inheritance problem flag. checkParametersAndInput rejects
 * anything but a single variant track and reports the first parameter validation message.
 * calculate copies the full-human-genome settings (child gender and the X, Y and mitochondrial
 * chromosomes) into fields before handing over to the superclass. processVariant reads those
 * fields for every variant, so they must be set first. getParameterTracks adds the child track
 * itself, so processVariant gets three overlap iterators: mother at index 0, father at 1 and the
 * child at 2.
 */
package com.zalvevio.genomics.base.gis.analysis;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.CollectingParameterValidationHandler;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.ListTarget;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.variant.SequenceAlterationFactory;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.spec.TypeTrackSpec;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Zygosity;
import com.zalvevio.api.genomics.base.algo.trioanalysis.TrioAnalysisParameters;
import com.zalvevio.api.genomics.base.gis.algo.AbstractVariantOverlapAlgo;
import com.zalvevio.base.algo.gis.imports.feature.cosmic.CosmicParser;
import com.zalvevio.client.thin.model.command.algo.parameter.validation.AlgoParameterValidationBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

@NonExclusive(minThreads = 1, maxThreads = 6)
public class TrioAnalysisAlgo extends AbstractVariantOverlapAlgo {
    private static final String ID = "trio_analysis";
    private static final double VERSION = 1.9;
    public static long algoVersionUID = -1013295049669014226L;
    /**
     * Stored once per parent with a suffix, e.g. "Zygosity (Mother)" and "Zygosity (Father)";
     * ALTERATION_KEY uses the same suffix scheme.
     */
    public static final String ZYGOSITY_KEY = "Zygosity";
    public static final String INHERITANCE_KEY = "Inheritance";
    public static final String ALTERATION_KEY = "Alteration";
    /**
     * Written, as "Yes" or "No", only when every zygosity involved is known and consistent with
     * the counted alleles; otherwise only the INHERITANCE_KEY annotation is added, and it gives
     * the reason.
     */
    public static final String MENDELIAN_INHERITANCE_PROBLEM_KEY = "Mendelian inheritance problem";

    /**
     * Multiplicity.ONE limits this channel to a single child track; processVariant expects the two
     * parent tracks in addition to it, coming through getParameterTracks.
     */
    public static final ChannelDescription<VariantTrack> INPUT_TRACK =
        new ChannelDescription<VariantTrack>("Child Variant Track", "Child Variant Track", VariantTrack.class,
            "input-child-variant-track", Multiplicity.ONE);

    public static final ChannelDescription<VariantTrack> OUTPUT_TRACK =
        new ChannelDescription<VariantTrack>("Annotated Child Variant Track", "Annotated Child Variant Track",
            VariantTrack.class, "annotated-child-variant-track");
    /**
     * Set in calculate. When false, processVariant skips the chromosome-specific rules, and the
     * gender and chromosome fields are not assigned.
     */
    private boolean fullHumanGenomeAnalysis;
    private TrioAnalysisParameters.GenderEnum childGender;
    /**
     * Resolved from the parameters against the input genome. Any of the three may be null, which
     * processVariant treats as "no such chromosome" and falls back to the general inheritance
     * rules.
     */
    private Chromosome chromosomeX;
    private Chromosome chromosomeY;
    private Chromosome chromosomeM;

    public TrioAnalysisAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
        addInputChannel(INPUT_TRACK.createDefaultInputChannel());
        addOutputChannel(OUTPUT_TRACK.createDefaultOutputChannel());
    }

    @Override
    public void checkParametersAndInput(Target<String> problems) {
        // The iterator is drained into a list so the input count can be checked and the same
        // objects can be passed to the key validator.
        final List<ClcObject> objects = IteratorTools.getList(getInputObjectsIterator());
        if (objects.size() != 1) {
            problems.put("Requires exactly one input");
            return;
        }
        final ClcObject o = objects.get(0);
        final TypeTrackSpec featureBasedVariantTrackSpec =
            new TypeTrackSpec("Feature-based variant track", FeatureTrackType.VARIATION);
        // Accepts either a real VariantTrack or any track whose type satisfies the feature-based
        // variation spec.
        if (!(o instanceof VariantTrack || featureBasedVariantTrackSpec.isSatisfied((Track)o))) {
            problems.put("Input must be a variant track");
            return;
        }
        final TrioAnalysisParameters p = getInterpreter(getParameters());
        final KeyChecker checker = p.createKeyChecker(getApplicationContext());
        CollectingParameterValidationHandler handler = new CollectingParameterValidationHandler();
        try {
            // Validation results are collected in the handler rather than thrown, and they are
            // read below.
            checker.validate(p.getKeyObjects(), AlgoInputSelection.of(objects), handler, NullActivity.INSTANCE);
        } catch (InterruptedException e) {

        }
        Collection<AlgoParameterValidationBean> validations = handler.validations().getValidations();
        // Only the first validation message is reported, even when several keys fail.
        if (validations.size() > 0) {
            final AlgoParameterValidationBean b = validations.iterator().next();
            problems.put(b.getValidation());
        }
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
        final TrioAnalysisParameters p = getInterpreter(getParameters());
        // Parameters are read once per run here, not once per variant, because processVariant runs
        // for every variant and only reads the cached fields.
        fullHumanGenomeAnalysis = p.fullHumanGenome.get();
        if (fullHumanGenomeAnalysis) {
            childGender = p.childGender.get();
            // The genome comes from the first input object, which the input check requires to be
            // the only one and a track.
            final Genome genome = ((Track) getInputObjectsIterator().next()).getGenome();
            // Each lookup gets its own fresh ListTarget. processVariant checks each resulting
            // chromosome for null before use.
            chromosomeX = TrioAnalysisParameters.getChromosome(p.chromosomeX.get(), genome.getChromosomes(), new ListTarget());
            chromosomeY = TrioAnalysisParameters.getChromosome(p.chromosomeY.get(), genome.getChromosomes(), new ListTarget());
            chromosomeM = TrioAnalysisParameters.getChromosome(p.chromosomeM.get(), genome.getChromosomes(), new ListTarget());
        }
        // The superclass's variant processing runs only after the fields above are set.
        super.calculate(handler, objectModificationExecutor);
    }

    @Override
    protected List<Track<?>> getParameterTracks() throws AlgoException {
        // The superclass list is copied into a new ArrayList, so appending does not change it. The
        // child track goes last, which matches the third iterator that processVariant reads as the
        // child's own overlapping variants.
        List<Track<?>> tracks = new ArrayList<Track<?>>(super.getParameterTracks());
        tracks.add((Track<?>) getInput());
        return tracks;
    }

    protected boolean pruneHomozygousReferenceVariants() {
        return false;
    }

    /**
     * Index 0 is always labelled Mother and any other index Father. This mapping must agree with
     * the order of the parent tracks and with the foundInParent[0] and [1] checks in the
     * inheritance rules.
     */
    private static String getParentString(final int parentNumber) {
        return parentNumber == 0 ? "Mother" : "Father";
    }

    /**
     * This method identifies the zygosity of the main variant and the parents. The overlapping alterations found in
     * each parent are added to the main variant as annotations, together with the parents' zygosity, the inferred
     * inheritance and whether there is a Mendelian inheritance problem.
     *
     * @param mainItem the child variant being processed
     * @param overlappingList iterators over the overlapping items of the mother, father and child tracks
     * @return an annotated copy of the child variant
     * @throws AlgoException if there are not exactly two parent tracks
     */
    public Variant processVariant(final TrackItem<Variant> mainItem, final List<Iterator<TrackItem<?>>> overlappingList) throws AlgoException {

        // The list must hold the two parent iterators plus the child's. The message prints the
        // full size, so three parent tracks plus the child show as "Actual : 4".
        int noOfParents=2;
        if (overlappingList.size() - 1!=noOfParents) {
            throw new AlgoException("Algorithm requires exactly " + noOfParents + " parent tracks. Actual : " + (overlappingList.size()));
        }

        // Set if the child or any parent item is Unknown. Parent items are checked before the
        // overlap filter below, so an Unknown on a non-overlapping parent item also sets it. This
        // flag overrides every other inheritance result.
        boolean unknownZygosity=false;
        if (mainItem.get().getZygosity() == Zygosity.Unknown){
           unknownZygosity=true;
        }

        boolean zygosityConsistentWithNumberOfAlleles =true;
        int mainItemNumberOfAlleles=0;
        // Counts the child items that overlap the main item, i.e. the alleles called at this site,
        // so the count can be checked against the child's stated zygosity.
        final Iterator<TrackItem<?>> childVariantsOverlappingMainItem = overlappingList.get(2);
        for (TrackItem<?> mainOverlapping : IteratorTools.foreach(childVariantsOverlappingMainItem)) {
            if (isOverlapping(mainItem, mainOverlapping)){
               mainItemNumberOfAlleles++;
            }
        }
        if (!isZygosityConsistent(mainItem.get().getZygosity(), mainItemNumberOfAlleles)){
           zygosityConsistentWithNumberOfAlleles =false;
        }

        // All annotations are added to the object created here, and that object is what the method
        // returns.
        final Variant newVariant = mainItem.get().createObject();
        final SequenceAlteration newSeqAlt = newVariant.getSequenceAlteration();
        //identify the zygosity and the difference between the alleles(alterations) of parents
        boolean[] foundInParent = new boolean[noOfParents];
        // A parent counts as heterozygous if any of their overlapping items is Heterozygous.
        // Otherwise Homozygous is reported, including for a parent with no items at all.
        boolean[] heterozygoteParent = new boolean[noOfParents];
        
        for (int parent = 0; parent < noOfParents; parent++) {
            final Iterator<TrackItem<?>> it = overlappingList.get(parent);

            // With no items, the parent is taken to carry the reference. A ref-to-ref alteration
            // at the child's start is built for the annotation, and the annotation is skipped if
            // the factory returns null. The parent counts as carrying the child's allele only when
            // the child's own alteration is of reference type.
            if (!it.hasNext()) { //if there is no variant in parent track then the allele is the reference one.
                final SequenceAlteration refAlteration = SequenceAlterationFactory.createHeuristicSequenceAlteration(newSeqAlt.getStart(), newSeqAlt.getReferenceSymbols(), newSeqAlt.getReferenceSymbols());
                if (refAlteration != null) {
                    newVariant.addAnnotation(ALTERATION_KEY + " (" + getParentString(parent) + ")", refAlteration.getAlterationString());
                }
                heterozygoteParent[parent]=false;
                foundInParent[parent]=newSeqAlt.getType().isReference(); //a reference child allele counts as found in this parent
                continue;
            }

            final List<String> parentAlterations = new ArrayList<String>();
            while (it.hasNext()) {
                final TrackItem<?> next = it.next();
                final Variant parentVariant = (Variant) next.get();
                if (parentVariant.getZygosity() == Zygosity.Unknown){
                    unknownZygosity=true;
                }

                // Non-overlapping items are skipped only after the Unknown check above, so they
                // still affect unknownZygosity.
                if (!isOverlapping(mainItem, next)) {
                    continue;
                }
                parentAlterations.add(parentVariant.getSequenceAlteration().getAlterationString());

                if (parentVariant.getZygosity() == Zygosity.Heterozygous) {
                    heterozygoteParent[parent]=true;
                }
                // Matching is done against the child's alteration, not by position alone. An
                // overlapping but different parent allele therefore adds an annotation without
                // marking the child's allele as found in that parent.
                if (newVariant.getSequenceAlteration().matches(parentVariant.getSequenceAlteration())){
                    foundInParent[parent]=true;
                }
            }
            // Sorting makes the order in which the alteration annotations are added independent of
            // track order.
            Collections.sort(parentAlterations);
            for (String parentAlteration : parentAlterations) {
                newVariant.addAnnotation(ALTERATION_KEY + " (" + getParentString(parent) + ")", parentAlteration);
            }
            // Example: a parent whose items all fail the overlap test has no heterozygous flag and
            // zero alterations. Homozygous with 0 alleles fails the check, so the whole variant is
            // annotated "Inconsistent zygosity".
            if (!isZygosityConsistent(heterozygoteParent[parent] ? Zygosity.Heterozygous:Zygosity.Homozygous, parentAlterations.size())){
               zygosityConsistentWithNumberOfAlleles =false;
            }
        }

        for (int parent = 0; parent < noOfParents; parent++) {
            newVariant.addAnnotation(ZYGOSITY_KEY + " (" + getParentString(parent) + ")", heterozygoteParent[parent] ?Zygosity.Heterozygous.name():Zygosity.Homozygous.name());
        }
        final boolean inheritanceProblem;
        Inheritence inheritance = null;

        if (fullHumanGenomeAnalysis) {
            final Chromosome mainChromosome = mainItem.getTracklet().getChromosome();
            if (chromosomeY != null && mainChromosome.isCompatible(chromosomeY)) {
                // Y rule: && binds tighter than ||, so this reads FEMALE or (MALE and
                // heterozygous). Only the father's match counts for inheritance; without it the
                // variant is labelled de novo.
                inheritanceProblem = (childGender == TrioAnalysisParameters.GenderEnum.FEMALE) || (childGender == TrioAnalysisParameters.GenderEnum.MALE) && newVariant.getZygosity() == Zygosity.Heterozygous;
                if (foundInParent[1]) {
                    inheritance = Inheritence.INHERITED_FROM_FATHER;
                } else {
                    inheritance = Inheritence.DE_NOVO;
                }
            } else if (chromosomeX != null && mainChromosome.isCompatible(chromosomeX)) {
                // X rule: only a heterozygous call in a male child is a problem, and inheritance
                // is fixed here (mother or de novo) only for a male child. For any other gender,
                // inheritance stays null and the general rules below decide it.
                inheritanceProblem = childGender == TrioAnalysisParameters.GenderEnum.MALE && newVariant.getZygosity() == Zygosity.Heterozygous;
                if (childGender == TrioAnalysisParameters.GenderEnum.MALE) {
                    if (foundInParent[0]) {
                        inheritance = Inheritence.INHERITED_FROM_MOTHER;
                    } else {
                        inheritance = Inheritence.DE_NOVO;
                    }
                }
            } else if (chromosomeM != null && mainChromosome.isCompatible(chromosomeM)) {
                // Mitochondrial rule: any heterozygous call is flagged, and only the mother's
                // match counts toward inheritance.
                inheritanceProblem = newVariant.getZygosity() == Zygosity.Heterozygous;
                if (foundInParent[0]) {
                    inheritance = Inheritence.INHERITED_FROM_MOTHER;
                } else {
                    inheritance = Inheritence.DE_NOVO;
                }
            } else {
                // Variants on any other chromosome, and every variant when the full-human-genome
                // option is off, are never flagged with a Mendelian problem.
                inheritanceProblem = false;
            }
        } else {
            inheritanceProblem = false;
        }
        // General rules. A heterozygous child found in both parents is credited to the homozygous
        // parent when exactly one parent is heterozygous, and to either parent otherwise. A
        // non-heterozygous child found in both is "Recessive" when both parents are heterozygous,
        // and inherited from both otherwise. A child found in one parent is inherited from that
        // parent if heterozygous, and otherwise de novo plus that parent. A child found in neither
        // is de novo.
        if (inheritance == null) {
            if (foundInParent[0] && foundInParent[1]) {
                if (newVariant.getZygosity() == Zygosity.Heterozygous) {
                    if (heterozygoteParent[0] && heterozygoteParent[1]) {
                        inheritance = Inheritence.INHERITED_FROM_EITHER;
                    } else if (!heterozygoteParent[0] && !heterozygoteParent[1]) {
                        inheritance = Inheritence.INHERITED_FROM_EITHER;
                    } else if (!heterozygoteParent[0]) {
                        inheritance = Inheritence.INHERITED_FROM_MOTHER;
                    } else if (!heterozygoteParent[1]) {
                        inheritance = Inheritence.INHERITED_FROM_FATHER;
                    }
                } else {
                    if (heterozygoteParent[0] && heterozygoteParent[1]) {
                        inheritance = Inheritence.ACCUMULATED;
                    } else if (!heterozygoteParent[0] && !heterozygoteParent[1]) {
                        inheritance = Inheritence.INHERITED_FROM_BOTH;
                    } else {
                        inheritance = Inheritence.INHERITED_FROM_BOTH;
                    }
                }
            } else if (foundInParent[0]) {
                if (newVariant.getZygosity() == Zygosity.Heterozygous) {
                    inheritance = Inheritence.INHERITED_FROM_MOTHER;
                } else {
                    inheritance = Inheritence.DE_NOVO_AND_INHERITED_FROM_MOTHER;
                }
            } else if (foundInParent[1]) {
                if (newVariant.getZygosity() == Zygosity.Heterozygous) {
                    inheritance = Inheritence.INHERITED_FROM_FATHER;
                } else {
                    inheritance = Inheritence.DE_NOVO_AND_INHERITED_FROM_FATHER;
                }
            } else {
                inheritance = Inheritence.DE_NOVO;
            }
        }
        // Unknown zygosity takes precedence over inconsistency. In both cases neither the
        // inheritance label nor the Mendelian flag is written.
        if (unknownZygosity){
           newVariant.addAnnotation(INHERITANCE_KEY, "Unknown zygosity");
        } else if (!zygosityConsistentWithNumberOfAlleles){
           newVariant.addAnnotation(INHERITANCE_KEY, "Inconsistent zygosity");
        }else {
           newVariant.addAnnotation(INHERITANCE_KEY, inheritance == null ? "" : inheritance.getInheritence());
           newVariant.addAnnotation(MENDELIAN_INHERITANCE_PROBLEM_KEY, inheritanceProblem ? "Yes" : "No");
        }
        return newVariant;
    }

    /**
     * Homozygous needs exactly one allele and Heterozygous anything but one; any other zygosity
     * always passes. Examples: heterozygous with 2 alleles passes, with 1 fails, and with 0
     * passes; homozygous with 0 fails.
     */
    private boolean isZygosityConsistent(Zygosity zygosity, int numberOfAlleles) {
        if (zygosity==Zygosity.Homozygous && numberOfAlleles!=1){
           return false;
        } else if (zygosity==Zygosity.Heterozygous && numberOfAlleles==1){
           return false;
        } else {
           return true;
        }
    }

    @Override
    protected TrioAnalysisParameters getInterpreter(AlgoParameters algoParameters) {
        return new TrioAnalysisParameters(algoParameters);
    }

    protected String getOutputTag() {
        return "TRIO";
    }

    @Override
    public String getName() {
        return "TRIO analysis";
    }

    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

    protected ChannelDescription<VariantTrack> getTrackOutputChannel() {
        return OUTPUT_TRACK;
    }

    /**
     * Helper method that tries to identify the genome to be a human genome.
     * @param genome the genome to analyze
     * @return true if the genome can be identfied as a human genome, false otherwise
      */
    public static boolean isHumanGenome(Genome genome) {
        // Only an IllegalArgumentException from fromGenome means "not human"; any other exception
        // reaches the caller.
        try {
            CosmicParser.HumanGenome.fromGenome(genome);
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Maps each inheritance outcome to its annotation text. ACCUMULATED is shown as "Recessive",
     * the label processVariant uses when a non-heterozygous child is found in two heterozygous
     * parents.
     */
    private enum Inheritence {
        ACCUMULATED("Recessive"),
        INHERITED_FROM_BOTH("Inherited from both"),
        INHERITED_FROM_MOTHER("Inherited from mother"),
        INHERITED_FROM_FATHER("Inherited from father"),
        INHERITED_FROM_EITHER("Inherited from either parent"),
        DE_NOVO("De novo"),
        DE_NOVO_AND_INHERITED_FROM_MOTHER("De novo, inherited from mother"),
        DE_NOVO_AND_INHERITED_FROM_FATHER("De novo, inherited from father"),
        NOT_KNOWN("N/A");

        public final String inh;

        public String getInheritence() {
            return inh;
        }

        Inheritence(String inh) {
            this.inh = inh;
        }
    }
}
