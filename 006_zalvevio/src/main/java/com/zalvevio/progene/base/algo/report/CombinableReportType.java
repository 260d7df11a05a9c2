/*
 * Identifies a report kind that can be merged: a non-null ReportIdentifier plus an optional
 * user-set type, with equality based on both parts. Instances come from static factories, from a
 * Report (taking its retyped type when one is present) or from a key string. getAsString and
 * getFromString convert to and from that string form through ReportRetypingTools. A static
 * collection, built once when the class loads, holds a plain type for each combine-and-sample
 * identifier, and isCombinedOrSample tests membership in it.
 */
package com.zalvevio.progene.base.algo.report;

import com.zalvevio.api.clc.report.combine.CombinedReportTools;
import com.zalvevio.api.clc.report.retype.ReportRetyping;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A value object describing the type of a report that can be merged.
 * If a report has a user-set report type, it will be rendered with
 * that.
 * This is closely tied to {@link ReportRetypingTools}.
 */
public class CombinableReportType {

  /**
   * Contains only types without a user-set type. A retyped instance therefore never matches in
   * isCombinedOrSample, even when its identifier does.
   */
  private static final Collection<CombinableReportType> ALL_COMBINED;

  static {
    final Collection<? extends ReportIdentifier> reportIdentifiers = CombinedReportTools.getCombineAndSampleReportIdentifiers();
    final Collection<CombinableReportType> allCombined = new ArrayList<>(reportIdentifiers.size());
    for (ReportIdentifier reportIdentifier : reportIdentifiers) {
      // Runs once per identifier, and not at all when the identifier collection is empty.
      ReportRetyping.assertCannotRetypeCombinedReports();
      allCombined.add(CombinableReportType.forType(reportIdentifier));
    }
    ALL_COMBINED = Collections.unmodifiableCollection(allCombined);
  }

  private final ReportIdentifier reportIdentifier;
  private final String userSetReportType;

  private CombinableReportType(ReportIdentifier reportIdentifier, String userSetReportType) {
    // Every factory goes through this constructor, so no instance ever holds a null identifier.
    // equals and getAsString rely on that.
    if (null == reportIdentifier) {
      throw new IllegalArgumentException("The report identifier cannot be null");
    }
    this.reportIdentifier = reportIdentifier;
    this.userSetReportType = userSetReportType;
  }

  public ReportIdentifier getReportIdentifier() {
    return this.reportIdentifier;
  }

  public boolean hasUserSetReportType() {
    return null != this.userSetReportType;
  }

  public String getUserSetReportType() {
    return this.userSetReportType;
  }

  /**
   * Keeps the user-set type and replaces only the identifier. A null argument throws
   * IllegalArgumentException.
   */
  public CombinableReportType withReportIdentifier(ReportIdentifier reportIdentifier) {
    return new CombinableReportType(reportIdentifier, this.userSetReportType);
  }

  @Override
  public int hashCode() {
    return Objects.hash(this.reportIdentifier, this.userSetReportType);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof CombinableReportType) {
      final CombinableReportType that = (CombinableReportType)obj;
      // The identifier is never null, so calling equals on it cannot fail. The user type may be
      // null, hence Objects.equals.
      return this.reportIdentifier.equals(that.reportIdentifier) && Objects.equals(this.userSetReportType, that.userSetReportType);
    }
    return false;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append(this.reportIdentifier);
    if (null != this.userSetReportType) {
      sb.append(" retyped as ").append(this.userSetReportType);
    }
    return sb.toString();
  }

  public String getAsString() {
    if (null != this.userSetReportType) {
      // A retyped type is written as a key combined from the identifier string and the user type.
      // getFromString recognises that form through isKeyForRetyped.
      return ReportRetypingTools.createRetypedKey(this.reportIdentifier.getAsString(), this.userSetReportType);
    } else {
      return this.reportIdentifier.getAsString();
    }
  }

  public static CombinableReportType getFromString(String s) {
    // Strings not recognised as retyped keys are taken whole as a plain identifier with no user
    // type.
    if (ReportRetypingTools.isKeyForRetyped(s)) {
      final ReportRetypingTools.ParsedRetypedKey parsed = ReportRetypingTools.parseRetyped(s);
      final ReportIdentifier reportIdentifier = new ReportIdentifier(parsed.getForwardToKey());
      final String userReportType = parsed.getUserReportType();
      return CombinableReportType.withUserType(reportIdentifier, userReportType);
    } else {
      final ReportIdentifier reportIdentifier = new ReportIdentifier(s);
      return CombinableReportType.forType(reportIdentifier);
    }
  }

  public static CombinableReportType forType(ReportIdentifier reportIdentifier) {
    return new CombinableReportType(reportIdentifier, null);
  }

  public static List<? extends CombinableReportType> forTypes(ReportIdentifier... reportIdentifiers) {
    // List.of rejects null, so a null array or a null element throws NullPointerException before
    // any type is created.
    return forTypes(List.of(reportIdentifiers));
  }

  public static List<? extends CombinableReportType> forTypes(Collection<? extends ReportIdentifier> reportIdentifiers) {
    List<CombinableReportType> result = new ArrayList<>(reportIdentifiers.size());
    for (ReportIdentifier reportIdentifier : reportIdentifiers) {
      result.add(forType(reportIdentifier));
    }
    return result;
  }

  public static CombinableReportType withUserType(ReportIdentifier reportIdentifier, String userSetReportType) {
    return new CombinableReportType(reportIdentifier, userSetReportType);
  }

  public static boolean isValid(Report report) {
    // Callers should check this before forReport, because a report without an identifier makes the
    // constructor throw IllegalArgumentException.
    return null != report.getIdentifier();
  }

  public static CombinableReportType forReport(Report report) {
    final ReportIdentifier identifier = report.getIdentifier();
    // A retyped report yields a type carrying its user-set name. That type then differs from the
    // plain type for the same identifier.
    if (ReportRetyping.hasReportType(report)) {
      final String userReportType = ReportRetyping.getReportType(report);
      return CombinableReportType.withUserType(identifier, userReportType);
    } else {
      return CombinableReportType.forType(identifier);
    }
  }

  public static Collection<? extends CombinableReportType> getAllCombined() {
    return ALL_COMBINED;
  }

  public static boolean isCombinedOrSample(CombinableReportType reportType) {
    // Membership uses equals, so both the identifier and the absence of a user-set type must
    // match.
    return ALL_COMBINED.contains(reportType);
  }

}
