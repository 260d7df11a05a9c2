package com.zalvevio.api.clc.algorithms;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.OutputPostingInfo;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;

/**
 * This interface contains the messaging methods of an algorithm.
 * <p/>
 * During the invocation of an algorithm it may want to communicate to the status, message, and output handler.
 * These communications are possible through the <code>handler</code> that is passed
 * into {@linkplain Algo#compute(com.zalvevio.api.base.algorithm.OutputHandler, com.zalvevio.api.base.algorithm.CallableExecutor) }.
 */
public interface AlgoMessenger {
    
    /**
     * Posts a status message to the provided handler.
     * 
     * @param statusMsg
     */
    public void postStatus(String statusMsg);

    /**
     * Posts a message to the provided handler.
     * @param message
     */
    public void postMessage(String message);

    /**
     * Posts objects to the provided handler.
     * @param objs
     * @param info
     */
    public void postObjects(List<? extends ClcObject> objs, OutputPostingInfo info) throws AlgoException, InterruptedException;

}
