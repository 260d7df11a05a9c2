/*
 * Describes one variant of the read-mapping algorithm: its name, class key and version, the
 * history entry it records for given parameters and inputs, its report identifier and its
 * parameter interpreters.
 */
package com.zalvevio.api.genomics.base.algo.readmapping;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;

import java.util.Collection;
import java.util.List;

/**
 * Defines the read mapping
 *
 */
public interface ReadMappingAlgoVariant {
	/**
	 * One shared identifier, returned by getReportIdentifier for every variant that does not
	 * override it.
	 */
	public static final ReportIdentifier DEFAULT_REPORT = new ReportIdentifier("readmapping");
	
	public abstract HistoryEntry getHistoryEntry(ApplicationContext context, 
			                                     AlgoParameters algoParameters,
			                                     List<ClcObject> originalInputs, 
			                                     String report);
	
	public abstract String getName();
	public abstract String getClasskey();
	public abstract double getVersion();
	
	public default ReportIdentifier getReportIdentifier() {
		return DEFAULT_REPORT;
	}
	
	public abstract Collection<? extends AlgoParametersInterpreter> getInterpreters(AlgoParameters params);
}
