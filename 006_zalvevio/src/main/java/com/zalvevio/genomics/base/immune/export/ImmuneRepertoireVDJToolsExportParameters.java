/*
 * Defines the VDJ Tools export options by adding one mandatory boolean key, output-metadata, to
 * the generic export parameters. The key defaults to false and sits in its own child group under
 * the export top group. The constructor registers it with addExtraKey and tells the base class
 * that single-file output is not supported.
 */
package com.zalvevio.genomics.base.immune.export;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;

public class ImmuneRepertoireVDJToolsExportParameters extends ExportAlgoParameters {

    /**
     * Fed to the base constructor through isSingleFileSupported, so the static accessor and the
     * instance setup always agree.
     */
    private static final boolean SINGLE_FILE_SUPPORT = false;

    private final ParameterGroup vdjSpecificParameters = ParameterGroup.childOf(exportTopGroup, "VDJ Tools Parameters");
    public final BooleanKey outputMetadata = ((BooleanKeyBuilder) ((BooleanKeyBuilder) ((BooleanKeyBuilder) ((BooleanKeyBuilder) ((BooleanKeyBuilder) Keys.newBooleanKey(this, "output-metadata")
            .labelled("Output metadata"))
            .describedAs("Output metadata file for VDJ Tools. It will be based on the metadata associations of the selected objects."))
            .mandatory())
            .defaultsTo(Boolean.FALSE))
            .inGroup(vdjSpecificParameters))
            .done();

    public ImmuneRepertoireVDJToolsExportParameters(AlgoParameters parameters) {
        super(parameters, isSingleFileSupported());

        addExtraKey((Key) outputMetadata);
    }

    public static boolean isSingleFileSupported() {
        return SINGLE_FILE_SUPPORT;
    }
}
