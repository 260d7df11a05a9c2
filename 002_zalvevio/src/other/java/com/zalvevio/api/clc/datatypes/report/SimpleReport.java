/*
 * Models a report as a list of report elements plus help identifiers and an optional sample
 * report, which it holds as a contained object. The constructors attach the sample report to this
 * report as its container, and copying, content comparison and getContainedObjects all include it.
 * Legacy deserialization accepts its own value type or several older sequence and statistics
 * report value types. The older types are converted into a report with a fixed help id. For the
 * comparative statistics kinds, every table, including tables nested in composite elements, is
 * also marked as having a fixed left column.
 */
package com.zalvevio.api.clc.datatypes.report;

import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReport;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.report.DNAComparativeStatisticsValue;
import com.zalvevio.data.bioinformatics.report.DNAStatisticsValue;
import com.zalvevio.data.bioinformatics.report.ProteinComparativeStatisticsValue;
import com.zalvevio.data.bioinformatics.report.ProteinStatisticsValue;
import com.zalvevio.data.bioinformatics.report.SequenceReportValue;
import com.zalvevio.data.bioinformatics.report.SimpleDNAComparativeStatisticsValue;
import com.zalvevio.data.bioinformatics.report.SimpleDNAStatisticsValue;
import com.zalvevio.data.bioinformatics.report.SimpleProteinComparativeStatisticsValue;
import com.zalvevio.data.bioinformatics.report.SimpleProteinStatisticsValue;
import com.zalvevio.data.bioinformatics.report.SimpleReportValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Basic report with content in ReportElements. The SimpleReport can also
 * contain a SampleReport.
 */
public final class SimpleReport extends AbstractReport implements Replaceable {
    private static final long serialVersionUID = -6439117318277796813L;
    /**
     * Returned by getHelpSetId and getHelpSetName; both fields take part in content comparison.
     */
    private String helpId = null;
    private String helpSetName = null;

    /**
     * Optional; when set, this report is its container and it is listed among the contained
     * objects.
     */
    private SampleReport sampleReport;
    
    public SimpleReport(List<? extends ReportElement> elms, String helpId){
        this(elms, helpId, (String) null);

    }
    public SimpleReport(List<? extends ReportElement> elms, String helpID, String helpSetName){
        this(elms, helpID, helpSetName, null);

    }
    public SimpleReport(List<? extends ReportElement> elms, String helpID, SampleReport sampleReport){
        this(elms, helpID, null, sampleReport);
    }
    
    public SimpleReport(List<? extends ReportElement> elms, String helpID,
                        String helpSetName, SampleReport sampleReport){
        super(elms);
        this.helpId = helpID;
        this.helpSetName = helpSetName;
        this.sampleReport = sampleReport;
        // A container is set only when a sample report is given.
        if (this.sampleReport != null) {
            this.sampleReport.setContainerObject(this);
        }
    }
    
    @Override
    public String getTypeName() {
        return "Report";
    }
    
    @Override
    protected boolean sameContentsAsInner(AbstractClcObject obj) {
        SimpleReport rpt = (SimpleReport) obj;

        if (!Objects.equals(this.helpId, rpt.helpId))
            return false;
        
        if (!Objects.equals(this.helpSetName, rpt.helpSetName))
            return false;
        
        if (!AbstractReportElement.sameContentsAs(this.getReportElements(), rpt.getReportElements()))
            return false;

        // Reports differ when only one of them has a sample report; when both have one, their
        // contents are compared.
        if ((this.sampleReport == null) != (rpt.sampleReport == null)) { // XOR
            return false;
        }
        if (this.sampleReport != null) {
            if (!this.sampleReport.sameContentsAs(rpt.sampleReport)) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected ClcObject createObjectInner() {
        // The copy is deep for the sample report and for each element, since both are duplicated
        // with createObject. The constructor attaches the new sample report to the copy.
        SampleReport copySampleReport = sampleReport == null ? null : (SampleReport)sampleReport.createObject();
        SimpleReport copy = new SimpleReport(new ArrayList<ReportElement>(), this.helpId, this.helpSetName, copySampleReport);
        // Base fields are copied first, then the duplicated elements are added one by one to the
        // copy's initially empty list.
        super.copyFields(copy);

        for(ReportElement element : getReportElements()){
            copy.addReportElement(element.createObject());
        }
        
        return copy;
    }

    
    @Override
    public String getClassKey() {
        // Returned as a fixed string, so renaming or moving the class does not change the key.
        return "com.zalvevio.api.clc.datatypes.report.SimpleReport";
    }

    @Override
    public String getHelpSetName() {
        return helpSetName;
    }

    @Override
    public String getHelpSetId() {
        return helpId;
    }

	public SampleReport getSampleReport() {
		return sampleReport;
	}
	
    @Override
	public List<ClcObject> getContainedObjects() {
		// Without a sample report the base list is returned as is; otherwise a new list with the
		// sample report appended last is returned, wrapped as unmodifiable.
		if (sampleReport == null) {
			return super.getContainedObjects();
		}
		List<ClcObject> containedObjects = new ArrayList<>(super.getContainedObjects());
		containedObjects.add(sampleReport);
		return Collections.unmodifiableList(containedObjects);
	}

    // ----------------------------
    // Old serialization support
    // ----------------------------
    @Deprecated
    public SimpleReport(){
    }

    
    @Deprecated
    public Object writeReplace() throws ObjectStreamException {
        // Legacy serialization stores the base report state through writeReplaceAbstractReport,
        // plus the sample report and both help fields, in a SimpleReportValue.
        SimpleReportValue v = new SimpleReportValue();
        super.writeReplaceAbstractReport(v);
        v.sampleReport = this.sampleReport;
        v.helpId = this.helpId;
        v.helpSetName = this.helpSetName;
        return v;
    }

    @Override
    @Deprecated
    public void restoreState(Object obj){
        SimpleReportValue v;
        // Current value type: the help fields and sample report are restored, and the sample
        // report's container is reattached through its object holder while deserializing.
        if (obj instanceof SimpleReportValue) {
            v = (SimpleReportValue)obj;
            this.helpId = v.helpId;
            this.helpSetName = v.helpSetName;
            this.sampleReport = (SampleReport)v.sampleReport;
            if (this.sampleReport != null) {
                this.sampleReport.getObjectHolder().setContainerObjectWhileDeserializing(this);
            }
        } else {
            // Older value types are converted into a fresh SimpleReportValue. Only their elements
            // and a help id are taken, and helpSetName is not changed.
            v = new SimpleReportValue();
            // SequenceReportValue is tested apart from the chain below, so a later match in that
            // chain would replace its elements and help id.
            if (obj instanceof SequenceReportValue) {
                v.elements = ((SequenceReportValue)obj).elements;
                v.helpId = "report_editor";
            }
            if (obj instanceof DNAStatisticsValue) {
                v.elements = ((DNAStatisticsValue)obj).reportElements;
                v.helpId = "statistics_editor";
            } else if (obj instanceof DNAComparativeStatisticsValue) {
                v.elements = ((DNAComparativeStatisticsValue)obj).reportElements;
                v.helpId = "statistics_editor";
                // Comparative statistics reports get every table's left column fixed; the
                // non-comparative kinds keep each table's stored flag.
                patchFixedLeftTableColumns(v.elements);
            } else if (obj instanceof ProteinStatisticsValue) {
                v.elements = ((ProteinStatisticsValue)obj).reportElements;
                v.helpId = "statistics_editor";
            } else if (obj instanceof ProteinComparativeStatisticsValue) {
                v.elements = ((ProteinComparativeStatisticsValue)obj).reportElements;
                v.helpId = "statistics_editor";
                patchFixedLeftTableColumns(v.elements);
            } else if (obj instanceof SimpleDNAStatisticsValue) {
                v.elements = ((SimpleDNAStatisticsValue)obj).reportElements;
                v.helpId = "statistics_editor";
            } else if (obj instanceof SimpleDNAComparativeStatisticsValue) {
                v.elements = ((SimpleDNAComparativeStatisticsValue)obj).reportElements;
                v.helpId = "statistics_editor";
                patchFixedLeftTableColumns(v.elements);
            } else if (obj instanceof SimpleProteinStatisticsValue) {
                v.elements = ((SimpleProteinStatisticsValue)obj).reportElements;
                v.helpId = "statistics_editor";
            } else if (obj instanceof SimpleProteinComparativeStatisticsValue) {
                v.elements = ((SimpleProteinComparativeStatisticsValue)obj).reportElements;
                v.helpId = "statistics_editor";
                patchFixedLeftTableColumns(v.elements);
            }
        }
        
        // Runs for both branches, before the base report state, including the elements, is
        // restored from v.
        this.helpId = v.helpId;
        super.restoreStateAbstractReport(v);

    }
    
    // patch so upgraded reports with tables have the default setting with
    // a fixed left column of number columns
    private final void patchFixedLeftTableColumns(List<ReportElement> list) {
        // Walks the list depth-first and descends into composite elements, so nested tables are
        // marked too; other element kinds are left unchanged.
        for (ReportElement rptElm : list) {
            if (rptElm instanceof ReportTableElement) {
                ((ReportTableElement)rptElm).setLeftColumnFixed(true);
            } else if (rptElm instanceof ReportCompositeElement) {
                patchFixedLeftTableColumns(((ReportCompositeElement)rptElm).getReportElementList());
            }
        }        
    }
    
}
