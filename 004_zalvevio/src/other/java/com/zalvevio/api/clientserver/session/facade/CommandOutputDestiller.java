package com.zalvevio.api.clientserver.session.facade;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.util.clcurl.ClcServerObjectUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.clientserver.services.serialization.ExceptionSerializer;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoChannel;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoChannelOutput;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoOutput;
import com.zalvevio.client.thin.model.command.exporter.ServerExporterOutput;
import com.zalvevio.client.thin.model.command.importer.ServerImporterOutput;
import com.zalvevio.client.thin.model.command.master.MasterCommandOutput;
import com.zalvevio.client.thin.model.command.notification.ResultLinkSubstituteParameters;
import com.zalvevio.client.thin.model.command.notification.ResultLinkTemplate;
import com.zalvevio.client.thin.model.command.workflow.WorkflowCommandOutput;
import com.zalvevio.client.thin.model.exceptions.ThinException;
import com.zalvevio.client.thin.model.notification.message.JobOwnerMetainformation;
import com.zalvevio.client.thin.model.notification.message.NotificationMessage;
import com.zalvevio.client.thin.model.notification.message.NotificationUrl;
import com.zalvevio.client.thin.model.notification.plugin.DestilledCommandOutput;
import com.zalvevio.client.thin.model.notification.plugin.ICommandOutputDestiller;
import com.zalvevio.client.thin.model.notification.plugin.ProcessOutputObject;
import com.zalvevio.client.thin.model.notification.plugin.ProcessOutputObjectAlgo;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Extracts interesting Urls from a clcServercommandOutput, keeping only some of the URLs, filtering out uninteresting
 * URLs
 * 
 */
public class CommandOutputDestiller implements ICommandOutputDestiller {
    /**
     * May be null; getOutputUrls then returns an empty result, but createDescriptionOf reads it
     * directly.
     */
    private final ServerCommandOutput processOutput;
    /**
     * Null whenever the supplied template lacks an encoding; createBrowserUrFrom then builds the
     * default template instead.
     */
    private ResultLinkTemplate resultLinkTemplate;
    private final JobOwnerMetainformation jobOwnerMetainformation;

    /**
     * Creates a new processOutput destiller for the specified processOutput 
     * @param processOutput The specified processOutput
     * @param resultLinkTemplate The result link template used to generate result urls
     * @param jobOwnerMetainformation meta information about the job owner and environment
     */
    public CommandOutputDestiller( ServerCommandOutput processOutput, ResultLinkTemplate resultLinkTemplate, JobOwnerMetainformation jobOwnerMetainformation ) 
    {
        this.processOutput = processOutput;
        this.jobOwnerMetainformation = jobOwnerMetainformation;
        
        // A template without an encoding cannot be used, since the encoding is passed to
        // URLEncoder.encode; such a template is dropped in favour of the default.
        if( resultLinkTemplate == null || resultLinkTemplate.getEncoding() == null
                || resultLinkTemplate.getEncoding().isEmpty() ) {
            this.resultLinkTemplate = null;
        } else {
            this.resultLinkTemplate = resultLinkTemplate;
        }
    }
    
    /**
     * Creates a new processOutput destiller for the specified processOutput 
     * @param processOutput The specified processOutput
     */
    public CommandOutputDestiller( ServerCommandOutput processOutput ) {
        this( processOutput, null, null );
    }
    
    /**
     * Creates a new processOutput destiller for the specified processOutput 
     * @param processOutput The specified processOutput
     * @param resultLinkTemplate The result link template used to generate result urls
     */
    public CommandOutputDestiller( ServerCommandOutput processOutput, ResultLinkTemplate resultLinkTemplate ) {
        this( processOutput, resultLinkTemplate, null );
    }

    /**
     * Fetches all interesting processOutput URLs, possibly recursively if the output is from a MasterCommandOutput
     * 
     * @param processOutput
     *            processOutput to get URLs from
     * @param childProcess
     *            true, if all results should be included, e.g. URLs to log entries; false for children to workflow-masters
     * @return DestilledCommandOutput containing all interesting output objects and process statuses for the
     *         processOutput, including those of its children
     */
    private DestilledCommandOutput getOutputUrls( ServerCommandOutput processOutput, boolean childProcess ) {

        // Never returns null; a null output yields an empty result with no statuses.
        DestilledCommandOutput outputUrls = new DestilledCommandOutput();

        if( processOutput == null ) {
            return outputUrls;
        }

        ClcProcessReflection processStatus = processOutput.getProcessStatus();
        // A missing status is replaced by an empty one so the process still counts in the status
        // list; the originating id then comes from that empty object.
        if( processStatus == null ) {
            processStatus = new ClcProcessReflection();
        }
        String originatingProcessId = processStatus.getProcessID();
        // This process's status is added before those of its children, so statuses come out parent
        // first, depth first.
        outputUrls.getProcessStatuses().add( processStatus );

        if( processOutput instanceof ServerCommandAlgoOutput ) {

            ServerCommandAlgoOutput a = (ServerCommandAlgoOutput) processOutput;
            List< ServerAlgoChannelOutput > aChannels = a.getServerAlgoOutputChannels();
            for( ServerAlgoChannelOutput aChannel : aChannels ) {
                Collection< ? extends ProcessOutputObject > allFrom = createFrom( aChannel, originatingProcessId );
                outputUrls.getOutputObjects().addAll( allFrom );
            }

            // The algorithm log object is left out for children to a workflow master
            ClcUrlParameter logObjRef = a.getLogObjRef();
            // The log is also skipped when it is null; otherwise childProcess alone decides.
            if( logObjRef != null && childProcess ) {
                ProcessOutputObject singleFrom = createFrom( logObjRef, originatingProcessId );
                outputUrls.getOutputObjects().add( singleFrom );
            }

        } else if( processOutput instanceof ServerExporterOutput ) {

            ServerExporterOutput ser = (ServerExporterOutput) processOutput;
            ClcUrlParameter exportedFile = ser.getExportedFile();
            ProcessOutputObject singleFrom = createFrom( exportedFile, originatingProcessId );
            outputUrls.getOutputObjects().add( singleFrom );

        } else if( processOutput instanceof ServerImporterOutput ) {

            ServerImporterOutput ser = (ServerImporterOutput) processOutput;
            List< ClcUrlParameter > importObjs = ser.getImportedObjectReferences();
            Collection< ? extends ProcessOutputObject > allFrom = createFrom( importObjs, originatingProcessId );
            outputUrls.getOutputObjects().addAll( allFrom );

        } else if( processOutput instanceof MasterCommandOutput ) {

            MasterCommandOutput mco = (MasterCommandOutput) processOutput;
            List< ServerCommandOutput > childProcessOutputs = mco.getChildProcessesOutput();
            if( childProcessOutputs != null ) {
                for( ServerCommandOutput aProcessOutput : childProcessOutputs ) {
                    // Children of a workflow output drop their algorithm logs, children of any
                    // other master output keep them. Child objects and statuses are appended after
                    // the parent's.
                    DestilledCommandOutput childOutputUrls = getOutputUrls( aProcessOutput,
                                                                            ( processOutput instanceof WorkflowCommandOutput ? false : true ) );
                    List< ProcessOutputObject > childOutputs = childOutputUrls.getOutputObjects();
                    outputUrls.getOutputObjects().addAll( childOutputs );
                    List< ClcProcessReflection > childState = childOutputUrls.getProcessStatuses();
                    outputUrls.getProcessStatuses().addAll( childState );
                }
            }

        }

        // A separate if rather than else-if: a workflow output that matched a branch above also
        // gets its workflow log and result metadata added.
        if( processOutput instanceof WorkflowCommandOutput ) {
            WorkflowCommandOutput wco = (WorkflowCommandOutput) processOutput;
            ClcUrlParameter workflowLog = wco.getWorkflowLog();
            if( workflowLog != null ) {
                ProcessOutputObject createFrom = createFrom( workflowLog, originatingProcessId );
                outputUrls.getOutputObjects().add( createFrom );
            }
            ClcUrlParameter resultMetadata = wco.getResultMetadata();
            if( resultMetadata != null ) {
                ProcessOutputObject createFrom = createFrom( resultMetadata, originatingProcessId );
                outputUrls.getOutputObjects().add( createFrom );
            }
        }

        return outputUrls;
    }

    /**
     * Converts to ProcessOutputObjects and populates with necessary information
     * @param serverAlgoChannelOutput Output channel for an algorithm 
     * @param serverCommandOutputId Originating SeverCommandOutputId
     * @return Collection of ProcessOutputObjects containing information from the specified paramterers
     */
    private Collection< ? extends ProcessOutputObject > createFrom( ServerAlgoChannelOutput serverAlgoChannelOutput,
                                                                   String serverCommandOutputId ) {
        List< ProcessOutputObject > toReturn = new ArrayList< ProcessOutputObject >();

        for( ClcUrlParameter param : serverAlgoChannelOutput.getChannelOutputObjectReferences() ) {
            // Each reference becomes an algorithm output object carrying a new channel description
            // built from this channel.
            toReturn.add( new ProcessOutputObjectAlgo( param.getResourceName(), param.getClcUrl(), param.getClcShortUrl(),
                    serverCommandOutputId, new ServerAlgoChannel( serverAlgoChannelOutput ) ) );
        }
        return toReturn;
    }

    /**
     * Converts to a collection of ProcessOutputObjects and populates with necessary information
     * @param clcUrlParameters Parameter object containing information about the output object (name, short url etc.)
     * @param serverCommandOutputId Originating SeverCommandOutputId
     * @return Collection containing all ProcessOutputObjects from the list of clcUrlParameters
     */
    private Collection< ? extends ProcessOutputObject > createFrom( List< ClcUrlParameter > clcUrlParameters,
                                                                   String serverCommandOutputId ) {
        List< ProcessOutputObject > toReturn = new ArrayList< ProcessOutputObject >();

        for( ClcUrlParameter param : clcUrlParameters ) {
            toReturn.add( createFrom( param, serverCommandOutputId ) );
        }
        return toReturn;
    }
    
    /**
     * Converts to a ProcessOutputObject and populates with necessary information
     * @param clcUrlParameter Parameter object containing information about the output object (name, short url etc.)
     * @param serverCommandOutputId Originating SeverCommandOutputId
     * @return The created ProcessOutputObject from the clcUrlParameter
     */
    private ProcessOutputObject createFrom( ClcUrlParameter clcUrlParameter, String serverCommandOutputId ) {
        return new ProcessOutputObject( clcUrlParameter.getResourceName(), clcUrlParameter.getClcUrl(),
                clcUrlParameter.getClcShortUrl(), serverCommandOutputId );
    }

    /**
     * Get all interesting URLs from a processOutput.
     * @return the DestilledCommandOutput containing interesting output urls from the processOutput
     */
    @Override
    public DestilledCommandOutput getDestilledOutput() {
        // true keeps the algorithm log of the top-level output.
        DestilledCommandOutput outputUrls = getOutputUrls( processOutput, true );
        return outputUrls;
    }

    /**
     * Checks if there is any exceptions in the processOuput (in the process status structure recursively)
     * @return True if exceptions were found in the complete processOutput tree, false otherwise
     */
    @Override
    public boolean hasExceptions() {
        // Rebuilds the whole output tree on every call.
        return ! getSerializedExceptions().isEmpty();
    }

    /**
     * Fetches the serialized exceptions from the processOutput structure recursively
     * @return A List of all exceptions as ThinExceptions
     */
    private List< ThinException > getSerializedExceptions() {
        List< ThinException > exceptions = new ArrayList< ThinException >();
        DestilledCommandOutput outputUrls = getOutputUrls( processOutput, true );
        for( ClcProcessReflection processState : outputUrls.getProcessStatuses() ) {
            List< ? extends ThinException > processExceptions = processState.getProcessExceptions();
            // Statuses with a null or empty exception list add nothing.
            if( processExceptions != null && processExceptions.size() > 0 ) {
                exceptions.addAll( processExceptions );
            }
        }
        return exceptions;
    }

    /**
     * Returns all exceptions as Throwables in the processOutput, The result is generated from the known complete 
     * collection of output urls.
     * @return A List of all exceptions as ThinExceptions converted to Throwables (with recreated stacktraces)
     */
    public List< Throwable > getExceptions( ClassLoader targetClassLoader ) {
        List< Throwable > exceptions = new ArrayList< Throwable >();
        List< ThinException > serializedExceptions = getSerializedExceptions();

        // One recreated Throwable per serialized exception, in status order, resolved through the
        // given class loader.
        ExceptionSerializer exceptionSerializer = new ExceptionSerializer( targetClassLoader );
        for( ThinException thinException : serializedExceptions ) {
            exceptions.add( exceptionSerializer.recreateFromSerializableException( thinException ) );
        }
        return exceptions;
    }

    /**
     * Creates a short description of this processOutput to be used in a short textual presentation (for example when
     * sending in an email message) 
     * 
     * TODO Beware! HTML-parts have been hard coded to the bone!
     * 
     * @return a NotificationMessage containing a short description of this job. 
     */
    public NotificationMessage createDescriptionOf() {

        // Unlike getOutputUrls, this reads the status directly, so the output and its process
        // status must both be non-null.
        ClcProcessReflection processState = processOutput.getProcessStatus();
        String statusDescription = processState.getStatusDescription();
        String commandDescription = processState.getDescription();

        DestilledCommandOutput outputUrls = getOutputUrls( processOutput, true );

        // The plain text body is not HTML and takes values unescaped; the HTML body escapes
        // descriptions, messages and resource names.
        String body = commandDescription + ": " + statusDescription + ". ";
        String bodyHtml = "<html><head></head><body bgcolor=\"#FFFFFF\"><div></div><div><br>";
        
        // A null description or status appears as the text "null" in the subject.
        String subject = "" + commandDescription + " - " + statusDescription;
        bodyHtml = bodyHtml + "Your Job <b>"
                + escapeHtml( commandDescription )
                + "</b> has ended with the status <b>" + escapeHtml( statusDescription ) + "</b>.<br/><br/>";

        // build errors
        List< ThinException > exceptions = createFrom( outputUrls.getProcessStatuses() );
        if( exceptions.size() > 0 ) {
            boolean oneExceptionOnly = exceptions.size() == 1;

            // For example, 1 exception gives "There were 1 error;" and 3 give "There were 3
            // errors;".
            bodyHtml = bodyHtml + "There were " + exceptions.size() + " error" + ( oneExceptionOnly ? "" : "s"  )
                    + ( exceptions.size() == 0 ? "." : ";" ) + "<br/><br/>";
            for( ThinException exception : exceptions ) {
                bodyHtml = bodyHtml + escapeHtml( exception.getMessage() ) + "<br/><br/>";
            }

            body = body + " There were Errors, sorry.";

        }

        // build output urls
        List< ProcessOutputObject > outputObjects = outputUrls.getOutputObjects();
        // The plain body lists only resource names; the HTML body adds Workbench and browser links
        // for each object.
        body = body + getTerseOutObjects( outputObjects );
        bodyHtml = bodyHtml + createMessageSnipFromOutputUrls( outputObjects );

        bodyHtml = bodyHtml + "<br/><br/>";

        bodyHtml = bodyHtml + "Log in to your Workbench or the " + ProgramInfo.getProductName() + " to further inspect the result.";

        // create notification message
        bodyHtml = bodyHtml + "</div></body></html>";

        NotificationMessage notificationMessage = new NotificationMessage();
        // One NotificationUrl per output object, in the same order as the links in the HTML body;
        // the browser URL is empty when none could be built.
        notificationMessage.setNotificationUrls( createUrls( outputObjects ) );
        notificationMessage.setSubject( subject );
        notificationMessage.setBodyHtml( bodyHtml );
        notificationMessage.setBody( body );
        
        return notificationMessage;
    }

    /**
     * Creates a list of all URLs as NotificationUrls instances from the provided output objects
     * @param outputObjects output objects from a notification message
     */
    private List<NotificationUrl> createUrls( List< ProcessOutputObject > outputObjects ) {
        List<NotificationUrl> toReturn = new ArrayList<NotificationUrl>(); 
        for( ProcessOutputObject outObj : outputObjects ) {
            NotificationUrl nu = new NotificationUrl();
            
            nu.setDescription( outObj.getResourceName() );
            nu.setResultUrlHttp( createBrowserUrFrom( outObj ) );
            nu.setResultUrlClc( outObj.getClcUrl() );
            
            toReturn.add( nu );
        }
        return toReturn;
    }

    /**
     * Creates a String describing the output objects in a textual format
     * @param outObjs Collection of output objects to use in output
     * @return A simple textual presentation of the specified output objects
     */
    private String getTerseOutObjects( List< ProcessOutputObject > outObjs ) {
        // Null or empty input gives an empty string, so no "Results:" label appears. Example:
        // names A and B give " Results: A, B".
        if( outObjs == null || outObjs.isEmpty() ) {
            return "";
        }

        String result = " Results: ";
        String sep = "";
        // Iterating as ClcUrlParameter compiles because ProcessOutputObject is a subtype of it;
        // only the resource name is needed here.
        for( ClcUrlParameter outObj : outObjs ) {
            result += sep + outObj.getResourceName();
            sep = ", ";
        }

        return result;
    }

    /**
     * Creates collection of ThinException instances from the supplied list of ProcessStatuses
     * @param processStatuses List of ProcessStatuses
     * @return Collection of ThinException instances
     */
    private List< ThinException > createFrom( List< ClcProcessReflection > processStatuses ) {
        List< ThinException > exceptions = new ArrayList< ThinException >();

        for( ClcProcessReflection state : processStatuses ) {
            exceptions.addAll( state.getProcessExceptions() );
        }
        return exceptions;
    }

    /**
     * Creates a presentation of the supplied URl
     * @param outputUrls The URLs to present
     * @return A presentation of the supplied URLs
     */
    private String createMessageSnipFromOutputUrls( List< ProcessOutputObject > outputUrls ) {
        // The heading is written even when there are no output objects.
        String bodyHtml = "Algorithm results:<br/><br/>";
        for( ProcessOutputObject outputObject : outputUrls ) {
            bodyHtml = bodyHtml + escapeHtml( outputObject.getResourceName() ) + "<br/>";
            bodyHtml = bodyHtml + "<a href=\"" + escapeHtml( outputObject.getClcUrl() ) + "\">View in Workbench</a>";

            String urlBrowser = createBrowserUrFrom( outputObject );
            // The browser link is left out when no URL could be built, which createBrowserUrFrom
            // signals with an empty string.
            if( urlBrowser.length() > 0 ) {
                bodyHtml = bodyHtml + "<br/>";
                bodyHtml = bodyHtml + "<a href=\"" + escapeHtml( urlBrowser ) + "\">View in Browser</a>";
            }
            
            bodyHtml = bodyHtml + "<br/><br/>";
        }
        return bodyHtml;
    }

    /**
     * Encodes the specified text for inclusion in HTML content or attribute values
     * @param text The text to encode
     * @return The HTML encoded text
     */
    private static String escapeHtml( String text ) {
        // String.valueOf turns null into "null", so a missing value shows as that text instead of
        // throwing. Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
        String value = String.valueOf( text );
        StringBuilder sb = new StringBuilder( value.length() );
        for( int i = 0; i < value.length(); i++ ) {
            char c = value.charAt( i );
            switch( c ) {
            case '&': sb.append( "&amp;" ); break;
            case '<': sb.append( "&lt;" ); break;
            case '>': sb.append( "&gt;" ); break;
            case '"': sb.append( "&quot;" ); break;
            // Both quote characters are escaped so the result works inside single- or
            // double-quoted attribute values.
            case '\'': sb.append( "&#39;" ); break;
            default: sb.append( c ); break;
            }
        }
        return sb.toString();
    }
    

    /**
     * Creates a result URL usable in a browser from the specified processObject
     * @param processObject The process which URL should be converted to a HTTP URL (use the supplied resultLinkTemplate to generate the link if specified,
     * otherwise fall back to default)
     * @return The Url generated from the specified processObject's clcUrl using the supplied resultLinkTemplate 
     */
    private String createBrowserUrFrom( ProcessOutputObject processObject ) {
        
            try {                        
                    String clcUrl = processObject.getClcUrl();
                    ClcUrl parsed = ClcUrlFactory.createClcUrl( clcUrl );
                    // Only server object URLs can be turned into a browser link; any other kind
                    // yields an empty string.
                    if( ! ( parsed instanceof ClcServerObjectUrl ) ) {
                        return "";
                    }
                    ClcServerObjectUrl clcUrlobj;
                    clcUrlobj = (ClcServerObjectUrl) parsed;  
                    ResultLinkTemplate currentResultLinkTemplate;
                    // Without a usable template, the default is built from the host and port in
                    // the object's own URL.
                    if( resultLinkTemplate == null || resultLinkTemplate.getTemplateUrl() == null) {
                        String hostname = clcUrlobj.getHost();
                        String port = Integer.toString( clcUrlobj.getPort() );
                        currentResultLinkTemplate = ResultLinkTemplate.createClcServerDefault( hostname, port );
                    } else {
                        currentResultLinkTemplate = resultLinkTemplate;
                    }
                    String template = currentResultLinkTemplate.getTemplateUrl();
                                                            
                    // The braces are escaped because they are regex syntax in replaceAll.
                    // URLEncoder output contains no $ or backslash, so it is taken literally as a
                    // replacement. Example in UTF-8: a space becomes + and : becomes %3A.
                    String resultUrl = template.replaceAll( "\\{" + ResultLinkSubstituteParameters.ClcObjectUrl + "\\}" , URLEncoder.encode( clcUrl, currentResultLinkTemplate.getEncoding() ));
                    // Every occurrence of each placeholder is replaced; a template without a
                    // placeholder keeps its text unchanged.
                    resultUrl =  resultUrl.replaceAll( "\\{" + ResultLinkSubstituteParameters.ClcProcessId + "\\}" , URLEncoder.encode( processObject.getOriginatingProcessId(), currentResultLinkTemplate.getEncoding() ));
                
                    return resultUrl;    
            } catch( Exception e ) {
                return "";
            }
    }

    /**
     * Returns what was passed in, null when a shorter constructor was used.
     */
    public JobOwnerMetainformation getJobOwnerMetainformation() {
        return jobOwnerMetainformation;
    }

}
