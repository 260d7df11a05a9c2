/*
 * Declares the operations a caller uses to work with server commands, user processes, plugins,
 * server information and diagnostics. LocalRemoteProxy.createProxy returns either an in-process
 * implementation bound to one session or the object built by ServicePortFactory for the master
 * node, so callers do not need to know which one they hold. Nearly every method reports failure as
 * ServiceException.
 */
package com.zalvevio.server.services.remote;

import com.zalvevio.client.thin.model.ServerInformation;
import com.zalvevio.client.thin.model.ThinBinaryData;
import com.zalvevio.client.thin.model.admin.IndexServerStatus;
import com.zalvevio.client.thin.model.admin.ThinPluginDescriptor;
import com.zalvevio.client.thin.model.bugsubmission.DiagnosticsCheckType;
import com.zalvevio.client.thin.model.bugsubmission.DiagnosticsReport;
import com.zalvevio.client.thin.model.bugsubmission.SystemInformationQuery;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.zalvevio.client.thin.model.processes.UserProcesses;

import java.util.List;

import javax.xml.ws.BindingProvider;

public interface LocalRemoteCommon {

    public abstract ServerCommandReference[] getServerCommandRefs()
        throws ServiceException;

    public abstract String execute(ServerCommandReference refs)
        throws ServiceException;

    public abstract UserProcesses getSessionProcesses()
        throws ServiceException;

    public abstract ClcProcessReflection getSessionProcess(String processId)
        throws ServiceException;

    public abstract ServerCommandOutput getProcessOutput(String processId)
        throws ServiceException;

    /**
     * Unlike login, this declares no checked exception; in the in-process implementation both
     * login and logout do nothing.
     */
    public abstract void logout()
        ;

    public abstract void login()
        throws ServiceException;

    public abstract void doStopProcess(String processId)
        throws ServiceException;

    /**
     * The in-process implementation returns null, so callers must check for null before using the
     * result to configure a remote endpoint.
     */
    public abstract BindingProvider getBindingProvider();

    public abstract List<ThinPluginDescriptor> getInstalledPlugins()
        throws ServiceException;

    /**
     * The in-process implementation always throws ServiceException here instead of building an
     * archive.
     */
    public abstract ThinBinaryData generateSystemInformationArchive(SystemInformationQuery parameters)
        throws ServiceException;

    public abstract ServerInformation getServerInformation()
        throws ServiceException;

    public abstract IndexServerStatus getIndexServerStatus()
        throws ServiceException;

    /**
     * In-process, this is answered by ConsistencyCheck for the local node and the job nodes
     * together.
     */
    public abstract List<DiagnosticsReport> generateSystemDiagnosticsReport(DiagnosticsCheckType parameters)
        throws ServiceException;

    public abstract void doRemoveTerminatedProcess(String processId)
        throws ServiceException;

}
