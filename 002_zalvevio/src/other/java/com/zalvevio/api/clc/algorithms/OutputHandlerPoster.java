/*
 * Implements AlgoMessenger by forwarding each call to an OutputHandler, passing along the Algo
 * fixed at construction.
 */
package com.zalvevio.api.clc.algorithms;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputInfo;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;

public final class OutputHandlerPoster  implements AlgoMessenger {

    private final Algo algo;
    private final OutputHandler outputHandler;

    public OutputHandlerPoster(Algo algo, OutputHandler outputHandler) {
        this.algo = algo;
        this.outputHandler = outputHandler;
    }

    @Override
    public void postStatus(String status) {
        outputHandler.postStatus(status, algo);
    }

    @Override
    public void postMessage(String message) {
        outputHandler.postMessage(message, algo);
    }

    @Override
    public void postObjects(List<? extends ClcObject> llObjects) throws AlgoException, InterruptedException {
        // Without an OutputInfo, it calls the two-argument postOutputObjects. Exceptions from the
        // handler propagate unchanged.
        outputHandler.postOutputObjects(llObjects, algo);
    }

    @Override
    public void postObjects(List<? extends ClcObject> llObjects, OutputInfo outputInfo) throws AlgoException, InterruptedException {
        outputHandler.postOutputObjects(llObjects, algo, outputInfo);
    }
}
