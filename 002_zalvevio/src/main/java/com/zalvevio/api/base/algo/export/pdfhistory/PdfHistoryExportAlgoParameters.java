/*
 * Declares the parameters for PDF history export: it inherits the general export keys from
 * ExportAlgoParameters and adds one page setup key, which is placed in its own PDF group below the
 * export top group and registered as an extra key.
 */
package com.zalvevio.api.base.algo.export.pdfhistory;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.PageSetupKey;
import com.zalvevio.api.base.algorithm.parameter.keys.PageSetupKeyBuilder;

public class PdfHistoryExportAlgoParameters extends ExportAlgoParameters {

    public PageSetupKey pageSetupKey;

    private final ParameterGroup pdfHistorySpecificParameters = ParameterGroup.childOf(exportTopGroup, "PDF parameters");

    public PdfHistoryExportAlgoParameters(AlgoParameters p, boolean setMaximumMultiplicityAndOrderToNull) {
        super(p,setMaximumMultiplicityAndOrderToNull);

        // Each chained builder call is cast back to PageSetupKeyBuilder so the next call, and
        // finally done(), resolve on that type; the key is bound to this parameter set under the
        // name pagesetup.
        pageSetupKey = ((PageSetupKeyBuilder) ((PageSetupKeyBuilder) ((PageSetupKeyBuilder) Keys.newPageSetupKey(this, "pagesetup")
                .describedAs("Page layout settings like header, footer, orientation and paper size")).labelled("Page setup"))
                .inGroup(pdfHistorySpecificParameters)).done();
        addExtraKey((Key) pageSetupKey);

    }
}
