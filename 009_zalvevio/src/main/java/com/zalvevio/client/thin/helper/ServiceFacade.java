/*
 * Keeps a client-side cache of server command, export-plugin and import-plugin references, and
 * wraps the asynchronous RPC services so their results reach ResultHandler or AsyncCallback
 * objects. A single lazily created instance registers itself as a login listener, so each
 * successful login refreshes the cache. The refresh is a chain: it fetches loaded command
 * references, then export plugins, then import plugins. Each step starts the next one from its
 * callback, whether that step succeeded or failed, and the optional done callback runs after the
 * last step. Every remote call sends the current session ID from LoginManager.
 */
package com.zalvevio.client.thin.helper;

import com.zalvevio.client.thin.helper.grid.Callable;
import com.zalvevio.client.thin.helper.process.ProcessObserver;
import com.zalvevio.client.thin.helper.process.ProcessWatcher;
import com.zalvevio.client.thin.helper.process.TerminatedProcess;
import com.zalvevio.client.thin.model.CLCClientSession;
import com.zalvevio.client.thin.model.CloneTransport;
import com.zalvevio.client.thin.model.CommonBeanSerialization;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.TemplateCommandManagerConfiguration;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.importexport.ExportPluginReference;
import com.zalvevio.client.thin.model.importexport.ImportPluginReference;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.Collection;
import java.util.HashMap;

public class ServiceFacade implements ILoginListener {

    /**
     * Shared instance; null until the first getFacade call creates it.
     */
    private static ServiceFacade facade;
    /**
     * Command references keyed by getId. Each cache refresh clears and refills this map, so
     * lookups return null until a refresh has finished, or after a failed fetch.
     */
    private HashMap<String, ServerCommandReference> cmdMap = new HashMap<String, ServerCommandReference>();
    /**
     * Export plugins keyed by getExportPluginClassKey; rebuilt in the second step of the refresh
     * chain.
     */
    private HashMap<String, ExportPluginReference> expMap = new HashMap<String, ExportPluginReference>();
    /**
     * Import plugins keyed by getImportPluginClassKey; rebuilt in the last step of the refresh
     * chain.
     */
    private HashMap<String, ImportPluginReference> impMap = new HashMap<String, ImportPluginReference>();

    public static ServiceFacade getFacade() {
        if (facade == null)
            facade = new ServiceFacade();
        return facade;
    }

    /**
     * Private so that getFacade is the only way to get an instance. Registering here means that
     * creating the facade is what subscribes it to login events.
     */
    private ServiceFacade() {
        LoginManager.getManager().addListener(this);
    }

    /**
     * Reads only the cache, with no server call; returns null for an unknown ID or before the
     * first refresh.
     */
    public ServerCommandReference getCachedReference(String id) {
        return cmdMap.get(id);
    }

    /**
     * HashMap.values is a live view, so the returned collection changes when a later refresh
     * clears and refills the map.
     */
    public Collection<ServerCommandReference> getCachedReferences() {
        return cmdMap.values();
    }

    /**
     * Copies the values into a new array whose order follows HashMap iteration, not the order the
     * server sent.
     */
    public ExportPluginReference[] getCachedExportPlugins() {
        return expMap.values().toArray(new ExportPluginReference[]{});
    }

    public ImportPluginReference[] getCachedImportPlugin() {
        return impMap.values().toArray(new ImportPluginReference[]{});
    }

    public ImportPluginReference getCachedImportPlugin(String c) {
        return impMap.get(c);
    }

    public ExportPluginReference getCachedExportPlugin(String c) {
        return expMap.get(c);
    }

    /**
     * Skips the cache and asks the server for every loaded command reference, then picks the one
     * matching id. The cache is not updated.
     */
    public void getCurrentLoadedReference(String id, ResultHandler<ServerCommandReference> resultHandler)    {
        ServiceLocator.getProcessService().getServerCommandRefsLoaded(LoginManager.getManager().getSessionID(), createCmdsCallBack(resultHandler, id));
    }
    /**
     * Same lookup as getCurrentLoadedReference, but against the server's registered command
     * references rather than its loaded ones.
     */
    public void getCurrentRegisteredReference(String id, ResultHandler<ServerCommandReference> resultHandler)    {
        ServiceLocator.getProcessService().getServerCommandRefsRegistered(LoginManager.getManager().getSessionID(), createCmdsCallBack(resultHandler, id));
    }

    /**
     * Passes the server's configuration for the given module straight to the handler, or passes
     * the error on failure.
     */
    public void getConfiguration(ServerConfigurationModule module,final ResultHandler<ServerConfiguration> resultHandler)    {
        ServiceLocator.getAdminService().getServerConfiguration(LoginManager.getManager().getSessionID(), module, new AsyncCallback<ServerConfiguration>() {
            public void onSuccess(ServerConfiguration result) {
                resultHandler.handleResult(result);
            }

            public void onFailure(Throwable caught) {
                resultHandler.handleError(caught);
            }
        });
    }

    /**
     * Scans the returned array for references whose getId equals id. The handler gets handleResult
     * once per match, so duplicate IDs give more than one call. If nothing matches, including an
     * empty array, the handler gets handleError with a message that contains the id. On RPC
     * failure the error goes to ExceptionHelper and the handler gets neither call.
     */
    private AsyncCallback createCmdsCallBack(final ResultHandler<ServerCommandReference> callable,final String id)   {
        return new AsyncCallback<ServerCommandReference[]>()   {
            private static final String[] MESSAGES;

            // Decodes the XOR-masked messages at class load.
            static {
                String[] encoded = {"", "", ""};
                int[] key = {114, 121, 104, 2, 71};
                MESSAGES = new String[encoded.length];
                for (int n = 0; n < encoded.length; n++) {
                    char[] chars = encoded[n].toCharArray();
                    int i = 0;
                    do {
                        chars[i] = (char) (chars[i] ^ key[i % 5]);
                        i++;
                    } while (i < chars.length);
                    MESSAGES[n] = new String(chars).intern();
                }
            }

            public void onFailure (Throwable t) {
                ExceptionHelper.dealWithThrowable(MESSAGES[2], t);
            }
            public void onSuccess (ServerCommandReference[] refs)    {
                boolean found = false;
                for (int i=0; i<refs.length; i++)
                {
                    ServerCommandReference ref = refs[i];
                    if (ref.getId().equals(id))
                    {
                        found=true;
                        callable.handleResult(ref);
                    }
                }
                if (found==false)
                {
                    callable.handleError(new Exception(MESSAGES[1]+id+MESSAGES[0]));
                }
            }
        };
    }

    /**
     * First link of the cache refresh chain; doneHandler is handed through to the export and
     * import steps.
     */
    private AsyncCallback createCmdsCallBack(final Callable doneHandler) {
        return new AsyncCallback<ServerCommandReference[]>() {
            private static final String MESSAGE;

            // Decodes the XOR-masked message at class load.
            static {
                char[] chars = "".toCharArray();
                int[] key = {58, 31, 43, 124, 112};
                int i = 0;
                do {
                    chars[i] = (char) (chars[i] ^ key[i % 5]);
                    i++;
                } while (i < chars.length);
                MESSAGE = new String(chars).intern();
            }

            public void onFailure(Throwable caught) {
                // Drops stale commands and still moves on to the export plugins, so a failed
                // command fetch does not stop the plugin refresh.
                cmdMap.clear();
                ServiceLocator.getClcService().getExportPluginReferences(LoginManager.getManager().getSessionID(), createXpCb(doneHandler));
                ExceptionHelper.dealWithThrowable(MESSAGE, caught);
            }

            public void onSuccess(ServerCommandReference[] result) {
                // Replaces the whole command map. If two references share an ID, the later one in
                // the array overwrites the earlier one.
                cmdMap.clear();
                for (int i=0; i<result.length; i++)
                    cmdMap.put(result[i].getId(), result[i]);
                ServiceLocator.getClcService().getExportPluginReferences(LoginManager.getManager().getSessionID(), createXpCb(doneHandler));
            }
        };
    }

    /**
     * A failed login leaves the cache as it is.
     */
    public void loginFailedNotAuthorized(NotAuthorizedException exception) {
        //Nothing to do.
    }

    public void loginFailedServiceException(Throwable t) {
        //Nothing to do.
    }

    /**
     * Each successful login refreshes all three caches, with no completion callback.
     */
    public void loginSucceeded(CLCClientSession session) {
        updateCache();
    }

    public void updateCache() {
        // A null done callback is allowed, because the import step checks for it.
        updateCache(null);
    }

    /**
     * Starts the three-step chain. done runs once, after the import step finishes, whichever steps
     * failed.
     */
    public void updateCache(Callable done) {
        ServiceLocator.getProcessService().getServerCommandRefsLoaded(LoginManager.getManager().getSessionID(), createCmdsCallBack(done));
    }

    /**
     * Second link of the chain: rebuilds expMap, then starts the import-plugin fetch.
     */
    private AsyncCallback<ExportPluginReference[]> createXpCb(final Callable doneHandler) {
        return new AsyncCallback<ExportPluginReference[]>(){
            private static final String MESSAGE;

            // Decodes the XOR-masked message at class load.
            static {
                char[] chars = "".toCharArray();
                int[] key = {12, 85, 78, 51, 19};
                int i = 0;
                do {
                    chars[i] = (char) (chars[i] ^ key[i % 5]);
                    i++;
                } while (i < chars.length);
                MESSAGE = new String(chars).intern();
            }

            public void onSuccess(ExportPluginReference[] result) {
                expMap.clear();
                for (int i=0; i<result.length; i++)
                    expMap.put(result[i].getExportPluginClassKey(), result[i]);
                ServiceLocator.getClcService().getImportPluginReferences(LoginManager.getManager().getSessionID(), createIpCb(doneHandler));
            }
            public void onFailure(Throwable caught) {
                expMap.clear();
                ExceptionHelper.dealWithThrowable(MESSAGE, caught);
                // The chain goes on to the import plugins even when the export fetch fails, so
                // doneHandler is still reached.
                ServiceLocator.getClcService().getImportPluginReferences(LoginManager.getManager().getSessionID(), createIpCb(doneHandler));
            }
        };
    }

    /**
     * Last link of the chain: rebuilds impMap and then signals completion.
     */
    private AsyncCallback<ImportPluginReference[]> createIpCb(final Callable doneHandler) {
        return new AsyncCallback<ImportPluginReference[]>(){
            private static final String MESSAGE;

            // Decodes the XOR-masked message at class load.
            static {
                char[] chars = "".toCharArray();
                int[] key = {89, 123, 60, 107, 87};
                int i = 0;
                do {
                    chars[i] = (char) (chars[i] ^ key[i % 5]);
                    i++;
                } while (i < chars.length);
                MESSAGE = new String(chars).intern();
            }

            public void onSuccess(ImportPluginReference[] result) {
                impMap.clear();
                for (int i=0; i<result.length; i++)
                    impMap.put(result[i].getImportPluginClassKey(), result[i]);
                // Needed because updateCache() passes a null handler.
                if (doneHandler != null)
                    doneHandler.done();
            }
            public void onFailure(Throwable caught) {
                impMap.clear();
                ExceptionHelper.dealWithThrowable(MESSAGE, caught);
                if (doneHandler != null)
                    doneHandler.done();
            }
        };
    }

    /**
     * Queues the command on the server. The returned string is what invokeCommand later uses as
     * the process ID.
     */
    public void queueExecute(ServerCommandReference referenceToExecute,final ResultHandler<String>resultHandler)    {
        ServiceLocator.getProcessService().queueExecute(LoginManager.getManager().getSessionID(), referenceToExecute, new AsyncCallback<String>() {
            public void onSuccess(String result) {
                resultHandler.handleResult(result);
            }

            public void onFailure(Throwable caught) {
                resultHandler.handleError(caught);
            }
        });
    }

    /**
     * Sends the template command settings to the server; the handler gets the ServerConfiguration
     * the server returns.
     */
    public void setServerConfiguration(TemplateCommandManagerConfiguration templateCommandManagerConfiguration,final ResultHandler<ServerConfiguration>resultHandler)    {
        ServiceLocator.getAdminService().setServerConfiguration(LoginManager.getManager().getSessionID(), templateCommandManagerConfiguration, new AsyncCallback<ServerConfiguration>() {
            public void onSuccess(ServerConfiguration result) {
                resultHandler.handleResult(result);
            }

            public void onFailure(Throwable caught) {
                resultHandler.handleError(caught);
            }
        });
    }

    /**
     * Removes the process with a handler that ignores both success and failure.
     */
    public void doRemoveTerminatedProcessSilent(final String processId)    {
        doRemoveTerminatedProcess(processId, new ResultHandler<Void>(){ //will not bomb if fails
            public void handleResult(Void tp) {
            }

            public void handleError(Throwable e) {
            }
        });
    }
    public void doRemoveTerminatedProcess(final String processId,final ResultHandler<Void>ph)   {
        ServiceLocator.getProcessService().doRemoveTerminatedProcess(LoginManager.getManager().getSessionID(), processId, new AsyncCallback<Void>() {
            @Override
            public void onSuccess(Void g) {
                ph.handleResult(g);
            }

            @Override
            public void onFailure(Throwable caught) {
                ph.handleError(caught);
            }
        });
    }

    public void getSessionProcess(String id, final ResultHandler<ClcProcessReflection> handler)    {
        ServiceLocator.getProcessService().getSessionProcess(LoginManager.getManager().getSessionID(), id, new AsyncCallback<ClcProcessReflection>(){
            public void onSuccess(ClcProcessReflection result) {
                handler.handleResult(result);
            }

            public void onFailure(Throwable caught) {
                handler.handleError(caught);
            }
        });
    }

    /**
     * Sends a stop request and discards the outcome either way.
     */
    public void doStopProcessSilent(String id)    {
        ServiceLocator.getProcessService().doStopProcess(LoginManager.getManager().getSessionID(), id, new AsyncCallback(){
            public void onSuccess(Object result) {
            }

            public void onFailure(Throwable caught) {
            }
        });
    }
    /**
     * Two steps: queueExecute yields a process ID, then waitGetProcessOutput waits for the
     * TerminatedProcess. An error in either step goes to tph.handleError.
     */
    public void invokeCommand(ServerCommandReference selectedItem, final ResultHandler<TerminatedProcess> tph, final ProcessObserver o) {
        queueExecute(selectedItem, new ResultHandler<String>() {
            public void handleResult(String result) {
                waitGetProcessOutput(result, tph, o);
            }

            public void handleError(Throwable t) {
                tph.handleError(t);
            }
        });
    }


    /**
     * Wraps obj as the only element of a CloneTransport. On success, element 0 of the returned
     * transport is cast back and passed to the caller's callback.
     */
    public void clone(CommonBeanSerialization obj, final AsyncCallback<CommonBeanSerialization>clonedObjectCallBack)   {
        CloneTransport  ct = new CloneTransport();
        ct.getCloneObjects().add(obj);
        ServiceLocator.getProcessService().remoteClone(LoginManager.getManager().getSessionID(), ct, new AsyncCallback<CloneTransport>(){
            public void onSuccess(CloneTransport result) {
                clonedObjectCallBack.onSuccess((CommonBeanSerialization) result.getCloneObjects().get(0));
            }

            public void onFailure(Throwable caught) {
                clonedObjectCallBack.onFailure(caught);
            }
        });
    }
    /**
     * Builds a new ProcessWatcher with 1000 and the observer for every call, and passes its final
     * TerminatedProcess or its error to resultHandler.
     */
    private void waitGetProcessOutput(String processId, final ResultHandler<TerminatedProcess> resultHandler, ProcessObserver observer) {
        ProcessWatcher pw = new ProcessWatcher(1000, observer);
        pw.getProcessOutput(processId, new ResultHandler<TerminatedProcess>(){
            public void handleResult(TerminatedProcess result) {
                resultHandler.handleResult(result);
            }

            public void handleError(Throwable t) {
                resultHandler.handleError(t);
            }
        });

    }
}
