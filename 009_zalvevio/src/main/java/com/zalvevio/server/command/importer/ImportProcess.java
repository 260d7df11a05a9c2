/*
 * Runs a server-side import as a monitored process: it collects the input files, finds the target
 * container and import plugin, and hands them to ImportHelper with callbacks that insert objects
 * into the session's persistence model and record their server URLs in the process holder's
 * output. Input files come either from the output files of an earlier terminated process, fetched
 * through a remote proxy, or from URL parameters that are attachments or server-side files. The
 * importer parameters, session, process holder and servlet context are set through setters and are
 * read by run and its helpers. Failures are collected in the process holder rather than thrown,
 * and a status description is derived when the run ends. Deleting temporary files is deferred to
 * the terminated-process object from createTerminatedProcess, which does it when that process is
 * removed.
 */
package com.zalvevio.server.command.importer;

import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.persistence.accesscontrol.Authenticator;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceTransaction;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.TerminatedProcess;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.clcurl.ClcServerFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcServerObjectUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.History;
import com.zalvevio.client.thin.model.ThinBinaryData;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.clexe.CommandLineExecuterOutput;
import com.zalvevio.client.thin.model.command.clexe.types.TypeImportCommandInput;
import com.zalvevio.client.thin.model.command.importer.ServerImporterOutput;
import com.zalvevio.client.thin.model.command.importer.ServerImporterParameters;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.exceptions.ThinException;
import com.zalvevio.client.thin.model.importexport.ImportPluginReference;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.model.ClcMonitorProcess;
import com.zalvevio.server.model.ClcServerInVMDatahandler;
import com.zalvevio.server.model.ClcUrlParameterWithAttachment;
import com.zalvevio.server.model.CleanupWhenProcessRemoved;
import com.zalvevio.server.model.SOAPBinaryData;
import com.zalvevio.server.services.ImportHelper;
import com.zalvevio.server.services.ModelService;
import com.zalvevio.server.services.UrlHelper;
import com.zalvevio.server.services.remote.LocalRemoteCommon;
import com.zalvevio.server.services.remote.LocalRemoteProxy;
import com.zalvevio.server.tools.EmptyIcon;
import com.zalvevio.server.tools.SoapAttachmentHandler;
import com.sun.xml.ws.developer.StreamingDataHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

/**
 * This extension of ClcMonitorProcess runs as a process on the server and
 * imports files.
 */
public class ImportProcess extends ClcMonitorProcess{
    /**
     * Supplies the insertion point, plugin class key and the input source (terminated process or
     * file URLs) read by run.
     */
    private ServerImporterParameters importerParameters;
    CLCServerApplicationSession session;
    CLCServerProcessHolder processHolder;
    ApplicationContext context;
    /**
     * Files resolved for this run; read afterwards by updateStatus and, through the terminated
     * process, by cleanupImportedFiles.
     */
    private File[] importedFiles;
    /**
     * Directories that ImportHelper reports as created; only assigned when the import call returns
     * normally, and removed during cleanup.
     */
    private List<File> createdDirectories;
    private ServletContext servletContext;
    private LocalRemoteCommon remote;
    /**
     * Decides whether the imported files themselves are deleted at cleanup; true for attachments
     * and terminated-process output, false for plain server files.
     */
    private boolean cleanupFiles;
    private ImportCommandQualifier qualifier;

    // encoded strings, decoded once when the class is loaded
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode("")
    };

    /**
     * Each character is XORed with one of five keys picked by its position modulo 5, so the same
     * function both encodes and decodes; the result is interned.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 30;
                    break;
                case 1:
                    key = 114;
                    break;
                case 2:
                    key = 104;
                    break;
                case 3:
                    key = 26;
                    break;
                default:
                    key = 110;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }


    /**
     * Sets up the description, an empty icon and the qualifier that resolves server files and
     * plugins; the parameters, session and holder still have to be supplied through the setters.
     */
    public ImportProcess(ApplicationContext applicationContext){
        super(applicationContext);
        this.context = applicationContext;
        setDescription(STRINGS[10]);
        cleanupFiles = false;
        setIcon(new EmptyIcon());
        qualifier = new ImportCommandQualifier();

    }

    /**
     * Synchronized so a single instance never runs two imports at once. Any exception from
     * resolving files, the container or the plugin is stored in the process holder instead of
     * propagating.
     */
    @Override
    public synchronized void run() {
        super.run();
        try{
            // Resolving files first also sets cleanupFiles, which the later cleanup relies on.
            File[] fileArray = resolveInputFiles(importerParameters, session);
            importedFiles = fileArray;
            PersistenceContainer targetContainer = ModelService.getInstance().getPersistenceContainer(importerParameters.getInsertionPoint(),session);
            ImportPlugin plugin = findImportPlugin();
            // The external-file plugin is detected by its class key; ImportHelper receives this
            // flag alongside the plugin.
            boolean useExternalLinkPlugin = importerParameters.getImportPluginClassKey().equals(ImportPluginReference.EXTERNAL_FILE_PLUGIN_CLASS_KEY);
            ImportHelper.ObjectInserter objectInserter = createObjectInserter();
            ImportHelper.PluginFinder pluginFinder = createPluginFinder();
            importFiles(fileArray,targetContainer,plugin,useExternalLinkPlugin,objectInserter,pluginFinder);

        }catch (Exception ex){
            processHolder.addException(ex);
        }finally{
            // Runs even after a failure so the status is always set before the monitor is stopped;
            // on failure the holder already has an exception, so the file array is not consulted.
            updateStatus(importedFiles);
            super.stopMonitorProcess();
        }
    }

    /**
     * Deletes each imported file and then its parent directory; File.delete on a directory only
     * succeeds if it is empty, so shared or populated parents stay.
     */
    private void cleanupImportedFiles() {
        boolean success = true;
        if (cleanupFiles && (importedFiles != null && importedFiles.length > 0)) {
            int i = 0;
            while (i < importedFiles.length) {
                File f = importedFiles[i];
                File dir = f.getParentFile();
                f.delete();
                if (dir != null) {
                    dir.delete();
                }
                i++;
            }
        }

        // Created directories are removed recursively; once one deletion fails the remaining ones
        // are skipped and a single message is printed.
        if (createdDirectories != null && createdDirectories.size() > 0){
            for (File createdDirectory : createdDirectories) {
                if(success){
                    success = FileUtil.deleteDirectory(createdDirectory);
                }
            }

            if(!success){
                System.out.println(STRINGS[13]);
            }
        }
    }

    /**
     * Returns the files to import from one of two sources, throwing ServiceException if a
     * referenced file cannot be found.
     */
    private File[] resolveInputFiles(ServerImporterParameters importerParameters, CLCServerApplicationSession session) throws ServiceException,InvalidClcUrlException {
        ArrayList<File> fileArray = new ArrayList<>();

        TypeImportCommandInput netImport = ((ServerImporterParameters) importerParameters).getInputFromTerminatedProcess();
        // A terminated-process input makes the output files of that process the import source, and
        // those files are always marked for cleanup.
        if (netImport != null) {
            cleanupFiles = true;

            // linked to a terminated process: the files to import are taken
            // from the output of that process
            try {

                CommandLineExecuterOutput processOutput = (CommandLineExecuterOutput) getRemote().getProcessOutput(netImport.getTerminatedProcessId());
                Map outputFiles = processOutput.getOutputFiles();
                Iterator iterator = outputFiles.keySet().iterator();
                // Only output entries whose id equals the requested input id are used; if none
                // match, the result is an empty array.
                while (iterator.hasNext()) {
                    TypeImportCommandInput commandInput = (TypeImportCommandInput) iterator.next();
                    if (commandInput.getId().equals(netImport.getId())) {
                        ThinBinaryData binary = (ThinBinaryData) outputFiles.get(commandInput);
                        File f = extractBinaryData(binary);
                        // if the local file name in the binary data can't be
                        // found, the local file path will be tried
                        if (f == null || !f.exists()) {
                            String localFilePath = binary.getLocalFilePath();
                            f = new File(localFilePath);
                            if (f != null && f.exists()) {
                                fileArray.add(f);
                            } else {
                                throw new ServiceException(STRINGS[16] + netImport.getId() + STRINGS[15] + localFilePath + "");
                            }
                        } else {
                            fileArray.add(f);
                        }
                    }
                }
            } finally {
                // Logs out of the remote proxy whether or not fetching the output succeeded.
                getRemote().logout();
            }
        } else {
            // Each URL parameter is resolved to a local file; cleanupFiles ends up reflecting the
            // last parameter processed.
            for (ClcUrlParameter clcUrlParameter : (List<ClcUrlParameter>) importerParameters.getFilesToImport()) {
                File f = null;
                if (clcUrlParameter instanceof ClcUrlParameterWithAttachment) {
                    ClcUrlParameterWithAttachment cw = (ClcUrlParameterWithAttachment) clcUrlParameter;
                    // For an in-VM data handler the URL's resource is used directly as the file
                    // path, so nothing is copied.
                    if (cw.dataHandler instanceof ClcServerInVMDatahandler) {
                        ClcServerFileUrl url = (ClcServerFileUrl) ClcUrlFactory.createClcUrl(cw.getClcUrl());
                        f = new File(url.getResource());
                    } else {
                        // Other attachments are written into the directory named by a system
                        // property, and only the first resulting file is used.
                        SoapAttachmentHandler sh = new SoapAttachmentHandler();
                        File localFile = new File(System.getProperty(STRINGS[14]));
                        f = (File) sh.getasLocalFilesWithRightNames(localFile, cw).get(0);
                    }
                    cleanupFiles = true;
                } else {
                    // Non-attachment URLs point at files already on the server, which must not be
                    // deleted afterwards.
                    f = qualifier.getServerFileFrom(clcUrlParameter, session);
                    cleanupFiles = false;
                }
                addIfExists(fileArray, f);
            }
        }

        return fileArray.toArray(new File[fileArray.size()]);
    }

    /**
     * Throws rather than skipping a missing file, so one bad input stops resolution of the whole
     * list.
     */
    private void addIfExists(ArrayList<File> fileArray, File f) throws ServiceException {
        if (f.exists()) {
            fileArray.add(f);
        } else {
            throw new ServiceException(STRINGS[12] + f.getPath() + STRINGS[11]);
        }
    }

    /**
     * Returns null unless the data is SOAP binary data with a streaming handler; the caller then
     * falls back to the binary's local file path.
     */
    private File extractBinaryData(ThinBinaryData binary) throws ServiceException {
        File f = null;
        SOAPBinaryData soapBinary = null;
        if (binary instanceof SOAPBinaryData) {
            soapBinary = (SOAPBinaryData) binary;
        }
        if (soapBinary != null && soapBinary.dataHandler != null) {
            if (soapBinary.dataHandler instanceof StreamingDataHandler) {
                try {
                    File tmp = FileUtil.getTempDir();
                    tmp.deleteOnExit();
                    String dataName = soapBinary.getDataName();
                    // The file is placed in the temp directory under the data's own name, and the
                    // stream is moved there and closed.
                    f = new File(tmp, dataName);
                    ((com.sun.xml.ws.developer.StreamingDataHandler) soapBinary.dataHandler).moveTo(f);
                    ((com.sun.xml.ws.developer.StreamingDataHandler) soapBinary.dataHandler).close();
                } catch (Exception ex) {
                    throw new ServiceException(ex);
                }
            }
        }
        return f;
    }

    /**
     * An explicit control description wins; otherwise the first recorded exception, then the file
     * count (for example "3"), then the single file name is used, and with no files and no
     * exception the description is empty.
     */
    private void updateStatus(File[] files) {
        String statusDescription = getControlDescription();
        if(statusDescription == null || statusDescription.equals("")){
            statusDescription = "";
            if(processHolder.getExceptions().size() > 0){
                // Casts the first recorded exception to ThinException to build the message.
                ThinException clcRemoteException = (ThinException) processHolder.getExceptions().get(0);
                statusDescription = STRINGS[6] + clcRemoteException.toString();
            }else if(files.length > 1){
                statusDescription = STRINGS[9] + files.length + STRINGS[7];
            }else if(files.length == 1){
                statusDescription = STRINGS[9] + files[0].getName() + STRINGS[8];
            }
            super.setStatusDescription(statusDescription);
        }else{
            super.setStatusDescription(statusDescription);
        }
    }

    /**
     * Errors from the import are turned into a recorded ServiceException here, so they never reach
     * run's catch block.
     */
    private void importFiles(File[] files, PersistenceContainer targetContainer, ImportPlugin plugin, boolean useExternalLinkPlugin, ImportHelper.ObjectInserter objectInserter, ImportHelper.PluginFinder pluginFinder) throws ServiceException {
        ImportHelper importHelper = new ImportHelper();
        try {
            ServerObjectRefInserter consumer = new ServerObjectRefInserter(processHolder);
            // Opens a model session for the container's persistence model; the finally block ends
            // it even if beginSession or the import fails.
            ModelService.getInstance().beginSession(targetContainer.getPersistenceModel(),session);
            createdDirectories = importHelper.importFiles(files,targetContainer,plugin,consumer,useExternalLinkPlugin,true, objectInserter, pluginFinder,getProgressMeasurer());
        }catch (Exception exception){
            recordImportError(exception, files, plugin);
        }finally {
            ModelService.getInstance().endSession(targetContainer.getPersistenceModel());
        }
    }

    /**
     * Builds a message naming either the file count or the single file, plus the plugin's import
     * format description when a plugin was found, and stores it in the holder wrapping the cause.
     */
    private void recordImportError(Exception exception, File[] files, ImportPlugin plugin) {
        String message = "";
        if (files.length > 1) {
            message = STRINGS[2] + files.length + STRINGS[5];
        } else if (files.length == 1) {
            message = STRINGS[2] + files[0].getName() + "";
        }
        if (plugin != null) {
            message += STRINGS[1];
            message += STRINGS[3] + plugin.getImportFormat().getDescription() + STRINGS[0];
            message += STRINGS[4];
        }
        processHolder.addException(new ServiceException(exception, message));
    }

    /**
     * Consumer handed to ImportHelper that appends a named server URL for each reported object to
     * the importer output held by the process holder.
     */
    private class ServerObjectRefInserter implements ImportHelper.OutputObjectsConsumer {
        private ServerImporterOutput output;

        private ServerObjectRefInserter(CLCServerProcessHolder serverProcessHolder) {
            // The holder's output is cast to ServerImporterOutput once, at construction.
            output = (ServerImporterOutput) serverProcessHolder.getProcessOutput();
        }


        @Override
        public void addOutputObjectReference(PersistenceStructure object) {
            ClcServerObjectUrl url = UrlHelper.createServerUrl(object, session);
            ClcUrlParameter urlParameter = new ClcUrlParameter(object.getName(), url.asString());
            output.getImportedObjectReferences().add(urlParameter);
        }
    }

    /**
     * Lets ImportHelper ask the application's plugin manager for plugins suited to a given set of
     * files.
     */
    private ImportHelper.PluginFinder createPluginFinder() {
        return new ImportHelper.PluginFinder() {
            @Override
            public List<ImportPlugin> findSuitablePlugins(File[] files) {
                return context.getImportPluginManager().findSuitablePlugins(context, files);
            }
        };
    }

    /**
     * Callbacks ImportHelper uses to write into persistence on behalf of this process's session
     * user.
     */
    private ImportHelper.ObjectInserter createObjectInserter() {
        return new ImportHelper.ObjectInserter() {
            @Override
            public String[] insertObjectArray(PersistenceContainer targetContainer, ClcObject[] objects, Activity activity) throws AuthenticationFailureException, PersistenceException, InvalidClcUrlException, ServiceException {
                // The history user of every object is replaced by the session's username before
                // insertion, so stored history reflects the importing user.
                for(int i = 0;i < objects.length; i++){
                    ClcObject o = objects[i];
                    History history = o.getHistory();
                    ModelService.getInstance().correctHistoryUser(history, session.getUsername());
                }
                // The target container is addressed by its server URL and name, as insertObjects
                // expects a URL parameter.
                ClcServerObjectUrl url = UrlHelper.createServerUrl(targetContainer,session);
                ClcUrlParameter clcUrlParameter = new ClcUrlParameter();
                clcUrlParameter.setClcUrl(url.asString());
                clcUrlParameter.setResourceName(targetContainer.getName());
                List<PersistenceStructure> pss = ModelService.getInstance().insertObjects(clcUrlParameter, objects, session);
                // Ids are returned in the same order as the structures returned by insertObjects,
                // and each structure is also recorded as an output reference.
                String[] ids = new String[pss.size()];
                int i = 0;
                for(PersistenceStructure ps : pss){
                    addOutputReference(ps);
                    ids[i++] = ps.getId();
                }
                return ids;
            }


            private void addOutputReference(PersistenceStructure object) {
                ClcServerObjectUrl url = UrlHelper.createServerUrl(object, session);
                ClcUrlParameter urlParameter = new ClcUrlParameter(object.getName(), url.asString());
                ServerImporterOutput o = (ServerImporterOutput) processHolder.getProcessOutput();
                o.getImportedObjectReferences().add(urlParameter);
            }

            // Creation runs inside an authenticator session opened with the session's credentials,
            // and the session is always closed afterwards.
            @Override
            public PersistenceContainer createContainerBefore(PersistenceContainer context, String importPluginID, PersistenceTransaction transaction, PersistenceStructure object) throws AuthenticationFailureException, PersistenceException {
                try {
                    beginAuthSession(context);
                    return context.createContainerBefore(importPluginID, transaction, object);
                }finally{
                    endAuthSession(context);
                }
            }

            // A model without an authenticator needs no session, so both helpers do nothing in
            // that case.
            private void endAuthSession(PersistenceContainer context) {
                Authenticator authenticator = context.getPersistenceModel().getAuthenticator();
                if(authenticator != null){
                    authenticator.endSession();
                }
            }

            private void beginAuthSession(PersistenceContainer context) throws AuthenticationFailureException {
                Authenticator authenticator = context.getPersistenceModel().getAuthenticator();
                if(authenticator != null){
                    authenticator.beginSession(session.getUsername(),new String(session.getPassword()));
                }
            }

            // Uses its own transaction, committed only if the insertion returns normally; the
            // authenticator session is closed either way.
            @Override
            public PersistenceStructure insertFileBefore(PersistenceContainer context, File file) throws PersistenceException, AuthenticationFailureException {
                try{
                    beginAuthSession(context);
                    PersistenceTransaction transaction = context.getPersistenceModel().beginTransaction();
                    PersistenceStructure persistenceStructure = context.insertFileBefore(file, transaction, null);
                    transaction.commit();
                    return persistenceStructure;
                }finally {
                    endAuthSession(context);
                }
            }

        };
    }


    /**
     * Looks the plugin up by the class key from the parameters through the qualifier.
     */
    private ImportPlugin findImportPlugin() throws ServiceException {
        return qualifier.getImportPlugin(importerParameters.getImportPluginClassKey(), context);
    }


    public void setServerImporterParameters(ServerImporterParameters importerParameters) {
        this.importerParameters = importerParameters;
    }

    public void setSession(CLCServerApplicationSession session) {
        this.session = session;
    }

    public void setServerProcessHolder(CLCServerProcessHolder serverProcessHolder) {
        this.processHolder = serverProcessHolder;
    }

    /**
     * When the owning session (compared by identity) resumes, the no-argument form is used; any
     * other session is passed through to the superclass variant. Stop and suspend follow the same
     * rule.
     */
    @Override
    public void doResume(CLCServerApplicationSession session){
        if(this.session == session){
            super.doResume();
        }else{
            super.doResume(session);
        }
    }

    @Override
    public void doStop(CLCServerApplicationSession session){

        if(this.session == session){
            super.doStop();
        }else{
            super.doStop(session);
        }

    }

    @Override
    public void doSuspend(CLCServerApplicationSession session){
        if(this.session == session){
            super.doSuspend();
        }else{
            super.doSuspend(session);
        }
    }

    /**
     * Despite its name, this overload stores the servlet context that getRemote needs to build the
     * remote proxy.
     */
    public void setServerProcessHolder(ServletContext context) {
        this.servletContext = context;
    }


    /**
     * Creates the remote proxy on first use and reuses it for later calls.
     */
    private LocalRemoteCommon getRemote() throws ServiceException {
        try{
            if(remote == null){
                remote = LocalRemoteProxy.createProxy(session, servletContext);

            }
            return remote;
        }catch (ServiceException ex){
            throw ex;
        }
    }


    /**
     * Terminated process that deletes the imported files and created directories when it is
     * removed, so the files outlive the run and remain available while the process is listed.
     */
    private class ImportCleanupTerminatedProcess extends TerminatedProcess implements CleanupWhenProcessRemoved{

        public ImportCleanupTerminatedProcess(ClcProcess source, ApplicationContext context) {
            super(source, context);
        }

        @Override
        public void processRemovedAfterThiscleanup() throws ServiceException {
            cleanupImportedFiles();
        }
    }

    /**
     * Returns the cleanup-aware terminated process in place of a plain one, linking removal to
     * file cleanup.
     */
    @Override
    public TerminatedProcess createTerminatedProcess(ApplicationContext context){
        return new ImportCleanupTerminatedProcess(this, context);
    }

}
