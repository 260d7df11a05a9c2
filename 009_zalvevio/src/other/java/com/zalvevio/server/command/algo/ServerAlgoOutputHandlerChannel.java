/*
 * Attaches objects that an algorithm posts to an output-channel entry on the running process's
 * output. The entry comes from getOutputChannel, which looks in the parent ServerCommandAlgoOutput
 * for an entry whose class key matches the wrapped OutputChannel and, if none matches, builds one
 * from that channel and appends it. The shared ServerAlgoOutputHandler.bypassChecks flag changes
 * this: the first entry is taken whatever its key, and nothing is created. postOutputObject sends
 * each single object through the inherited addAndSaveNewObjects path. The static createFrom
 * helpers build server channel models from input or output channels.
 */
package com.zalvevio.server.command.algo;

import com.zalvevio.api.base.algorithm.Channel;
import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.OutputDataHandler;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.batch.AlgoLog;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoChannel;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoChannelInput;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoChannelOutput;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoOutput;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;

import java.util.ArrayList;
import java.util.List;

public class ServerAlgoOutputHandlerChannel extends ServerAlgoOutputHandlerVoid implements OutputDataHandler<ClcObject>{

    /**
     * getOutputChannel reads the process output from this holder.
     */
    private CLCServerProcessHolder processHolder;
    /**
     * Its class key selects the matching entry, and its properties seed a new entry when none
     * matches.
     */
    private OutputChannel<? extends ClcObject> outputChannel;

    public ServerAlgoOutputHandlerChannel(CLCServerProcessHolder processHolder, Activity parentActivity, ServerCommandAlgoParameters parameters, AlgoLog algoLog, CLCServerApplicationSession session, OutputChannel<? extends ClcObject> outputChannel) throws ServiceException, PersistenceException, AuthenticationFailureException {
        super(processHolder, parentActivity, parameters, algoLog, session);
        this.outputChannel = outputChannel;
        this.processHolder = processHolder;
    }

    /**
     * Posting needs no setup here, so this hook does nothing.
     */
    public void startPosting() {
        
    }

    /**
     * No teardown is needed either.
     */
    public void endPosting() {
        
    }
    
    @Override
    protected ServerAlgoChannelOutput getOutputChannel() {
        ServerAlgoChannelOutput existingChannel = null;
        // When the flag is set, the loop takes the first entry and no entry is ever created, so
        // the result is null if the list is empty.
        boolean bypassQueries = ServerAlgoOutputHandler.bypassChecks;
        // The cast expects the process output to be a ServerCommandAlgoOutput; any other type
        // throws ClassCastException.
        ServerCommandAlgoOutput parentAlgoOutput = (ServerCommandAlgoOutput) processHolder.getProcessOutput();
        List<ServerAlgoChannelOutput> dataOutputs = parentAlgoOutput.getServerAlgoOutputChannels();
        for (ServerAlgoChannelOutput output : dataOutputs) {
            if (bypassQueries || output.getClassKey().equals(outputChannel.getClassKey())) {
                existingChannel = output;
                break;
            }
        }
        // For example, with entries keyed A and B and a channel keyed C, a new C entry is built
        // and appended. If that list belongs to the output, the next call returns this entry
        // rather than adding a second C.
        if (!bypassQueries && existingChannel == null) {
            existingChannel = createFrom(outputChannel);
            dataOutputs.add(existingChannel);
        }
        return existingChannel;
    }

    // -------------------------------------------------------------------------
    // Utility methods
    // -------------------------------------------------------------------------
    
    public static ServerAlgoChannelOutput createFrom(OutputChannel<? extends ClcObject> outputChannel) {
        ServerAlgoChannelOutput returnValue = new ServerAlgoChannelOutput();
        copyChannelProperties(outputChannel, returnValue);
        return returnValue;
    }

    public static ServerAlgoChannelInput createFrom(InputChannel<? extends ClcObject> inputChannel) {
        ServerAlgoChannelInput returnValue = new ServerAlgoChannelInput();
        copyChannelProperties(inputChannel, returnValue);
        return returnValue;
    }

    /**
     * Both input and output channels copy their type's name into the outputType property.
     */
    private static void copyChannelProperties(Channel<? extends ClcObject> source, ServerAlgoChannel target) {
        target.setClassKey(source.getClassKey());
        target.setDescription(source.getDescription());
        target.setName(source.getName());
        target.setOutputType(source.getType().getName());
    }
    
    @Override
    public void postOutputObject(ClcObject clcObject) {
        // One object is wrapped in a one-element list so that it goes through the same batch save
        // as several objects. The second argument is passed as null.
        List<ClcObject> objectList = new ArrayList<ClcObject>();
        objectList.add(clcObject);
        this.addAndSaveNewObjects(objectList, null);
    }

}
