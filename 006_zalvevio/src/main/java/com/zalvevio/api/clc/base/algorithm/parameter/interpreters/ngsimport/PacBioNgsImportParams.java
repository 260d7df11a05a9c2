/*
 * Defines the PacBio import parameters. Three boolean keys are added to the base set:
 * readHqRegions and onlySequencingZmws in the hidden group, and hifiReads in a visible "PacBio
 * options" child group of topGroup. Input is limited by a combined "PacBio" filter passed to the
 * superclass. Labels and descriptions are public constants, so other code can reuse the same
 * texts.
 */
package com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.io.ClcFileFilter;

/**
 * Make the parameters readable and writable for PacBio platform
 */
public class PacBioNgsImportParams extends NgsImportParamsInterpreter
{
	
	public static final String READ_ONLY_SEQUENCING_ZMWS_DESC = "Read only sequencing ZMWs";
	public static final String READ_ONLY_SEQUENCING_ZMWS_LABEL = "Read only sequencing ZMWs";
	public static final String READ_HQ_REGIONS_DESC = "Read HQ regions";
	public static final String READ_HQ_REGIONS_LABEL = "Read HQ regions";
	public static final String HIFI_READS_DESC = "Mark as HiFi reads";
	public static final String HIFI_READS_LABEL = "Mark as HiFi reads";

	public static final String CLASS_KEY = "PacBioNgsImportParams";

	protected final ParameterGroup pacBioGroup = ParameterGroup.childOf(topGroup, "PacBio options");

	/**
	 * Placed in ParameterGroup.HIDDEN with default false, like onlySequencingZmws below. Only
	 * hifiReads appears in pacBioGroup.
	 */
	public final BooleanKey readHqRegions = Keys.newBooleanKey( this, "readHqRegions" )
			.withOptionKey( "read-hq-regions" )
			.inGroup( ParameterGroup.HIDDEN )
			.defaultsTo( false )
			.describedAs( READ_HQ_REGIONS_DESC )
			.labelled( READ_HQ_REGIONS_LABEL )
			.done();
	
	public final BooleanKey onlySequencingZmws = Keys.newBooleanKey( this, "onlySequencingZmws" )
			.withOptionKey( "only-sequencing-zmws" )
			.inGroup( ParameterGroup.HIDDEN )
			.defaultsTo( false )
			.describedAs( READ_ONLY_SEQUENCING_ZMWS_DESC )
			.labelled( READ_ONLY_SEQUENCING_ZMWS_LABEL )
			.done();

	public final BooleanKey hifiReads = Keys.newBooleanKey( this, "hifiReads" )
			.withOptionKey( "hifi-reads" )
			.inGroup( pacBioGroup )
			.defaultsTo( false )
			.describedAs( HIFI_READS_DESC )
			.labelled( HIFI_READS_LABEL )
			.done();


	public PacBioNgsImportParams( AlgoParameters algoParameters )
	{
		// The combined filter joins the SAM/BAM, H5, FASTQ and FASTA filters from FileFilters. It
		// becomes the filter on the mandatory input file key.
		super(algoParameters,ClcFileFilter.combine("PacBio",FileFilters.createSamBamFileFilter(), FileFilters.createPacBioH5FileFilter(), FileFilters.createPacBioFastqFileFilter(), FileFilters.createPacBioFastaFileFilter()));
		// Registered after super() returns, because these fields are initialized only after the
		// superclass constructor finishes.
		keys.addKeys( readHqRegions, onlySequencingZmws, hifiReads);
	}

	@Override
	public String getClassKey()
	{
		// Returns the fixed constant, which here matches the simple class name that the base class
		// would otherwise compute.
		return CLASS_KEY;
	}




}
