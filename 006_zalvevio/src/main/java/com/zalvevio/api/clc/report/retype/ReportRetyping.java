package com.zalvevio.api.clc.report.retype;

import com.zalvevio.api.clc.report.combine.CombinedReportTools;
import com.zalvevio.api.clc.report.combine.SectionBuilderUtils;
import com.zalvevio.api.free.datatypes.report.Report;

import java.util.Collection;
import java.util.List;

public class ReportRetyping {

	/** Annotation name to store report type. */
	public static final String REPORT_TYPE_ANNOTATION = "userSetReportType";

	/**
	 * Type names containing either separator are rejected by validateReportTypeValue, so "." and
	 * ";" can never occur in a stored type.
	 */
	public static final String FORMAT_RETYPED_KEY_SEPARATOR = ".";
	public static final String INTERNAL_KEY_SEPARATOR = ";";
	public static final Collection<String> INVALID_KEYS = List.of(FORMAT_RETYPED_KEY_SEPARATOR, INTERNAL_KEY_SEPARATOR);

	/**
	 * Throws IllegalArgumentException with the validation message if the report or name is
	 * rejected. Returns false when the same name is already stored, true when the annotation was
	 * written. The name must be non-null.
	 */
	public static boolean setReportType(final Report report, final String name) {
		final String messageIfInvalid = validateSetReportType(report, name);
		if (messageIfInvalid != null) {
			throw new IllegalArgumentException(messageIfInvalid);
		}

		final Object existingName = report.getAnnotation(REPORT_TYPE_ANNOTATION);
		// A missing or non-String existing annotation never equals the name, so it gets
		// overwritten.
		if (name.equals(existingName)) {
			return false;
		}

		report.addAnnotation(REPORT_TYPE_ANNOTATION, name);
		return true;
	}

	/**
	 * Validates if a report type can be set for a report.
	 * <p>
	 * Returned object is a string. If {@code null} is returned, then setting can go ahead.
	 * Otherwise, validation fails, and failure message is returned for user.
	 * 
	 * @param report
	 *            Report to change.
	 * @param type
	 *            Type name to set.
	 *
	 * @return {@code null} if can proceed; message otherwise.
	 */
	public static String validateSetReportType(final Report report, final String type) {
		// Report checks run before the value check, so a report-level message takes precedence
		// over a bad name.
		final String messageIfInvalid = validateReportTypeReport(report, false);
		if (messageIfInvalid != null) {
			return messageIfInvalid;
		}

		return validateReportTypeValue(type);
	}

	/**
	 * Combined reports are checked before sample reports, and both before section-builder support.
	 * allowNameInMessage is only passed on to the section-builder check.
	 */
	public static String validateReportTypeReport(final Report report, final boolean allowNameInMessage) {
		if (CombinedReportTools.isCombinedReport(report)) {
			assertCannotRetypeCombinedReports();
			return "Cannot change the report type for combined reports";
		}
		if (CombinedReportTools.isSampleReport(report)) {
			assertCannotRetypeCombinedReports();
			return "Cannot change the report type for sample reports";
		}
		// Always true, so the section-builder support check is always applied.
		if (isCannotRetypeReportsWithoutSectionBuilder()) {
			final String messageIfNotSupported =
					SectionBuilderUtils.validateReportIsSupported(report, allowNameInMessage);
			if (messageIfNotSupported != null) {
				return messageIfNotSupported;
			}
		}
		return null;
	}

	/**
	 * Returns the message for the first separator found in INVALID_KEYS order: "a.b;c" reports
	 * ".", not ";".
	 */
	public static String validateReportTypeValue(final String type) {
		for (final String invalidKey : INVALID_KEYS) {
			if (type.contains(invalidKey)) {
				return "Illegal character " + invalidKey + " in name " + type;
			}
		}
		return null;
	}

	/**
	 * Removes a report type from a report.
	 *
	 * @return {@code true} if something was removed; {@code false} otherwise.
	 */
	public static boolean clearReportType(final Report report) {
		// Calling this on a report without a type is a no-op that returns false.
		if (!hasReportType(report)) {
			return false;
		}

		report.removeAnnotation(REPORT_TYPE_ANNOTATION);
		return true;
	}

	/** Tells whether a report has a report type. */
	public static boolean hasReportType(final Report report) {
		return report.hasAnnotation(REPORT_TYPE_ANNOTATION);
	}

	/** Returns the report type of a report. */
	public static String getReportType(final Report report) {
		// The cast fails with ClassCastException if something other than a String was stored under
		// this annotation.
		return (String) report.getAnnotation(REPORT_TYPE_ANNOTATION);
	}

	/** Describes how the report type will be changed. */
	public static String describeChangeOfReportType(final Report report, final String newReportType) {
		// A null newReportType means the type is being cleared; an equal type reports no change.
		if (hasReportType(report)) {
			final String oldReportType = getReportType(report);
			if (newReportType == null) {
				return "Clearing report type";
			}
			if (!newReportType.equals(oldReportType)) {
				return "Changing report type from " + oldReportType + " to " + newReportType;
			}
			return "No change in report type";
		}
		if (newReportType == null) {
			return "No old nor new report type";
		}
		return "Setting report type to " + newReportType;
	}

	/** Returns block name for undoing changing report type. */
	public static String getUndoBlockName() {
		return "Set report type";
	}

	/** Hook called before rejecting a combined or sample report; does nothing. */
	public static void assertCannotRetypeCombinedReports() {
	}

	public static boolean isCannotRetypeReportsWithoutSectionBuilder() {
		return true;
	}

}
