/*
 * Defines the Ion Torrent import parameters by taking the shared import keys from
 * NgsImportParamsInterpreter and adding one boolean key under its own child group of topGroup.
 * That key is added to the shared key container in the constructor, after the superclass
 * constructor has set up the general keys.
 */
package com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.io.ClcFileFilter;

/**
 * Make the parameters readable and writable
 */
public class IonTorrentNgsImportParams extends NgsImportParamsInterpreter
{

	public static final String CLASS_KEY = "IonTorrentNgsImportParams";

	protected final ParameterGroup ionTorrentGroup = ParameterGroup.childOf(topGroup, "Ion Torrent options");
			
	public final BooleanKey useClippingInformation = Keys.newBooleanKey( this, "useClippingInformation" ).withOptionKey( "use-clipping-information" )
			.inGroup( ionTorrentGroup )
			.labelled( "Use clipping information" )
			.describedAs( "Use clipping information" )
			.defaultsTo( true )
			.done();

	
	public IonTorrentNgsImportParams( AlgoParameters algoParameters )
	{
		// The combined "Ion Torrent" filter joins the SAM/BAM, SFF and Ion Torrent filters from
		// FileFilters. It becomes the filter on the mandatory input file key.
		super( algoParameters, ClcFileFilter.combine("Ion Torrent",FileFilters.createSamBamFileFilter(),FileFilters.createIonTorrentSffFilter(),FileFilters.createIonTorrentFileFilter()) );
		keys.addKeys( useClippingInformation );
	}

	@Override
	public String getClassKey()
	{
		return CLASS_KEY;
	}
	
	
	

}
