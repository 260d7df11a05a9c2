/*
 * Declares the options of a maximum-likelihood phylogeny run as typed keys over an AlgoParameters
 * store passed to the constructor. Each key is built fluently with an identifier, an option name,
 * a description, a label, a default, an optional range and a display group. All thirteen keys are
 * then registered in one KeyContainer, which backs setToDefault, getKeyObjects and getKeys. The
 * groups sit under two top-level groups, one for the main settings and one for bootstrapping.
 * Nested enums supply the choice lists for the enum keys, and their toString gives readable text.
 */
package com.zalvevio.api.base.algo.tree;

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
     * Instance field initialisers run in textual order, so these groups must stay declared above
     * the keys whose inGroup calls refer to them. Otherwise those calls would receive null.
     */
    private final ParameterGroup topGroup = ParameterGroup.topLevel("ml-phyl-parameters", "Maximum likelihood phylogeny");
    private final ParameterGroup setStartingTree = ParameterGroup.childOf(topGroup, "Start tree");
    private final ParameterGroup selectSubstitutionModels = ParameterGroup.childOf(topGroup, "Select substitution model(s)");
    private final ParameterGroup rateVariantion = ParameterGroup.childOf(topGroup, "Rate variation");
    private final ParameterGroup estimation = ParameterGroup.childOf(topGroup, "Estimation");
    /**
     * Bootstrapping has a top-level group of its own rather than a child of topGroup. Its only
     * child group holds the two bootstrap keys.
     */
    private final ParameterGroup bootstrapTopGroup = ParameterGroup.topLevel("ml-phyl-parameters-bootstrapping", "Bootstrapping");
    private final ParameterGroup bootStrapping = ParameterGroup.childOf(bootstrapTopGroup, "Bootstrapping");


    /**
     * Each UKEY string is the identifier passed to a Keys.newXKey(this, ...) call. Two keys must
     * not share one, and renaming one changes the identity of that key.
     */
    private static final String UKEY_RATIO = "ratio";
    private static final String UKEY_CATEGORIES = "categories";
    private static final String UKEY_GAMMA_PARAMETER = "gamma";
    private static final String UKEY_ESTIMATE_GAMMA = "estimate_gamma";
    private static final String UKEY_STARTING_TREE_ALGO = "start_tree";
    private static final String UKEY_STARTING_TREE = "start_tree_object";
    private static final String UKEY_SUBSTITUTION_MODEL = "substitution_model";
    private static final String UKEY_PROTEIN_SUBSTITUTION_MODEL = "protein_substitution_model";
    private static final String UKEY_INCLUDE_RATEVARIATION = "rate_variation";
    private static final String UKEY_ESTIMATE_PARAMETERS = "estimate_parameters";
    private static final String UKEY_ESTIMATE_TOPOLOGY = "estimate_topology";
    private static final String UKEY_USE_BOOTSTRAP = "use_boostrap";
    private static final String UKEY_BOOTSTRAP_REP = "bootstrap_rep";

    /**
     * Help text for the keys, one constant per key, passed to describedAs.
     */
    private static final String DESC_RATIO = "The ratio of the transition rate and the transversion rate";
    private static final String DESC_CATEGORIES = "The number of substitution rate categories";
    private static final String DESC_GAMMA_PARAMETER = "The parameter defining Gamma distribution";
    private static final String DESC_ESTIMATE_GAMMA = "Use expectation maximization to optimize gamma parameter";
    private static final String DESC_STARTING_TREE_ALGO = "Algorithm used to obtain a starting tree. UPGMA: Algorithm which assumes a constant rate of evolution. Neighbor Joining: Algorithm which does not assume a constant rate of evolution.";
    private static final String DESC_STARTING_TREE = "Tree to use as the starting tree. This tree must have the same sequences as the input";
    private static final String DESC_SUBSTITUTION_MODEL = "Jukes Cantor: assumes equal transition rates as well as equal equilibrium frequencies for all bases. Felsenstein 81: assumes equal transition rates and equilibrium frequencies determined from the input sequence. Kimura 80: assumes equal equilibrium frequencies for all bases and has the transition/transversion ratio as a single parameter. HKY: assumes equilibrium frequencies determined from the input sequences and has the transition/transversion ratio as a single parameter. General Time Reversible: assumes equilibrium frequencies determined from the input sequences and has five substitution rate parameters.";
    private static final String DESC_PROTEIN_SUBSTITUTION_MODEL = "Bishop Friday: assumes equal transition rates as well as equal equilibrium frequencies for all amino acids. Dayhoff: uses the transition rates and equilibrium frequencies determined by Dayhoff'79 (those used to define the PAM matrices). JTT: uses the transition rates and equilibrium frequencies determined by Jones, Taylor and Thornton'92. WAG: uses the transition rates and equilibrium frequencies determined by Whelan and Goldman'01.";
    private static final String DESC_INCLUDE_RATEVARIATION = "Include rate variation in likelihood calculations";
    private static final String DESC_ESTIMATE_PARAMETERS = "Use expectation maximization to optimize rate substitution parameters. Note: Branch lengths are always optimized";
    private static final String DESC_ESTIMATE_TOPOLOGY = "Find maximum likelihood tree using tree swapping (topology changes)";
    private static final String DESC_USE_BOOTSTRAP = "Resample data to estimate confidence in the tree. Note: This significantly increases the running time of this tool";
    private static final String DESC_BOOTSTRAP_REP = "Number of times to resample data";

    /**
     * Short display names for the keys, one per key, passed to labelled.
     */
    private static final String LABEL_RATIO = "Transition / transversion ratio";
    private static final String LABEL_CATEGORIES = "Number of substitution rate categories";
    private static final String LABEL_GAMMA_PARAMETER = "Gamma distribution parameter";
    private static final String LABEL_ESTIMATE_GAMMA = "Estimate gamma distribution parameter";
    private static final String LABEL_STARTING_TREE_ALGO = "Construction method";
    private static final String LABEL_STARTING_TREE = "Existing start tree";
    private static final String LABEL_SUBSTITUTION_MODEL = "Nucleotide substitution model";
    private static final String LABEL_PROTEIN_SUBSTITUTION_MODEL = "Protein substitution model";
    private static final String LABEL_INCLUDE_RATEVARIATION = "Include rate variation";
    private static final String LABEL_ESTIMATE_PARAMETERS = "Estimate substitution rate parameter(s)";
    private static final String LABEL_ESTIMATE_TOPOLOGY = "Estimate topology";
    private static final String LABEL_USE_BOOTSTRAP = "Perform bootstrap analysis";
    private static final String LABEL_BOOTSTRAP_REP = "Replicates";

    /**
     * Its two choices, Neighbor Joining (the default) and UPGMA, each have a matching builder
     * method in PhylTreeToolsFacade.
     */
    public final EnumKey<StartTreeEnum> startTreeAlgo =
            Keys.newEnumKey(this, UKEY_STARTING_TREE_ALGO, StartTreeEnum.class)
                    .withOptionKey("starting-tree-algo")
                    .describedAs(DESC_STARTING_TREE_ALGO)
                    .labelled(LABEL_STARTING_TREE_ALGO)
                    .defaultsTo(MlPhylParameters.StartTreeEnum.NEIGHBOR_JOINING)
                    .inGroup(setStartingTree)
                    .optional()
                    .done();


    /**
     * Accepts only PhyloTree objects, at most one. The default is null, so no start tree is set
     * unless the user picks one. The rule in the description that the tree must hold the same
     * sequences as the input is not checked in this class.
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
     * Nucleotide and protein models are separate keys in the same group, with defaults JC and WAG.
     * The SubstitutionModelEnum value also matches one overload of MlPhylFacade.getEquiFreq.
     */
    public final EnumKey<SubstitutionModelEnum> substitutionModel =
            Keys.newEnumKey(this, UKEY_SUBSTITUTION_MODEL, SubstitutionModelEnum.class)
                    .withOptionKey("substitution-model")
                    .describedAs(DESC_SUBSTITUTION_MODEL)
                    .labelled(LABEL_SUBSTITUTION_MODEL)
                    .defaultsTo(MlPhylParameters.SubstitutionModelEnum.JC)
                    .optional()
                    .inGroup(selectSubstitutionModels)
                    .done();
    
    public final EnumKey<ProteinSubstitutionModelEnum> proteinSubstitutionModel =
            Keys.newEnumKey(this, UKEY_PROTEIN_SUBSTITUTION_MODEL, ProteinSubstitutionModelEnum.class)
                    .withOptionKey("protein-substitution-model")
                    .describedAs(DESC_PROTEIN_SUBSTITUTION_MODEL)
                    .labelled(LABEL_PROTEIN_SUBSTITUTION_MODEL)
                    .defaultsTo(MlPhylParameters.ProteinSubstitutionModelEnum.WAG)
                    .inGroup(selectSubstitutionModels)
                    .optional()
                    .done();
    
    /**
     * Bounded by 0.0 and 1000.0, with the flags after the bounds set to false and true. The
     * default of 2.0 lies well inside that range.
     */
    public final DoubleKey ratio =
            Keys.newDoubleKey(this, UKEY_RATIO)
                    .withOptionKey("ratio")
                    .describedAs(DESC_RATIO)
                    .labelled(LABEL_RATIO)
                    .defaultsTo(2.0)
                    .minMax(0.0, false, 1000.0, true)
                    .inGroup(selectSubstitutionModels)
                    .optional()
                    .done();
    
    /**
     * Off by default. categories and gammaParam in the same group describe the rate variation this
     * flag switches on.
     */
    public final BooleanKey includeRateVariation =
            Keys.newBooleanKey(this, UKEY_INCLUDE_RATEVARIATION)
                    .withOptionKey("include-rate-variation")
                    .describedAs(DESC_INCLUDE_RATEVARIATION)
                    .labelled(LABEL_INCLUDE_RATEVARIATION)
                    .defaultsTo(false)
                    .inGroup(rateVariantion)
                    .optional()
                    .done();

    /**
     * Offers only the counts listed in CategoriesEnum, which are 4 and 8, with 4 as the default.
     * The numeric value comes from the constant's cnt field.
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
     * Uses the same bounds and flags as ratio. The default of 1.0 lies within them.
     */
    public final DoubleKey gammaParam =
            Keys.newDoubleKey(this, UKEY_GAMMA_PARAMETER)
                    .withOptionKey("gamma-parameter")
                    .describedAs(DESC_GAMMA_PARAMETER)
                    .labelled(LABEL_GAMMA_PARAMETER)
                    .defaultsTo(1.0)
                    .minMax(0.0, false, 1000.0, true)
                    .inGroup(rateVariantion)
                    .optional()
                    .done();

    /**
     * On by default. Its description notes that branch lengths are optimised regardless of this
     * flag.
     */
    public final BooleanKey estimateParameters =
            Keys.newBooleanKey(this, UKEY_ESTIMATE_PARAMETERS)
                    .withOptionKey("estimate-parameters")
                    .describedAs(DESC_ESTIMATE_PARAMETERS)
                    .labelled(LABEL_ESTIMATE_PARAMETERS)
                    .defaultsTo(true)
                    .inGroup(estimation)
                    .optional()
                    .done();
    
    public final BooleanKey estimateTopology =
            Keys.newBooleanKey(this, UKEY_ESTIMATE_TOPOLOGY)
                    .withOptionKey("estimate-topology")
                    .describedAs(DESC_ESTIMATE_TOPOLOGY)
                    .labelled(LABEL_ESTIMATE_TOPOLOGY)
                    .defaultsTo(true)
                    .inGroup(estimation)
                    .optional()
                    .done();
    
    /**
     * Sits in the estimation group rather than the rate-variation group where gammaParam lives,
     * and it is off by default.
     */
    public final BooleanKey estimateGamma =
            Keys.newBooleanKey(this, UKEY_ESTIMATE_GAMMA)
                    .withOptionKey("estimate-gamma")
                    .describedAs(DESC_ESTIMATE_GAMMA)
                    .labelled(LABEL_ESTIMATE_GAMMA)
                    .defaultsTo(false)
                    .inGroup(estimation)
                    .optional()
                    .done();

    /**
     * Off by default. bootstrapRep sets the number of resamplings.
     */
    public final BooleanKey useBootstrap =
            Keys.newBooleanKey(this, UKEY_USE_BOOTSTRAP)
                    .withOptionKey("perform-bootstrap-analysis")
                    .describedAs(DESC_USE_BOOTSTRAP)
                    .labelled(LABEL_USE_BOOTSTRAP)
                    .defaultsTo(false)
                    .inGroup(bootStrapping)
                    .optional()
                    .done();

    /**
     * Integer range 1 to 1000 with a default of 100, so at least one replicate is always required.
     */
    public final IntegerKey bootstrapRep=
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
     * It must stay below every key field, because initialisers run in order and a key declared
     * later would be passed here as null. A new key has to be added to this list too, or
     * setToDefault and the two getters will leave it out.
     */
    private final KeyContainer keys = new KeyContainer(startTreeAlgo, startTree,
                                                            substitutionModel,proteinSubstitutionModel,
                                                            ratio, includeRateVariation,
                                                            categories, gammaParam,
                                                            estimateParameters,estimateTopology,estimateGamma,
                                                            useBootstrap,bootstrapRep);

    /**
     * All field initialisers, including the groups, the keys and the container, run after
     * super(parameters) returns. The keys are therefore complete only once this constructor
     * finishes.
     */
    public MlPhylParameters(AlgoParameters parameters) {
        super(parameters);
    }

    @Override
    public void setToDefault() {
        // Resetting goes entirely through the container, so only keys listed in it are affected.
        keys.setToDefault();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        // Returns the key objects held by the container. getKeys returns the container's key set
        // of strings instead.
        return keys.getKeys();
    }

    public Set<String> getKeys() {
        return keys.getKeySet();
    }

    public String getClassKey() {
        // A fixed string that is not derived from this class name.
        return "ModelTestingParameters";
    }


    /**
     * Only two rate-category counts are available. Each constant carries its count in cnt.
     */
    public enum CategoriesEnum {

        FOUR(4),
        EIGHT(8);
        
        public final int cnt;

        CategoriesEnum(int cnt) {
            this.cnt = cnt;
        }

        @Override
        public String toString() {
            // Returns the count as text, so FOUR prints as "4". name() still returns "FOUR".
            return "" + cnt;
        }
    }

    /**
     * The five nucleotide models. Each constant's description is the full model name, which
     * toString returns, so GTR prints as "General Time Reversible".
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

        @Override
        public String toString() {
            return description;
        }

    }
    
    /**
     * The four protein models. toString gives the description, so BF prints as "Bishop-Friday" and
     * DAYHOFF as "Dayhoff (PAM)".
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

        @Override
        public String toString() {
            return description;
        }

    }

    /**
     * The two ways to build a start tree. toString gives the description, so NEIGHBOR_JOINING
     * prints as "Neighbor Joining".
     */
    public enum StartTreeEnum {

        NEIGHBOR_JOINING("Neighbor Joining"),
        UPGMA("UPGMA");

        public final String description;

        StartTreeEnum(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return description;
        }
    }


}
