/*
 * Defines the user-facing parameters of a VCF export and a plain settings holder that a VCF writer
 * reads. The constructor builds each key with a builder and registers it with addExtraKey: a
 * reference track, annotation export, ploidy enforcement (minimum, maximum, allele fraction
 * threshold, excluded chromosomes), complex-variant representation, no-call records and maximum
 * indel length. The keys sit in three nested parameter groups under the inherited export group.
 * isKeyEnabled disables the ploidy detail keys while enforcement is off, and validateInner checks
 * the excluded chromosome names against the reference genome. ComplexRepresent turns display
 * strings into enum constants. VcfWriterParameters holds the same settings in fluent form, and its
 * ploidy getters return null when a rule should not apply.
 */
package com.zalvevio.api.clc.base.algo.export.vcf;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKey;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.TokenKey;
import com.zalvevio.api.base.algorithm.parameter.keys.TokenKeyBuilder;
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

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Each key field is public, final and assigned once in the constructor. The group fields are
 * initialised before the constructor body runs, so the keys can be placed into them.
 */
public class VcfExportAlgoParameters extends ExportAlgoParameters
{

    /**
     * Represent complex overlapping variants in VCF output.
     */
    public static enum ComplexRepresent {
        /**
         * Unambiguous representation. Complex variants are represented by
         * adding the reference allele in the genotype field. For example:
         * C/T/TCA.
         */
        REF_OVERLAP("Reference overlap", false),
        /**
         * A less accurate representation. Complex variants are represented by
         * adding the reference allele in the genotype field and by setting the
         * depth of the allele to the estimated depth that the allele contributes.
         */
        REF_OVERLAP_ESTIMATE("Reference overlap and depth estimate", true),
        /**
         * Unambiguous representation. Complex variants are represented using
         * star (*) alleles.
         */
        NO_REF_OVERLAP_STAR("Star alleles", true),
        /**
         * The legacy representation. Complex variants are represented by only
         * giving the variants. Note that the reference allele is not given in
         * this representation.
         */
        NO_REF_OVERLAP_LEGACY("Without overlap specification", false);

        /**
         * Serves as the label and also as the token value of the complexRepresent key. toString
         * returns it and getValue matches against it, so the four descriptions must stay distinct.
         */
        private final String complexRepresentDescription;

        /**
         * If true, the AD field will be used to represent count.
         * If false, a clcad2 annotation field will be used to represent count.
         */
        private final boolean useAdAndNotClcad2CountFormat;

        /**
         * The second argument is stored as the count-format flag. For example,
         * REF_OVERLAP_ESTIMATE and NO_REF_OVERLAP_STAR pass true and so use AD, while the other
         * two pass false.
         */
        private ComplexRepresent(final String complexRepresentDescription, final boolean useAdAndNotClcad2CoverageFormat) {
            this.complexRepresentDescription = complexRepresentDescription;
            this.useAdAndNotClcad2CountFormat = useAdAndNotClcad2CoverageFormat;
        }

        @Override
        public String toString() {
            // The description doubles as the token string the parameter key stores, so changing it
            // changes the accepted token values.
            return complexRepresentDescription;
        }

        public boolean useAdAndNotClcad2CountFormat() {
            return useAdAndNotClcad2CountFormat;
        }

        /**
         * Scans values() in declaration order and compares with equals, case-sensitively, so "Star
         * alleles" gives NO_REF_OVERLAP_STAR. A string with no match returns null. A null argument
         * throws NullPointerException, because equals is called on it.
         */
        public static ComplexRepresent getValue(final String complexRepresentDescription) {
            for (ComplexRepresent value : values()) {
                if (complexRepresentDescription.equals(value.toString())) {
                    return value;
                }
            }
            return null;
        }
    }


    /**
     * These defaults are read both by the key builders and by the VcfWriterParameters field
     * initialisers, so the two start from the same values.
     */
    public static final boolean DEFAULT_ENFORCE_PLOIDY = false;
    public static final Integer DEFAULT_ENFORCE_MIN_PLOIDY = 2;
    public static final Double DEFAULT_ENFORCE_MIN_PLOIDY_ALLELE_FRACTION_THRESHOLD = 0.0;
    public static final boolean DEFAULT_REMOVE_ALLELES_BELOW_FRACTION_THRESHOLD = true;
    public static final Integer DEFAULT_ENFORCE_MAX_PLOIDY = 2;
    public static final VcfExportAlgoParameters.ComplexRepresent DEFAULT_COMPLEX_REPRESENT = VcfExportAlgoParameters.ComplexRepresent.REF_OVERLAP;
    public static final boolean DEFAULT_EXPORT_VCF_RECORDS_WHERE_NO_ALLELES_ARE_CALLED = false;
    public static final Integer DEFAULT_MAX_INDEL_LENGTH = 1000;

    /**
     * A maximum ploidy at or above this value switches the maximum off in
     * VcfWriterParameters.getEnforceMaxPloidy. For example, 999 is returned as is, while 1000
     * yields null.
     */
    public static final Integer ENFORCE_MAX_PLOIDY_DISABLE_PLOIDY = 1000;

    /**
     * A single SymbolTrack is mandatory here, and chromosomeSelection takes its chromosome choices
     * from this key.
     */
    public final ClcObjectKey referenceTrack;
    public final BooleanKey exportAnnotations;
    public final BooleanKey enforcePloidyBoolean;
    public final IntegerKey enforceMinPloidyInteger;
    public final DoubleKey enforceMinPloidyAllelefractionThreshold;
    public final BooleanKey removeAllelesBelowFractionThreshold;
    /**
     * Exclude chromosomes from minimum ploidy export.
     */
    public final ChromosomeSelectionKey chromosomeSelection;
    public final IntegerKey enforceMaxPloidyInteger;
    public final TokenKey complexRepresent;
    public final BooleanKey exportNoCallRecords;
    public final IntegerKey maxIndelLength;

    /**
     * The groups nest as VCF parameters, then Enforce ploidy, then Enforce min ploidy. Subclass
     * field initialisers run after super() returns, so exportTopGroup is already set by the parent
     * constructor. Each group must be declared after its parent.
     */
    private final ParameterGroup vcfSpecificParameters = ParameterGroup.childOf(exportTopGroup, "VCF parameters");
    private final ParameterGroup vcfEnforcePloidyParameters = ParameterGroup.childOf(vcfSpecificParameters, "Enforce ploidy");
    private final ParameterGroup vcfEnforceMinPloidyParameters = ParameterGroup.childOf(vcfEnforcePloidyParameters, "Enforce min ploidy");

    /**
     * Every key is built and then passed to addExtraKey. A key that is built but not added is not
     * part of the registered extra keys.
     */
    public VcfExportAlgoParameters(final AlgoParameters parameters, final boolean singleFileSupport) {
        super(parameters, singleFileSupport);

        // Two add constraints apply to a candidate: its genome must be compatible with that of the
        // first input, and only a single element may be selected.
        referenceTrack = Keys.newClcObjectKey(this, "referenceTrack")
                .allowedTypes(SymbolTrack.class)
                .labelled("Reference sequence track")
                .describedAs("Reference sequence track")
                .withOptionKey("reference-track")
                .allowAddWhen(new SelectionAddConstraint() {

                    @Override
                    public void check(ClcObject[] inputObjects, ClcObject[] currentSelectedObjects, ClcObject candidateObject, Target<String> errorMessages) {
                        // With no input objects there is nothing to compare against, so this
                        // constraint accepts the candidate.
                        if (Null.isEmpty(inputObjects)) {
                            return;
                        }
                        // Only the first input object's genome is compared. The casts rely on that
                        // input being a Track and on allowedTypes limiting candidates to
                        // SymbolTrack.
                        if (!((Track) inputObjects[0]).getGenome().isCompatible(((SymbolTrack) candidateObject).getGenome())) {
                            errorMessages.put(StringResources.TRACK_GENERIC_INCOMPATIBLE_GENOMES);
                        }
                    }
                })
                .allowAddWhen(new SingleElementAddConstraint()).allowedTypesDescription("reference track").mandatory()
                .inGroup(vcfSpecificParameters)
                .done();
        this.addExtraKey(referenceTrack);

        exportAnnotations = Keys.newBooleanKey(this, "annotationExportBehavior")
                .withOptionKey("annotation-export-behavior")
                .defaultsTo(false)
                .labelled("Export annotations to INFO field")
                .describedAs("Export variant annotations to the VCF INFO field. Customize the INFO field by adding "
                        + "and removing variant annotations as described in the manual.")
                .inGroup(vcfSpecificParameters)
                .done();
        this.addExtraKey(exportAnnotations);

        // This is the master switch. isKeyEnabled and validateInner both read it before the ploidy
        // keys take effect.
        enforcePloidyBoolean = Keys.newBooleanKey(this, "enforcePloidyBoolean")
                .withOptionKey("enforce-ploidy")
                .labelled("Enforce ploidy")
                .describedAs("Modify the VCF genotype field to reflect assumptions on minimum and maximum ploidy. "
                        + "A fixed ploidy of 2 can be achieved by setting both the <i>Minimum ploidy</i> and the <i>Maximum ploidy</i> to 2.")
                .defaultsTo(false)
                .mandatory()
                .inGroup(vcfSpecificParameters)
                .done();
        this.addExtraKey(enforcePloidyBoolean);

        // The range allows 0 and 1. VcfWriterParameters treats a minimum below 2 as active only
        // when the fraction threshold is non-zero and removal of alleles is on.
        enforceMinPloidyInteger = Keys.newIntegerKey(this, "enforceMinPloidyInteger")
                .withOptionKey("min-ploidy")
                .labelled("Minimum ploidy")
                .describedAs("Minimum number of alleles to be written in the genotype field of the VCF. " +
                        "In cases where fewer alleles are present, missing alleles are assumed to be represented by the most frequent allele.")
                .defaultsTo(DEFAULT_ENFORCE_MIN_PLOIDY)
                .minMax(0, Integer.MAX_VALUE)
                .inGroup(vcfEnforcePloidyParameters)
                .done();
        this.addExtraKey(enforceMinPloidyInteger);

        // Both bounds are inclusive, so 0.0 and 1.0 are accepted. The default of 0.0 means no
        // allele falls below the threshold.
        enforceMinPloidyAllelefractionThreshold = Keys.newDoubleKey(this, "enforceMinPloidyAlleleFractionThreshold")
                .withOptionKey("minimum-allele-fraction-threshold")
                .labelled("Minimum allele fraction threshold")
                .describedAs("Only alleles with allele fraction above this threshold are considered as contributing to the minimum ploidy alleles. "
                        + "Alleles with a fraction below the threshold may still be reported in the VCF genotype field, if the <i>Remove alleles below fraction threshold</i> "
                        + "option is disabled and the maximum ploidy allows it. For example, with a maximum ploidy of 4 and minimum of 2, and three alleles "
                        + "where one (A) is above the threshold and two (C and T) are below the threshold, the VCF genotype field becomes A/A/C/T. "
                        + "If the <i>Remove alleles below fraction threshold</i> option is enabled, or the maximum ploidy is set to 2, the "
                        + "VCF genotype field becomes A/A. For further details see the manual.")
                .defaultsTo(DEFAULT_ENFORCE_MIN_PLOIDY_ALLELE_FRACTION_THRESHOLD)
                .minMax(0., true, 1., true)
                .inGroup(vcfEnforceMinPloidyParameters)
                .done();
        this.addExtraKey(enforceMinPloidyAllelefractionThreshold);

        removeAllelesBelowFractionThreshold = Keys.newBooleanKey(this, "removeAllelesBelowFractionThreshold")
                .withOptionKey("remove-alleles-below-fraction-threshold")
                .labelled("Remove alleles below fraction threshold")
                .describedAs("Removes alleles with fraction below <i>Minimum allele fraction threshold</i>. If this option is disabled, " +
                        "then <i>Enforce minimum ploidy</i> will not remove any alleles from the VCF genotype field.")
                .defaultsTo(DEFAULT_REMOVE_ALLELES_BELOW_FRACTION_THRESHOLD)
                .inGroup(vcfEnforceMinPloidyParameters)
                .done();
        this.addExtraKey(removeAllelesBelowFractionThreshold);

        // This key is built with ChromosomeSelectionKeyBuilder, taking the raw parameters and a
        // unique key name instead of a Keys factory. derivedFrom ties its choices to the reference
        // track's chromosomes. A multiplicity of 0 lets the selection be empty.
        chromosomeSelection = new ChromosomeSelectionKeyBuilder(parameters, getUniqueKey("chromosomeSelection"))
                .derivedFrom(referenceTrack)
                .withMultiplicity(0, Integer.MAX_VALUE)
                .inGroup(vcfEnforceMinPloidyParameters)
                .labelled("Exclude chromosomes from minimum ploidy export")
                .describedAs("Select one or more chromosomes which minimum ploidy should not " +
                        "apply to (e.g. male X and Y, and MT for humans).")
                .withOptionKey("exclude-from-enforce-min-ploidy")
                .done();
        this.addExtraKey(chromosomeSelection);

        // The minimum is 1. Values at or above ENFORCE_MAX_PLOIDY_DISABLE_PLOIDY are treated as no
        // maximum by VcfWriterParameters.
        enforceMaxPloidyInteger = Keys.newIntegerKey(this, "enforceMaxPloidyInteger")
                .withOptionKey("max-ploidy")
                .labelled("Maximum ploidy")
                .describedAs("Maximum number of alleles to be written in the genotype field of the VCF. " +
                        " When exporting variants with a higher number of alleles than the specified maximum ploidy," +
                        " only the alleles with highest frequency, up to the specified maximum ploidy, will be written.")
                .defaultsTo(DEFAULT_ENFORCE_MAX_PLOIDY)
                .minMax(1, Integer.MAX_VALUE)
                .inGroup(vcfEnforcePloidyParameters)
                .done();
        this.addExtraKey(enforceMaxPloidyInteger);

        // The stored value is the description string of the chosen constant. Code that reads it
        // converts it back through ComplexRepresent.getValue or setComplexRepresent(String).
        complexRepresent = Keys.newTokenKey(this, "complexRepresent")
                        .withOptionKey("complex-represent")
                        .labelled("Complex variant representation")
                        .describedAs("Allelic variants that overlap but do not cover the same range are called complex variants. "
                                + "These can be represented in different ways (see manual for details): "
                                + "<b>"+ VcfExportAlgoParameters.ComplexRepresent.REF_OVERLAP + "</b>: Accurate representation "
                                + "where reference alleles are added to the genotype field to specify complex overlapping alleles.  "
                                + "<b>" + VcfExportAlgoParameters.ComplexRepresent.REF_OVERLAP_ESTIMATE + "</b>: More widely "
                                + "compatible and less accurate representation.  "
                                + "<b>" + VcfExportAlgoParameters.ComplexRepresent.NO_REF_OVERLAP_STAR + "</b>: Accurate "
                                + "representation where star alleles are used to specify complex overlapping alleles.  "
                                + "<b>" + VcfExportAlgoParameters.ComplexRepresent.NO_REF_OVERLAP_LEGACY + "</b>: The legacy "
                                + "representation where complex overlap does not affect how variants are specified.")
                        .defaultsTo(DEFAULT_COMPLEX_REPRESENT.toString())
                        .withTokens(VcfExportAlgoParameters.ComplexRepresent.REF_OVERLAP.toString(),
                                VcfExportAlgoParameters.ComplexRepresent.REF_OVERLAP_ESTIMATE.toString(),
                                VcfExportAlgoParameters.ComplexRepresent.NO_REF_OVERLAP_STAR.toString(),
                                VcfExportAlgoParameters.ComplexRepresent.NO_REF_OVERLAP_LEGACY.toString())
                        .inGroup(vcfSpecificParameters)
                        .done();
        this.addExtraKey(complexRepresent);

        // The description names REF_OVERLAP_ESTIMATE through its toString, so the message follows
        // any change to that label.
        exportNoCallRecords = Keys.newBooleanKey(this, "exportNoCallRecords")
                .withOptionKey("export-no-call-records")
                .defaultsTo(DEFAULT_EXPORT_VCF_RECORDS_WHERE_NO_ALLELES_ARE_CALLED)
                .labelled("Export no-call records")
                .describedAs("Export VCF records where no alleles are called. The original variant annotations "
                + "will be available, though the genotype will be specified as missing. No-call records may occur "
                + "when 'Remove alleles below fraction threshold' is enabled, when enforcing a maximum ploidy, or "
                + "when using the '" + ComplexRepresent.REF_OVERLAP_ESTIMATE + "' "
                + "complex variant representation.")
                .inGroup(vcfSpecificParameters)
                .done();
        this.addExtraKey(exportNoCallRecords);

        // The lower bound is 0, and the upper bound is passed as null, so no maximum is set.
        // Unlike the other keys, this one is given no withOptionKey.
        maxIndelLength = Keys.newIntegerKey(this, "max-indel-length")
                        .defaultsTo(DEFAULT_MAX_INDEL_LENGTH)
                        .labelled("Maximum InDel length")
                        .describedAs("Insertions and deletions longer than this threshold are exported with symbolic alternate alleles like INS and DEL.")
                        .minMax(0, null)
                        .inGroup(vcfSpecificParameters)
                        .done();
        this.addExtraKey(maxIndelLength);
    }

    /**
     * Only the five ploidy detail keys can be disabled here, and only when enforcement is off.
     * Every other key, and the input selection, have no effect on the result.
     */
    @Override
    protected boolean isKeyEnabled(Key<?> key, AlgoInputSelection input) {
        if (chromosomeSelection.equals(key) || enforceMinPloidyInteger.equals(key) ||
                enforceMinPloidyAllelefractionThreshold.equals(key) || removeAllelesBelowFractionThreshold.equals(key) || enforceMaxPloidyInteger.equals(key)) {
            // Boolean.FALSE.equals is false for a null value, so an unset switch leaves the detail
            // keys enabled.
            if (Boolean.FALSE.equals(enforcePloidyBoolean.get())) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void validateInner(ParameterValidationHandler validatorHandler, ApplicationContext applicationContext, Activity activity) throws InterruptedException {
        // The parent's checks run first, and the chromosome check below only adds to them.
        super.validateInner(validatorHandler, applicationContext, activity);

        if (enforcePloidyBoolean.get()) {
            // The derivation key here is the reference track. If that cannot be resolved to a
            // Track, the chromosome check is skipped and no message is posted.
            ClcObject chromosomeDerivationObject = chromosomeSelection.getChromosomeDerivationKey().getClcObject(applicationContext);
            if (chromosomeDerivationObject != null && chromosomeDerivationObject instanceof Track) {
                // The genome's names go into a set so that each excluded name is a constant-time
                // lookup.
                Set<String> derivationChromosomeNames = new HashSet<String>();
                for (Chromosome chromosome : ((Track) chromosomeDerivationObject).getGenome().getChromosomes()) {
                    derivationChromosomeNames.add(chromosome.getName());
                }
                // One inconsistency is posted for every unknown name, tied to both keys. The loop
                // does not stop at the first bad name, so all of them are reported.
                for (String excludedChromosomeName : chromosomeSelection.getAll()) {
                    if (!derivationChromosomeNames.contains(excludedChromosomeName)) {
                        validatorHandler.postInconsistentParameters(
                                "Invalid chromosome name: '" + excludedChromosomeName + "'. The genome of the reference sequence has no chromosome with that name.",
                                referenceTrack,
                                chromosomeSelection
                        );
                    }
                }
            }
        }
    }

    /**
     * This is a mutable holder whose setters return this, so calls can be chained. Its fields
     * start from the outer class defaults, and it does not read the keys itself. The ploidy
     * getters combine several fields, and a null result means the rule does not apply.
     */
    public static class VcfWriterParameters {
        /**
         * Thresholds below this tiny value are treated as zero when deciding whether a minimum
         * ploidy below 2 is active.
         */
        private static final double ZERO_ALLELE_FRACTION = 1e-10;

        private boolean enforcePloidy = false;
        private Integer enforceMinPloidy = VcfExportAlgoParameters.DEFAULT_ENFORCE_MIN_PLOIDY;
        private double enforceMinPloidyAlleleFractionThreshold = VcfExportAlgoParameters.DEFAULT_ENFORCE_MIN_PLOIDY_ALLELE_FRACTION_THRESHOLD;
        private boolean removeAllelesBelowFractionThreshold = DEFAULT_REMOVE_ALLELES_BELOW_FRACTION_THRESHOLD;
        /**
         * This stays null until it is set, and the getter replaces null with an empty set.
         */
        private Set<Chromosome> enforceMinPloidyExcludedChromosomes = null;
        private Integer enforceMaxPloidy = VcfExportAlgoParameters.DEFAULT_ENFORCE_MAX_PLOIDY;

        private ComplexRepresent complexRepresent = VcfExportAlgoParameters.DEFAULT_COMPLEX_REPRESENT;
        private boolean exportNoCallRecords = DEFAULT_EXPORT_VCF_RECORDS_WHERE_NO_ALLELES_ARE_CALLED;
        private boolean exportAnnotations = false;
        private int maxIndelLength = VcfExportAlgoParameters.DEFAULT_MAX_INDEL_LENGTH;

        public VcfWriterParameters setExportAnnotations(boolean exportAnnotations) {
            this.exportAnnotations = exportAnnotations;
            return this;
        }

        public boolean getExportAnnotations() {
            return exportAnnotations;
        }

        public VcfWriterParameters setExportNoCallRecords(boolean exportNoCallRecords) {
            this.exportNoCallRecords = exportNoCallRecords;
            return this;
        }

        public boolean getExportNoCallRecords() {
            return exportNoCallRecords;
        }

        public VcfWriterParameters setEnforcePloidy(boolean enforce) {
            this.enforcePloidy = enforce;
            return this;
        }

        public boolean getEnforcePloidy() {
            return enforcePloidy;
        }

        public VcfWriterParameters setEnforceMinPloidy(int minPloidy) {
            this.enforceMinPloidy = minPloidy;
            return this;
        }

        /**
         * Returns the minimum only if enforcement is on, the value is not null, and either it is
         * at least 2 or the threshold is at least 1e-10 with removal on. For example, min 1 with
         * threshold 0.0 gives null; min 1 with threshold 0.2 and removal on gives 1; min 2 gives 2
         * for any threshold.
         */
        public Integer getEnforceMinPloidy() {
            if (enforcePloidy && enforceMinPloidy != null && (enforceMinPloidy >= 2 || (!(enforceMinPloidyAlleleFractionThreshold < ZERO_ALLELE_FRACTION) && removeAllelesBelowFractionThreshold))) {
                return enforceMinPloidy;
            }
            return null;
        }

        /**
         * This uses the same activation rule as the overload without arguments. An excluded
         * chromosome, matched by name, yields 0 rather than null, so a caller can tell "active but
         * no minimum here" apart from "not enforced at all".
         */
        public Integer getEnforceMinPloidy(final String chromosomeName) {

            if (enforcePloidy && enforceMinPloidy != null && (enforceMinPloidy >= 2 || (!(enforceMinPloidyAlleleFractionThreshold < ZERO_ALLELE_FRACTION) && removeAllelesBelowFractionThreshold))) {
                if (isEnforceMinPloidyExcludedChromosome(chromosomeName)) {
                    return 0;
                }
                return enforceMinPloidy;
            }
            return null;
        }

        public VcfWriterParameters setEnforceMaxPloidy(Integer maxPloidy) {
            this.enforceMaxPloidy = maxPloidy;
            return this;
        }

        /**
         * Returns null when enforcement is off, when no maximum is set, or when the value is 1000
         * or more. For example, with enforcement on, 4 gives 4 and 1000 gives null.
         */
        public Integer getEnforceMaxPloidy() {
            if (enforcePloidy && enforceMaxPloidy != null && enforceMaxPloidy < ENFORCE_MAX_PLOIDY_DISABLE_PLOIDY) {
                return enforceMaxPloidy;
            }
            return null;
        }

        /**
         * No range check is done here, unlike the key's 0 to 1 bound.
         */
        public VcfWriterParameters setAlleleFractionThreshold(double alleleFractionThreshold){
            this.enforceMinPloidyAlleleFractionThreshold = alleleFractionThreshold;
            return this;
        }

        public double getAlleleFractionThreshold() {
            return enforceMinPloidyAlleleFractionThreshold;
        }

        public VcfWriterParameters setRemoveAllelesBelowFractionThreshold(final boolean removeAllelesBelowFractionThreshold) {
            this.removeAllelesBelowFractionThreshold = removeAllelesBelowFractionThreshold;
            return this;
        }

        public boolean getRemoveAllelesBelowFractionThreshold() {
            return removeAllelesBelowFractionThreshold;
        }

        public VcfWriterParameters setEnforceMinPloidyExcludedChromosomes(final Set<Chromosome> enforceMinPloidyChromosomes) {
            this.enforceMinPloidyExcludedChromosomes = enforceMinPloidyChromosomes;
            return this;
        }

        /**
         * A null set is replaced, on first read, by Collections.emptySet(), which cannot be
         * modified. Callers should not add to the returned set.
         */
        public Set<Chromosome> getEnforceMinPloidyExcludedChromosomes() {
            if (enforceMinPloidyExcludedChromosomes == null) {
                enforceMinPloidyExcludedChromosomes = Collections.emptySet();
            }
            return enforceMinPloidyExcludedChromosomes;
        }

        public VcfWriterParameters setComplexRepresent(ComplexRepresent complexRepresent) {
            this.complexRepresent = complexRepresent;
            return this;
        }

        /**
         * Converts the display string through getValue. An unknown description throws
         * IllegalArgumentException, and a null one fails inside getValue.
         */
        public VcfWriterParameters setComplexRepresent(String complexRepresentDescription) {
            final ComplexRepresent cr = VcfExportAlgoParameters.ComplexRepresent.getValue(complexRepresentDescription);
            if (cr == null) {
                throw new IllegalArgumentException("Complex representation description did not match any known complex "
                        + "representations.");
            }
            this.complexRepresent = cr;
            return this;
        }

        public VcfExportAlgoParameters.ComplexRepresent getComplexRepresent() {
            return complexRepresent;
        }

        /**
         * Compares chromosome names with equals and scans the whole set on each call. A null set
         * behaves as empty because the getter is used.
         */
        private boolean isEnforceMinPloidyExcludedChromosome(final String chromosomeName) {
            for (final Chromosome enforceMinPloidyExcludedChromosome : getEnforceMinPloidyExcludedChromosomes()) {
                if (enforceMinPloidyExcludedChromosome.getName().equals(chromosomeName)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * The field is an int, unboxed from the Integer default, so it can never be null.
         */
        public int getMaxIndelLength() {
            return maxIndelLength;
        }

        /**
         * No range check is done here, unlike the key's lower bound of 0.
         */
        public VcfWriterParameters setMaxIndelLength(final int maxIndelLength) {
            this.maxIndelLength = maxIndelLength;
            return this;

        }
    }
}
