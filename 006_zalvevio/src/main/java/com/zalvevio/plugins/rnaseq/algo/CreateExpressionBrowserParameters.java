/*
 * Interprets the algorithm parameters for the expression browser. There are two optional object
 * keys, one for statistical comparisons and one for an annotation table, both in an "Additional
 * data (optional)" group under a top-level step. The constructor collects both keys in a container
 * that handles defaults, key names and key objects. While comparisons are being selected, a nested
 * constraint decides whether a candidate fits the chosen inputs. It checks track versus non-track
 * first, then view, then genome.
 */
package com.zalvevio.plugins.rnaseq.algo;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.StatisticalComparison;
import com.zalvevio.api.free.datatypes.bioinformatics.expressiondata.ExpressionData;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.main.base.data.experiment.AnnotationArray;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public final class CreateExpressionBrowserParameters extends AlgoParametersInterpreter {


    /**
     * Built in the constructor. The field initializers for both keys have already run by the time
     * super returns, so neither key is null when the container is made.
     */
    private final KeyContainer keys;

    /**
     * Top-level step; its child group holds both keys.
     */
    private final ParameterGroup step = ParameterGroup.topLevel("statisticalComparisonAndAnnotationStep", "Select additional data");

    /** Parameter group that holds optional parameters */
    private final ParameterGroup additionalDataGroup = ParameterGroup.childOf(step, "Additional data (optional)");

    /** The Task is looking for parameters under this key */
    public final ClcObjectKey statisticalComparisonsKey = ((ClcObjectKeyBuilder) Keys.newClcObjectKey(this, "statisticalComparisonObjects")
            .inGroup(additionalDataGroup))
            .allowedType(StatisticalComparison.class)
            .allowedTypesDescription("statistical comparisons")
            .labelled("Statistical comparisons")
            .withOptionKey("statistical-comparisons")
            .defaultsToNull()
            .withMultiplicity(0, Integer.MAX_VALUE)
            .describedAs("Statistical comparisons to compare with the input expression tracks.")
            .allowAddWhen(new StatisticalComparisonAddConstraint())
            .done();

    /**
     * Accepts at most one object of either allowed type, and holds no object by default.
     */
    public final ClcObjectKey annotationTableKey = ((ClcObjectKeyBuilder) Keys.newClcObjectKey(this, "geneAnnotationObject")
            .inGroup(additionalDataGroup))
            .allowedTypes(AnnotationArray.class, GeneralClcTabular.class)
            .allowedTypesDescription("annotation table")
            .labelled("Annotation resource")
            .withOptionKey("annotation-table")
            .defaultsToNull()
            .withMultiplicity(0, 1)
            .describedAs("An annotation table with which to annotate features.")
            .done();

    public CreateExpressionBrowserParameters(final AlgoParameters parameters) {
        super(parameters);
        this.keys = new KeyContainer(statisticalComparisonsKey, annotationTableKey);
    }

    public List<StatisticalComparison> getStatisticalComparisons(ApplicationContext context) {
        // Each selected object is cast to StatisticalComparison, which is the only type the key
        // allows.
        return statisticalComparisonsKey.getClcObjects(context)
                .stream()
                .map(o -> (StatisticalComparison)o)
                .collect(Collectors.toList());
    }

    @Override
    public void setToDefault() {
        // Resets both keys to their defaults through the container.
        this.keys.setToDefault();
    }

    public Set<String> getKeys() {
        return keys.getKeySet();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    public String getClassKey() {
        // Fixed string identifying this interpreter.
        return "CreateExpressionBrowserParameters";
    }

    /**
     * Runs for each candidate comparison. It writes at most one message, because each failed check
     * returns immediately.
     */
    private static final class StatisticalComparisonAddConstraint implements SelectionAddConstraint {

        @Override
        public void check(ClcObject[] inputObjects, ClcObject[] currentSelectedObjects, ClcObject candidateObject, Target<String> errorMessages) {
            // With no inputs chosen yet there is nothing to compare against, so any candidate
            // passes.
            if (inputObjects == null || inputObjects.length == 0) {
                return;
            }

            // The first input stands for all inputs, and it is cast to ExpressionData.
            ExpressionData anyInputObject = (ExpressionData)inputObjects[0];
            StatisticalComparison candidateStatisticalComparison = (StatisticalComparison)candidateObject;

            // If one is a track, both must be
            boolean inputeIsTrack = anyInputObject instanceof Track;
            boolean candidateIsTrack = candidateStatisticalComparison instanceof Track;
            // Example: a non-track input paired with a comparison track fails here, before views
            // are compared.
            if(inputeIsTrack != candidateIsTrack) {
                ExpressionTrackValidatorTools.assertDisallowMixTracksAndNonTracks();
                errorMessages.put("Either all or no expression data and statistical comparisons must be tracks");
                return;
            }

            // Do all inputs and statistical comparison have same view etc?
            String expressionDataView = anyInputObject.getView();
            String candidateView = candidateStatisticalComparison.getView();
            if (!expressionDataView.equals(candidateView)) {
                errorMessages.put("Expression tracks and statistical comparisons must all be on the same level (transcript, gene, unknown, ...)");
                return;
            }

            // If they are tracks, do they have same genome?
            if(inputeIsTrack) {
                // Reached only when both objects are tracks, because any mismatch already returned
                // above, so both casts hold.
                Genome inputGenome = ((Track)anyInputObject).getGenome();
                Genome statisticalComparisonGenome = ((Track)candidateStatisticalComparison).getGenome();
                // The genomes need only be compatible as judged by isCompatible, not identical.
                if(!inputGenome.isCompatible(statisticalComparisonGenome)) {
                    errorMessages.put("Expression and statistical comparison tracks must have compatible genomes.");
                    return;
                }
            }
        }
    }
}
