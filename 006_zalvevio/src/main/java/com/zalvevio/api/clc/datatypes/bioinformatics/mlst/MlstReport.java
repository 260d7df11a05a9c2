/*
 * Defines the report attached to an MLST isolate. It starts with no elements, names its help set
 * and page, and has no identifier or sample report. It is saved as an MlstReportValue filled by
 * the parent class. It is restored from either that value type or a DefaultReportValue.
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

public class MlstReport extends AbstractReport implements Replaceable{
	

	private static final long serialVersionUID = -6258623205587027251L;

	public MlstReport(String name)
    {
        super(Collections.emptyList());
        getObjectHolder().setName(name);
        
    }
	
	public String getClassKey() {
		return "com.zalvevio.api.clc.datatypes.bioinformatics.mlst.MlstReport";
	}

	public MlstReport() {
	}

	@Override//##HELP_SET: MlstModuleHelp
	public String getHelpSetName() {
		return "MlstModuleHelp";
	}

	@Override//##HELP_ID: View_report_isolate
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
	      // The parent writes the shared report state into the value; this class adds no fields of
	      // its own.
	      MlstReportValue value = new MlstReportValue();
	      super.writeReplaceAbstractReport(value);
		return value;
	}

	/**
	 * Also accepts a {@link DefaultReportValue}, whose elements are converted.
	 */
	@Override
	public void restoreState(Object value) {
	      if(value instanceof DefaultReportValue) {
	          MlstReportValue convertedValue = new MlstReportValue();
	          // Only the element list is carried over from the DefaultReportValue.
	          convertedValue.elements = ((DefaultReportValue)value).reportElements;
	          super.restoreStateAbstractReport(convertedValue);
	      } else {
	          // A value that is neither DefaultReportValue nor MlstReportValue fails this cast
	          // with a ClassCastException.
	          super.restoreStateAbstractReport((MlstReportValue)value);
	      }
	}
}
