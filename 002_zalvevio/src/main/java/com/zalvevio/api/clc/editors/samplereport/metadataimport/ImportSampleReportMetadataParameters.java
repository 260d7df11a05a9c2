/*
 * Adds the mandatory sample-name column index to the keys declared in the base class and gathers
 * all eight keys in a single KeyContainer. setToDefault and getKeys both work through that
 * container.
 */
package com.zalvevio.api.clc.editors.samplereport.metadataimport;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;

import java.util.Set;

public class ImportSampleReportMetadataParameters extends ImportSampleReportMetadataParametersBase {

    /**
     * The index is zero-based. It defaults to null, and calculate refuses to run while it is null.
     */
    public final IntegerKey nameColumnIndex = Keys.newIntegerKey(this, "Sample name column index")
                                                  .describedAs("The zero-based column index which has the sample names.")
                                                  .withOptionKey("name-column-index")
                                                  .defaultsToNull()
                                                  .mandatory()
                                                  .done();
    /**
     * Field initializers run in source order, so nameColumnIndex is assigned before this container
     * receives it.
     */
    protected KeyContainer keys = new KeyContainer(separator,
                                                   quoteChar,
                                                   offset,
                                                   file,
                                                   encoding,
                                                   mappings,
                                                   nameColumnIndex,
                                                   namedColumns);

    public ImportSampleReportMetadataParameters(AlgoParameters parameters) {
        super(parameters);
    }

    @Override
    public void setToDefault() {
        keys.setToDefault();
    }

    @Override
    public Set<String> getKeys() {
        return keys.getKeySet();
    }

    @Override
    public String getClassKey() {
        // This parameter class key is separate from the algo's class key.
        return "import-sample-report-metadata-parameters";
    }
}
