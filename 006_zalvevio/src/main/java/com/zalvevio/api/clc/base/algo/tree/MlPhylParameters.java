/*
 * Declares the settings of a maximum likelihood phylogeny run as typed keys, bound through the
 * superclass to the AlgoParameters object passed to the constructor. Each key is built by a fluent
 * Keys builder that takes this object and a key name, then adds an option key, a description, a
 * label, a default, optional bounds and a group. The groups form two separate top-level sections,
 * one for the start tree, model, rate variation and estimation settings and one for bootstrapping.
 * A KeyContainer holds every key so that resetting defaults and listing keys work on all of them
 * at once. Four nested enums supply the choice values, and their toString gives the text shown for
 * each choice.
 */
package com.zalvevio.api.clc.base.algo.tree;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKey;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;

import java.util.Collection;
import java.util.Set;

public class MlPhylParameters extends AlgoParametersInterpreter {

    /**
     * Root group for the model and search settings; the start tree, substitution model, rate
     * variation and estimation groups below all hang from it.
     */
    private final ParameterGroup topGroup = ParameterGroup.topLevel("ml-phyl-parameters", "Maximum likelihood phylogeny");

    private final ParameterGroup setStartingTree = ParameterGroup.childOf(topGroup, "Start tree");

    private final ParameterGroup selectSubstitutionModels = ParameterGroup.childOf(topGroup, "Select substitution model(s)");

    /**
     * Holds includeRateVariation, categories and gammaParam.
     */
    private final ParameterGroup rateVariantion = ParameterGroup.childOf(topGroup, "Rate variation");

    /**
     * Holds the three estimation switches, including estimateGamma, which lives here and not in
     * the rate variation group.
     */
    private final ParameterGroup estimation = ParameterGroup.childOf(topGroup, "Estimation");

    /**
     * Second root, separate from topGroup, so the bootstrap options form their own top-level
     * section, whose single child group holds both bootstrap keys.
     */
    private final ParameterGroup bootstrapTopGroup = ParameterGroup.topLevel("ml-phyl-parameters-bootstrapping", "Bootstrapping");

    private final ParameterGroup bootStrapping = ParameterGroup.childOf(bootstrapTopGroup, "Bootstrapping");

    /**
     * Key names passed to the Keys builders below, one per parameter; the strings given to
     * withOptionKey are separate and do not always match these, for example categories uses the
     * option key number-categories.
     */
    private static final String UKEY_RATIO = "ratio",
            UKEY_CATEGORIES = "categories",
            UKEY_GAMMA_PARAMETER = "gamma",
            UKEY_ESTIMATE_GAMMA = "estimate_gamma",
            UKEY_STARTING_TREE_ALGO = "start_tree",
            UKEY_STARTING_TREE = "start_tree_object",
            UKEY_SUBSTITUTION_MODEL = "substitution_model",
            UKEY_PROTEIN_SUBSTITUTION_MODEL = "protein_substitution_model",
            UKEY_INCLUDE_RATEVARIATION = "rate_variation",
            UKEY_ESTIMATE_PARAMETERS = "estimate_parameters",
            UKEY_ESTIMATE_TOPOLOGY = "estimate_topology",
            UKEY_USE_BOOTSTRAP = "use_boostrap",
            UKEY_BOOTSTRAP_REP = "bootstrap_rep";

    /**
     * Help texts attached through describedAs; the two model descriptions list the choices in the
     * same order as the constants of their enums below.
     */
    private static final String DESC_RATIO = "The ratio of the transition rate and the transversion rate",
            DESC_CATEGORIES = "The number of substitution rate categories",
            DESC_GAMMA_PARAMETER = "The parameter defining Gamma distribution",
            DESC_ESTIMATE_GAMMA = "Use expectation maximization to optimize gamma parameter",
            DESC_STARTING_TREE_ALGO = "Algorithm used to obtain a starting tree. UPGMA: Algorithm which assumes a constant rate of evolution." +
                    " Neighbor Joining: Algorithm which does not assume a constant rate of evolution.",
            DESC_STARTING_TREE = "Tree to use as the starting tree. This tree must have the same sequences as the input",
            DESC_SUBSTITUTION_MODEL = "Jukes Cantor: assumes equal transition rates as well as equal equilibrium frequencies for all bases." +
                    " Felsenstein 81: assumes equal transition rates and equilibrium frequencies determined from the input sequence." +
                    " Kimura 80: assumes equal equilibrium frequencies for all bases and has the transition/transversion ratio as a single parameter." +
                    " HKY: assumes equilibrium frequencies determined from the input sequences and has the transition/transversion ratio as a single parameter." +
                    " General Time Reversible: assumes equilibrium frequencies determined from the input sequences and has five substitution rate parameters.",
            DESC_PROTEIN_SUBSTITUTION_MODEL = "Bishop Friday: assumes equal transition rates as well as equal equilibrium frequencies for all amino acids." +
                    " Dayhoff: uses the transition rates and equilibrium frequencies determined by Dayhoff'79 (those used to define the PAM matrices)." +
                    " JTT: uses the transition rates and equilibrium frequencies determined by Jones, Taylor and Thornton'92." +
                    " WAG: uses the transition rates and equilibrium frequencies determined by Whelan and Goldman'01.",
            DESC_INCLUDE_RATEVARIATION = "Include rate variation in likelihood calculations",
            DESC_ESTIMATE_PARAMETERS = "Use expectation maximization to optimize rate substitution parameters. Note: Branch lengths are always optimized",
            DESC_ESTIMATE_TOPOLOGY = "Find maximum likelihood tree using tree swapping (topology changes)",
            DESC_USE_BOOTSTRAP = "Resample data to estimate confidence in the tree. Note: This significantly increases the running time of this tool",
            DESC_BOOTSTRAP_REP = "Number of times to resample data";

    /**
     * Short labels attached through labelled, one for each key.
     */
    private static final String LABEL_RATIO = "Transition / transversion ratio",
            LABEL_CATEGORIES = "Number of substitution rate categories",
            LABEL_GAMMA_PARAMETER = "Gamma distribution parameter",
            LABEL_ESTIMATE_GAMMA = "Estimate gamma distribution parameter",
            LABEL_STARTING_TREE_ALGO = "Construction method",
            LABEL_STARTING_TREE = "Existing start tree",
            LABEL_SUBSTITUTION_MODEL = "Nucleotide substitution model",
            LABEL_PROTEIN_SUBSTITUTION_MODEL = "Protein substitution model",
            LABEL_INCLUDE_RATEVARIATION = "Include rate variation",
            LABEL_ESTIMATE_PARAMETERS = "Estimate substitution rate parameter(s)",
            LABEL_ESTIMATE_TOPOLOGY = "Estimate topology",
            LABEL_USE_BOOTSTRAP = "Perform bootstrap analysis",
            LABEL_BOOTSTRAP_REP = "Replicates";

    /**
     * Algorithm for building the start tree, Neighbor Joining unless set; it shares the Start tree
     * group with startTree.
     */
    public final EnumKey<StartTreeEnum> startTreeAlgo =
            Keys.newEnumKey(this, UKEY_STARTING_TREE_ALGO, StartTreeEnum.class)
                .withOptionKey("starting-tree-algo")
                .describedAs(DESC_STARTING_TREE_ALGO)
                .labelled(LABEL_STARTING_TREE_ALGO)
                .defaultsTo(StartTreeEnum.NEIGHBOR_JOINING)
                .inGroup(setStartingTree)
                .optional()
                .done();

    /**
     * An existing tree offered as the start tree: the key accepts only PhyloTree objects, holds
     * zero or one object through withMultiplicity(0, 1) and starts empty, so leaving it unset is
     * allowed.
     */
    public final ClcObjectKey startTree =
            Keys.newClcObjectKey(this, UKEY_STARTING_TREE)
                .withOptionKey("starting-tree")
                .describedAs(DESC_STARTING_TREE)
                .labelled(LABEL_STARTING_TREE)
                .allowedType(PhyloTree.class)
                .allowedTypesDescription("Phylogeny trees")
                .defaultsToNull()
                .withMultiplicity(0, 1)
                .inGroup(setStartingTree)
                .done();

    /**
     * Nucleotide model, defaulting to JC; it sits in the same group as proteinSubstitutionModel,
     * and each of the two keys keeps its own value and default.
     */
    public final EnumKey<SubstitutionModelEnum> substitutionModel =
            Keys.newEnumKey(this, UKEY_SUBSTITUTION_MODEL, SubstitutionModelEnum.class)
                .withOptionKey("substitution-model")
                .describedAs(DESC_SUBSTITUTION_MODEL)
                .labelled(LABEL_SUBSTITUTION_MODEL)
                .defaultsTo(SubstitutionModelEnum.JC)
                .optional()
                .inGroup(selectSubstitutionModels)
                .done();

    /**
     * Protein model, defaulting to WAG, set separately from the nucleotide model above.
     */
    public final EnumKey<ProteinSubstitutionModelEnum> proteinSubstitutionModel =
            Keys.newEnumKey(this, UKEY_PROTEIN_SUBSTITUTION_MODEL, ProteinSubstitutionModelEnum.class)
                .withOptionKey("protein-substitution-model")
                .describedAs(DESC_PROTEIN_SUBSTITUTION_MODEL)
                .labelled(LABEL_PROTEIN_SUBSTITUTION_MODEL)
                .defaultsTo(ProteinSubstitutionModelEnum.WAG)
                .inGroup(selectSubstitutionModels)
                .optional()
                .done();

    /**
     * Transition/transversion ratio, default 2.0, limited to the range 0 to 1000 through minMax,
     * with the two boolean arguments setting how each end of the range is treated.
     */
    public final DoubleKey ratio =
            Keys.newDoubleKey(this, UKEY_RATIO)
                .withOptionKey("ratio")
                .describedAs(DESC_RATIO)
                .labelled(LABEL_RATIO)
                .defaultsTo(2.0)
                .minMax(0, false, 1000, true)
                .inGroup(selectSubstitutionModels)
                .optional()
                .done();

    /**
     * Off by default; categories and gammaParam share its group.
     */
    public final BooleanKey includeRateVariation =
            Keys.newBooleanKey(this, UKEY_INCLUDE_RATEVARIATION)
                .withOptionKey("include-rate-variation")
                .describedAs(DESC_INCLUDE_RATEVARIATION)
                .labelled(LABEL_INCLUDE_RATEVARIATION)
                .defaultsTo(Boolean.FALSE)
                .inGroup(rateVariantion)
                .optional()
                .done();

    /**
     * Category count given as an enum rather than an integer, so only 4 or 8 can be chosen; FOUR
     * is the default and the number itself is read from the constant's cnt field.
     */
    public final EnumKey<CategoriesEnum> categories =
            Keys.newEnumKey(this, UKEY_CATEGORIES, CategoriesEnum.class)
                .withOptionKey("number-categories")
                .describedAs(DESC_CATEGORIES)
                .labelled(LABEL_CATEGORIES)
                .defaultsTo(CategoriesEnum.FOUR)
                .inGroup(rateVariantion)
                .optional()
                .done();

    /**
     * Gamma value, default 1.0, with the same 0 to 1000 bounds and flags as ratio; whether it is
     * optimized is set by estimateGamma in the estimation group.
     */
    public final DoubleKey gammaParam =
            Keys.newDoubleKey(this, UKEY_GAMMA_PARAMETER)
                .withOptionKey("gamma-parameter")
                    .describedAs(DESC_GAMMA_PARAMETER)
                    .labelled(LABEL_GAMMA_PARAMETER)
                    .defaultsTo(1.0)
                    .minMax(0, false, 1000, true)
                    .inGroup(rateVariantion)
                    .optional()
                    .done();

    /**
     * On by default; turning it off stops only the optimization of the substitution rate
     * parameters.
     */
    public final BooleanKey estimateParameters =
            Keys.newBooleanKey(this, UKEY_ESTIMATE_PARAMETERS)
                .withOptionKey("estimate-parameters")
                .describedAs(DESC_ESTIMATE_PARAMETERS)
                .labelled(LABEL_ESTIMATE_PARAMETERS)
                .defaultsTo(Boolean.TRUE)
                .inGroup(estimation)
                .optional()
                .done();

    /**
     * On by default, enabling tree swapping in the search for the maximum likelihood topology.
     */
    public final BooleanKey estimateTopology =
            Keys.newBooleanKey(this, UKEY_ESTIMATE_TOPOLOGY)
                .withOptionKey("estimate-topology")
                .describedAs(DESC_ESTIMATE_TOPOLOGY)
                .labelled(LABEL_ESTIMATE_TOPOLOGY)
                .defaultsTo(Boolean.TRUE)
                .inGroup(estimation)
                .optional()
                .done();

    /**
     * Off by default, unlike the other two estimation switches, which both default to on.
     */
    public final BooleanKey estimateGamma =
            Keys.newBooleanKey(this, UKEY_ESTIMATE_GAMMA)
                .withOptionKey("estimate-gamma")
                .describedAs(DESC_ESTIMATE_GAMMA)
                .labelled(LABEL_ESTIMATE_GAMMA)
                .defaultsTo(Boolean.FALSE)
                .inGroup(estimation)
                .optional()
                .done();

    /**
     * Off by default; bootstrapRep, in the same group, gives the number of resamples.
     */
    public final BooleanKey useBootstrap =
            Keys.newBooleanKey(this, UKEY_USE_BOOTSTRAP)
                .withOptionKey("perform-bootstrap-analysis")
                .describedAs(DESC_USE_BOOTSTRAP)
                .labelled(LABEL_USE_BOOTSTRAP)
                .defaultsTo(Boolean.FALSE)
                .inGroup(bootStrapping)
                .optional()
                .done();

    /**
     * Replicate count, default 100, limited to 1 through 1000 by minMax.
     */
    public final IntegerKey bootstrapRep =
            Keys.newIntegerKey(this, UKEY_BOOTSTRAP_REP)
                .withOptionKey("bootstrap-replications")
                .describedAs(DESC_BOOTSTRAP_REP)
                .labelled(LABEL_BOOTSTRAP_REP)
                .defaultsTo(100)
                .minMax(1, 1000)
                .inGroup(bootStrapping)
                .optional()
                .done();

    /**
     * Must stay below all the key fields, since instance field initializers run in declaration
     * order and every key has to be built before it is gathered here. Any key left out of this
     * list is skipped by setToDefault, getKeyObjects and getKeys.
     */
    private final KeyContainer keys = new KeyContainer(startTreeAlgo, startTree, substitutionModel, proteinSubstitutionModel,
                                                       ratio, includeRateVariation, categories, gammaParam, estimateParameters, estimateTopology,
                                                       estimateGamma, useBootstrap, bootstrapRep);

    /**
     * The superclass takes the parameter store; the key fields are then built after super(params)
     * returns and before this constructor finishes.
     */
    public MlPhylParameters(AlgoParameters params) {
        super(params);
    }

    /**
     * Resets each key in the container to the default given in its builder, so startTree goes back
     * to null and startTreeAlgo to Neighbor Joining.
     */
    public void setToDefault() {
        this.keys.setToDefault();
    }

    /**
     * Returns the Key objects held by the container, the thirteen keys listed above.
     */
    public Collection<Key<?>> getKeyObjects() {
        return this.keys.getKeys();
    }

    /**
     * Returns the key names as a set, taken from the same container.
     */
    public Set<String> getKeys() {
        return this.keys.getKeySet();
    }

    /**
     * Returns a constant class key string, the same for every instance whatever values are set.
     */
    public String getClassKey() {
        return "ModelTestingParameters";
    }

    /**
     * Rate category counts offered by categories; cnt holds the number and toString prints it, so
     * FOUR shows as 4 and EIGHT as 8.
     */
    public enum CategoriesEnum {
        FOUR(4),
        EIGHT(8);

        public final int cnt;

        CategoriesEnum(int count) {
            cnt = count;
        }

        public String toString() {
            return "" + this.cnt;
        }
    }

    /**
     * Nucleotide models; each constant carries a full name that toString returns for display, so
     * GTR shows as General Time Reversible.
     */
    public enum SubstitutionModelEnum {
        JC("Jukes Cantor"),
        F81("Felsenstein 81"),
        K80("Kimura 80"),
        HKY("HKY"),
        GTR("General Time Reversible");

        public final String description;

        SubstitutionModelEnum(String description) {
            this.description = description;
        }

        public String toString() {
            return this.description;
        }
    }

    /**
     * Protein models with display names returned by toString, so DAYHOFF shows as Dayhoff (PAM).
     */
    public enum ProteinSubstitutionModelEnum {
        BF("Bishop-Friday"),
        DAYHOFF("Dayhoff (PAM)"),
        JTT("JTT"),
        WAG("WAG");

        public final String description;

        ProteinSubstitutionModelEnum(String description) {
            this.description = description;
        }

        public String toString() {
            return this.description;
        }
    }

    /**
     * Start tree algorithms; NEIGHBOR_JOINING comes first in the enum and is also the default of
     * startTreeAlgo.
     */
    public enum StartTreeEnum {
        NEIGHBOR_JOINING("Neighbor Joining"),
        UPGMA("UPGMA");

        public final String description;

        StartTreeEnum(String description) {
            this.description = description;
        }

        public String toString() {
            return this.description;
        }
    }
}
