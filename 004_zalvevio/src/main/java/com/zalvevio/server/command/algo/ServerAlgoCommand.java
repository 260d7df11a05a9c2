/*
 * Serves as the base for server commands backed by an Algo: subclasses supply the algorithm and
 * fresh instances, and this class builds the client-facing reference, qualification and executable
 * process from it. getReference describes the algorithm's input and output channels, its marker
 * interfaces and its default parameters converted to beans. createExecuteable accepts only algo
 * parameters, gives the algorithm a new ProgressMeasurer and wraps everything in a
 * ServerAlgoContext for a ServerAlgoClcProcess. The application context stored by init is passed
 * into every ServerAlgoContext and stays null until init is called.
 */
package com.zalvevio.server.command.algo;

import com.zalvevio.AlgoParameterBeanConverter;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.HideAlgoFromCommandLineTools;
import com.zalvevio.api.base.algorithm.parameter.NoInputAlgo;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.resource.ResourceRequirement;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoOutput;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoReference;
import com.zalvevio.client.thin.model.qualification.QualificationReport;
import com.zalvevio.server.api.command.HasResourceRequirements;
import com.zalvevio.server.api.command.ServerCommand;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.model.ServerServiceException;
import com.zalvevio.server.model.command.qualification.CommandReferenceQualifier;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

public abstract class ServerAlgoCommand implements ServerCommand, CommandReferenceQualifier, HasResourceRequirements {
    private ApplicationContext applicationContext;

    /**
     * Called by getName, getReference, prepareProcess, qualify and getResourceRequirements; each
     * caller works with whatever instance is returned.
     */
    public abstract Algo getAlgorithm();

    @Override
    public abstract ServerCommand createInstance();

    @Override
    public String getName() {
        return getAlgorithm().getName();
    }

    @Override
    public void init( ApplicationContext context ) {
        applicationContext = context;
    }

    protected ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    /**
     * Subclasses can override this to supply a subtype of the reference.
     */
    protected ServerCommandAlgoReference generateCommandReferenceObject() {
        return new ServerCommandAlgoReference();
    }

    @SuppressWarnings( "unchecked" )
    @Override
    public final ServerCommandReference getReference() {
        Algo algorithm = getAlgorithm();
        ServerCommandAlgoReference reference = generateCommandReferenceObject();
        reference.setId( getClassKey() );
        reference.setName( getName() );
        reference.setVersion( algorithm.getVersion() );
        ServerCommandAlgoParameters commandAlgoParameters = this.createCommandParameters();
        ServerCommandAlgoOutput commandAlgoOutput = new ServerCommandAlgoOutput();

        // Channels are added straight into the lists returned by these getters, and no setter is
        // called afterwards.
        List serverAlgoInputChannels = commandAlgoParameters.getServerAlgoInputChannels();
        List serverAlgoOutputChannels = commandAlgoOutput.getServerAlgoOutputChannels();
        List<? extends InputChannel> inputChannels = algorithm.getInputChannels();
        List<? extends OutputChannel> outputChannels = algorithm.getOutputChannels();

        for( InputChannel inputChannel : inputChannels ) {
            serverAlgoInputChannels.add( ServerAlgoOutputHandlerChannel.createFrom( inputChannel ) );
        }
        for( OutputChannel outputChannel : outputChannels ) {
            serverAlgoOutputChannels.add( ServerAlgoOutputHandlerChannel.createFrom( outputChannel ) );
        }

        reference.setNoInputAlgo( algorithm instanceof NoInputAlgo );
        reference.setHideAlgoFromCommandLineTools( algorithm instanceof HideAlgoFromCommandLineTools );

        // Replaces the algorithm's parameters with fresh defaults, so the reference describes
        // default values and the returned algorithm instance is changed as a side effect.
        AlgoParameters parameters = algorithm.createNewDefaultParameterObject();
        algorithm.setParameters( parameters );

        HashMap hashMap = parameters.asMap();
        // The converter receives every key known for this algorithm and parameter set, along with
        // the parameter map.
        Collection allKeys = Keys.getAllKeys( algorithm, parameters );
        Map convertedParameters = new AlgoParameterBeanConverter().convertParameters( hashMap, allKeys );

        commandAlgoParameters.setAlgoBeanParameters( convertedParameters );

        reference.setCommandParameters( commandAlgoParameters );
        reference.setCommandOutputType( commandAlgoOutput );

        return reference;
    }

    public ServerCommandAlgoParameters createCommandParameters() {
        return new ServerCommandAlgoParameters();
    }

    @Override
    public final ClcProcess createExecuteable( CLCServerProcessHolder processHolder, CLCServerApplicationSession session,
            ServletContext context, ServerCommandParameters parameters ) throws ServerServiceException {
        // Any other parameter type is rejected with a ServerServiceException.
        if( parameters instanceof ServerCommandAlgoParameters ) {
            ServerCommandAlgoParameters algoParameters = (ServerCommandAlgoParameters) parameters;
            return prepareProcess( processHolder, session, algoParameters );
        }
        throw new ServerServiceException( "Cannot execute Algorithm without ServerCommandAlgoParameters" );
    }

    private ClcProcess prepareProcess( CLCServerProcessHolder processHolder, CLCServerApplicationSession session,
            ServerCommandAlgoParameters parameters ) throws ServerServiceException {
        ServerAlgoContext serverAlgoContext;
        try {
            Algo algoExecutable = getAlgorithm();
            // The same Activity object is given to the algorithm and passed to the context, from
            // which the process reads its controller.
            Activity algoController = new ProgressMeasurer();
            algoController.setCurrentActivity( "" );
            algoExecutable.setActivity( algoController );
            // The start time is recorded when the process is built, not when its thread begins
            // running.
            processHolder.setJobStartTime( System.currentTimeMillis() );
            processHolder.setProcessOutput( createProcessOutput( session ));
            serverAlgoContext = new ServerAlgoContext( applicationContext, algoExecutable, processHolder, algoController, session,
                    parameters );
            return createAlgoProcess( serverAlgoContext, parameters );
        } catch( Exception e ) {
        	e.printStackTrace();
            throw new ServerServiceException( e );
        }
    }

    @Override
    public QualificationReport qualify( CLCServerApplicationSession session, ServerCommandReference commandReference ) {
        Algo algoExecutable = getAlgorithm();
        ServerAlgoContext serverAlgoContext = new ServerAlgoContext( applicationContext, algoExecutable, null, null,
                session, (ServerCommandAlgoParameters) commandReference.getCommandParameters() );
        ServerAlgoQualifier qualifier = new ServerAlgoQualifier( serverAlgoContext );
        return qualifier.qualify( session, commandReference );
    }

	/**
	 * Hook for subclasses; the default ignores the session and returns an empty output.
	 */
	protected ServerCommandAlgoOutput createProcessOutput( CLCServerApplicationSession session ){
		return new ServerCommandAlgoOutput();
	}

	/**
	 * Copies the logAlways choice from the request onto the new process, where it controls whether
	 * finish writes the status and log.
	 */
	protected ClcProcess createAlgoProcess( ServerAlgoContext serverAlgoContext, ServerCommandAlgoParameters parameters ){
		ServerAlgoClcProcess algoProcess = new ServerAlgoClcProcess( serverAlgoContext );
		algoProcess.setLogAlways( parameters.isLogAlways() );
		return algoProcess;
	}

    @Override
    public ResourceRequirement getResourceRequirements( ServerCommandParameters parameters ) {
        return getAlgorithm().getResourceRequirement();
    }
}
