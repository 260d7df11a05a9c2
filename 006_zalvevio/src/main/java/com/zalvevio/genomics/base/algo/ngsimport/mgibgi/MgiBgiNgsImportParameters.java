/*
 * Parameter set for the MGI/BGI import: read-orientation parameters built with an MGI/BGI file
 * filter, plus a join-lanes option. Paired-end reads default to true here.
 */
package com.zalvevio.genomics.base.algo.ngsimport.mgibgi;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.FileFilters;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.NgsImportParamsReadOrientation;

public class MgiBgiNgsImportParameters extends NgsImportParamsReadOrientation {

	public static final String ID = "ngs_import_mgi_bgi_Parameters";

	public static final String MGI_BGI_GROUP_CAPTION = "MGI/BGI options";

	public final ParameterGroup mgiBgiGroup = ParameterGroup.childOf(topGroup, MGI_BGI_GROUP_CAPTION);

	/**
	 * Read by MgiBgiNgsImportAlgo to decide whether groups named with "_L" plus digits are merged;
	 * it defaults to off.
	 */
	public final BooleanKey joinLanes = Keys.newBooleanKey(this, "joinLanes")
			.withOptionKey("join-lanes")
			.describedAs("Files originating from the same sample, but different lanes on the instrument, will be joined on import")
			.labelled("Join reads from different lanes")
			.inGroup(mgiBgiGroup)
			.defaultsTo(false)
			.done();

	public MgiBgiNgsImportParameters(AlgoParameters algoParameters) {
		super(algoParameters, FileFilters.createMgiBgiFileFilter());
		// Registers joinLanes together with the inherited keys.
		keys.addKeys(joinLanes);
	}

	@Override
	protected boolean isPairedEndTrueByDefault() {
		return true;
	}

	@Override
	public String getClassKey() {
		return ID;
	}
}
