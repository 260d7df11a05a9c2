/*
 * Drops variants whose frequency, average quality or forward/reverse balance falls below user
 * thresholds, and keeps all others. processVariant builds the output variant with createObject and
 * asks passesThresholds whether to keep it. passesThresholds reads the three enable flags and
 * threshold values from the parameters on every call and applies each enabled check in turn. Only
 * MappingVariant instances are tested; any other variant type is kept.
 */
package com.zalvevio.genomics.base.gis.refine.impl;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.bioinformatics.variant.VariantTools;
import com.zalvevio.api.clc.localization.ClcLocalizable;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.genomics.base.gis.algo.AbstractVariantOverlapAlgo;
import com.zalvevio.api.genomics.base.gis.parameter.MarginalCallsFilterParameters;

import java.util.Iterator;
import java.util.List;

@Streaming
@NonExclusive(minThreads = 1, maxThreads = 8)
public class MarginalCallsFilter extends AbstractVariantOverlapAlgo {

    public static final String NAME = "Remove Marginal Variants";
    public static final String NAME_KEY = "marginal_calls_filter_name";
    public static long serialId = 3846306797884571644L;

    public static final ChannelDescription<VariantTrack> INPUT_CHANNEL = new ChannelDescription( "Variant Track", "Variant Track", VariantTrack.class, "input-track-variationlowquality-filter" );
    public static final ChannelDescription<VariantTrack> OUTPUT_CHANNEL = new ChannelDescription( "Filtered Variant Track", "Filtered Variant Track", VariantTrack.class, "refined-track-variationlowquality-filter" );

    /**
     * Create a new instance.
     * 
     * @param context
     *            the application context applying to this algorithm
     * @param localizable
     *            the localizable passed on to the algorithm
     */
    public MarginalCallsFilter( ApplicationContext context, ClcLocalizable localizable )
    {
        super( context, localizable );
        addInputChannel( INPUT_CHANNEL.createDefaultInputChannel() );
        addOutputChannel( OUTPUT_CHANNEL.createDefaultOutputChannel() );
    }

    /**
     * Create a new instance.
     * 
     * @param context
     *            the application context applying to this algorithm
     */
    public MarginalCallsFilter( ApplicationContext context )
    {
        this( context, null );
    }

    public Variant processVariant( TrackItem<Variant> variantTrackItem, List<Iterator<TrackItem<?>>> referenceGisObjectsList )
    {
        Variant variant = variantTrackItem.get().createObject();
        // A rejected variant yields null instead of the output variant; an accepted one is
        // returned with no annotation added.
        if( !passesThresholds( variant ) ) {
            return null;
        }
        return variant;
    }

    /**
     * A check that is switched off is never consulted, so with all three flags off every variant
     * passes. Checks run in the order frequency, quality, balance, and the first failure returns
     * at once.
     */
    boolean passesThresholds( Variant v )
    {
        // A new parameter view is created for each variant tested.
        MarginalCallsFilterParameters parameters = createParameters( getParameters() );

        boolean isAvgQual = (Boolean)parameters.isAvgQualityThreshold.get();
        boolean isFR = (Boolean)parameters.isForwardReverseBalanceThreshold.get();

        boolean isFreq = (Boolean)parameters.isFrequencyThreshold.get();

        // accept non-mapping variants
        if( !(v instanceof MappingVariant) ) {
            return true;
        }
        MappingVariant mv = (MappingVariant)v;

        // A missing frequency counts as a failure, not a pass; the quality and balance checks
        // below treat a null value the same way.
        if( isFreq ) {
            Double freq = mv.getFrequency();
            if( (freq == null) || (isBelowThreshold( (Double)parameters.frequencyThreshold.get(), freq ))
                )
                return false;
        }

        if( isAvgQual ) {
            Double avgQ = mv.getAverageQuality();
            if( (avgQ == null) || (isBelowThreshold( (Double)parameters.avgQualityThreshold.get(), avgQ ))
                )
                return false;
        }

        if( isFR ) {
            // The balance comes from VariantTools rather than from a getter on the variant, and a
            // null result rejects the variant just like a missing value above.
            Double fw = VariantTools.getForwardReverseBalance( mv );
            if( (fw == null) || (isBelowThreshold( (Double)parameters.forwardReverseBalanceThreshold.get(), fw )) )
                return false;
        }

        // return true unless some parameter says it should be false
        return true;
    }

    /**
     * Strict comparison, so a value equal to the threshold passes: threshold 35.0 keeps 35.0 and
     * rejects 34.9. The threshold is unboxed here, so it must be non-null.
     */
    private static boolean isBelowThreshold( Double threshold, double value )
    {
        if( value < (double)threshold ) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    protected String getOutputTag()
    {
        return "MVF";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return getString( NAME_KEY, NAME );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getClassKey()
    {
        return "filter_marginal_variants";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getVersion()
    {
        return 1.3;
    }

    /**
     * @return the channel description of the output channel of this
     *         algorithm, intended for a filtered track object
     */
    protected ChannelDescription<VariantTrack> getTrackOutputChannel()
    {
        return OUTPUT_CHANNEL;
    }

    protected MarginalCallsFilterParameters createParameters( AlgoParameters parameters )
    {
        return new MarginalCallsFilterParameters( parameters );
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter( AlgoParameters parameters )
    {
        return createParameters( parameters );
    }
}
