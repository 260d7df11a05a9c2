/*
 * Upgrades the stored metrics parameter of SampleReportAction from version 1.3 to 1.4. Each stored
 * metric string is converted to a ReportSummaryElement and the converted set is written back, with
 * a status message posted. Old three-part entries take their operator from the summary registry
 * and the default severity. Entries that cannot be converted are dropped. register must be called
 * to add this migration to the MigrationRegistry.
 */
package com.zalvevio.genomics.base.algo.samplereport;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.clc.migration.MigrationRegistry;
import com.zalvevio.api.clc.migration.parameters.AlgoParameterMigration;
import com.zalvevio.api.clc.report.summary.SampleReportSummaryOperator;
import com.zalvevio.api.clc.report.summary.SampleReportSummaryRegistrant;
import com.zalvevio.api.clc.report.summary.SampleReportSummaryRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

class SampleReport13To14Migration extends AlgoParameterMigration {

    public SampleReport13To14Migration() {
        super(1.3, 1.4);
    }

    @Override
    protected boolean doMigrate(AlgoParameters algoParams, Target<String> statusMessage) {
        SampleReportParameters sp = new SampleReportParameters(algoParams);
        List<String> metricStrings = sp.metrics.getAll();
        // With no stored metrics, nothing is written and false reports that no migration happened.
        if (metricStrings.size() > 0) {
            Collection<ReportSummaryElement> newMetrics = new ArrayList<>(metricStrings.size());
            for (String metricString : metricStrings) {
                ReportSummaryElement summaryElement = tryGetFromOldValue(metricString);
                // Entries that cannot be converted are left out silently, so the migrated list can
                // be shorter than the original.
                if (summaryElement != null) {
                    newMetrics.add(summaryElement);
                }
            }
            sp.metrics.setSummaryElements(newMetrics);
            postMigration(sp.metrics.getKey(), sp.metrics.getShortDescription() +" has been updated to new format");
            return true;
        }
        return false;
    }

    /**
     * Four parts are read as the current format. Three parts are the old format, and the middle
     * part is ignored: "k;x;5" becomes key k, the registrant's default operator, QC value "5" and
     * the default severity.
     */
    public static ReportSummaryElement tryGetFromOldValue(String value) {
        String[] values = StringUtils.splitByWholeSeparatorPreserveAllTokens(value, ";");
        if (values.length == 4) {
            try {
                return ReportSummaryElement.fromString(value);
            } catch (IllegalArgumentException ex) {
                return null;
            }
        } else if (values.length == 3) {
            String classKey = values[0];
            // This default is kept only when the registry has no registrant for the key.
            SampleReportSummaryOperator operator = SampleReportSummaryOperator.getDefault(); // Use the default registered when migrating the value
            SampleReportSummaryRegistry registry = SampleReportSummaryRegistry.getInstance();
            SampleReportSummaryRegistrant registrant = registry.getRegistrant(classKey);
            if (registrant != null) {
                operator = registrant.getDefaultOperator();
            }

            String qcValue = values[2];
            SampleReportSummarySeverity severity = SampleReportSummarySeverity.getDefault();
            return new ReportSummaryElement(classKey, operator, qcValue, severity);
        }
        // Any other part count, such as two or five, cannot be converted.
        return null;
    }

    public static void register() {
        MigrationRegistry.registerMigration("SampleReportAction", new SampleReport13To14Migration());
    }
}
