/*
 * A report made of a list of report elements, held by AbstractReport, plus a help id, a help set
 * name, an optional identifier and an optional SampleReport. Constructors register this report as
 * the container of any SampleReport they are given. writeReplace builds a SimpleReportValue, and
 * REPLACER turns one back into a report by creating an empty instance and calling restoreState.
 * restoreState also accepts several sequence and statistics value types. It copies their element
 * lists into a fresh SimpleReportValue with a fixed help id, and for the comparative types fixes
 * the left column of tables, before handing the value to restoreStateAbstractReport.
 */
package com.zalvevio.api.clc.datatypes.report;

import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReport;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifiable;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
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

public final class SimpleReport extends AbstractReport implements Replaceable, ReportIdentifiable {
    private static final long serialVersionUID = -6439117318277796813L;

    /**
     * Stays null unless the five-argument constructor is used or restoreState finds an identifier
     * string; writeReplace writes nothing for it when it is null.
     */
    private ReportIdentifier identifier = null;

    /** HelpSet ID */
    private String helpId = null;
    private String helpSetName = null;
    private SampleReport sampleReport;

    /**
     * Rebuilds a report from a SimpleReportValue by calling restoreState on a fresh instance; it
     * reports type version 1.
     */
    public static final Replacer<SimpleReportValue> REPLACER = new AbstractReplacer<SimpleReportValue>(SimpleReport.class, SimpleReportValue.class) {
        @Override
        public Replaceable getReplacementFor(SimpleReportValue value) {
            SimpleReport simpleReportCopy = new SimpleReport();
            simpleReportCopy.restoreState(value);
            return simpleReportCopy;
        }

        @Override
        public int getTypeVersion() {
            return 1;
        }
    };

    public SimpleReport(ReportIdentifier identifier, List<? extends ReportElement> elements, String helpId, String helpSetName, SampleReport sampleReport) {
        super(elements);
        this.identifier=identifier;
        this.helpId = helpId;
        this.helpSetName = helpSetName;
        this.sampleReport = sampleReport;
        // Links the sample report back to this report as its container.
        if (this.sampleReport != null)
            this.sampleReport.setContainerObject(this);
    }

    public SimpleReport(ReportIdentifier identifier, List<? extends ReportElement> elements, String helpId, String helpSetName) {
        this(identifier, elements, helpId, helpSetName, null);
    }

    public SimpleReport(List<? extends ReportElement> elements, String helpId) {
        this(elements, helpId, (String)null);
    }

    public SimpleReport(List<? extends ReportElement> elements, String helpId, String helpSetName) {
        this(elements, helpId, helpSetName, null);
    }
    public SimpleReport(List<? extends ReportElement> elements, String helpId, SampleReport sampleReport) {
        this(elements, helpId, null, sampleReport);
    }

    /**
     * This constructor never sets the identifier, so it stays null.
     */
    public SimpleReport(List<? extends ReportElement> elements, String helpId, String helpSetName, SampleReport sampleReport) {
        super(elements);
        this.helpId = helpId;
        this.helpSetName = helpSetName;
        this.sampleReport = sampleReport;
        if (this.sampleReport != null)
            this.sampleReport.setContainerObject(this);
    }

    @Override
    public ReportIdentifier getIdentifier() {
        return identifier;
    }

    @Override
    public String getTypeName() {
        return "Report";
    }

    @Override
    protected boolean sameContentsAsInner(AbstractClcObject o) {
        SimpleReport other = (SimpleReport) o;

        // The identifier is not compared. Element lists are compared through
        // AbstractReportElement.sameContentsAs. Sample reports must either both be null or both be
        // present with the same contents.
        if (!Objects.equals(helpId, other.helpId)) return false;
        if (!Objects.equals(helpSetName, other.helpSetName)) return false;
        if (!AbstractReportElement.sameContentsAs(getReportElements(), other.getReportElements())) return false;

        if ((sampleReport == null) != (other.sampleReport == null)) {
            return false;
        }
        if (sampleReport != null && !sampleReport.sameContentsAs(other.sampleReport)) {
            return false;
        }
        return true;
    }

    protected ClcObject createObjectInner() {
        // The copy starts with an empty list, and each element is added as its own createObject
        // copy, so no elements are shared. The sample report is copied the same way, while the
        // identifier reference is shared.
        SimpleReport clone = new SimpleReport(identifier, new ArrayList<>(), helpId, helpSetName, (SampleReport)(sampleReport == null ? null : sampleReport.createObject()));
        super.copyFields(clone);

        for (ReportElement element : getReportElements()) {
            clone.addReportElement(element.createObject());
        }
        return clone;
    }

    @Override
    public String getClassKey() {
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

    @Override
    public SampleReport getSampleReport() {
        return sampleReport;
    }

    @Override
    public List<ClcObject> getContainedObjects() {
        // Without a sample report, the base list is returned unchanged. Otherwise a new
        // unmodifiable list is returned with the sample report appended last.
        if (sampleReport == null) {
            return super.getContainedObjects();
        } else {
            List<ClcObject> result = new ArrayList<>(super.getContainedObjects());
            result.add(sampleReport);
            return Collections.unmodifiableList(result);
        }
    }

    public SimpleReport() {
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        SimpleReportValue value = new SimpleReportValue();
        // The base class fills in the element data first; then this class adds its own fields.
        super.writeReplaceAbstractReport(value);
        value.sampleReport = sampleReport;
        value.helpId = helpId;
        value.helpSetName = helpSetName;
        if (identifier != null)
            value.identifier = identifier.getAsString();
        return value;
    }

    @Override
    public void restoreState(Object o) {
        SimpleReportValue value = null;
            if (o instanceof SimpleReportValue) {
                value = (SimpleReportValue) o;
                helpId = value.helpId;
                helpSetName = value.helpSetName;
                String identifierString = value.identifier;
                // An identifier is only assigned when a string was stored, so a missing string
                // leaves the current value in place.
                if (identifierString != null) {
                    identifier = new ReportIdentifier(identifierString);
                }
                sampleReport = (SampleReport) value.sampleReport;
                if (sampleReport != null)
                    sampleReport.getObjectHolder().setContainerObjectWhileDeserializing(this);
            } else {
                // Other value types are converted into a SimpleReportValue.
                value = new SimpleReportValue();
                // This check is a separate if, not part of the else-if chain that follows. A value
                // matching none of these types leaves helpId null and keeps the new value's
                // default elements.
                if (o instanceof SequenceReportValue) {
                    value.elements = ((SequenceReportValue) o).elements;
                    value.helpId = "report_editor";
                }
                if (o instanceof DNAStatisticsValue) {
                    value.elements = ((DNAStatisticsValue) o).reportElements;
                    value.helpId = "statistics_editor";
                } else if (o instanceof DNAComparativeStatisticsValue) {
                    value.elements = ((DNAComparativeStatisticsValue)o).reportElements;
                    value.helpId = "statistics_editor";
                    // Tables from the comparative types get a fixed left column; the
                    // non-comparative branches leave tables as stored.
                    patchFixedLeftTableColumns(value.elements);
                } else if (o instanceof ProteinStatisticsValue) {
                    value.elements = ((ProteinStatisticsValue) o).reportElements;
                    value.helpId = "statistics_editor";
                } else if (o instanceof ProteinComparativeStatisticsValue) {
                    value.elements = ((ProteinComparativeStatisticsValue) o).reportElements;
                    value.helpId = "statistics_editor";
                    patchFixedLeftTableColumns(value.elements);
                } else if (o instanceof SimpleDNAStatisticsValue) {
                    value.elements = ((SimpleDNAStatisticsValue) o).reportElements;
                    value.helpId = "statistics_editor";
                } else if (o instanceof SimpleDNAComparativeStatisticsValue) {
                    value.elements = ((SimpleDNAComparativeStatisticsValue) o).reportElements;
                    value.helpId = "statistics_editor";
                    patchFixedLeftTableColumns(value.elements);
                } else if (o instanceof SimpleProteinStatisticsValue) {
                    value.elements = ((SimpleProteinStatisticsValue) o).reportElements;
                    value.helpId = "statistics_editor";
                } else if (o instanceof SimpleProteinComparativeStatisticsValue) {
                    value.elements = ((SimpleProteinComparativeStatisticsValue) o).reportElements;
                    value.helpId = "statistics_editor";
                    patchFixedLeftTableColumns(value.elements);
                }
        }
        // For a SimpleReportValue this reassigns the same help id. For the other types it sets
        // "report_editor" or "statistics_editor", while helpSetName, the identifier and the sample
        // report stay unset.
        helpId = value.helpId;
        super.restoreStateAbstractReport(value);
    }
    
    /**
     * Recurses into ReportCompositeElement lists, so tables nested at any depth are reached.
     * Elements are changed in place, and other types, including ReportStructuredTableElement, are
     * left untouched.
     */
    private final void patchFixedLeftTableColumns(List<ReportElement> elements) {
            for (ReportElement re : elements) {
                if (re instanceof ReportTableElement) {
                    ((ReportTableElement)re).setLeftColumnFixed(true);
                } else if (re instanceof ReportCompositeElement) {
                    patchFixedLeftTableColumns(((ReportCompositeElement)re).getReportElementList());
                }
            }
    }
}
