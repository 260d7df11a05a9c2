/*
 * Keeps a shared, static list of coverage contributors and answers each coverage query for a
 * report by passing it on. Each getter first looks up a contributor for the report, then calls
 * that contributor's matching method. The register and deregister methods change the list that
 * every lookup walks.
 */
package com.zalvevio.api.genomics.base.workflow.branch.coverage;

import com.zalvevio.api.free.datatypes.report.Report;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

/**
 * This class provides a common adapter over access to coverage metadata of reports, delegating to the first
 * registered {@link CoverageAccessorContributor} that supports the given report.
 *
 * @see CoverageAccessorContributor
 * @see CoverageAccessorException
 */
public class CoverageAccessor {

    /**
     * The list keeps registration order, so when more than one contributor supports a report, the
     * earliest registered one wins. The same contributor can be added twice.
     */
    private static final Collection<CoverageAccessorContributor> CONTRIBUTORS = new ArrayList<>();

    public static long getMinCoverage(Report report) throws CoverageAccessorException {
        CoverageAccessorContributor contributor = getContributor(report);
        return contributor.getMinCoverage(report);
    }


    public static long getMaxCoverage(Report report) throws CoverageAccessorException {
        CoverageAccessorContributor contributor = getContributor(report);
        return contributor.getMaxCoverage(report);
    }


    public static double getAverageCoverage(Report report) throws CoverageAccessorException {
        CoverageAccessorContributor contributor = getContributor(report);
        return contributor.getAverageCoverage(report);
    }


    public static double getMedianCoverage(Report report) throws CoverageAccessorException {
        CoverageAccessorContributor contributor = getContributor(report);
        return contributor.getMedianCoverage(report);
    }


    public static synchronized void register(CoverageAccessorContributor contributor) {
        CONTRIBUTORS.add(contributor);
    }


    public static void deregister(CoverageAccessorContributor contributor) {
        // List.remove drops only the first entry that is equal to the argument. Removing a
        // contributor that is not registered does nothing.
        CONTRIBUTORS.remove(contributor);
    }


    /**
     * Returns the first contributor whose supports(report) is true. If none matches, it throws a
     * CoverageAccessorException whose message names what each registered contributor can handle.
     */
    private static CoverageAccessorContributor getContributor(Report report) throws CoverageAccessorException {
        for (CoverageAccessorContributor contributor : CONTRIBUTORS) {
            if (contributor.supports(report)) {
                return contributor;
            }
        }

        StringBuilder sb = new StringBuilder();
        sb.append("Cannot get coverages from the given report; ");

        // With nothing registered, the message says that no report type is supported, rather than
        // ending with an empty list.
        if (CONTRIBUTORS.isEmpty()) {
            sb.append("it is not supported for any reports");
        }
        else {
            sb.append("it is supported for reports produced by ");

            Collection<String> descriptions = new ArrayList<>();
            for (CoverageAccessorContributor contributor : CONTRIBUTORS) {
                descriptions.add(contributor.getDescription());
            }

            // Descriptions are joined in registration order, for example "A, B" for two
            // contributors.
            sb.append(StringUtils.join(descriptions, ", "));
        }

        String msg = sb.toString();
        throw new CoverageAccessorException(msg);
    }
}
