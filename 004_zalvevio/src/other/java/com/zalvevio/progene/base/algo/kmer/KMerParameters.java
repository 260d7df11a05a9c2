/*
 * Declares the options of a k-mer based tree building step: the k-mer length, the distance-based
 * tree algorithm and the distance measure between k-mer counts. Each option is a key bound to the
 * shared AlgoParameters and is optional with a default. The KeyContainer groups the keys so they
 * can be reset to defaults and listed together.
 */
package com.zalvevio.progene.base.algo.kmer;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;

import java.util.Collection;
import java.util.Set;

public class KMerParameters extends AlgoParametersInterpreter {

    /**
     * toString returns the description, so menus and text output show the readable label instead
     * of the constant name.
     */
    public enum DistanceMeasure {
        EUCLIDIAN_SQUARED("Euclidian squared"),
        FRACTIONAL_COMMON("Fractional common k-mer count"),
        MAHALANOBIS("Mahalanobis");
        public final String description;
        
        private DistanceMeasure(String description) {
            this.description = description;
        }
        
        @Override
        public String toString() {
            return description;
        }
    }

    /**
     * Bounded from 3 to 50 and set to 15 unless given.
     */
    public final IntegerKey kmerLength = Keys.newIntegerKey(this, "kmerLength")
            .withOptionKey("kmer-length")
            .labelled("K-mer length (the value k)")
            .describedAs("The length of the k-mer's to consider (the value k)")
            .defaultsTo(15)
            .minMax(3, 50)
            .optional().done();

    public enum TreeAlgorithm {
        NEIGHBOR_JOINING("Neighbor Joining"),
        UPGMA("UPGMA");
        public final String description;

        private TreeAlgorithm(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return description;
        }
    }

    /**
     * Neighbor Joining unless another algorithm is chosen.
     */
    public final EnumKey<TreeAlgorithm> treeAlgo = Keys.newEnumKey(this, "treeAlgorithm", TreeAlgorithm.class)
            .withOptionKey("tree-algorithm")
            .labelled("Construction method")
            .describedAs("The distance-based tree construction algorithm to use")
            .defaultsTo(TreeAlgorithm.NEIGHBOR_JOINING)
            .optional().done();

    /**
     * Mahalanobis unless another measure is chosen.
     */
    public final EnumKey<DistanceMeasure> distMeasure = Keys.newEnumKey(this, "distMeasure", DistanceMeasure.class)
            .withOptionKey("distance-measure")
            .labelled("Distance measure")
            .describedAs("The distance measure used to compute distances between two counts of k-mers")
            .defaultsTo(DistanceMeasure.MAHALANOBIS)
            .optional().done();

    /**
     * Java runs field initializers in the order they are written, so this container must stay
     * below the keys it groups or it would receive nulls.
     */
    private final KeyContainer keys = new KeyContainer(kmerLength, treeAlgo, distMeasure);

    public KMerParameters(AlgoParameters algoParameters) {
        super(algoParameters);
    }

    @Override
    public void setToDefault() {
        keys.setToDefault();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    public Set<String> getKeys() {
        return keys.getKeySet();
    }

    /**
     * A fixed string that names this parameter group, separate from the Java class name.
     */
    public String getClassKey() {
        return "KMerParameters";
    }
}
