/*
 * Defines the MLST result report as a report with a fixed class key and help set, and no
 * identifier or sample report. For persistence, writeReplace fills an MlstReportValue through the
 * abstract report, and restoreState accepts either that value or a DefaultReportValue.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.mlst;

import com.zalvevio.api.clc.datatypes.report.AbstractReport;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReport;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.mlst.DefaultReportValue;
import com.zalvevio.data.bioinformatics.mlst.MlstReportValue;

import java.io.ObjectStreamException;
import java.util.Collections;

/**
 * Report of the MLST results.
 */
public class MlstReport extends AbstractReport implements Replaceable {

    private static final long serialVersionUID = -6258623205587027251L;

    /** Used for deserialization only. */
    public MlstReport() {
    }

    /**
     * Create a report.
     * 
     * @param name
     *            of the report
     */
    public MlstReport(String name) {
        // A new report starts with an empty list of elements.
        super(Collections.emptyList());

        getObjectHolder().setName(name);
    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.api.clc.datatypes.bioinformatics.mlst.MlstReport";
    }
    
    @Override
    public String getHelpSetName() {
        return "MlstModuleHelp";
    }

    @Override
    public String getHelpSetId() {
        return "View_report_isolate";
    }
    @Override
    public ReportIdentifier getIdentifier() {
        return null;
    }

    @Override
    public SampleReport getSampleReport() {
        return null;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        MlstReportValue v = new MlstReportValue();
        super.writeReplaceAbstractReport(v);
        return v;
    }

    /** {@inheritDoc} */
	@Override
	public void restoreState(Object obj) {
		if (obj instanceof DefaultReportValue) {
			// Values stored as DefaultReportValue are converted by moving their reportElements
			// into a fresh MlstReportValue, so restoreStateAbstractReport always receives the same
			// value type.
			MlstReportValue v = new MlstReportValue();
			v.elements = ((DefaultReportValue) obj).reportElements;
			super.restoreStateAbstractReport(v);
		} else {
			// Any argument that is neither kind of value fails this cast with a
			// ClassCastException.
			super.restoreStateAbstractReport((MlstReportValue) obj);
		}
	}
}
