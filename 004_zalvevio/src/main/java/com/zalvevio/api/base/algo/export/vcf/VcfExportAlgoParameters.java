/*
 * Declares the parameter keys for a VCF export and a plain value holder, VcfWriterParameters, that
 * mirrors those settings for the writer. The constructor builds each key into nested parameter
 * groups and registers it with addExtraKey. isKeyEnabled ties the ploidy keys to the
 * enforce-ploidy switch. validateInner checks the excluded chromosome names against the genome of
 * the chosen reference track. In VcfWriterParameters, getters return null when a ploidy rule
 * should not apply, so callers read null as "do not enforce". ComplexRepresent converts between
 * enum constants and the display strings that serve as token values.
 */
package com.zalvevio.api.base.algo.export.vcf;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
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
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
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
import java.util.List;
import java.util.Set;

public class VcfExportAlgoParameters extends ExportAlgoParameters {
	public static final boolean DEFAULT_ENFORCE_PLOIDY=false;
	public static final Integer DEFAULT_ENFORCE_MIN_PLOIDY=2;
	public static final Double DEFAULT_ENFORCE_MIN_PLOIDY_ALLELE_FRACTION_THRESHOLD=0d;
	public static final boolean DEFAULT_REMOVE_ALLELES_BELOW_FRACTION_THRESHOLD=true;
	public static final Integer DEFAULT_ENFORCE_MAX_PLOIDY=2;
	public static final ComplexRepresent DEFAULT_COMPLEX_REPRESENT=ComplexRepresent.REF_OVERLAP;
	/**
	 * VcfWriterParameters.getEnforceMaxPloidy treats any maximum at or above this value as no
	 * maximum. For example, 1000 yields null and 999 yields 999.
	 */
	public static final Integer ENFORCE_MAX_PLOIDY_DISABLE_PLOIDY=1000;

	/**
	 * The description strings double as the accepted token values of the complexRepresent key and
	 * as the input to getValue. Renaming one changes which stored or command-line values are
	 * recognised.
	 */
	public enum ComplexRepresent{
		REF_OVERLAP("Reference overlap"),
		REF_OVERLAP_ESTIMATE("Reference overlap and depth estimate"),
		NO_REF_OVERLAP_STAR("Star alleles"),
		NO_REF_OVERLAP_LEGACY("Without overlap specification");

		String complexRepresentDescription = "";

        ComplexRepresent(String complexRepresentDescription) {
            this.complexRepresentDescription = complexRepresentDescription;
        }

        @Override
        public String toString() {
            return complexRepresentDescription;
        }

        /**
         * Does a linear, case-sensitive exact match against each constant's description and
         * returns null when none matches. A null argument throws NullPointerException, because
         * equals is called on the argument.
         */
        public static ComplexRepresent getValue(String complexRepresentDescription) {
            for (ComplexRepresent complexRepresent : ComplexRepresent.values()) {
                if (complexRepresentDescription.equals(complexRepresent.toString())) {
                    return complexRepresent;
                }
            }
            return null;
        }
	}

	public final ClcObjectKey referenceTrack;
	public final BooleanKey exportAnnotations;

	public final BooleanKey enforcePloidyBoolean;
	public final IntegerKey enforceMinPloidyInteger;
	public final DoubleKey enforceMinPloidyAllelefractionThreshold;
	public final BooleanKey removeAllelesBelowFractionThreshold;
    public final ChromosomeSelectionKey chromosomeSelection;
    public final IntegerKey enforceMaxPloidyInteger;
    public final TokenKey complexRepresent;

	/**
	 * Field initializers run after the superclass constructor and before the constructor body, so
	 * these groups already exist when the keys below call inGroup. They nest as VCF parameters,
	 * then Enforce ploidy, then Enforce min ploidy.
	 */
	private final ParameterGroup vcfSpecificParameters = ParameterGroup.childOf(exportTopGroup, "VCF parameters");
	private final ParameterGroup vcfEnforcePloidyParameters = ParameterGroup.childOf(vcfSpecificParameters, "Enforce ploidy");
	private final ParameterGroup vcfEnforceMinPloidyParameters = ParameterGroup.childOf(vcfEnforcePloidyParameters, "Enforce min ploidy");

	public VcfExportAlgoParameters(AlgoParameters params, boolean initializeDefaults){
		super(params,initializeDefaults);

		// Only SymbolTrack objects are accepted, exactly one may be selected, and a value is
		// mandatory.
		referenceTrack = Keys.newClcObjectKey(this,"referenceTrack")
				.allowedTypes(SymbolTrack.class)
				.labelled("Reference sequence track")
				.describedAs("Reference sequence track")
                .withOptionKey("reference-track")
                .allowAddWhen(new SelectionAddConstraint() {
					@Override
					public void check(final ClcObject[] currentObjects, ClcObject[] allObjects, ClcObject objectToBeAdded, Target<String> message) {
						// With nothing selected yet, any candidate passes the genome check.
						if (Null.isEmpty(currentObjects)) {
							return;
						}

						// Once an object is selected, the new track's genome must be compatible
						// with that of the first selected object. Otherwise the incompatibility
						// message is put and the addition is refused.
						if (!((Track) currentObjects[0]).getGenome().isCompatible(((SymbolTrack) objectToBeAdded).getGenome())) {
							message.put(StringResources.TRACK_GENERIC_INCOMPATIBLE_GENOMES);
						}
					}
				})
				.allowAddWhen(new SingleElementAddConstraint())
                .allowedTypesDescription("reference track")
				.mandatory()
				.inGroup(vcfSpecificParameters)
				.done();
		// Each key must be registered this way. The same pattern follows every key below.
		addExtraKey(referenceTrack);

		exportAnnotations = Keys.newBooleanKey(this,"annotationExportBehavior")
				.withOptionKey("annotation-export-behavior")
				.defaultsTo(false)
				.labelled("Export annotations to INFO field")
				.describedAs("Export variant annotations to the VCF INFO field. Customize the INFO field by adding and removing variant annotations as described in the manual.")
				.inGroup(vcfSpecificParameters)
				.done();
		addExtraKey(exportAnnotations);

		enforcePloidyBoolean = Keys.newBooleanKey(this,"enforcePloidyBoolean")
				.withOptionKey("enforce-ploidy")
				.labelled("Enforce ploidy")
				.describedAs("Modify the VCF genotype field to reflect assumptions on minimum and maximum ploidy. A fixed ploidy of 2 can be achieved by setting both the <i>Minimum ploidy</i> and the <i>Maximum ploidy</i> to 2.")
                .defaultsTo(DEFAULT_ENFORCE_PLOIDY)
				.mandatory()
				.inGroup(vcfSpecificParameters)
				.done();
		addExtraKey(enforcePloidyBoolean);

		// Accepts 0 and up. Whether a value below 2 has any effect is decided later by
		// VcfWriterParameters.getEnforceMinPloidy.
		enforceMinPloidyInteger = Keys.newIntegerKey(this,"enforceMinPloidyInteger")
				.withOptionKey("min-ploidy")
				.labelled("Minimum ploidy")
				.describedAs("Minimum number of alleles to be written in the genotype field of the VCF. In cases where fewer alleles are present, missing alleles are assumed to be represented by the most frequent allele.")
                .defaultsTo(DEFAULT_ENFORCE_MIN_PLOIDY)
                .minMax(0,Integer.MAX_VALUE)
				.inGroup(vcfEnforcePloidyParameters)
				.done();
		addExtraKey(enforceMinPloidyInteger);

		// Bounds are inclusive at both ends, so both 0 and 1 are valid thresholds.
		enforceMinPloidyAllelefractionThreshold = Keys.newDoubleKey(this,"enforceMinPloidyAlleleFractionThreshold")
				.withOptionKey("minimum-allele-fraction-threshold")
				.labelled("Minimum allele fraction threshold")
				.describedAs("Only alleles with allele fraction above this threshold are considered as contributing to the minimum ploidy alleles. Alleles with a fraction below the threshold may still be reported in the VCF genotype field, if the <i>Remove alleles below fraction threshold</i> option is disabled and the maximum ploidy allows it. For example, with a maximum ploidy of 4 and minimum of 2, and three alleles where one (A) is above the threshold and two (C and T) are below the threshold, the VCF genotype field becomes A/A/C/T. If the <i>Remove alleles below fraction threshold</i> option is enabled, or the maximum ploidy is set to 2, the VCF genotype field becomes A/A. For further details see the manual.")
                .defaultsTo(DEFAULT_ENFORCE_MIN_PLOIDY_ALLELE_FRACTION_THRESHOLD)
                .minMax(0.,true,1.,true)
				.inGroup(vcfEnforceMinPloidyParameters)
				.done();
		addExtraKey(enforceMinPloidyAllelefractionThreshold);

		removeAllelesBelowFractionThreshold = Keys.newBooleanKey(this,"removeAllelesBelowFractionThreshold")
				.withOptionKey("remove-alleles-below-fraction-threshold")
				.labelled("Remove alleles below fraction threshold")
				.describedAs("Removes alleles with fraction below <i>Minimum allele fraction threshold</i>. If this option is disabled, then <i>Enforce minimum ploidy</i> will not remove any alleles from the VCF genotype field.")
                .defaultsTo(DEFAULT_REMOVE_ALLELES_BELOW_FRACTION_THRESHOLD)
				.inGroup(vcfEnforceMinPloidyParameters)
				.done();
		addExtraKey(removeAllelesBelowFractionThreshold);

		// Built from the raw params with a unique key name, unlike the other keys. It is derived
		// from referenceTrack, which validateInner later reaches through
		// getChromosomeDerivationKey. A multiplicity of 0 permits an empty exclusion list.
		chromosomeSelection = new ChromosomeSelectionKeyBuilder(params, getUniqueKey("chromosomeSelection"))
				.derivedFrom(referenceTrack)
                .withMultiplicity(0,Integer.MAX_VALUE)
				.inGroup(vcfEnforceMinPloidyParameters)
				.labelled("Exclude chromosomes from minimum ploidy export")
				.describedAs("Select one or more chromosomes which minimum ploidy should not apply to (e.g. male X and Y, and MT for humans).")
				.withOptionKey("exclude-from-enforce-min-ploidy")
				.done();
		addExtraKey(chromosomeSelection);

		// The lower bound is 1, so at least one allele can always be written. Values of 1000 or
		// more disable the maximum in VcfWriterParameters.
		enforceMaxPloidyInteger = Keys.newIntegerKey(this,"enforceMaxPloidyInteger")
				.withOptionKey("max-ploidy")
				.labelled("Maximum ploidy")
				.describedAs("Maximum number of alleles to be written in the genotype field of the VCF.  When exporting variants with a higher number of alleles than the specified maximum ploidy, only the alleles with highest frequency, up to the specified maximum ploidy, will be written.")
                .defaultsTo(DEFAULT_ENFORCE_MAX_PLOIDY)
				.minMax(1,Integer.MAX_VALUE)
				.inGroup(vcfEnforcePloidyParameters)
				.done();
		addExtraKey(enforceMaxPloidyInteger);

		// The token values are the enum descriptions, and the default is the description of
		// REF_OVERLAP. A stored value is turned back into a constant with
		// ComplexRepresent.getValue.
		complexRepresent = Keys.newTokenKey(this,"complexRepresent")
				.withOptionKey("complex-represent")
				.labelled("Complex variant representation")
				.describedAs("Allelic variants that overlap but do not cover the same range are called complex variants. These can be represented in different ways (see manual for details): " +
								"<b>" + ComplexRepresent.REF_OVERLAP + "</b>: Accurate representation where reference alleles are added to the genotype field to specify complex overlapping alleles. " +
								" <b>" + ComplexRepresent.REF_OVERLAP_ESTIMATE + "</b>: More widely compatible and less accurate representation. " +
								" <b>" + ComplexRepresent.NO_REF_OVERLAP_STAR + "</b>: Accurate representation where star alleles are used to specify complex overlapping alleles. " +
								" <b>" + ComplexRepresent.NO_REF_OVERLAP_LEGACY + "</b>: The legacy representation where complex overlap does not affect how variants are specified.")
				.defaultsTo(DEFAULT_COMPLEX_REPRESENT.toString())
				.withTokens(ComplexRepresent.REF_OVERLAP.toString(), ComplexRepresent.REF_OVERLAP_ESTIMATE.toString(), ComplexRepresent.NO_REF_OVERLAP_STAR.toString(), ComplexRepresent.NO_REF_OVERLAP_LEGACY.toString())
				.inGroup(vcfSpecificParameters)
				.done();
		addExtraKey(complexRepresent);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isKeyEnabled(Key<?> s, AlgoInputSelection input) {
            // These five keys depend on enforce ploidy. Every other key is always enabled.
            if (chromosomeSelection.equals(s) ||
                    enforceMinPloidyInteger.equals(s) ||
                    enforceMinPloidyAllelefractionThreshold.equals(s) ||
                    removeAllelesBelowFractionThreshold.equals(s) ||
                    enforceMaxPloidyInteger.equals(s)) {
                // Comparing against Boolean.FALSE means the keys stay enabled when the switch is
                // true and also when it has no value. They are disabled only for an explicit
                // false.
                return !Boolean.FALSE.equals(enforcePloidyBoolean.get());
            }
            return true;
	}

    /**
     * This method checks that all chromosomes specified in the chromosome selection parameter are actually present
     * in the genome of the selected reference sequence track.
     */
    @Override
    protected void validateInner(ParameterValidationHandler handler, ApplicationContext ctx, Activity cancellable) throws InterruptedException {
        // Runs inherited validation first, so its messages come before the chromosome check.
        super.validateInner(handler, ctx, cancellable);
		// validation is done only for exporting enforce ploidy
		if(enforcePloidyBoolean.get()) {
			// selected reference sequence track
			ClcObjectKey referenceTrackKey = chromosomeSelection.getChromosomeDerivationKey();
			// The derivation key is the reference track key, so this resolves the selected
			// reference track in the given context.
			ClcObject referenceTrackClcObject = referenceTrackKey.getClcObject(ctx);
			// track must be present and be a track
			if ((referenceTrackClcObject == null) || !(referenceTrackClcObject instanceof Track)) {
				// With no track, or with an object that is not a Track, no chromosome names are
				// checked and nothing is posted here.
				return;
			}
			// set of genome's chromosome names
			Set<String> chromosomeNames = new HashSet<>();
			// Collects the genome's chromosome names into a set so that each selected name is
			// checked in constant time.
			for (Chromosome ch : ((Track)referenceTrackClcObject).getGenome().getChromosomes()) {
				chromosomeNames.add(ch.getName());
			}
			// check that all listed chromosome names actually exist in the selected genome and its track
			for (String chromosomeName : chromosomeSelection.getAll()) {
				// Names must match exactly, including case. Each unknown name posts its own
				// message, linked to both the reference track and the chromosome selection.
				if (! chromosomeNames.contains(chromosomeName)) {
					handler.postInconsistentParameters("Invalid chromosome name: '" + chromosomeName + "'. The genome of the reference sequence has no chromosome with that name.", referenceTrack, chromosomeSelection);
				}
			}
		}
    }


	/**
	 * Fields start at the same defaults as the keys. Every setter returns this, so calls can be
	 * chained.
	 */
	public static class VcfWriterParameters {
		/**
		 * A threshold below this tiny value counts as zero in the min-ploidy getters. An exact 0.0
		 * therefore means there is no threshold.
		 */
		private static final double ZERO_ALLELE_FRACTION = 0.0000000001;
		private boolean enforcePloidy = DEFAULT_ENFORCE_PLOIDY;
		private Integer enforceMinPloidy = DEFAULT_ENFORCE_MIN_PLOIDY;
		private double enforceMinPloidyAlleleFractionThreshold = DEFAULT_ENFORCE_MIN_PLOIDY_ALLELE_FRACTION_THRESHOLD;
		private boolean removeAllelesBelowFractionThreshold = DEFAULT_REMOVE_ALLELES_BELOW_FRACTION_THRESHOLD;
		/**
		 * Stays null until set. The getter replaces null with an empty set on first access.
		 */
		private Set<Chromosome> enforceMinPloidyExcludedChromosomes = null;
		private Integer enforceMaxPloidy = DEFAULT_ENFORCE_MAX_PLOIDY;
        private ComplexRepresent complexRepresent = DEFAULT_COMPLEX_REPRESENT;
		private boolean exportAnnotations = false;

		public VcfWriterParameters setExportAnnotations(boolean exportAnnotations) {
			this.exportAnnotations = exportAnnotations;
			return this;
		}

		public boolean getExportAnnotations() {
			return exportAnnotations;
		}

		public VcfWriterParameters setEnforcePloidy(boolean enforcePloidy) {
			this.enforcePloidy = enforcePloidy;
			return this;
		}

		public boolean getEnforcePloidy() {
			return enforcePloidy;
		}

		public VcfWriterParameters setEnforceMinPloidy(int enforceMinPloidy) {
			this.enforceMinPloidy = enforceMinPloidy;
			return this;
		}

        /**
         * Returns the minimum ploidy to enforce. If enforcing a minimum ploidy is not applicable, e.g. no threshold or
         * minimum ploidy is disabled, then return null.
         */
		public Integer getEnforceMinPloidy() {
			// Because && binds tighter than ||, the result is null when ploidy is off, when the
			// minimum is null, or when the minimum is below 2 and either the threshold is
			// effectively zero or removal is off. For example, min 1 with threshold 0.2 and
			// removal on returns 1. Min 1 with threshold 0 returns null, and min 2 returns 2
			// whatever the threshold.
			if (!enforcePloidy || enforceMinPloidy == null || enforceMinPloidy < 2 && (enforceMinPloidyAlleleFractionThreshold < ZERO_ALLELE_FRACTION || !removeAllelesBelowFractionThreshold)) {
				// not enforcing, or a minimum below 2 that would remove no alleles
				return null;
			}
			return enforceMinPloidy;
		}

		/**
		 * Return minimum ploidy for the given chromosome name.
		 *
		 * @param chromosomeName	chromosome name.
		 * @return						minimum ploidy for the given chromosome name.
		 */
		public Integer getEnforceMinPloidy(String chromosomeName) {
			// Uses the same condition as the overload without a name, and the two must stay in
			// step. An excluded chromosome gets 0 rather than null, so callers can tell
			// "enforcing, but no minimum here" apart from "not enforcing".
			if (!enforcePloidy || enforceMinPloidy == null || enforceMinPloidy < 2 && (enforceMinPloidyAlleleFractionThreshold < ZERO_ALLELE_FRACTION || !removeAllelesBelowFractionThreshold)) {
				// not enforcing, or a minimum below 2 that would remove no alleles
				return null;
			} else if (isEnforceMinPloidyExcludedChromosome(chromosomeName)) {
				// excluded chromosomes have no minimum ploidy
				return 0;
			}
			return enforceMinPloidy;
		}

		/**
		 * Accepts null, which makes getEnforceMaxPloidy return null.
		 */
		public VcfWriterParameters setEnforceMaxPloidy(Integer enforceMaxPloidy) {
			this.enforceMaxPloidy = enforceMaxPloidy;
			return this;
		}

		public Integer getEnforceMaxPloidy() {
			// All three conditions are required. For example, with enforcement on, the default 2
			// returns 2, while 1000 or null returns null, as does any value when enforcement is
			// off.
			if (enforcePloidy && enforceMaxPloidy != null && enforceMaxPloidy < ENFORCE_MAX_PLOIDY_DISABLE_PLOIDY) {
				return enforceMaxPloidy;
			}
			return null;
		}

		/**
		 * No range check is made here, unlike the key's inclusive [0,1] bounds.
		 */
		public VcfWriterParameters setAlleleFractionThreshold(double enforceMinPloidyAlleleFractionThreshold) {
			this.enforceMinPloidyAlleleFractionThreshold = enforceMinPloidyAlleleFractionThreshold;
			return this;
		}

		public double getAlleleFractionThreshold() {
			return enforceMinPloidyAlleleFractionThreshold;
		}

		public VcfWriterParameters setRemoveAllelesBelowFractionThreshold(boolean removeAllelesBelowFractionThreshold) {
			this.removeAllelesBelowFractionThreshold = removeAllelesBelowFractionThreshold;
			return this;
		}

		public boolean getRemoveAllelesBelowFractionThreshold() {
			return removeAllelesBelowFractionThreshold;
		}

		public VcfWriterParameters setEnforceMinPloidyExcludedChromosomes(Set<Chromosome> enforceMinPloidyExcludedChromosomes) {
			this.enforceMinPloidyExcludedChromosomes = enforceMinPloidyExcludedChromosomes;
			return this;
		}

		/**
		 * When nothing was set, the result is the immutable empty set, so callers must not add to
		 * it. Otherwise the set given to the setter is returned as is.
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
         * Takes the display string, as stored by the token key. An unknown description throws
         * IllegalArgumentException, and a null one fails inside getValue.
         */
        public VcfWriterParameters setComplexRepresent(String complexRepresentDescription) {
		    ComplexRepresent complexRepresent = ComplexRepresent.getValue(complexRepresentDescription);
		    if(complexRepresent == null) {
		        throw new IllegalArgumentException("Complex representation description did not match any known complex " +
                        "representations.");
            }
			this.complexRepresent = complexRepresent;
			return this;
		}

		public ComplexRepresent getComplexRepresent() {
			return complexRepresent;
		}

		/**
		 * Linear scan comparing names exactly. It returns false when no exclusions were set, since
		 * the getter then supplies an empty set.
		 */
		private boolean isEnforceMinPloidyExcludedChromosome(String chromosomeName) {
			for (Chromosome excludedChromosome : getEnforceMinPloidyExcludedChromosomes()) {
				if (excludedChromosome.getName().equals(chromosomeName)) {
					return true;
				}
			}
			return false;
		}
	}
}
