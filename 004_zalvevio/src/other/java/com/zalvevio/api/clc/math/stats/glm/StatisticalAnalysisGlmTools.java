package com.zalvevio.api.clc.math.stats.glm;

import com.zalvevio.api.base.math.misc.Triple;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.FactorGroupStructure.Factor;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.FactorGroupStructure.Group;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionDataTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.Tag;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class StatisticalAnalysisGlmTools {

    /**
     * True when assertions are disabled for this class, so the group check in
     * getGlmCoefficientName only runs with assertions enabled.
     */
    private static final boolean assertionsOff = !StatisticalAnalysisGlmTools.class.desiredAssertionStatus();

    /**
     * Constructs a {@link DesignMatrix} from a list of {@link TagProvider}s, a
     * list of {@link Factor}s and a list of reference {@link Group}s. The tag
     * providers corresponds to the samples of the data, and the factors are
     * specified to build the design matrix. For each factor - except the given
     * reference group - an indicator variable is generated. A group that occurs
     * within a factor is considered a unique category, and for each such
     * category, an indicator variable is generated.
     *
     * @param tagProviders list of tag providers
     * @param factors list if factors
     * @param referenceGroups map from factors to the reference group in the
     *            respective factor
     * @return DesignMatrix for use in GLM solver
     */
    public static DesignMatrix createDesignMatrix(final List<TagProvider> tagProviders, final List<Factor> factors,
                    final Map<Factor, Group> referenceGroups) {
        final DesignMatrix.DesignMatrixBuilder dmxBuilder = DesignMatrix.build();

        for ( final Factor factor : factors ) {
            final List<Group> groups = factor.getGroups();
            // This moves the reference group to index 0 of the list returned by getGroups(), so
            // its name is first in coefNames. Every factor needs an entry in referenceGroups, or
            // null is inserted here.
            groups.remove( referenceGroups.get( factor ) );
            groups.add( 0, referenceGroups.get( factor ) );

            final List<String> coefNames = groups.stream()
                            .map( group -> getGlmCoefficientName( factor, group ) )
                            .collect( Collectors.toList() );

            final List<String> samples = new ArrayList<>();

            for ( final TagProvider tagProvider : tagProviders ) {
                // Each sample is labelled with the first group, in the reordered order, that
                // contains it. A sample in no group gets no label, so samples can be shorter than
                // tagProviders.
                for ( final Group group : factor.getGroups() ) {
                    try {
                        if ( group.getSamples().contains( tagProvider ) ) {
                            samples.add( getGlmCoefficientName( factor, group ) );
                            break;
                        }
                    } catch ( final IllegalStateException e ) {
                        throw passException( e );
                    }
                }
            }
            dmxBuilder.addCategoricalFactor( coefNames, samples );
        }
        // With no factors, every sample gets the single level "Null factor", which gives a
        // one-column design.
        if ( factors.isEmpty() ) {
            final String nullFactor = "Null factor";
            dmxBuilder.addCategoricalFactor( CreateList.of( nullFactor ), Collections.nCopies( tagProviders.size(), nullFactor ) );
        }

        return dmxBuilder.done();
    }

    static String getGlmCoefficientName(final Factor factor, final Group group) {
        try {
            if ( !assertionsOff && !factor.getGroups().contains( group ) ) {
                throw new AssertionError();
            }
        } catch ( final IllegalStateException e ) {
            throw passException( e );
        }
        // The name is plain concatenation, for example factor "Type" and group "A" give "TypeA".
        return factor.getName() + group.getName();
    }

    /**
     * Find a named reference factor from the list of factors in the experiment.
     *
     * @param referenceFactorName the name of the reference factor
     * @param factors the list of candidate factors
     * @return the candidate factor with the supplied name.
     * @throws IllegalStateException if no such factor exists.
     */
    public static Factor findReferenceFactor(final String referenceFactorName, final List<Factor> factors) {

        Factor referenceFactor = null;

        for ( final Factor factor : factors ) {
            // The first factor with an equal name wins. A null referenceFactorName throws
            // NullPointerException.
            if ( referenceFactorName.equals( factor.getName() ) ) {
                referenceFactor = factor;
                break;
            }
        }
        try {
            if ( referenceFactor == null ) {
                throw new IllegalStateException( "The chosen factor could not be found." );
            }
        } catch ( final IllegalStateException e ) {
            throw passException( e );
        }
        return referenceFactor;
    }

    public static List<TagSpecificInfoContainer> createGeneResults(final List<TagProvider> tagProviders) {

        final List<TagSpecificInfoContainer> results = new ArrayList<>();

        final List<Iterator<Tag>> tagIterators = new ArrayList<>();

        for ( final TagProvider tagProvider : tagProviders ) {
            tagIterators.add( tagProvider.getTagIterator() );
        }

        // Stops as soon as any iterator runs out, so providers of unequal length are cut to the
        // shortest.
        while ( hasNextIterationCollection( tagIterators ) ) {
            final Triple<Tag, double[], double[]> tagCollection = nextIterationCollection( tagIterators );
            final Tag tag = tagCollection.left();
            final Responses responses = new Responses( tag.getName(), tagCollection.middle() );
            final Responses rpkm = new Responses( tag.getName(), tagCollection.right() );
            results.add( new TagSpecificInfoContainer( tag, responses, rpkm ) );
        }

        return results;
    }

    private static Triple<Tag, double[], double[]> nextIterationCollection(final List<Iterator<Tag>> tagIterators) {
        final double[] readCounts = new double[ tagIterators.size() ];
        final double[] rpkm = new double[ tagIterators.size() ];

        int index = 0;
        Tag tag = null;

        for ( final Iterator<Tag> tagIterator : tagIterators ) {
            // All iterators advance together, so entry i of every provider forms one row of
            // responses.
            final Tag nextEntry = tagIterator.next();
            try {
                // TOTAL_COUNTS takes precedence over EXPRESSION_VALUE. If neither is present, the
                // count stays 0.
                if ( nextEntry.hasValueFor( ExpressionDataTagPropertyEnum.TOTAL_COUNTS ) ) {
                    readCounts[ index ] = ( Double ) nextEntry.getValue( ExpressionDataTagPropertyEnum.TOTAL_COUNTS );
                } else if ( nextEntry.hasValueFor( ExpressionDataTagPropertyEnum.EXPRESSION_VALUE ) ) {
                    readCounts[ index ] = ( Double ) nextEntry.getValue( ExpressionDataTagPropertyEnum.EXPRESSION_VALUE );
                }
            } catch ( final IllegalStateException e ) {
                throw passException( e );
            }

            rpkm[ index ] = ( Double ) nextEntry.getValue( ExpressionDataTagPropertyEnum.RPKM, readCounts[ index ] );

            // The tag, and hence the response name, comes from the first provider.
            if ( tag == null ) {
                tag = nextEntry;
            }

            index++;
        }

        return Triple.of( tag, readCounts, rpkm );
    }

    private static boolean hasNextIterationCollection(final List<Iterator<Tag>> tagIterators) {
        return tagIterators.stream().allMatch( Iterator::hasNext );
    }

    /**
     * Maps the groups in a factor to the sample indices
     *
     * @param factor the factor
     * @param tagProviders the list of sample
     * @return a map mapping each group in the factor to the sample indices
     */
    public static Map<Group, List<Integer>> getGroupsOfFactorBySample(final Factor factor,
                    final List<TagProvider> tagProviders) {
        final MapOfLists<Group, Integer> map = MapOfLists.createEmpty();
        for ( final Group group : factor.getGroups() ) {
            for ( final TagProvider sample : group.getSamples() ) {
                // indexOf gives -1 for a sample not in tagProviders, and gives the first index for
                // duplicates.
                map.add( group, tagProviders.indexOf( sample ) );
            }
        }
        // A read-only view, so callers cannot change the mapping.
        return Collections.unmodifiableMap( map.asMap() );
    }

    /**
     * Returns the same exception so callers rethrow it unchanged.
     */
    private static IllegalStateException passException(final IllegalStateException e) {
        return e;
    }

}
