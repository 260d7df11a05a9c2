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

/**
 * A report made of report elements, with the possibility of attaching
 * a sample report.
 *
 */

public final class SimpleReport extends AbstractReport implements Replaceable, ReportIdentifiable {
  /**
   * Only the report, its help page, the help set and an optional sample report are carried; the
   * identifier may be null.
   */
  private static final long serialVersionUID = -6439117318277796813L;
  private ReportIdentifier identifier = null;
  private String helpId = null;
  private String helpSetName = null;
  private SampleReport sampleReport;

  /**
   * Constructs a new {@code SimpleReport}.
   *
   * @param identifier the identifier of this report
   * @param reportElements a list of elements to put into this report
   * @param helpId the id of the help page associated with this report
   * @param helpSetName the name of the help set containing the help page
   */
  public SimpleReport(ReportIdentifier identifier,
      List<? extends ReportElement> reportElements, String helpId, String helpSetName) {
    this(identifier, reportElements, helpId, helpSetName, null);
  }

  /**
   * The sample report, when given, gets this report as its container.
   */
  public SimpleReport(ReportIdentifier identifier, List<? extends ReportElement> reportElements, String helpId,
      String helpSetName, SampleReport sampleReport) {
    super(reportElements);
    this.identifier = identifier;
    this.helpId = helpId;
    this.helpSetName = helpSetName;
    this.sampleReport = sampleReport;
    if (this.sampleReport != null) {
      this.sampleReport.setContainerObject(this);
    }
  }

  /**
   * Constructs a new {@code SimpleReport}.
   *
   * @param reportElements a list of elements to put into this report
   * @param helpId the id of the help page associated with this report
   */
  public SimpleReport(List<? extends ReportElement> reportElements, String helpId) {
    this(reportElements, helpId, (String) null);
  }

  /**
   * Constructs a new {@code SimpleReport}.
   * 
   * @param reportElements a list of elements to put into this report
   * @param helpId the id of the help page associated with this report
   * @param sampleReport the sample report to attach, or null
   */
  public SimpleReport(List<? extends ReportElement> reportElements, String helpId, SampleReport sampleReport) {
    this(reportElements, helpId, null, sampleReport);
  }

  /**
   * Constructs a new {@code SimpleReport}.
   *
   * @param reportElements a list of elements to put into this report
   * @param helpId the id of the help page associated with this report
   * @param helpSetName the name of the help set containing the help page
   */
  public SimpleReport(List<? extends ReportElement> reportElements, String helpId, String helpSetName) {
    this(reportElements, helpId, helpSetName, null);
  }

  /**
   * Constructs a new {@code SimpleReport}.
   *
   * @param reportElements a list of elements to put into this report
   * @param helpId the id of the help page associated with this report
   * @param helpSetName the name of the help set containing the help page
   * @param sampleReport the sample report to attach, or null
   */
  public SimpleReport(List<? extends ReportElement> reportElements, String helpId, String helpSetName, SampleReport sampleReport) {
    // This constructor leaves the identifier null, so getIdentifier returns null and writeReplace
    // leaves the stored identifier unset.
    super(reportElements);
    this.helpId = helpId;
    this.helpSetName = helpSetName;
    this.sampleReport = sampleReport;
    if (this.sampleReport != null) {
      this.sampleReport.setContainerObject(this);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ReportIdentifier getIdentifier() {
    return identifier;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getTypeName() {
    return "Report";
  }

  @Override
  protected boolean sameContentsAsInner(AbstractClcObject object) {
    // The cast throws ClassCastException for any other type. The identifier is not compared, so
    // reports differing only by identifier have the same contents.
    final SimpleReport rep = (SimpleReport) object;

    if (!Objects.equals(helpId, rep.helpId)) {
      return false;
    }
    if (!Objects.equals(helpSetName, rep.helpSetName)) {
      return false;
    }
    if (!AbstractReportElement.sameContentsAs(getReportElements(), rep.getReportElements())) {
      return false;
    }
    // One side null and the other not means different; both null is a match.
    if ((sampleReport == null) != (rep.sampleReport == null)) {
      return false;
    }
    if (sampleReport != null) {
      if (!sampleReport.sameContentsAs(rep.sampleReport)) {
        return false;
      }
    }

    return true;
  }

  protected ClcObject createObjectInner() {
    // Starts from an empty element list, then copies each element below, so the copy shares no
    // elements with this report. The sample report is copied through createObject, and its
    // constructor makes the copy its container.
    final SimpleReport obj = new SimpleReport(identifier, new ArrayList<ReportElement>(), helpId, helpSetName,
        sampleReport == null ? null : (SampleReport) sampleReport.createObject());
    super.copyFields(obj);

    for (final ReportElement e : getReportElements()) {
      obj.addReportElement(e.createObject());
    }

    return obj;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getClassKey() {
    return "com.zalvevio.api.clc.datatypes.report.SimpleReport";
  }

  public String getHelpSetName() {
    return helpSetName;
  }

  public String getHelpSetId() {
    return helpId;
  }

  @Override
  public SampleReport getSampleReport() {
    return sampleReport;
  }

  @Override
  public List<ClcObject> getContainedObjects() {
    if (sampleReport == null) {
      return super.getContainedObjects();
    }
    // The inherited list is copied rather than changed. The sample report goes last, and the
    // result is read-only.
    List<ClcObject> list = new ArrayList<ClcObject>(super.getContainedObjects());
    list.add(sampleReport);
    return Collections.unmodifiableList(list);
  }

  /**
   * Leaves every field unset; REPLACER fills the state through restoreState.
   */
  public SimpleReport() {
  }

  /** {@inheritDoc} */
  @Override
  public Object writeReplace() throws ObjectStreamException {
    SimpleReportValue v = new SimpleReportValue();
    try {
      super.writeReplaceAbstractReport(v);
      v.sampleReport = sampleReport;
      v.helpId = helpId;
      v.helpSetName = helpSetName;

      if (identifier != null) {
        // The identifier is stored as its string form and rebuilt from it in restoreState.
        v.identifier = identifier.getAsString();
      }

      return v;
    } catch (ObjectStreamException ex) {
      // passThrough returns the same exception, so it is rethrown unchanged.
      throw passThrough(ex);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void restoreState(Object value) {
    SimpleReportValue v = null;
    
    if (value instanceof SimpleReportValue) {
      v = (SimpleReportValue) value;
      this.helpId = v.helpId;
      this.helpSetName = v.helpSetName;
      String identifier = v.identifier;

      // A null identifier string leaves this report's identifier as it was.
      if (identifier != null) {
        this.identifier = new ReportIdentifier(identifier);
      }

      this.sampleReport = (SampleReport) v.sampleReport;
      if (sampleReport != null) {
        // The sample report is attached to this report while it is being deserialized.
        this.sampleReport.getObjectHolder().setContainerObjectWhileDeserializing(this);
      }
    } else {
      // Older value types become a SimpleReportValue with only elements and a help id. Their help
      // set name and identifier stay null. An unknown type gives no elements and a null help id.
      v = new SimpleReportValue();
      // Legacy
      if (value instanceof SequenceReportValue) {
        // This is a separate if, so a value that also matches a type below takes that type's
        // elements and help id.
        v.elements = ((SequenceReportValue)value).elements;
        v.helpId = "report_editor";
      }
      if (value instanceof DNAStatisticsValue) {
        v.elements = ((DNAStatisticsValue)value).reportElements;
        v.helpId = "statistics_editor";
      } else if (value instanceof DNAComparativeStatisticsValue) {
        v.elements = ((DNAComparativeStatisticsValue)value).reportElements;
        v.helpId = "statistics_editor";
        // Comparative statistics get the left column of every table fixed, including tables nested
        // in composites.
        patchFixedLeftTableColumns(v.elements);
      } else if (value instanceof ProteinStatisticsValue) {
        v.elements = ((ProteinStatisticsValue)value).reportElements;
        v.helpId = "statistics_editor";
      } else if (value instanceof ProteinComparativeStatisticsValue) {
        v.elements = ((ProteinComparativeStatisticsValue)value).reportElements;
        v.helpId = "statistics_editor";
        patchFixedLeftTableColumns(v.elements);
      }

      else if (value instanceof SimpleDNAStatisticsValue) {
        v.elements = ((SimpleDNAStatisticsValue)value).reportElements;
        v.helpId = "statistics_editor";
      } else if (value instanceof SimpleDNAComparativeStatisticsValue) {
        v.elements = ((SimpleDNAComparativeStatisticsValue)value).reportElements;
        v.helpId = "statistics_editor";
        patchFixedLeftTableColumns(v.elements);
      } else if (value instanceof SimpleProteinStatisticsValue) {
        v.elements = ((SimpleProteinStatisticsValue)value).reportElements;
        v.helpId = "statistics_editor";
      } else if (value instanceof SimpleProteinComparativeStatisticsValue) {
        v.elements = ((SimpleProteinComparativeStatisticsValue)value).reportElements;
        v.helpId = "statistics_editor";
        patchFixedLeftTableColumns(v.elements);
      }
    }

    // For the current format this sets the same value again. For older formats it applies the help
    // id chosen above.
    helpId = v.helpId;
    super.restoreStateAbstractReport(v);
  }

  /**
   * Walks composite elements recursively; elements that are neither tables nor composites are left
   * as they are.
   */
  private final void patchFixedLeftTableColumns(List<ReportElement> elements) {
    for (ReportElement e : elements) {
      if (e instanceof ReportTableElement) {
        ((ReportTableElement)e).setLeftColumnFixed(true);
      } else if (e instanceof ReportCompositeElement) {
        patchFixedLeftTableColumns(((ReportCompositeElement)e).getReportElementList());
      }
    }
  }

  /**
   * Returns its argument unchanged, so callers can write throw passThrough(ex).
   */
  static private ObjectStreamException passThrough(ObjectStreamException oex) {
    return oex;
  }
  
  /**
   * Replacer that restores a report from its serialized value.
   */
  public static final Replacer<SimpleReportValue> REPLACER = new AbstractReplacer<SimpleReportValue>(SimpleReport.class, SimpleReportValue.class) {
    @Override
    public Replaceable getReplacementFor(SimpleReportValue value) {
      // Starts from the empty no-argument report so restoreState alone sets the state.
      SimpleReport rep = new SimpleReport();
      rep.restoreState(value);
      return rep;
    }

    @Override
    public int getTypeVersion() {
      return 1;
    }
  };

}
