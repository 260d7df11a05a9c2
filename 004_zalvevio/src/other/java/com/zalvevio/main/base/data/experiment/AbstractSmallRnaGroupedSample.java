/*
 * Fills in a grouped small RNA sample on top of the cluster sample. It fixes two sample flags and
 * builds one column promotion per grouped small RNA column under the analysis key of the sample's
 * experiment. It also turns the sample columns into expression tags. Subclasses choose, through
 * sampleColumnContainingExpressionValue, which integer column supplies the expression values, and
 * the tag iterator pairs that column with the name and identifier columns by position.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionDataTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.GeneOntologyIdentifierTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.Tag;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProviderObject;
import com.zalvevio.api.main.base.data.experiment.AnalysisKey;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;
import com.zalvevio.api.main.base.data.experiment.SetupExperimentColumnPromotion;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaExperimentAnalysisEnum;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaExperimentColumnEnum;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaGroupedSample;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Provides functionality for SmallRnaGroupedSamples
 */
abstract class AbstractSmallRnaGroupedSample extends AbstractClusterExperimentalSample implements SmallRnaGroupedSample {

    private static final long serialVersionUID = 1L;

    /* implements ExperimentalSample */
    @Override
    public final boolean isDeNovoResult() {
        return false;
    }

    /* implements ExperimentalSample */
    @Override
    public final boolean missingFeatureMeansNotExpressed() {
        // Reports that a feature absent from this sample counts as not expressed rather than
        // unknown.
        return true;
    }

    /* implements ExperimentalSample */
    @Override
    public final List<SetupExperimentColumnPromotion> getColumnPromotions() {
        List<SetupExperimentColumnPromotion> promotions = new ArrayList<SetupExperimentColumnPromotion>();
        // All promotions share one key derived from the sample's experiment, and each grouped
        // column contributes one promoter.
        final AnalysisKey key = SmallRnaExperimentAnalysisEnum.createKey(getExperiment());
        for(SmallRnaExperimentColumnEnum column : SmallRnaExperimentColumnEnum.GROUPED_VALUES) {
            promotions.add(createPromotion(key, column));
        }
        return promotions;
    }

    /**
     * The generic helper ties the column's sample enum and the column to the same value type T.
     */
    private <T> SampleColumnPromoter<T> createPromotion(final AnalysisKey key, final SmallRnaExperimentColumnEnum<T> column) {
        return new SampleColumnPromoter<T>(
                column.sampleEnum,
                key,
                column
        );
    }

    /**
     * The Integer values of this column become the doubles carried by every tag.
     */
    protected abstract SampleColumnEnum<Integer> sampleColumnContainingExpressionValue();

    AbstractSmallRnaGroupedSample() {}
    AbstractSmallRnaGroupedSample(final int instanceId) {
        super(instanceId);
    }

    /* implements ExperimentTagSource */
    @Override
    public TagProvider asTagProvider() {
        return new TagProvider() {
            @Override
            public Iterator<Tag> getTagIterator() {
                return new Iterator<Tag>() {

                    // All three columns are loaded when an iterator is created, so each call to
                    // getTagIterator reads them again.
                    final double[] expressionValues = loadExpressionValues();
                    final List<String> names = loadNames();
                    final List<String> identifiers = loadIdentifiers();
                    int position = 0;

                    private double[] loadExpressionValues() {
                        final Integer[] sample = getSampleColumn(
                                sampleColumnContainingExpressionValue()
                        ).toArray(new Integer[0]);
                        double[] expressionValues = new double[sample.length];
                        for(int i = 0; i < sample.length; ++i) {
                            // Each Integer is unboxed and widened, e.g. counts 5 and 12 become 5.0
                            // and 12.0.
                            expressionValues[i] = sample[i];
                        }
                        return expressionValues;
                    }

                    private List<String> loadNames() {
                        return Arrays.asList(getSampleColumn(SampleColumnEnum.SMALL_RNA_NAME).toArray(new String[0]));
                    }

                    private List<String> loadIdentifiers() {
                        // When the sample has no IDENTIFIER column the list stays null, and every
                        // tag then gets a null gene ontology identifier.
                        return null == getSampleColumn(SampleColumnEnum.IDENTIFIER) ? null : Arrays.asList(getSampleColumn(SampleColumnEnum.IDENTIFIER).toArray(new String[0]));
                    }

                    /* Override Iterator */
                    @Override
                    public boolean hasNext() {
                        // The expression column sets the number of tags. Names and identifiers are
                        // read at the same position, so those columns must have at least as many
                        // entries.
                        return position < expressionValues.length;
                    }

                    /* Override Iterator */
                    @Override
                    public Tag next() {
                        if(position >= expressionValues.length) {
                            throw new NoSuchElementException();
                        }
                        final String identifier = identifiers == null ? null : identifiers.get(position);

                        // The same count is stored as both the expression value and the total
                        // counts of the tag.
                        final Tag tag = Tag.create(
                                names.get(position)
                        ).withValue(
                                ExpressionDataTagPropertyEnum.EXPRESSION_VALUE,
                                expressionValues[position]
                        ).withValue(
                                ExpressionDataTagPropertyEnum.TOTAL_COUNTS,
                                expressionValues[position]
                        ).withValue(
                                GeneOntologyIdentifierTagPropertyEnum.GENE_ONTOLOGY_IDENTIFIER,
                                identifier
                        ).done();

                        // The position advances only after the tag is built, so a failure while
                        // building leaves it on the same row.
                        ++position;

                        return tag;
                    }
                };
            }

            @Override
            public TagProviderObject getObject() {
                return AbstractSmallRnaGroupedSample.this;
            }
        };
    }
}
