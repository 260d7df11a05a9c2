/*
 * Defines the parameters for k-mer based tree building on top of an AlgoParameters instance: the
 * k-mer length, the tree construction method and the distance measure. Each key is built with an
 * option key, label, description and default. The three keys are gathered in one KeyContainer,
 * which resets them to their defaults and lists them. The two nested enums supply the allowed
 * choices and show readable text through toString.
 */
package com.zalvevio.progene.base.algo.kmer;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;

import java.util.Collection;
import java.util.Set;

/**
 * Interpreter for kmer parameters
 */
public class KMerParameters extends AlgoParametersInterpreter
{
    //Labels
    private static final String LABEL_KMER_LENGTH   = "K-mer length (the value k)";
    /**
     * The labels and descriptions below are passed into the matching key builders and are not used
     * anywhere else.
     */
    private static final String LABEL_TREE_ALGORITHM = "Construction method";
    private static final String LABEL_DISTANCE_MEASURE = "Distance measure";
    
    //Descriptions
    private static final String DESC_KMER_LENGTH   = "The length of the k-mer's to consider (the value k)";
    private static final String DESC_TREE_ALGORITHM = "The distance-based tree construction algorithm to use";
    private static final String DESC_DISTANCE_MEASURE = "The distance measure used to compute distances between two counts of k-mers";
    
    //Keys
    /**
     * The length of a k-mer to search for, eg AAATAA has length 6
     */
    public final IntegerKey kmerLength = Keys.newIntegerKey(this,"kmerLength")
            .withOptionKey("kmer-length")
            .labelled(LABEL_KMER_LENGTH)
            .describedAs(DESC_KMER_LENGTH)
            .defaultsTo(15)
            .minMax(3, 50)
            .optional()
            .done();
    
    /**
     * The default is NEIGHBOR_JOINING. Being optional, the key may be left unset, in which case
     * its default applies.
     */
    public final EnumKey<TreeAlgoEnum> treeAlgo = Keys.newEnumKey(this,"treeAlgorithm", TreeAlgoEnum.class)
            .withOptionKey("tree-algorithm")
            .labelled(LABEL_TREE_ALGORITHM)
            .describedAs(DESC_TREE_ALGORITHM)
            .defaultsTo(TreeAlgoEnum.NEIGHBOR_JOINING)
            .optional()
            .done();
    
    /**
     * The default is MAHALANOBIS, and like the other keys it is optional.
     */
    public final EnumKey<DistanceMeasureEnum> distMeasure = Keys.newEnumKey(this,"distMeasure", DistanceMeasureEnum.class)
            .withOptionKey("distance-measure")
            .labelled(LABEL_DISTANCE_MEASURE)
            .describedAs(DESC_DISTANCE_MEASURE)
            .defaultsTo(DistanceMeasureEnum.MAHALANOBIS)
            .optional()
            .done();
    
    /**
     * Field initializers run in the order they are written, so this must stay below the three
     * keys; moving it above them would hand null keys to the container.
     */
    private final KeyContainer keys = new KeyContainer(kmerLength,treeAlgo,distMeasure);

    /**
     * These are the tree construction choices for treeAlgo.
     */
    public enum TreeAlgoEnum {
        NEIGHBOR_JOINING("Neighbor Joining"),
        UPGMA("UPGMA");

        public final String description;

        TreeAlgoEnum(String description) {
            this.description = description;
        }

        /**
         * Returns the readable description rather than the constant name, for example "Neighbor
         * Joining" for NEIGHBOR_JOINING.
         */
        @Override
        public String toString() {
            return description;
        }
    }
    
    /**
     * These are the distance measure choices for distMeasure; toString again gives the
     * description.
     */
    public enum DistanceMeasureEnum {
        EUCLIDIAN_SQUARED("Euclidian squared"),
        FRACTIONAL_COMMON("Fractional common k-mer count"),
        MAHALANOBIS("Mahalanobis");
        
        public final String description;
        
        DistanceMeasureEnum (String description) {
            this.description = description;
        }
        
        @Override
        public String toString() {
            return description;
        }
    }
    
    /**
     * Constructor to create an interpreter from an existing AlgoParameters instance.
     * 
     * @param algoParameters 
     */
    public KMerParameters(AlgoParameters algoParameters)
    {
        super(algoParameters);
    }

    @Override
    public void setToDefault()
    {
        // Resets all three keys through the container, to a length of 15, NEIGHBOR_JOINING and
        // MAHALANOBIS.
        keys.setToDefault();
    }

    @Override
    public Collection<Key<?>> getKeyObjects()
    {
        // Returns the same three keys the container was built with.
        return keys.getKeys();
    }

    public Set<String> getKeys()
    {
        // Returns the names of the container's keys as a set, unlike getKeyObjects, which returns
        // the key objects.
        return keys.getKeySet();
    }

    public String getClassKey()
    {
        return "KMerParameters";
    }
}
