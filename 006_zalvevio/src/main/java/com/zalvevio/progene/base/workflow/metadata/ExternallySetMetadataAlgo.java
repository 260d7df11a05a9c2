/*
 * Algo whose calculate step does nothing. It only supplies its name, key and version, and wraps
 * its AlgoParameters in ExternallySetMetadataParameters, so any effect comes from whatever reads
 * those parameters.
 */
package com.zalvevio.progene.base.workflow.metadata;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.HideAlgoFromCommandLineTools;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.base.workflow.metadata.ExternallySetMetadataParameters;

/**
 * Algo that computes nothing itself; it provides the parameters
 * for metadata that is set externally.
 */
public class ExternallySetMetadataAlgo extends Algo implements HideAlgoFromCommandLineTools {

    public static long algoVersionUID = 34099789996584121L;

    public ExternallySetMetadataAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
    }

    @Override
    protected ExternallySetMetadataParameters getInterpreter(AlgoParameters parameters) {
        return new ExternallySetMetadataParameters(parameters);
    }

    @Override
    public String getName() {
        return "Externally Set Metadata";
    }

    @Override
    public String getClassKey() {
        return "externally_set_metadata";
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
        // Do nothing.
    }

}
