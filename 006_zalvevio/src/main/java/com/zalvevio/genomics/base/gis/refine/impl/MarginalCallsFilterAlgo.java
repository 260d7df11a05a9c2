/*
 * Filters a variant track by dropping variants that fail any enabled threshold on frequency,
 * average quality or forward/reverse balance. processVariant builds a variant object from each
 * main item and returns it if keepVariant accepts it, or null if it does not. keepVariant reads
 * the switches and thresholds from a fresh MarginalCallsFilterParameters on each call. It tests in
 * the order frequency, quality, balance and stops at the first failure. Only MappingVariant
 * instances are tested, and an enabled check whose value is missing rejects the variant.
 */
package com.zalvevio.genomics.base.gis.refine.impl;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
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

/**
 * Removes variants whose frequency, average quality or forward/reverse balance is below the configured thresholds.
 */
@Streaming
@NonExclusive(minThreads = 1, maxThreads = 8)
public class MarginalCallsFilterAlgo extends AbstractVariantOverlapAlgo
{
	public static final String NAME = "Remove Marginal Variants";
	public static final String NAME_KEY = "marginal_calls_filter_name";
	private static final String ID = "filter_marginal_variants";
	private static final double VERSION = 1.3;
	
	public static long algoVersionUID = 3846306797884571644L;
	
	/**
	 * Input and output are both variant tracks; the channels are registered in the constructor.
	 */
	public static final ChannelDescription<VariantTrack> INPUT_TRACK =
			new ChannelDescription<>("Variant Track", 
											"Variant Track", 
											VariantTrack.class, 
											"input-track-variationlowquality-filter" );
	
	public static final ChannelDescription<VariantTrack> OUTPUT_TRACK =
			new ChannelDescription<>("Filtered Variant Track", 
											"Filtered Variant Track", 
											VariantTrack.class, 
											"refined-track-variationlowquality-filter" );
	
	public MarginalCallsFilterAlgo( final ApplicationContext applicationContext, final ClcLocalizable localizable )
	{
		super( applicationContext, localizable );
		
		addInputChannel( INPUT_TRACK.createDefaultInputChannel() );
		addOutputChannel( OUTPUT_TRACK.createDefaultOutputChannel() );
	}

	public MarginalCallsFilterAlgo( final ApplicationContext applicationContext )
	{
		// Delegates with a null localizable.
		this( applicationContext, null );
	}
	
	public Variant processVariant( TrackItem<Variant> mainItem,
            List<Iterator<TrackItem<?>>> overlapping ) {
		// The overlapping iterators are ignored; the decision depends only on the variant itself.
		Variant variant = mainItem.get().createObject();
		return keepVariant(variant) ? variant : null;
	}
	
    /**
     * The variant is checked against the thresholds defined in the parameters, if any,
     * to determine whether it should be kept
     * @param t Variant to test
     * @return True if the variant should be kept
     */
    boolean keepVariant(Variant t)
    {
        boolean result = true;
        // A new parameters interpreter is built for every variant tested.
        MarginalCallsFilterParameters refineParameters = getInterpreter(getParameters());

        boolean isAvgQual = refineParameters.isAvgQualityThreshold.get();
        boolean isForwardReverseBalance = refineParameters.isForwardReverseBalanceThreshold.get();
        boolean isFrequencyThreshold = refineParameters.isFrequencyThreshold.get();
        // Variants that are not MappingVariant skip every check and are kept.
        if (t instanceof MappingVariant) {
            MappingVariant mapVar = (MappingVariant)t;
            if (isFrequencyThreshold) {
                Double frequency = mapVar.getFrequency();
                // A missing frequency while the frequency check is on rejects the variant instead
                // of letting it pass.
                if (frequency == null) {
                    return false;
                }
                // Example: with threshold 35.0, frequency 20.0 is below it and the variant is
                // dropped; a frequency of exactly 35.0 is kept.
                if (isBelowThreshold(refineParameters.frequencyThreshold.get(), frequency)) {
                	result = false;
                	return result;
                }
            }
            if (isAvgQual) {
                Double averageQuality = mapVar.getAverageQuality();
                if (averageQuality == null) {
                    return false;
                }
                if (isBelowThreshold(refineParameters.avgQualityThreshold.get(), averageQuality)) {
                	result = false;
                	return result;
                }
            }
            if (isForwardReverseBalance) {
                // Balance is computed by VariantTools from the mapping variant; a null result
                // rejects it below.
                Double avgForwardReverseBalance = VariantTools.getForwardReverseBalance(mapVar);
                if (avgForwardReverseBalance == null) {
                    return false;
                }
                if (isBelowThreshold(refineParameters.forwardReverseBalanceThreshold.get(), avgForwardReverseBalance)) {
                	result = false;
                	return result;
                }
            }
        }

        return result;
    }

    /**
     * Returns whether an annotation is below a threshold value
     * @param threshold Threshold
     * @param annotation Annotation
     * @return Whether the annotation is below the threshold
     */
    private static boolean isBelowThreshold(Double threshold, double annotation)
    {
        boolean result = false;
        // Strict comparison: threshold 20 and annotation 20 give false, so values equal to the
        // threshold pass.
        if (annotation < threshold) {
            return true;
        }
        return result;
    }
	
	/**
	 * <p>Get the output tag</p>
	 * @return the output tag
	 */
	protected String getOutputTag() 
	{
		return "MVF";
	}

	@Override
	public String getName()
	{
		return getString( NAME_KEY, NAME );
	}
	
	@Override
	public String getClassKey()
	{
	    return ID;
	}
	
	@Override
	public double getVersion()
	{
	    return VERSION;
	}

	@Override
	protected ChannelDescription<VariantTrack> getTrackOutputChannel()
	{
		// Used by the base class as the output channel for filtered variants.
		return OUTPUT_TRACK;
	}
	
	@Override
	protected MarginalCallsFilterParameters getInterpreter(AlgoParameters parameters)
	{
		return new MarginalCallsFilterParameters( parameters );
	}

}
