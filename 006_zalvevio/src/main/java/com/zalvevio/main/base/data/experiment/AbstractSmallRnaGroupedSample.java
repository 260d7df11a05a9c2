/*
 * Supplies the shared behaviour of grouped small RNA samples: it answers false to isDeNovoResult
 * and true to missingFeatureMeansNotExpressed. It declares one promotion per grouped column enum,
 * mapping each sample column into the experiment's small RNA analysis. It also exposes its rows as
 * tags. The tag iterator reads the expression column chosen by the subclass, the name column and
 * the optional identifier and accession columns when it is created, then builds one Tag per row in
 * row order.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.clc.datatypes.bioinformatics.feature.DbQualifierKey;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.AnnotationTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionDataTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.GeneOntologyIdentifierTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.Tag;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProviderObject;
import com.zalvevio.api.main.base.data.experiment.AnalysisKey;
import com.zalvevio.api.main.base.data.experiment.Column;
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

abstract class AbstractSmallRnaGroupedSample 
        extends AbstractClusterExperimentalSample implements SmallRnaGroupedSample
{
    //Fields
    //------------------------------------------------------------------------------------------------------------------
    private static final long serialVersionUID = 1L;
    
    
    
    //Constructor
    //------------------------------------------------------------------------------------------------------------------
    AbstractSmallRnaGroupedSample(int rowCount) {
        super(rowCount);
    }
    
    
    
    //Overridden
    //------------------------------------------------------------------------------------------------------------------
    @Override
    public final boolean isDeNovoResult() {
        return false;
    }
    
    
    @Override
    public final boolean missingFeatureMeansNotExpressed() {
        return true;
    }

    
    @Override
    public final List<SetupExperimentColumnPromotion> getColumnPromotions() 
    {
        List<SetupExperimentColumnPromotion> result = new ArrayList<>();
        // One analysis key for the whole experiment is shared by every promotion in the list.
        AnalysisKey analysisKey = SmallRnaExperimentAnalysisEnum.createKey(getExperiment());
        for (SmallRnaExperimentColumnEnum<?> e : 
                                                SmallRnaExperimentColumnEnum.GROUPED_VALUES) 
        {
            result.add(createPromotion(analysisKey, e));
        }
        return result;
    }


    /**
     * Generic helper that binds T, so the sample column of e and e itself are typed alike for the
     * promotion.
     */
    private <T> SampleToAnalysisColumnPromotion<T> createPromotion(AnalysisKey key, 
            SmallRnaExperimentColumnEnum<T> e) {
        return new SampleToAnalysisColumnPromotion<T>(e.sampleEnum, key, e);
    }
    
    
    
    //Replaceable
    //------------------------------------------------------------------------------------------------------------------
    AbstractSmallRnaGroupedSample() {}




    
    
    @Override
    public TagProvider asTagProvider()
    {
        return new TagProvider() {
            
            @Override
            public Iterator<Tag> getTagIterator()
            {
                // Each call to getTagIterator builds a fresh iterator that reads the columns at
                // that moment, so the tags reflect the sample as it is then.
                return new Iterator<Tag>() {
                    // Field initializers run in declaration order when the iterator is created, so
                    // data, ids, identifiers and mirBaseIdentifiers are all read up front.
                    final double[] data = getData();
                    
                    private double[] getData()
                    {
                        Integer[] array = getSampleColumn(
                                sampleColumnContainingExpressionValue()).toArray(new Integer[0]);
                        double[] result = new double[array.length];
                        // Each Integer cell is unboxed into a double, so every cell of the
                        // expression column must be non-null.
                        for (int i = 0; i < array.length; i++) {
                            result[i] = array[i];
                        }
                        return result;
                    }
                    
                    
                    final List<String> ids = getFeatureIds();
                    
                    private List<String> getFeatureIds() {
                        // Feature ids come from the small RNA name column and must have at least
                        // as many entries as data, since next indexes both by i.
                        return Arrays.asList(getSampleColumn(
                                SampleColumnEnum.SMALL_RNA_NAME).toArray(new String[0]));
                    }
                    
                    final List<String> identifiers = getIdentifiers();
                    
                    
                    
                    
                    private List<String> getIdentifiers()
                    {
                        // A missing identifier column yields null, and next then passes a null
                        // gene ontology identifier for every tag.
                        if (getSampleColumn(SampleColumnEnum.IDENTIFIER)==null) {
                            return null;
                        }
                        return Arrays.asList(getSampleColumn(
                                SampleColumnEnum.IDENTIFIER).toArray(new String[0]));
                    }
                    
                    
                    final List<String> mirBaseIdentifiers = getmirBaseIdentifiers();
                    
                    
                    private List<String> getmirBaseIdentifiers()
                    {
                        // Null when the sample has no accession column; next then adds no
                        // annotation.
                        if (getSampleColumn(SampleColumnEnum.SMALL_RNA_ACCESSION)==null) {
                            return null;
                        }
                        return Arrays.asList(getSampleColumn(
                                SampleColumnEnum.SMALL_RNA_ACCESSION).toArray(new String[0]));
                    }
                    
                    
                    
                    int i = 0;
                    
                    @Override
                    public boolean hasNext()
                    {
                        // The iteration length is set by the expression column alone.
                        return i < data.length;
                    }
                    
                    

                    @Override
                    public Tag next()
                    {
                        if (i >= data.length) {
                            // Calling next past the last row throws NoSuchElementException, as the
                            // Iterator contract requires.
                            throw new NoSuchElementException();
                        }
                        String identifier = identifiers != null ? identifiers.get(i) : null;
                        // The same count is stored as both the expression value and the total
                        // counts; for example, a row with 42 reads gives 42.0 for both.
                        Tag.Builder tagBuilder = Tag.create(ids.get(i))
                                .withValue(ExpressionDataTagPropertyEnum.EXPRESSION_VALUE, data[i])
                                .withValue(ExpressionDataTagPropertyEnum.TOTAL_COUNTS, data[i])
                                .withValue(GeneOntologyIdentifierTagPropertyEnum.GENE_ONTOLOGY_IDENTIFIER, identifier);
                        
                        if (mirBaseIdentifiers != null) {
                            // The accession is attached as a single key-value annotation under
                            // DbQualifierKey.MIRBASE_ANNOTATION_KEY.
                            tagBuilder.withValue(AnnotationTagPropertyEnum.ANNOTATIONS, 
                                    List.of(new ClcKeyValue(DbQualifierKey.MIRBASE_ANNOTATION_KEY.getStringKey(),
                                    mirBaseIdentifiers.get(i))));
                        }
                                

                        i++;
                        return tagBuilder.done();
                    }

                
                };
            }

            @Override
            public TagProviderObject getObject()
            {
                // Tags are attributed to this sample itself.
                return AbstractSmallRnaGroupedSample.this;
            }
            
        };
    }
    
    
    /**
     * Subclasses choose which integer column supplies the expression counts used for the tags.
     */
    protected abstract SampleColumnEnum<Integer> sampleColumnContainingExpressionValue();
    
}
