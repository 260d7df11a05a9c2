/*
 * Collects what callers add for a report under construction: annotations, report references,
 * outliers and problems. Callers add them through fluent builders. Each begin method returns a
 * fresh builder bound to this instance. Its matching end method checks that the report was set,
 * fills in defaults, appends one value object to the right list and returns this context, so calls
 * can be chained. Annotations are only buffered as key/value pairs and reach a Report when
 * addAnnotations is called. The getters hand back the live lists held in the fields, so entries
 * added after a list was fetched still appear in it.
 */
package com.zalvevio.progene.base.algo.report;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.clc.report.builder.ReportBuilder;
import com.zalvevio.api.clc.report.combine.AddToReportContext;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AddToReportContextImpl implements AddToReportContext {

  private final ReportBuilder reportBuilder;
  /**
   * Pairs are kept in the order added, and a repeated key is stored as a separate pair rather than
   * replacing the earlier one.
   */
  private final Collection<Pair<String, Object>> annotations = new ArrayList<>();
  private final List<ReportReference> reportReferences = new ArrayList<>();
  private final List<Outlier> outliers = new ArrayList<>();
  private final List<Problem> problems = new ArrayList<>();

  public AddToReportContextImpl(ReportBuilder reportBuilder) {
    this.reportBuilder = reportBuilder;
  }

  @Override
  public void addAnnotationToCombinedReport(String key, Object value) {
    this.annotations.add(Pair.of(key, value));
  }

  @Override
  public ReportBuilder getReportBuilder() {
    return this.reportBuilder;
  }

  /**
   * Replays every buffered pair onto the given report in insertion order. The buffer is not
   * cleared, so calling this twice adds every pair twice.
   */
  public void addAnnotations(Report report) {
    for (Pair<String, Object> pair : this.annotations) {
      report.addAnnotation(pair.left(), pair.right());
    }
  }

  @Override
  public ReportReferenceBuilder beginReportReference() {
    // Each call yields a new, independent builder. Nothing is recorded until its
    // endReportReference runs, so a builder that is never ended leaves the list unchanged.
    return new ReportReferenceBuilderImpl();
  }

  /**
   * Returns the field itself, so later endReportReference calls are visible through a list
   * obtained earlier.
   */
  public List<? extends ReportReference> getReportReferences() {
    return this.reportReferences;
  }

  @Override
  public OutlierBuilder beginOutlier() {
    return new OutlierBuilderImpl();
  }

  public List<? extends Outlier> getOutliers() {
    return this.outliers;
  }

  @Override
  public ProblemBuilder beginProblem() {
    return new ProblemBuilderImpl();
  }

  public List<Problem> getProblems() {
    return this.problems;
  }

  private class ReportReferenceBuilderImpl implements ReportReferenceBuilder {

    /**
     * Builder state starts as null and is only filled by the fluent setters. endReportReference
     * reads it and substitutes defaults for sample and caption.
     */
    private String reportId;
    private String reportName;
    private String sample;
    private String caption;
    private ReportElementIdentifier elementReference;

    @Override
    public ReportReferenceBuilder report(String id, String name) {
      this.reportId = id;
      this.reportName = name;
      return this;
    }

    @Override
    public ReportReferenceBuilder sample(String sample) {
      this.sample = sample;
      return this;
    }

    @Override
    public ReportReferenceBuilder caption(String caption) {
      this.caption = caption;
      return this;
    }

    @Override
    public ReportReferenceBuilder elementReference(ReportElementIdentifier elementReference) {
      this.elementReference = elementReference;
      return this;
    }

    @Override
    public AddToReportContext endReportReference() {
      // Setting the report through report(id, name) is the one required step. Example:
      // report("r1", "Mapping") with no sample or caption set stores both sample and caption as
      // "Mapping". If the name is null too, both stay null.
      if (null == reportId) {
        throw new IllegalStateException("The report must be set");
      }

      if (null == sample) {
        sample = reportName;
      }

      if (null == caption) {
        caption = reportName;
      }

      // The builder's fields are not reset afterwards, so ending the same builder again appends a
      // second identical reference.
      AddToReportContextImpl.this.reportReferences.add(new ReportReference(reportId, reportName, sample, caption, elementReference));
      return AddToReportContextImpl.this;
    }

  }

  /**
   * Immutable record of one finished reference, built only by endReportReference in this class.
   */
  public static class ReportReference {

    private final String reportId;
    private final String reportName;
    private final String sample;
    private final String caption;
    private final ReportElementIdentifier elementReference;

    public ReportReference(String reportId, String reportName, String sample, String caption,
        ReportElementIdentifier elementReference) {
      this.reportId = reportId;
      this.reportName = reportName;
      this.sample = sample;
      this.caption = caption;
      this.elementReference = elementReference;
    }

    public String getReportId() {
      return reportId;
    }

    public String getReportName() {
      return reportName;
    }

    public String getSample() {
      return sample;
    }

    public String getCaption() {
      return caption;
    }

    public ReportElementIdentifier getElementReference() {
      return elementReference;
    }

    @Override
    public String toString() {
      // After the builder's defaults, caption equals the report name unless it was set explicitly,
      // so this often reads like "Mapping in Mapping".
      return reportName + " in " + caption;
    }

  }

  /**
   * Holds the state and setters shared by the outlier and problem builders. The setters are
   * protected and return IssueBuilder. Each subclass therefore redeclares them as public and casts
   * the result back to its own type, which keeps chaining on the concrete builder interface.
   */
  private abstract static class IssueBuilder {

    protected String reportId;
    protected String reportName;
    protected String sample;
    protected String caption;
    protected String sectionCaption;
    protected ReportElementIdentifier elementReference;

    protected IssueBuilder report(String id, String name) {
      this.reportId = id;
      this.reportName = name;
      return this;
    }

    protected IssueBuilder sample(String sample) {
      this.sample = sample;
      return this;
    }

    protected IssueBuilder caption(String caption) {
      this.caption = caption;
      return this;
    }

    protected IssueBuilder sectionCaption(String caption) {
      this.sectionCaption = caption;
      return this;
    }

    protected IssueBuilder elementReference(ReportElementIdentifier elementReference) {
      this.elementReference = elementReference;
      return this;
    }

    /**
     * Must run before a value object is created. Unlike endReportReference, it defaults only the
     * sample to the report name and leaves caption and section caption null when they were not
     * set.
     */
    protected void preFinish() {
      if (null == reportId) {
        throw new IllegalStateException("The report must be set");
      }

      if (null == sample) {
        sample = reportName;
      }
    }

  }

  private class OutlierBuilderImpl extends IssueBuilder implements OutlierBuilder {

    @Override
    public OutlierBuilderImpl outlierCaption(String caption) {
      // The interface's outlierCaption writes the shared caption field. The cast cannot fail
      // because the superclass setter returns this.
      return (OutlierBuilderImpl)super.caption(caption);
    }

    @Override
    public OutlierBuilderImpl report(String id, String name) {
      return (OutlierBuilderImpl)super.report(id, name);
    }

    @Override
    public OutlierBuilderImpl sample(String sample) {
      return (OutlierBuilderImpl)super.sample(sample);
    }

    @Override
    public OutlierBuilderImpl sectionCaption(String caption) {
      return (OutlierBuilderImpl)super.sectionCaption(caption);
    }

    @Override
    public OutlierBuilderImpl elementReference(ReportElementIdentifier elementReference) {
      return (OutlierBuilderImpl)super.elementReference(elementReference);
    }

    @Override
    public AddToReportContext endOutlier() {
      // Throws IllegalStateException and records nothing when report(id, name) was never called.
      preFinish();

      AddToReportContextImpl.this.outliers.add(new Outlier(reportId, reportName, sample, caption, sectionCaption, elementReference));
      return AddToReportContextImpl.this;
    }

  }

  private class ProblemBuilderImpl extends IssueBuilder implements ProblemBuilder {

    /**
     * Only problems carry this reason. It stays null unless sectionUnavailableReason is called.
     */
    private String sectionUnavailableReason;

    @Override
    public ProblemBuilderImpl problemCaption(String caption) {
      return (ProblemBuilderImpl)super.caption(caption);
    }

    @Override
    public ProblemBuilderImpl report(String id, String name) {
      return (ProblemBuilderImpl)super.report(id, name);
    }

    @Override
    public ProblemBuilderImpl sample(String sample) {
      return (ProblemBuilderImpl)super.sample(sample);
    }

    @Override
    public ProblemBuilderImpl sectionCaption(String caption) {
      return (ProblemBuilderImpl)super.sectionCaption(caption);
    }

    @Override
    public ProblemBuilderImpl elementReference(ReportElementIdentifier elementReference) {
      return (ProblemBuilderImpl)super.elementReference(elementReference);
    }

    @Override
    public ProblemBuilderImpl sectionUnavailableReason(String reason) {
      this.sectionUnavailableReason = reason;
      return this;
    }

    @Override
    public AddToReportContext endProblem() {
      preFinish();

      // The problem gets the same defaults as an outlier from preFinish, plus the optional reason.
      AddToReportContextImpl.this.problems.add(new Problem(reportId, reportName, sample, caption, sectionCaption, elementReference, sectionUnavailableReason));
      return AddToReportContextImpl.this;
    }

  }

  /**
   * Shared immutable base for outliers and problems. It holds the report, sample, captions and
   * optional element reference that both builders collect.
   */
  public static class Issue {

    private final String reportId;
    private final String reportName;
    private final String sample;
    private final String caption;
    private final String sectionCaption;
    private final ReportElementIdentifier elementReference;

    public Issue(String reportId, String reportName, String sample, String caption, String sectionCaption,
        ReportElementIdentifier elementReference) {
      this.reportId = reportId;
      this.reportName = reportName;
      this.sample = sample;
      this.caption = caption;
      this.sectionCaption = sectionCaption;
      this.elementReference = elementReference;
    }

    public String getReportId() {
      return reportId;
    }

    public String getReportName() {
      return reportName;
    }

    public String getSample() {
      return sample;
    }

    public String getCaption() {
      return caption;
    }

    public String getSectionCaption() {
      return sectionCaption;
    }

    public ReportElementIdentifier getElementReference() {
      return elementReference;
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder();
      // Null parts are printed as "null". Example: name "QC", caption "Low coverage" and section
      // "Summary" give "QC: Low coverage in Summary". A non-null element reference is appended in
      // parentheses.
      sb.append(reportName).append(": ").append(caption).append(" in ").append(sectionCaption);
      if (null != elementReference) {
        sb.append(" (").append(elementReference).append(")");
      }
      return sb.toString();
    }

  }

  /**
   * Adds no fields. Its type alone separates outliers from problems in the lists above.
   */
  public static class Outlier extends Issue {

    public Outlier(String reportId, String reportName, String sample, String caption, String sectionCaption,
        ReportElementIdentifier elementReference) {
      super(reportId, reportName, sample, caption, sectionCaption, elementReference);
    }

  }

  public static class Problem extends Issue {

    /**
     * May be null when the builder never set a reason.
     */
    private final String sectionUnavailableReason;

    public Problem(String reportId, String reportName, String sample, String caption, String sectionCaption,
        ReportElementIdentifier elementReference, String sectionUnavailableReason) {
      super(reportId, reportName, sample, caption, sectionCaption, elementReference);
      this.sectionUnavailableReason = sectionUnavailableReason;
    }

    public String getSectionUnavailableReason() {
      return sectionUnavailableReason;
    }

  }

}
