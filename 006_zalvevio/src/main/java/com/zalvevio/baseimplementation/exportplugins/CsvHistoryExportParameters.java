package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;

/**
 * Parameters for the export of object's history in CSV format
 *
 */
public class CsvHistoryExportParameters extends ExportAlgoParameters
{

	public static final String FILE_NAME_SUFFIX = " (history)";

	/**
	 * Create a new set of parameters from a set of Algorithm parameters.
	 *
	 * @param parameters The Algorithm parameters.
	 */
	public CsvHistoryExportParameters(AlgoParameters parameters)
	{
		super(parameters,false);
	}

	@Override
	protected String getDefaultFileNamePattern() {
		// For an element named Reads and extension csv, this gives "Reads (history).csv".
		return "{name}" + FILE_NAME_SUFFIX + ".{extension}";
	}

}
