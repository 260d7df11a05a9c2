/*
 * A named report that starts with no elements and is identified by a fixed class key and a help
 * set and page. Serialization goes through an MlstReportValue. restoreState accepts either that
 * type or a DefaultReportValue, converting the latter by copying its report elements into a new
 * MlstReportValue.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.mlst;

import com.zalvevio.api.clc.datatypes.report.AbstractReport;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReport;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.mlst.DefaultReportValue;
import com.zalvevio.data.bioinformatics.mlst.MlstReportValue;

import java.io.ObjectStreamException;
import java.util.Collections;

public class MlstReport extends AbstractReport implements Replaceable {

	private static final long serialVersionUID = -6258623205587027251L;

	public MlstReport(String name) {
		super(Collections.emptyList());
		getObjectHolder().setName(name);
	}

	@Override
	public String getClassKey() {
		return "com.zalvevio.api.clc.datatypes.bioinformatics.mlst.MlstReport";
	}

	/**
	 * Leaves the object holder's name unset, unlike the named constructor.
	 */
	@SuppressWarnings("unused")
	@Deprecated
	public MlstReport() {
	}

	@Override
	public String getHelpSetName() {
		return "MlstModuleHelp";
	}

	@Override
	public String getHelpSetId() {
		return "View_report_isolate";
	}

	/**
	 * Always returns null, so callers must handle a missing sample report.
	 */
	public SampleReport getSampleReport() {
		return null;
	}

	@Deprecated
	public Object writeReplace() throws ObjectStreamException {
		MlstReportValue result = new MlstReportValue();
		super.writeReplaceAbstractReport(result);
		return result;
	}

	@Override
	@Deprecated
	public void restoreState(Object state) {
		// Any state that is not a DefaultReportValue is cast to MlstReportValue, and any other
		// type throws ClassCastException.
		if (state instanceof DefaultReportValue) {
			// convert a DefaultReportValue into an MlstReportValue
			MlstReportValue value = new MlstReportValue();
			value.elements = ((DefaultReportValue) state).reportElements;
			super.restoreStateAbstractReport(value);
		} else {
			super.restoreStateAbstractReport((MlstReportValue) state);
		}
	}
}
