/*
 * Interface through which algorithm code reports status text, user messages and result objects.
 * The object-posting methods may throw AlgoException or InterruptedException.
 */
package com.zalvevio.api.clc.algorithms;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.OutputInfo;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;

public interface AlgoMessenger {

    void postStatus(String status);

    /**
     * Sends a message to the user.
     */
    void postMessage(String message);

    void postObjects(List<? extends ClcObject> llObjects) throws AlgoException, InterruptedException;

    /**
     * Same as the method above, but also passes an OutputInfo along with the objects.
     */
    void postObjects(List<? extends ClcObject> llObjects, OutputInfo outputInfo) throws AlgoException, InterruptedException;
}
