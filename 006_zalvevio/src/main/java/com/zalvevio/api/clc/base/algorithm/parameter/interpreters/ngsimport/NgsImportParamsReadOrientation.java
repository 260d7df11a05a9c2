/*
 * Abstract layer that adds minimum distance, maximum distance and read orientation keys to
 * pairedReadGroup. It makes all three depend on the paired-reads key, so they are enabled only
 * while pairedEndReads is itself enabled and set to true.
 */
package com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;

/**
 * Parameter interpreter for the paired read information.
 */
public abstract class NgsImportParamsReadOrientation extends NgsImportParamsPaired
{
    
    // The parameters for paired data
    public IntegerKey minDistance = Keys.newIntegerKey( this, "minDistance" )
    		.withOptionKey( "min-distance" )
    		.describedAs( "Minimum distance" )
    		.labelled( "Minimum distance" )
    		.defaultsTo(1)
    		.minMax( 0, null )
    		.inGroup( pairedReadGroup )
    		.done();
    
    /**
     * Both distance keys take 0 as the lower bound and null as the upper bound. Their defaults are
     * 1 and 1000.
     */
    public IntegerKey maxDistance = Keys.newIntegerKey( this, "maxDistance" )
            .withOptionKey( "max-distance" )
            .describedAs( "Maximum distance" )
            .labelled( "Maximum distance" )
            .defaultsTo(1000)
            .inGroup( pairedReadGroup )
    		.minMax( 0, null )
            .done();
    
    public EnumKey<PairedSequenceListTools.ReadOrientation> readOrientation = Keys.newEnumKey( this, "readOrientation", PairedSequenceListTools.ReadOrientation.class )
    		.withOptionKey( "read-orientation" )
    		.describedAs( "Read orientation" )
    		.labelled( "Read orientation" )
    		.defaultsTo(PairedSequenceListTools.ReadOrientation.FORWARD_REVERSE)
    		.inGroup( pairedReadGroup )
    		.done();
    
	public NgsImportParamsReadOrientation(AlgoParameters algoParameters)
	{
		this(algoParameters, null);
	}

	public NgsImportParamsReadOrientation(AlgoParameters algoParameters, ClcFileFilter clcFileFilter)
	{
		super( algoParameters, clcFileFilter);
		// These keys are initialized only after the superclass constructor returns, so they are
		// registered here and not in a parent class.
		keys.addKeys(readOrientation, minDistance, maxDistance);
	}

	@Override
	protected boolean isEnabled(Key<?> key)
	{
		// Keys are matched with equals against the three paired-only keys. Any other key falls
		// through to the superclass rule.
		if(minDistance.equals(key) || maxDistance.equals(key) || readOrientation.equals(key))
		{
			// Checks pairedEndReads's own enabled state first, so a subclass that disables it also
			// disables these keys. For example, pairedEndReads enabled with value false gives
			// minDistance disabled, and value true gives it enabled.
			return isEnabled( pairedEndReads ) && pairedEndReads.get();
		}
		return super.isEnabled( key );
	}

}
