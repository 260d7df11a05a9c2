/*
 * Extends the export parameters with one boolean option, stored as "maximizeCompatibility" with
 * command-line option "maxcompat", that asks for export without internal compression. The key sits
 * in a "Compatibility" group nested under the export group inherited from the superclass, and is
 * registered with the inherited parameters once built.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;

/**
 * Used when exporting in CLC-Format
 */
public class ClcExportAlgoParameters extends ExportAlgoParameters {
	/**
	 * Field initializers run after the superclass constructor, so this group exists before the
	 * constructor body builds maximizeCompatibility and places it here.
	 */
	private final ParameterGroup clcSpecificParameters = ParameterGroup.childOf(exportTopGroup, "Compatibility");
	public final BooleanKey maximizeCompatibility;

	public ClcExportAlgoParameters(AlgoParameters algoParameters) {
		// Delegates with allowBinFileSupport set to false.
		this(algoParameters, false);
	}

	public ClcExportAlgoParameters(AlgoParameters algoParameters,
			boolean allowBinFileSupport) {
		super(algoParameters, allowBinFileSupport);
		maximizeCompatibility = Keys.newBooleanKey(this, "maximizeCompatibility").
				labelled("Maximize compatibility with older CLC products").
				describedAs("With this option checked, data will be exported without the internal compression that was introduced in " +
						"CLC Genomics Workbench 12.0, CLC Main Workbench 8.1, and CLC Genomics Server 11.0. This is needed when exporting data intended for use " +
						"with CLC software versions older than these, where internal compression is not supported.<br><br>" +
						"Data exported with this option enabled may be larger than it would be otherwise.").
				defaultsTo(false).
				withOptionKey("maxcompat").inGroup(clcSpecificParameters).
				done();
		// Registers the key with the inherited parameters only after the builder chain has
		// finished with done().
		addExtraKey(maximizeCompatibility);
	}

}
