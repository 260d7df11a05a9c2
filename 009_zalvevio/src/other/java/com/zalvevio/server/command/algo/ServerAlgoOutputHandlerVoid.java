/*
 * Stands in as an output handler that keeps nothing: both postOutputObjects overloads only write
 * one info log line, which is a fixed prefix followed by the algo's class key. Posted objects and
 * any OutputInfo are ignored. The constructor only passes its arguments to
 * ServerAlgoOutputHandler, and ServerAlgoOutputHandlerChannel builds on this class.
 */
package com.zalvevio.server.command.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.OutputInfo;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.batch.AlgoLog;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.ServerLoggers;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;

import java.util.List;

public class ServerAlgoOutputHandlerVoid extends ServerAlgoOutputHandler {

    /**
     * Written before the class key in every info line that this handler logs. It is set once, when
     * the class initialises.
     */
    private static final String LOG_PREFIX;

    static {
        // Decode the obfuscated log prefix
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 121;
                    break;
                case 1:
                    key = 64;
                    break;
                case 2:
                    key = 41;
                    break;
                case 3:
                    key = 40;
                    break;
                default:
                    key = 72;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < length);
        LOG_PREFIX = new String(chars).intern();
    }

    /**
     * No state of its own; all setup happens in ServerAlgoOutputHandler.
     */
    public ServerAlgoOutputHandlerVoid(CLCServerProcessHolder processHolder, Activity parentActivity, ServerCommandAlgoParameters parameters, AlgoLog algoLog, CLCServerApplicationSession session) throws ServiceException, PersistenceException, AuthenticationFailureException {
        super(processHolder, parentActivity, parameters, algoLog, session);
    }
    
    @Override
    public void postOutputObjects(List<? extends ClcObject> objectList, Algo dataOutput) {
        // The object list is not read. dataOutput must be non-null because its class key is read.
        ServerLoggers.serverLogger.info(LOG_PREFIX + dataOutput.getClassKey());
    }
    
    @Override
    public void postOutputObjects(List<? extends ClcObject> objectList, Algo dataOutput, OutputInfo outputInfo) {
        // Same as the two-argument form; outputInfo is ignored as well.
        ServerLoggers.serverLogger.info(LOG_PREFIX + dataOutput.getClassKey());
    }
    
 }
