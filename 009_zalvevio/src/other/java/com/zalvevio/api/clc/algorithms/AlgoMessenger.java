package com.zalvevio.api.clc.algorithms;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;

public interface AlgoMessenger {

    /**
     * Post a new status message.
     *
     * @param message Contents of the message.
     */
    void postStatus(String message);

    /**
     * Post a new informational message.
     *
     * @param message Contents of the message.
     */
    public void postMessage(String message);

    /**
     * Posts result objects.
     *
     * @param objects List of objects.
     * @throws AlgoException If posting the objects fails.
     * @throws InterruptedException if the thread is interrupted while
     *  posting the objects.
     */
    public void postObjects(List<? extends ClcObject> objects) throws AlgoException, InterruptedException;
}
