/*
 * Export parameters for PDF history output that add a page setup key under a "PDF parameters"
 * group, while the single-file flag is handed on to the superclass.
 */
package com.zalvevio.api.clc.base.algo.export.pdfhistory;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.PageSetupKey;

public class PdfHistoryExportAlgoParameters extends ExportAlgoParameters {
    public PageSetupKey pageSetupKey;
    private final ParameterGroup pdfHistorySpecificParameters = ParameterGroup.childOf(exportTopGroup, "PDF parameters");
    
    public PdfHistoryExportAlgoParameters(AlgoParameters parameters, boolean singleFileSupport) {
        super(parameters, singleFileSupport);

        // pageSetupKey stays null until this assignment; the group it uses was set by its field
        // initializer, which ran just before the constructor body.
        pageSetupKey = Keys.newPageSetupKey(this, "pagesetup")
                .describedAs("Page layout settings like header, footer, orientation and paper size")
                .labelled("Page setup")
                .inGroup(pdfHistorySpecificParameters)
                .done();
        addExtraKey(pageSetupKey);        
    }

}
