/*
 * Supplies the "Report type" field shown in the info editor for Report objects. getWidgets picks
 * one of three outcomes: a read-only widget with a fixed label for combined and sample reports, an
 * editable widget, or no widget at all. The choice depends on a ReportRetyping flag and on whether
 * a section builder key can be found for the report. Both widget classes use REPORT_TYPE_KEY, so
 * the editor's persisted open/closed state for the field applies to whichever one is shown.
 */
package com.zalvevio.plugins.editors.report;

import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorContribution;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorContributionInput;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorWidget;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorWidgetGroup;
import com.zalvevio.api.clc.plugins.editors.structural.DefaultClcObjectInfoEditorWidgetGroup;
import com.zalvevio.api.clc.plugins.editors.structural.EditableTextInfoEditorWidget;
import com.zalvevio.api.clc.plugins.editors.structural.TextInfoEditorWidget;
import com.zalvevio.api.clc.report.combine.CombinedReportTools;
import com.zalvevio.api.clc.report.combine.SectionBuilder;
import com.zalvevio.api.clc.report.combine.SectionBuilderFactory;
import com.zalvevio.api.clc.report.combine.SectionBuilderFactoryInput;
import com.zalvevio.api.clc.report.combine.SectionBuilderRegistry;
import com.zalvevio.api.clc.report.combine.SectionBuilderUtils;
import com.zalvevio.api.clc.report.retype.ReportRetyping;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.report.Report;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ReportInfoEditorContribution implements ClcObjectInfoEditorContribution {
  
  /**
   * Shared instance; the outer class keeps no per-instance state.
   */
  public static final ReportInfoEditorContribution REPORT_CONTRIBUTION = new ReportInfoEditorContribution();
  
  // The key used for this field in the persisted state for the info editor
  private static final String REPORT_TYPE_KEY = "reportType";

  @Override
  public boolean supports(ClcObject o) {
    // getWidgets relies on this check, because it casts the input object to Report without testing
    // it.
    return o instanceof Report;
  }
  
  @Override
  public List<? extends ClcObjectInfoEditorWidget> getWidgets(ClcObjectInfoEditorContributionInput input) {
    // With the flag set, the field depends on the kind of report; with it cleared, every report
    // gets the editable widget.
    if (ReportRetyping.isCannotRetypeReportsWithoutSectionBuilder()) {
      Report report = (Report) input.getObject();
      
      ReportRetyping.assertCannotRetypeCombinedReports();
      if (CombinedReportTools.isCombinedReport(report)) {
        return List.of(new UnmodifiableReportTypeWidget(input, "Combined report"));
      } else if (CombinedReportTools.isSampleReport(report)) {
        return List.of(new UnmodifiableReportTypeWidget(input, "Sample report"));
      } else {
        // A plain report gets an editable field only when a section builder key exists; without
        // one, it gets no report-type field at all.
        String sectionBuilderKey = SectionBuilderUtils.tryGetSectionBuilderKey(report);
        if (sectionBuilderKey != null) {
          return List.of(new ReportTypeWidget(input));
        } else {
          return Collections.emptyList();
        }
      }
    } else {
      return List.of(new ReportTypeWidget(input));
    }
  }
  
  /**
   * Read-only field that shows the label given at construction and ignores the report passed in
   * for display.
   */
  private static class UnmodifiableReportTypeWidget extends TextInfoEditorWidget<Report> {

    private final String reportType;
    
    public UnmodifiableReportTypeWidget(ClcObjectInfoEditorContributionInput input, String reportType) {
      super(input);
      this.reportType = reportType;
    }
  
    @Override
    public String getCaption() {
      return "Report type";
    }
    
    @Override
    protected String getStringValueForDisplay(Report object) {
      return reportType;
    }

    @Override
    public String getKey() {
      // Same key as ReportTypeWidget, so a stored open/closed choice carries over between the two
      // widget kinds.
      return REPORT_TYPE_KEY;
    }

    @Override
    public ClcObjectInfoEditorWidgetGroup getGroup() {
      return DefaultClcObjectInfoEditorWidgetGroup.FIXED_FIELDS;
    }
    
  }
  
  private static class ReportTypeWidget extends EditableTextInfoEditorWidget<Report> {

    private static final String REPORT_TYPE_UNKNOWN = "Undetermined";

    public ReportTypeWidget(ClcObjectInfoEditorContributionInput input) {
      super(input);
    }

    @Override
    public String getCaption() {
      return "Report type";
    }

    @Override
    public String getKey() {
      return REPORT_TYPE_KEY;
    }

    @Override
    public ClcObjectInfoEditorWidgetGroup getGroup() {
      return DefaultClcObjectInfoEditorWidgetGroup.FIXED_FIELDS;
    }
    
    /**
     * Returns the inherited edit actions only when a section builder key exists; otherwise the
     * field is shown with no actions.
     */
    @Override
    public List<? extends ClcAction> getActions() {
      Report report = getObject();
      String sectionBuilderKey = SectionBuilderUtils.tryGetSectionBuilderKey(report);
      if (sectionBuilderKey != null) {
        // The report has a registered section builder - then the user can change the type of the report
        return super.getActions();
      } else {
        return Collections.emptyList();
      }
    }

    /**
     * Display precedence is: stored report type, then the default section builder's caption with "
     * (default)" appended, then "Undetermined". For example, a report with no stored type whose
     * builder caption is "Summary" shows "Summary (default)".
     */
    @Override
    protected String getStringValueForDisplay(Report object) {
      if (ReportRetyping.hasReportType(object)) {
        return ReportRetyping.getReportType(object);
      } else {
        String sectionBuilderKey = SectionBuilderUtils.tryGetSectionBuilderKey(object);
        if (sectionBuilderKey == null) {
          return REPORT_TYPE_UNKNOWN;
        } else {
          // Report has no report type, but a section builder is registered for it
          // Get a dry instance from the report's section builder
          SectionBuilderFactory sectionBuilderFactory = SectionBuilderRegistry.getSectionBuilderFactory(sectionBuilderKey);
          SectionBuilderFactoryInput input = SectionBuilderFactoryInput.forDryInstantiate();
          SectionBuilder sectionBuilder = sectionBuilderFactory.createInstance(input);
          
          // The caption of the default section builder is shown, marked with "(default)"
          String caption = sectionBuilder.getCaption();
          return caption + " (default)";
        }
      }
    }
    
    @Override
    protected String getStringValueForEditing(Report object) {
      // Returns null when no type is stored, so editing starts empty rather than with the
      // "(default)" caption used for display.
      if (ReportRetyping.hasReportType(object)) {
        return ReportRetyping.getReportType(object);
      } else {
        return null;
      }
    }
    
    @Override
    protected boolean isMultipleLinesSupported() {
      return false;
    }
    
    @Override
    protected String validateValue(Report object, String newStringValue) {
      // Non-null input is checked by ReportRetyping against this report; null falls back to the
      // inherited validation.
      if (newStringValue != null) {
        return ReportRetyping.validateSetReportType(object, newStringValue);
      } else {
        return super.validateValue(object, newStringValue);
      }
    }
    
    @Override
    protected void setValueByString(Report object, String newStringValue) {
      // Blank or whitespace-only input becomes null, which clears the report type instead of
      // setting one.
      String reportType = StringUtils.trimToNull(newStringValue);
      // The change description is computed before the report is modified.
      String description = ReportRetyping.describeChangeOfReportType(object, reportType);
      boolean changed;
      if (reportType != null) {
        changed = ReportRetyping.setReportType(object, newStringValue);
      } else {
        changed = ReportRetyping.clearReportType(object);
      }
      // A history entry is added only when the set or clear call returns true.
      if (changed) {
        HistoryEntry historyEntry = new HistoryEntry(description, this.getManager());
        object.addHistory(historyEntry);
      }
    }
    
  }

}
