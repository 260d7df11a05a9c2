/*
 * Paired read import parameters that keep all inherited read-orientation keys and change only the
 * default orientation and the class key they report.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters.ngsimport;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;

public class SolidNgsImportParams extends NgsImportParamsReadOrientation {
    
    public SolidNgsImportParams(AlgoParameters ap) { 
        super(ap);
    }

    @Override
    public void setToDefault() {
        super.setToDefault(); 
        // Runs after the parent reset, so FORWARD_FORWARD replaces the parent's FORWARD_REVERSE
        // default instead of being overwritten by it.
        readOrientation.put( PairedSequenceListTools.ReadOrientation.FORWARD_FORWARD );
    }

    @Override
    public String getClassKey() {
        return "SolidNgsImportParams";
    }
}
