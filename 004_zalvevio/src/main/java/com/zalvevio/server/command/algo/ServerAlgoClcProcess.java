/*
 * Runs one algorithm as a server process, taking the algo, activity, process holder, session and
 * executor from a ServerAlgoContext. run raises usage counts on the input objects, opens a model
 * session on the thread, prepares and executes the algo through AlgoExecutor, and then finalizes
 * it. Exceptions collected during execution, or thrown during setup, are recorded in the process
 * holder and posted to the output handler. finish, called from the outer finally block, lowers the
 * usage counts, posts a closing status, saves the log and deletes local-file parameters. Stop,
 * abort, suspend and resume set a status note, signal the shared Activity and call the base class,
 * and the cancelled flag together with the holder's exceptions decides the termination reason.
 */
package com.zalvevio.server.command.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoExecutor;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.HideAlgoFromCommandLineTools;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.TerminatedProcess;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.clcurl.ClcLocalFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.model.command.UserContextProcess;
import com.zalvevio.server.services.ModelService;
import com.zalvevio.server.tools.EmptyIcon;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;

public class ServerAlgoClcProcess extends ClcProcess implements UserContextProcess {
    private final static Logger logger = ClcLogger.getLogger( ClcLogger.Algo, ServerAlgoClcProcess.class );
    private final CallableExecutor objectModificationExecutor;
    private final CLCServerApplicationSession session;
    private final Activity activity;
    private final Algo algorithm;
    private final ServerAlgoContext context;
    private ServerAlgoOutputHandler outputHandler;
    private final CLCServerProcessHolder processHolder;
    /**
     * Set only by cancelProcess; finish uses it to choose the closing status and
     * createTerminatedProcess uses it to choose the termination reason.
     */
    private boolean cancelled = false;
    /**
     * Static, so the number appended to thread names keeps counting across every instance.
     */
    private static long processCounter = 0;
    /**
     * Appended to the activity text by getStatusDescription; an empty string means nothing is
     * appended.
     */
    private String statusNote;
    /**
     * When true, the closing status and log object are written even if no exception occurred;
     * createAlgoProcess sets it from the command parameters.
     */
    private boolean logAlways = true;

    public ServerAlgoClcProcess( ServerAlgoContext serverAlgoContext ) {
        super( serverAlgoContext.getUserApplicationContext() );
        this.context = serverAlgoContext;
        statusNote = "";
        algorithm = context.getAlgo();
        processHolder = context.getServerProcessHolder();
        activity = context.getAlgoController();
        session = context.getUserSession();
        this.objectModificationExecutor = context.getObjectModificationExecutor();
        setIcon( new EmptyIcon() );
        setPriority( Thread.MIN_PRIORITY );
    }

    @SuppressWarnings( "unchecked" )
    @Override
    public void run() {
        super.run();
        ArrayList exceptions = new ArrayList();
        try {
            // outputHandler stays null until this call returns, which is why logException, finish
            // and doStop(session) test it for null.
            outputHandler = context.initializeContextForExecution();
            this.setName( "ServerAlgoClcProcess(" + algorithm.getName() + ")" + processCounter++ );
            outputHandler.checkWritePermission();
            // Balanced by decreaseUsages in finish, which runs even when setup or execution fails
            // after this point.
            increaseUsages( algorithm.getInputObjectsIterator() );
            ModelService.beginSessionOnThread( session );
            try {
                context.prepareAlgo( algorithm );
                try {
                    // Exceptions reported by the executor are collected in the list; only the
                    // first one's message becomes the current activity, and all of them are logged
                    // in the outer finally.
                    AlgoExecutor.execute( algorithm, outputHandler, null, exceptions, objectModificationExecutor );
                    if( !exceptions.isEmpty() ) {
                        Exception ex = (Exception) exceptions.get( 0 );
                        activity.setCurrentActivity( ex.getMessage() );
                    }
                } finally {
                    // Finalization runs even when execute throws, so the context is finalized
                    // before the exception reaches the outer handlers.
                    context.finalizeExecution( outputHandler, algorithm );
                }
            } finally {
                // The thread's model session is closed on every path, and the collected exceptions
                // are logged afterwards, so they are recorded even if finalizeExecution threw.
                ModelService.endSessionOnThread();
                for( Exception ex : (ArrayList<Exception>) exceptions ) {
                    logException( ex );
                }
            }
        } catch( InterruptedException e ) {
            // An interrupt counts as a cancellation, so it is not logged as an error.
            activity.setCurrentActivity( "cancelled" );
        } catch( Exception e ) {
            logException( e );
            activity.setCurrentActivity( String.format( StringResources.JOB_CANCELLED_REASON, e.getMessage() ) );
        } catch( Throwable e ) {
        	// The Throwable is wrapped because logException accepts an Exception, so Errors also
        	// end up in the holder's exception list.
        	logException( new Exception( e ) );            
            activity.setCurrentActivity( String
                    .format( StringResources.JOB_CANCELLED_REASON, e.getMessage() ) );
        } finally {
            // Cleanup and the closing status happen before the base class stop.
            finish();
            super.doStop();
        }
    }
    
    /**
     * Picks one closing status: cancelled wins over errors, and errors win over a normal finish.
     * For example, a job that was cancelled and also recorded an exception posts "<name>
     * cancelled." An algo marked HideAlgoFromCommandLineTools that finishes normally posts no
     * status, but its log object is still saved. Any exception thrown here is logged instead of
     * being propagated.
     */
    private void finish(){
    	try{
    		decreaseUsages( algorithm.getInputObjectsIterator() );
    		// With logAlways false, the status and log object are written only when the holder
    		// already holds exceptions.
    		if( processHolder.hasExceptions() || logAlways ){
    			if( outputHandler != null ){
    				if( cancelled ){
    					outputHandler.postStatus( algorithm.getName() + " cancelled.", algorithm );
    				}else if( processHolder.getExceptions().size() > 0 ){
    					outputHandler.postStatus( algorithm.getName() + " finished abnormally.", algorithm );
    				}else if( !(algorithm instanceof HideAlgoFromCommandLineTools) ){
    					outputHandler.postStatus( algorithm.getName() + " finished.", algorithm );
    				}
    				outputHandler.saveLogObject();
    			}
    		}
    		
    		// Temporary files and output cleanup are only handled once initialization has produced
    		// an output handler.
    		if( outputHandler != null ){
    			deleteTemporaryFiles( algorithm.getParameters() );
    			outputHandler.cleanUp();
    		}
    	}catch (Exception e ) {
    		logException( e );
    	}
    }

	/**
	 * Records the exception in three places: the logger, the holder's exception list, and a posted
	 * "Error: <class>: <message>" status. Each step is skipped if its target is not set up yet.
	 */
	private void logException( Exception e ) {
		logger.info( "Encountered an exception during algo execution", e );
		if( processHolder != null ){	// init may cause processHolder not set
			processHolder.addException( e );
		}
		if( outputHandler != null ){	// Init may cause this to still be null
			outputHandler.postStatus( "Error: " + e.getClass().getName() + ": " + e.getMessage(), algorithm );
		}
	}

    @SuppressWarnings( "unchecked" )
    private void deleteTemporaryFiles( AlgoParameters parameters ){
    	for( Parameter param : parameters.asMap().values() ){
    		if( ClcUrlBean.class.isAssignableFrom( param.getType() )){
    			for( Object value : param.getValues() ){
					if( value instanceof ClcUrlBean ){
    					try{
    						ClcUrl url = ClcUrlFactory.createClcUrl( ((ClcUrlBean)value).getUrl() );
    						if( url instanceof ClcLocalFileUrl ){
    							File file = ClcUrlFactory.getFileFrom( (ClcLocalFileUrl)url );
    							if( file != null && file.exists() ){
    								File directory = file.getParentFile();
    								if( file.delete() ){
    									// File.delete removes a directory only when it is empty,
    									// so a folder that still holds other files stays and is
    									// only logged at info level.
    									if( !directory.delete() ){
    										logger.info( "Could not delete directory: " + directory.getAbsolutePath() );
    									}
    								}else{
    									logger.warn( "Could not delete file and folder: " + file.getAbsolutePath() );
    								}
    							}
    						}
    					}catch ( InvalidClcUrlException e ) {}
    				}
    			}
    		}
    	}
    }
    
    private String lastPostedMessage() {
    	return processHolder.getLastPostedMessage();
    }

    /**
     * Consumes the iterator, calling decreaseUsage on each input object to undo increaseUsages.
     */
    private void decreaseUsages( KnownEndIterator<? extends ClcObject> iterator ) {
        while( iterator.hasNext() ) {
            ClcObject nextObject = iterator.next();
            nextObject.decreaseUsage();
        }
    }

    /**
     * Consumes the iterator, calling increaseUsage on each input object before execution starts.
     */
    private void increaseUsages( KnownEndIterator<? extends ClcObject> iterator ) {
        while( iterator.hasNext() ) {
            ClcObject nextObject = iterator.next();
            nextObject.increaseUsage();
        }
    }

    @Override
    public void doResume() {
        statusNote = "";
        resumeActivity();
    }

    private void resumeActivity() {
        // The algorithm's Activity is unsuspended before the base class resumes the process.
        activity.setSuspended( false );
        super.doResume();
    }

    @Override
    public void doResume( CLCServerApplicationSession session ) {
        String statusChange = "resumed by " + session.getUsername();
        statusNote = statusChange;
        outputHandler.postMessage( "resumed by " + session.getUsername(), algorithm );
        resumeActivity();
    }

    @Override
    public void doStop() {
        statusNote = "";
        outputHandler.postMessage( com.zalvevio.api.clc.resource.StringResources.JOB_CANCELLED, algorithm );
        cancelProcess();
    }
    
	@Override
	public void doAbort(){
        statusNote = "";
        outputHandler.postMessage( com.zalvevio.api.clc.resource.StringResources.JOB_CANCELLED, algorithm );
        cancelProcess();
	}

    @Override
    public void doStop( CLCServerApplicationSession session ) {
        statusNote = String.format( com.zalvevio.api.clc.resource.StringResources.JOB_CANCELLED_BY_USER, session
                .getUsername() );
        if( outputHandler != null ){
        	outputHandler.postMessage( String.format( com.zalvevio.api.clc.resource.StringResources.JOB_CANCELLED_BY_USER, session
                    .getUsername() ), algorithm );
        }
        cancelProcess();
    }

    /**
     * Sets the flag first, so finish and createTerminatedProcess see the cancellation, then stops
     * the shared Activity and finally the base process.
     */
    private void cancelProcess() {
        cancelled = true;
        activity.stopProcess();
        super.doStop();
    }

    @Override
    public void doSuspend() {
        statusNote = "suspended";
        suspendActivity();
    }

    private void suspendActivity() {
        // The Activity is marked suspended before the base class suspends the process.
        activity.setSuspended( true );
        super.doSuspend();
    }

    @Override
    public void doSuspend( CLCServerApplicationSession session ) {
        String statusChange = "suspended by " + session.getUsername();
        outputHandler.postMessage( statusChange, algorithm );
        statusNote = statusChange;
        suspendActivity();
    }

    public String getDescToolTip() {
        return null;
    }

    @Override
    public String getDescription() {
        return algorithm.getName();
    }

    @Override
    public int getProgress() {
        if( Double.isNaN( activity.getProgress() ) ) {
            return -1;
        }
        return (int) ( activity.getProgress() * 100 );
    }

    @Override
    public boolean isStoppable() {
        return true;
    }

    public boolean isSuspendable() {
        return algorithm.isSuspendable();
    }

    @Override
    public void cleanup() {
    }

    @Override
    public String getStatusDescription() {
        String algoMessage = activity.getCurrentActivity();
        if( algoMessage == null )
            algoMessage = "";
        String message = statusNote.equals( "" ) ? "" : " " + statusNote;
        message = algoMessage + message;
        if( this.isDone() ) {
            String lastMessage = lastPostedMessage();
            if( !lastMessage.equals( "" ) )
                message = lastMessage;
        }
        return message;
    }

    public Activity getAlgoController() {
        return activity;
    }

    public boolean isLogAlways(){
		return logAlways;
	}

	public void setLogAlways( boolean logAlways ){
		this.logAlways = logAlways;
	}
	
    @Override
	public TerminatedProcess createTerminatedProcess( ApplicationContext userApplicationContext ){
		TerminatedProcess process = super.createTerminatedProcess( userApplicationContext );
		if( process.getTerminatedReason() == null ){
			if( !processHolder.getExceptions().isEmpty() ){
				process.setTerminationReason( TerminationReason.ERROR_OCCURRED );
			}else if( cancelled ){
				process.setTerminationReason( TerminationReason.CANCELLED );
			}else{
				process.setTerminationReason( TerminationReason.FINISHED_NORMALLY );
			}
		}
		return process;
	}
}
