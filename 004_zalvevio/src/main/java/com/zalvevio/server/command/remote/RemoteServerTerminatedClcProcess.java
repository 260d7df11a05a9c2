/*
 * Holds the final state of a process that ran on another server node, and fetches that process's
 * output from the node in the background. The constructor copies exceptions, last message, output
 * type, session, node, child ids, remote id and request attachments from the running
 * RemoteServerClcProcess, then starts a thread that runs retractProcess. That thread downloads the
 * output and the exchange's attachments, removes the process on the node and logs out.
 * getRemoteProcessOutput blocks until the thread clears the isRetracting flag. When the process is
 * removed locally, the request and response attachments go to AttachmentManager for cleanup.
 */
package com.zalvevio.server.command.remote;

import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.TerminatedProcess;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clientserver.services.serialization.ExceptionSerializer;
import com.zalvevio.baseimplementation.BaseImplementationProvider;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.Node;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.exceptions.ThinException;
import com.zalvevio.server.managers.AttachmentManager;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CleanupWhenProcessRemoved;
import com.zalvevio.server.model.command.RemoteServerProcessOutput;
import com.zalvevio.server.services.remote.ServicePortFactory;
import com.zalvevio.server.services.remote.ThinFacade;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.activation.DataHandler;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.MessageContext;

/*
 * Terminated counterpart of a process executed on a remote server node. On creation a background
 * thread retrieves the remote output and attachments and removes the process on the remote node.
 */
public class RemoteServerTerminatedClcProcess extends TerminatedProcess implements RemoteServerProcessOutput, CleanupWhenProcessRemoved 
{
    private List<ThinException> remoteProcessExceptions;
    private String remoteProcessLastMessage;
    private ServerCommandOutput remoteProcessOutput;
    private ServerCommandOutput processOutputType;
    private String remoteProcessId;
    private Set<String> remoteChildProcessIds;
    private List<DataHandler> requestAttachments;
    private CLCServerApplicationSession session;
    private Node slaveNode;
    private ThinFacade serviceFacade;
    private List<DataHandler> responseAttachments;
    /**
     * Written by the retraction thread and read by callers of getRemoteProcessOutput on other
     * threads, hence volatile. It is true from thread start until the output has been fetched or
     * retraction has ended.
     */
    private volatile boolean isRetracting;

    public RemoteServerTerminatedClcProcess(ClcProcess process, ApplicationContext applicationContext)
    {
        super(process, applicationContext);
        // The cast requires the given process to be a RemoteServerClcProcess; any other type
        // throws ClassCastException here.
        RemoteServerClcProcess remoteProcess = (RemoteServerClcProcess) process;
        this.remoteProcessExceptions = remoteProcess.getRemoteProcessExceptions();
        this.remoteProcessLastMessage = remoteProcess.getRemoteProcessLastPostedMessage();
        this.processOutputType = remoteProcess.getProcessOutputType();
        this.session = remoteProcess.getCommandExecutionRequest().getSession();
        this.slaveNode = remoteProcess.getSlaveNode();
        this.remoteChildProcessIds = remoteProcess.getRemoteChildProcessIds();
        // This empty output stays in place when the remote id is null or empty, since
        // retractProcess then fetches nothing.
        this.remoteProcessOutput = new ServerCommandOutput();
        this.remoteProcessId = remoteProcess.getRemoteProcessId();
        this.requestAttachments = remoteProcess.getCommandExecutionRequest().getAttachments(); 
        this.responseAttachments = null;
        
        // Started last, so the thread sees every field assigned above.
        startRetractionThread();
    }
     
    private void startRetractionThread()
    {
        Thread retractThread = new Thread("RetractionThread for process " + getDescription() + " on " + slaveNode.getDisplayName())
        {
            @Override
            public void run()
            {
                // Thread.run does nothing here because no Runnable was passed, so the only work
                // done is retractProcess.
                super.run();
                retractProcess();
            }
        };
        // Set before start, so a reader calling getRemoteProcessOutput right after construction
        // already waits instead of seeing the empty placeholder output.
        isRetracting = true;
        retractThread.start();
    }

    private void retractProcess()
    {
        try
        {
            // A null or empty id means nothing is fetched or removed on the node; only the logout
            // in finally runs.
            if (remoteProcessId != null && !remoteProcessId.equals(""))
            {
                remoteProcessOutput = getServiceFacade().getProcessOutput(remoteProcessId);
                // Read right after getProcessOutput, so the binding's response context reflects
                // that call.
                responseAttachments = collectResponseAttachments();
                // output has been retrieved, so waiting readers may continue
                isRetracting = false;
                // cleanup remote data
                getServiceFacade().doRemoveTerminatedProcess(remoteProcessId);
            }
        }
        catch (ServiceException ex)
        {
            // A failure of the fetch or the removal becomes a serializable exception appended to
            // the exception list, and the output is reset to an empty one.
            ExceptionSerializer serializer = new ExceptionSerializer(BaseImplementationProvider.getInstance());  
            this.remoteProcessExceptions.add(serializer.createSerializableException(ex));
            this.remoteProcessOutput = new ServerCommandOutput();
        }
        finally
        {
            // Cleared again here so that waiting readers are released on every path, including
            // failure and a missing id.
            isRetracting = false;
            try 
            {
                // Logout failures are dropped, so they cannot replace the result gathered above.
                getServiceFacade().logout();
            } 
            catch (ServiceException exception) 
            {
                // ignored
            }
           
        }
        
    }

    @Override
    public List<ThinException> getRemoteProcessExceptions()
    {
        return this.remoteProcessExceptions;
    }

    @Override
    public String getRemoteProcessLastPostedMessage()
    {
        return this.remoteProcessLastMessage;
    }

    @Override
    public ServerCommandOutput getRemoteProcessOutput()
    {
        // Waits in sleep(500) steps until the retraction thread clears the flag. An interrupt ends
        // the wait early and returns whatever output is present at that moment.
        if (isRetracting)
        {
            try
            {
                while (isRetracting)
                {
                    sleep(500);
                }
            }
            catch (InterruptedException ex)
            {
                // Ignore
            }
        }
        return this.remoteProcessOutput;
    }

    @Override
    public ServerCommandOutput getProcessOutputType()
    {
        return this.processOutputType;
    }

    /**
     * Method is called back on the completion of this process as part of removal of this process
     */
    @Override
    public void processRemovedAfterThiscleanup() throws ServiceException
    {
        // Deletes the request and response attachments together. Response attachments are still
        // null, and are skipped, if retraction has not gathered them yet.
        cleanupAttachments2();
    }

    private void cleanupAttachments2()
    {
        // A null list on either side is skipped, so an empty list is passed on when neither was
        // set.
        List<DataHandler> attachmentsToDelete = new ArrayList<DataHandler>();
        if (this.requestAttachments != null)
        {
            attachmentsToDelete.addAll(this.requestAttachments);
        }
        if (this.responseAttachments != null)
        {
            attachmentsToDelete.addAll(this.responseAttachments);
        }

        AttachmentManager.getInstance().cleanupAttachments(attachmentsToDelete);
    }
   
    @Override
    public String getExecutingServerDescription()
    {
        return slaveNode.getDisplayName();
    }

    @Override
    public Set<String> getRemoteChildProcessIds()
    {
        return this.remoteChildProcessIds;
    }

    /**
     * Creates the facade once, from the node's host and port and the session's username and
     * password, and reuses it. Fetch, removal, attachment collection and logout therefore share
     * one facade, and every call shown runs on the retraction thread.
     */
    private ThinFacade getServiceFacade() throws ServiceException
    {
        try
        {
            if (this.serviceFacade == null)
            {
                this.serviceFacade = ServicePortFactory.createServiceFacade(slaveNode.getServiceHost(), 
                        slaveNode.getServicePort(), session.getUsername(), new String(session.getPassword()));
            }
        }
        catch (ServiceException ex)
        {
            // wrapServiceException returns the exception unchanged.
            throw wrapServiceException(ex);
        }
        return this.serviceFacade;
    }

    /**
     * Gathers attachments from both the response and the request context of the facade's binding.
     * A ServiceException is printed and the attachments found so far are returned, so the result
     * is never null.
     */
    private List<DataHandler> collectResponseAttachments()
    {
        ArrayList<DataHandler> results = new ArrayList<DataHandler>();
        try 
        {
            BindingProvider portWrapperBinding = this.getServiceFacade().getBindingProvider();
            Map<String, Object> captureReqContext = portWrapperBinding.getResponseContext();
            Map<String, Object> captureReqContext2 = portWrapperBinding.getRequestContext();
            
            if(captureReqContext != null)
            {
                    collectBindingAttachments(captureReqContext, results);
            }
            if(captureReqContext2 != null)
            {
                 collectBindingAttachments(captureReqContext2, results);
            }
        } 
        catch (ServiceException ex) 
        {
            ex.printStackTrace();
        }
        return results;
    }

    private void collectBindingAttachments(Map<String, Object> captureReqContext, List<DataHandler> result)
    {
        // Both the inbound and the outbound attachment maps are read, and only their values are
        // kept. The raw Map values must be DataHandler, or the loop fails with ClassCastException.
        @SuppressWarnings("unchecked")
        Map attachments = (Map) captureReqContext.get(MessageContext.INBOUND_MESSAGE_ATTACHMENTS);
        if (attachments != null)
        {
            for (Iterator<DataHandler> it = attachments.values().iterator(); it.hasNext();)
            {
                result.add(it.next());
            }
        }
        
        @SuppressWarnings("unchecked")
        Map attachments2 = (Map) captureReqContext.get(MessageContext.OUTBOUND_MESSAGE_ATTACHMENTS);
        if (attachments2 != null)
        {
            for (Iterator<DataHandler> it = attachments2.values().iterator(); it.hasNext();)
            {
                result.add(it.next());
            }
        }
    }    
    
    private static ServiceException wrapServiceException(ServiceException execption)
    {
        return execption;
    }

 }
