/*
 * Export parameters for PDF output. They add a mandatory include-history flag, off by default, and
 * a page setup key, each placed in its own child group under the inherited export top group.
 */
package com.zalvevio.api.clc.base.algo.export.pdf;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.PageSetupKey;

public class PdfExportAlgoParameters extends ExportAlgoParameters {
    private final ParameterGroup includeParameters = ParameterGroup.childOf(exportTopGroup, "Include information");
    private final ParameterGroup pdfHistorySpecificParameters = ParameterGroup.childOf(exportTopGroup, "PDF parameters");
    
    public final BooleanKey includeHistory = Keys.newBooleanKey(this, "include-history")
            .labelled("Include history")
            .describedAs("Include a section with the report's history")
            .inGroup(includeParameters)
            .mandatory()
            .defaultsTo(false)
            .done();

    public final PageSetupKey pageSetupKey = Keys.newPageSetupKey(this, "pagesetup")
            .describedAs("Page layout settings like header, footer, orientation and paper size")
            .labelled("Page setup")
            .inGroup(pdfHistorySpecificParameters)
            .done();

    /**
     * The keys are built by field initializers, which run after super(parameters) returns, so
     * exportTopGroup already exists; addExtraKey then registers the keys in this order.
     */
    public PdfExportAlgoParameters(AlgoParameters parameters) {
        super(parameters);
        addExtraKey(includeHistory);
        addExtraKey(pageSetupKey);
    }
}
