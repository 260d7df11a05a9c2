package com.zalvevio.api.free.datatypes.report;

/**
 * SCOPE: Free
 * <p>
 * An object that has a report, which a report editor can show in its place.
 */
public interface ReportSource {

	Report getReport();
}
