/*
 * Defines the algorithm's parameters: a distance measure and a linkage criterion grouped under a
 * clustering step, and a set of filter parameters under a separate filtering step. All their keys
 * go into one KeyContainer, which backs setToDefault, getKeys and getKeyObjects, and
 * createKeyChecker combines the filter parameters' own checker with the inherited one.
 */
package com.zalvevio.plugins.rnaseq.algo;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.math.basicstats.Distance;
import com.zalvevio.api.genomics.base.rnaseq.heatmap.HeatMapParameterConstants;
import com.zalvevio.api.main.base.data.experiment.clustering.Linkage;

import java.util.Collection;
import java.util.Set;

public class CreateHeatMapForRnaSeqParameters extends AlgoParametersInterpreter {

    /**
     * Built in the constructor, after the field initializers have created distance, linkage and
     * filterParameters.
     */
    private final KeyContainer keys;

    /**
     * Top-level clustering step; distanceGroup and clustersGroup are its children.
     */
    public final ParameterGroup step = ParameterGroup.topLevel("distance", "Set clustering");
    public final ParameterGroup distanceGroup = ParameterGroup.childOf(step, "Distance");
    public final ParameterGroup clustersGroup = ParameterGroup.childOf(step, "Clusters");

    public final ParameterGroup filterStep = ParameterGroup.topLevel("filtering", "Set filtering");

    /**
     * Chosen distance measure; the algorithm uses it both to judge invalid z-scores during
     * filtering and for clustering.
     */
    public final EnumKey<Distance> distance = Keys.newEnumKey(this, "distance", Distance.class)
            .inGroup(distanceGroup)
            .labelled("Distance measure")
            .defaultsTo(HeatMapParameterConstants.DISTANCE_DEFAULT)
            .describedAs("<b>Euclidean distance</b>, \"ordinary\" straight line distance. The distance of (3,4) from the origin (0,0)  is 5.<br>" +
                    "<b>Manhattan distance</b>, also known as city-block distance. The distance of (3,4) from the origin (0,0) is 3+4=7.<br>" +
                    "<b>1 \u2013 Pearson correlation distance</b>, distances are shortest between sets of values that are highly correlated or highly anti-correlated. ")
            .done();
    /**
     * Chosen linkage criterion, used for clustering and recorded in the heat map's clustering
     * description.
     */
    public final EnumKey<Linkage> linkage = Keys.newEnumKey(this, "linkage", Linkage.class)
            .inGroup(clustersGroup)
            .labelled("Linkage criteria")
            .defaultsTo(HeatMapParameterConstants.LINKAGE_DEFAULT)
            .describedAs("Determines how distances are calculated between clusters. " +
                    "<b>Single</b>&nbsp;<b>linkage</b>, clusters are merged by the shortest distance between their members. " +
                    "This method can lead to 'chaining' where many clusters contain only a single value. <br>" +
                    "<b>Average linkage</b>, clusters are merged by the mean distance between their members. <br>" +
                    "<b>Complete linkage</b>, clusters are merged by the maximum distance between their members.")
            .done();

    /**
     * Filter settings bound to this interpreter and shown under filterStep; their keys are added
     * to the container in the constructor.
     */
    public final FilterParameters filterParameters = new FilterParameters(
            this,
            filterStep
    );

    /**
     * Java runs field initializers after super(parameters) returns and before this body, so the
     * key array below sees distance and linkage already created.
     */
    public CreateHeatMapForRnaSeqParameters(AlgoParameters parameters) {
        super(parameters);

        keys = new KeyContainer(new Key[]{
                distance,
                linkage
        });

        // Adding the filter keys here makes setToDefault and both key listings cover them as well.
        filterParameters.addTo(keys);
    }

    @Override
    public KeyChecker createKeyChecker(ApplicationContext applicationContext) {
        // Both inner checkers are created once, when this anonymous checker is built, and then
        // reused for every call.
        return new CachingKeyChecker(super.getAlgoParameters()) {

            private final KeyChecker superKeyChecker = CreateHeatMapForRnaSeqParameters.super.createKeyChecker(applicationContext);
            private final KeyChecker filteringKeyChecker = filterParameters.createKeyChecker(CreateHeatMapForRnaSeqParameters.this.getAlgoParameters(), applicationContext);

            @Override
            public boolean isEnabled(Key<?> key, AlgoInputSelection input, Activity activity) throws InterruptedException {
                // A key is enabled only if both checkers enable it; the filter checker is asked
                // first, and a false answer skips the inherited one.
                if (!filteringKeyChecker.isEnabled(key, input, activity)) {
                    return false;
                }

                return superKeyChecker.isEnabled(key, input, activity);
            }

            @Override
            public void validate(Collection<? extends Key<?>> keys, AlgoInputSelection input,
                                 ParameterValidationHandler handler, Activity activity) throws InterruptedException {
                // Both validators report to the same handler, filter checks first, and neither
                // stops the other from running.
                filteringKeyChecker.validate(keys, input, handler, activity);
                superKeyChecker.validate(keys, input, handler, activity);
            }

        };
    }

    @Override
    public void setToDefault() {
        // Resets only the keys gathered in the container, which include the filter keys.
        keys.setToDefault();
    }

    public Set<String> getKeys() {
        return keys.getKeySet();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    /**
     * A fixed identifier for this parameter set, distinct from the algorithm's CLASSKEY.
     */
    public String getClassKey() {
        return "CreateHeatMapForRnaSeqParameters";
    }


}
