/*
 * Extends the generic export parameters with two PDF options: whether to include a history
 * section, and page layout settings. Both keys are built when the instance is created and placed
 * in two child groups of the inherited export top group. The constructor then registers them as
 * extra keys.
 */
package com.zalvevio.api.base.algo.export.pdf;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.PageSetupKey;
import com.zalvevio.api.base.algorithm.parameter.keys.PageSetupKeyBuilder;

/**
 * PDF Export parameters.
 */
public class PdfExportAlgoParameters extends ExportAlgoParameters {
    /**
     * These initializers run after the parent constructor returns, so exportTopGroup from the
     * parent is already set when both child groups are created.
     */
    private final ParameterGroup includeParameters = ParameterGroup.childOf(exportTopGroup, "Include information");
    private final ParameterGroup pdfHistorySpecificParameters = ParameterGroup.childOf(exportTopGroup, "PDF parameters");

    /**
     * Mandatory and off by default, so an export leaves the history section out unless it is
     * turned on.
     */
    public final BooleanKey includeHistory = Keys.newBooleanKey(this, "include-history")
            .labelled("Include history")
            .describedAs("Include a section with the report's history")
            .inGroup(includeParameters)
            .mandatory()
            .defaultsTo(false)
            .done();

    /**
     * Unlike includeHistory, this key sets no default and is not marked mandatory.
     */
    public final PageSetupKey pageSetupKey = Keys.newPageSetupKey(this, "pagesetup")
            .describedAs("Page layout settings like header, footer, orientation and paper size")
            .labelled("Page setup")
            .inGroup(pdfHistorySpecificParameters)
            .done();

    public PdfExportAlgoParameters(final AlgoParameters parameters) {
        // Field initializers have already run when super returns, so both keys exist before
        // addExtraKey registers them.
        super(parameters);
        addExtraKey(includeHistory);
        addExtraKey(pageSetupKey);
    }
}
