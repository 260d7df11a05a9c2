/*
 * Builds the FASTA export settings: the shared export parameters plus one boolean option, in its
 * own child group, for leaving out regions annotated as Trim.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;

public class FastaExportAlgoParameters extends ExportAlgoParameters {


    public final BooleanKey useTrim;

    /**
     * Field initializers run after the super constructor, so the superclass's exportTopGroup is
     * already available as the parent group.
     */
    private final ParameterGroup fastaSpecificParameters = ParameterGroup.childOf(exportTopGroup, "Fasta parameters");

    public FastaExportAlgoParameters(AlgoParameters params) {
        super(params, true, false);
        // Defaults to false, so trimmed regions are exported unless the "usetrim" option is set.
        useTrim = Keys.newBooleanKey(this, "useTrim").labelled("Remove trimmed regions")
                .describedAs("If the input have been trimmed then the regions that are annotated with annotations of type Trim are not exported")
                .defaultsTo(false).withOptionKey("usetrim").inGroup(fastaSpecificParameters).done();
        addExtraKey(useTrim);
    }
}
