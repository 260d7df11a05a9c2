/*
 * Parameter set for the Element import. It inherits the read-orientation options, restricts input
 * selection with the Element file filter, and adds an Element options group under the top group.
 */
package com.zalvevio.genomics.base.algo.ngsimport.element;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.FileFilters;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.NgsImportParamsReadOrientation;

public class ElementNgsImportParameters extends NgsImportParamsReadOrientation
{
	public static final String ID = "ngs_import_element_Parameters";

	public static final String ELEMENT_GROUP_CAPTION = "Element options";

	public final ParameterGroup elementGroup = ParameterGroup.childOf(topGroup, ELEMENT_GROUP_CAPTION);

	@Override
	public String getClassKey() {
		return ID;
	}

	public ElementNgsImportParameters(AlgoParameters algoParameters) {
		super(algoParameters, FileFilters.createElementFileFilter());
	}

	@Override
	protected boolean isPairedEndTrueByDefault() {
		return true;
	}
}
