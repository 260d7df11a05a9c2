/*
 * Declares the tree-building settings: which algorithm to use, whether to bootstrap, how many
 * replicates, and separate distance measures for nucleotide and protein data. Each setting is a
 * typed key made by a fluent builder that is registered against this interpreter, and the given
 * AlgoParameters go to the superclass. All five keys are gathered in one KeyContainer, and the
 * reset and key-listing overrides delegate to it, so a key left out of that container would be
 * neither reset nor listed. Each enum constant carries display text that its toString returns.
 */
package com.zalvevio.api.base.algo.tree;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;

import java.util.Collection;
import java.util.Set;

public class TreeConstructionParameters extends AlgoParametersInterpreter {

    /**
     * Help texts used as key descriptions; ALGO, DIST and DIST_PROTEIN name the choices in prose,
     * separately from the enum description strings.
     */
    private static final String REPLICATES = "Number of times to resample data";
    private static final String DO_BOOTSTRAP = "Resample data to estimate confidence in the tree";
    private static final String ALGO = "UPGMA: Algorithm which assumes a constant rate of evolution. Neighbor Joining: Algorithm which does not assume a constant rate of evolution.";
    private static final String DIST = "The distance measure to use for nucleotide sequences. Choose amongst Jukes-Cantor and Kimura-80.";
    private static final String DIST_PROTEIN = "The distance measure to use for protein sequences. Choose amongst Jukes-Cantor and Kimura Protein.";

    /**
     * Defaults to neighbor joining when no value is given.
     */
    public final EnumKey<TreeConstructionAlgoEnum> algo = Keys.<TreeConstructionAlgoEnum>newEnumKey(this, "Algo", TreeConstructionAlgoEnum.class)
            .withOptionKey("algorithm")
            .defaultsTo(TreeConstructionAlgoEnum.NEIGHBOR_JOINING)
            .labelled("Tree construction method")
            .describedAs(ALGO)
            .optional()
            .done();
    public final BooleanKey doBootstrap = Keys.newBooleanKey(this, "DoBootstrap")
            .withOptionKey("do-bootstrap")
            .defaultsTo(true)
            .labelled("Perform bootstrap analysis")
            .describedAs(DO_BOOTSTRAP)
            .optional()
            .done();
    /**
     * The minMax range of 1 to Integer.MAX_VALUE rules out zero or negative replicate counts; this
     * key does not itself depend on doBootstrap.
     */
    public final IntegerKey numBootstraps = Keys.newIntegerKey(this, "Replicates")
            .withOptionKey("replicates")
            .defaultsTo(100)
            .labelled("Replicates")
            .minMax(1, Integer.MAX_VALUE)
            .describedAs(REPLICATES)
            .optional()
            .done();
    /**
     * Nucleotide and protein measures are kept as two keys of different enum types because their
     * second choice differs; both default to Jukes-Cantor.
     */
    public final EnumKey<DistanceEnum> distance = Keys.<DistanceEnum>newEnumKey(this, "DistanceNucleotide", DistanceEnum.class)
            .withOptionKey("distance-measure-nucleotide")
            .defaultsTo(DistanceEnum.JUKES_CANTOR)
            .labelled("Nucleotide distance measure")
            .describedAs(DIST)
            .optional()
            .done();
    public final EnumKey<DistanceProteinEnum> distanceProtein = Keys.<DistanceProteinEnum>newEnumKey(this, "DistanceProtein", DistanceProteinEnum.class)
            .withOptionKey("distance-measure-protein")
            .defaultsTo(DistanceProteinEnum.JUKES_CANTOR)
            .labelled("Protein distance measure")
            .describedAs(DIST_PROTEIN)
            .optional()
            .done();

    /**
     * This must stay below the five key fields: Java rejects a forward reference to them by simple
     * name inside an initializer.
     */
    private final KeyContainer keys = new KeyContainer(algo, doBootstrap, numBootstraps, distance, distanceProtein);

    /**
     * Field initializers, including every key builder, run only after super returns, so superclass
     * constructor code cannot see the keys.
     */
    public TreeConstructionParameters(AlgoParameters algoParameters) {
        super(algoParameters);
    }

    @Override
    public void setToDefault() {
        // Only keys held in the container are reset.
        keys.setToDefault();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    @Override
    public Set<String> getKeys() {
        return keys.getKeySet();
    }

    @Override
    public String getClassKey() {
        // A fixed identifier for this parameter group, distinct from the individual key names.
        return "TreeConstructionParameters";
    }


    /**
     * toString returns the description, so the readable text appears wherever a constant is
     * printed or concatenated.
     */
    public static enum TreeConstructionAlgoEnum {
        NEIGHBOR_JOINING("Neighbor Joining"),
        UPGMA("UPGMA");

        public final String description;

        TreeConstructionAlgoEnum(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return description;
        }

    }

    public static enum DistanceEnum {
        JUKES_CANTOR("Jukes-Cantor"),
        /**
         * The display text for KIMURA is "Kimura 80".
         */
        KIMURA("Kimura 80");

        public final String description;

        DistanceEnum(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return description;
        }
    }

    public static enum DistanceProteinEnum {
        JUKES_CANTOR("Jukes-Cantor"),
        KIMURA_PROTEIN("Kimura Protein");

        public final String description;

        DistanceProteinEnum(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return description;
        }
    }

}
