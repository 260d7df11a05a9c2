/*
 * Runs one server command as a job on a grid through GridAgentFacade and reports it as a server
 * process whose progress, status and output come from files the remote side writes into a per-job
 * work directory. The constructor with grid parameters prepares the command, and start() either
 * hands the process to GridExecuterManager for grouped polling or runs it on its own thread. run()
 * calls init(), which creates the work directory, the persistence files and the job request, then
 * runGridJob() submits the job and polls updateStatus() until isDone(status) holds. done() always
 * runs last: it collects results, zips the work directory into the server log directory when there
 * were errors, deletes the work directory and stops the process. Cancellation is recorded only as
 * a non-empty stopUser, which done() and gridExecutionDone() read.
 */
package com.zalvevio.server.command.grid;

import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.resource.ResourceRequirement;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.TerminatedProcess;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.clientserver.services.serialization.BeanCloner;
import com.zalvevio.baseimplementation.BaseImplementationProvider;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.Node;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.ServerState;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.SlaveNodeManagerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.grid.GridMode;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.grid.GridPreset;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.safefiles.SafeFileDirectories;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.safefiles.SafeFileDirectory;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.workflow.WorkflowConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.workflow.WorkflowConfiguration01;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.workflow.WorkflowConfiguration02;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.workflow.WorkflowConfiguration03;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.workflow.WorkflowConfiguration04;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.workflow.WorkflowConfiguration05;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.workflow.WorkflowConfiguration06;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.workflow.WorkflowConfiguration07;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.workflow.WorkflowConfiguration08;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.workflow.WorkflowConfiguration09;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.workflow.WorkflowConfiguration10;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.grid.GridExecuterParameters;
import com.zalvevio.client.thin.model.exceptions.CommandInstantiationException;
import com.zalvevio.client.thin.model.exceptions.CommandNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.exceptions.ThinException;
import com.zalvevio.client.thin.model.executionenvironment.ServerCLCExecutionEnvironment;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.zalvevio.grid.model.GridException;
import com.zalvevio.grid.model.GridJobId;
import com.zalvevio.grid.model.GridJobInfo;
import com.zalvevio.grid.model.GridJobPreset;
import com.zalvevio.grid.model.GridJobStatus;
import com.zalvevio.server.api.command.HasResourceRequirements;
import com.zalvevio.server.api.command.ServerCommand;
import com.zalvevio.server.ServerLoggers;
import com.zalvevio.server.command.grid.executer.GridExecuterManager;
import com.zalvevio.server.configuration.ServerConfigurationHelper;
import com.zalvevio.server.grid.JobRequestPersister;
import com.zalvevio.server.grid.JobResultPersister;
import com.zalvevio.server.grid.PluginListPersister;
import com.zalvevio.server.managers.ServerCommandManagerImpl;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.model.HasExecutingServerDescription;
import com.zalvevio.server.model.ServerServiceException;
import com.zalvevio.server.model.command.UserContextProcess;
import com.zalvevio.server.model.command.request.BareCommandExecutionRequest;
import com.zalvevio.server.services.AdminHelper;
import com.zalvevio.server.services.InformationService;
import com.zalvevio.server.services.ProcessService;
import com.zalvevio.server.tools.bugsubmission.SystemInformationHelper;
import com.zalvevio.server.tools.bugsubmission.zip.FileOrDirToBeZipped;
import com.zalvevio.server.tools.bugsubmission.zip.ZipGenerator;
import com.zalvevio.server.tools.transformation.CommandParameterTransformer;

import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;

import org.slf4j.Logger;

/**
 * A process that submits a command to the grid and mirrors the remote process state; it can be
 * built fresh from GridExecuterParameters or rebuilt from a checkpoint with an existing job id.
 */
public class DrmaaExecuterProcess extends ClcProcess implements UserContextProcess, HasExecutingServerDescription {

    /**
     * Percent complete; set to 1 in init(), set to 100 by failProcess() and done(), and otherwise
     * copied from the remote process reflection.
     */
    private int progress = 0;
    private String statusDescription;
    private CLCServerProcessHolder processHolder;
    /**
     * Supplies credentials for the job request and is used to look up dependency processes; the
     * checkpoint constructor leaves it null.
     */
    private CLCServerApplicationSession session;
    private GridExecuterParameters gridParameters;
    /**
     * Null until initGridExecution() submits the job; stopJob() only terminates on the grid when
     * it is set, and dependent jobs wait for it to become non-null.
     */
    private GridJobId gridJobId;
    private String description;
    /**
     * Empty string means not cancelled; cancel() stores the stopping user's name and isCancelled()
     * compares against "".
     */
    private String stopUser;
    /**
     * Mirrors the remote reflection's isDone() and ends polling even when the grid status is
     * neither DONE nor FAILED.
     */
    private boolean finished;
    /**
     * Set once the job request has been written.
     */
    private boolean requestReady;
    /**
     * Stays null until prepareRequests() runs; done() uses null here to log a warning instead of
     * archiving the work directory.
     */
    private List<BareCommandExecutionRequest> jobRequests = null;
    /**
     * Set by archiveJobRequests() or the checkpoint constructor; when non-null,
     * createTerminatedProcess() returns an archive remover.
     */
    private File bugArchiveFile = null;
    private String executingServerDescription;
    private CommandParameterTransformer parameterTransformer;
    /**
     * Null until init() creates a temporary directory under the preset's shared work directory;
     * done(), getCurrentIndividualWorkDirPath() and prepareRequests() all check for null.
     */
    private File workDir = null;
    /**
     * One expander shared by every instance, used to expand the preset's native specification
     * strings.
     */
    private static NativeSpecificationExpander nativeSpecExpander = new NativeSpecificationExpander();
    /**
     * Passed to AdminHelper.getProcess() to resolve the processes this job depends on.
     */
    private ServletContext servletContext;
    private GridAgentFacade gridAgentFacade;
    private GridJobStatus lastJobStatus = null; // Cache the current jobs status to limit polling frequency
    /**
     * Time in milliseconds of the last real grid query; together with lastJobStatus it decides
     * whether updateStatus() may reuse the cached status.
     */
    private long lastStatusTime = 0L;
    /**
     * Serialises done(), which can be reached from run()'s finally block, from stopJob() and from
     * failProcess().
     */
    private final Object statusLock = new Object();
    private static final Logger log = ClcLogger.getLogger(ServerLoggers.gridLogger, DrmaaExecuterProcess.class);

    /**
     * Only passes the context to the superclass; every field keeps its default value.
     */
    public DrmaaExecuterProcess(ApplicationContext applicationContext) {
        super(applicationContext);
    }

    /**
     * Constructor to use for restoring the a DrmaaExecuterProcess from a Checkpoint.
     *
     * @param c
     * @param processHolder
     * @param gridJobId
     * @param workingDir
     * @param bugArchiveFile
     */
    public DrmaaExecuterProcess(ApplicationContext c, CLCServerProcessHolder processHolder, GridJobId gridJobId, File workingDir, File bugArchiveFile) {
        // Rebuilds a process from a checkpoint: the job is already on the grid, so the job id,
        // work directory and archive come from the caller.
        super(c);
        this.processHolder = processHolder;
        this.finished = false;
        this.stopUser = "";
        this.gridJobId = gridJobId;
        this.bugArchiveFile = bugArchiveFile;
        this.workDir = workingDir;
        // The holder's reflection supplies the description and the executing-server text shown
        // before any new remote status is read.
        ClcProcessReflection reflection = processHolder.createReflection();
        this.executingServerDescription = reflection.getExecutingServerDescription();
        description = reflection.getDescription();
        this.gridAgentFacade = GridAgentFacade.getInstance();
        // Empty parameters and an empty request list stand in for the ones that built the original
        // job; requestReady is true so setGridExecutedCommand() will not rebuild requests.
        gridParameters = new GridExecuterParameters();
        jobRequests = new ArrayList<BareCommandExecutionRequest>();
        this.requestReady = true;
    }

    public DrmaaExecuterProcess(ApplicationContext c, CLCServerProcessHolder processHolder, CLCServerApplicationSession session, 
            ServletContext servletContext, GridExecuterParameters gridParameters) {
        super(c);
        this.processHolder = processHolder;
        this.session = session;
        this.servletContext = servletContext;
        this.gridParameters = gridParameters;
        this.finished = false;
        this.stopUser = "";
        this.gridJobId = null;
        this.bugArchiveFile = null;
        this.workDir = null;
        this.executingServerDescription = "";

        // The command that will run remotely; its name becomes the process description and the job
        // name on the grid.
        ServerCommandReference gridExcutedCommand = gridParameters.getGridExcutedCommand();
        description = gridExcutedCommand.getName();
        // We need this in order to set the ShadowProcessId on the drmaa server command execution
        gridExcutedCommand.getCommandParameters().getExecutionEnvironment().setShadowProcessId(processHolder.getShadowProcessId());
        // The holder learns the command's output type up front, before collectResults() sets the
        // actual output.
        processHolder.setProcessOutput(gridExcutedCommand.getCommandOutputType());
        this.gridAgentFacade = GridAgentFacade.getInstance();
    }

    @Override
    public synchronized void start() {
        // Without grouped polling, super.start() launches the thread that executes run().
        if (GridExecuterManager.getInstance().useGroupedPolling()) {
            // With grouped polling the manager polls this process instead of a thread of its own
            try {
                GridExecuterManager.getInstance().addGridProcess(this);
            } catch (IOException e) {
                // Any failure to register the process ends it at once through failProcess(), which
                // records the error and calls done().
                failProcess(e);
            } catch (ServiceException e) {
                failProcess(e);
            } catch (GridException e) {
                failProcess(e);
            }
        } else {
            super.start();
        }
    }
    
    /**
     * Records the exception on the holder before done(), so done() sees hasExceptions() and
     * archives the work directory if a job request exists.
     */
    public void failProcess(Exception e) {
        processHolder.addException(e);
        progress = 100;
        done();
    }

    public String getDescToolTip() {
        return description;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public int getProgress() {
        return progress;
    }

    @Override
    public boolean isStoppable() {
        // Stopping is supported, whereas suspension is not: doSuspend() does nothing and
        // isSuspendable() returns false.
        return true;
    }

    public boolean isSuspendable() {
        return false;
    }

    @Override
    public void cleanup() {
        // Implement if the process has locks to release on cleanup.
    }

    @Override
    public void doResume() {
        super.doResume();
    }

    @Override
    public void doStop() {
        // A stop without a session records "anonymous" so isCancelled() still becomes true.
        cancel("anonymous");
    }

    /**
     * Terminates the grid job if it was submitted; a termination error is added to the holder
     * rather than thrown.
     */
    private void stopJob() {
        if (gridJobId != null) {
            try {
                GridAgentFacade.getInstance().terminateJob(gridJobId);
            } catch (GridException e) {
                processHolder.addException(e);
            }
        }
        // A live polling thread is interrupted, which breaks its sleep in runGridJob() and lets
        // run()'s finally call done(); with no live thread, as with grouped polling, done() is
        // called here directly.
        if (isAlive()) {
            this.interrupt();
        } else {
            done();
        }
    }

    @Override
    public void doSuspend() {
        // Suspending grid jobs is not supported.
    }

    /**
     * Creates the empty status and output XML files that the remote side fills in; createNewFile()
     * returns false when a file already exists, which is only logged.
     */
    private void createPersistenceFiles() throws IOException {
        File xmlJobFile = new File(workDir, "CLCServerPersistedJobStatus.xml");
        File xmlOutputFile = new File(workDir, "CLCServerPersistedJobOutput.xml");

        if (!xmlJobFile.createNewFile()) {
            log.debug("Someone else created {} before we did", xmlJobFile);
        }

        if (!xmlOutputFile.createNewFile()) {
            log.debug("Someone else created {} before we did", xmlOutputFile);
        }

        // The job request file is prepared after the two persistence files, all inside workDir, so
        // init() must have set workDir first.
        JobRequestPersister.prepareJobRequest(workDir);
    }

    /**
     * Does nothing until init() has created workDir; in that case requestReady stays false, so a
     * later setGridExecutedCommand() can try again.
     */
    private void prepareRequests() throws IOException, ServiceException {
        if (workDir != null) {
            jobRequests = createRequests(session, gridParameters, workDir);
            requestReady = true;
        }
    }

    /**
     * Placeholder jobs stop after creating the directory and persistence files; their request is
     * built later by setGridExecutedCommand().
     */
    public synchronized void init() throws IOException, ServiceException {
        progress = 1;
        statusDescription = "Initiating Grid Execution";
        // Each job gets its own temporary directory inside the preset's shared work directory,
        // which the remote node also reads.
        workDir = FileUtil.getTempDir(gridParameters.getGridPreset().getGridSharedWorkDir());
        createPersistenceFiles();

        if (gridParameters.isPlaceholder())
            return;
        prepareRequests();
    }

    @Override
    public void run() {
        // Any exception from init or the grid run is recorded on the holder and shown as the
        // status text; done() runs in every case.
        super.run();
        try {
            init();
            runGridJob();
        } catch (Exception e) {
            // Concatenating with "" turns a null message into the text "null" instead of failing.
            statusDescription = "" + e.getMessage();
            processHolder.addException(e);
        } finally {
            done();
        }
    }

    /**
     * Finishing sequence: collect results, decide on archiving, clean up the work directory, then
     * stop via the superclass.
     */
    public void done() {
        synchronized (statusLock) {
            // Returns early once the superclass already reports the process as done, so a second
            // call does not collect, archive or delete again.
            if(isDone()) {
                return;
            }
            try {
                // Results are read only for a job that was not cancelled and whose work directory
                // was created.
                if (!isCancelled()) {
                    if (workDir != null) {
                        collectResults(processHolder, workDir);
                    }
                }
            } catch(InvalidClcUrlException clcurle) {
                processHolder.addException(clcurle);
            } catch (IOException e) {
                processHolder.addException(e);
            }

            progress = 100;
            if (workDir == null) {
                log.info("Grid job completed before the working directory was created");
            } else if (!workDir.exists()) {
                // Reached when workDir is set but missing on disk; the message reads the grid job
                // id.
                log.warn("Worker directory {} does not exist for grid job {} with CLC process ID {}", workDir, this.getGridJobId().getJobId(), this.getProcessHolder().getProcessId());
            }

            // If process had an exception we do not delete the workdir but zip it up for download and later manual deletion
            // We do not save results on cancel (stop command from user)
            if (processHolder.hasExceptions()) {
                if (jobRequests == null) {
                    log.warn("Grid job {} with CLC Process ID: {} failed and had no job request set. Worker directory is {}", this.getGridJobId() != null ? this.getGridJobId().getJobId() : "none", this.getProcessHolder().getProcessId(), workDir);
                } else {
                    try {
                        List<ThinException> exceptions = processHolder.getExceptions();
                        // A single AlgoWarningException counts as a warning, not a failure, so
                        // nothing is archived; for example one AlgoWarningException gives size 1
                        // and no archive, but adding an IOException makes size 2 and the directory
                        // is archived.
                        boolean algoWarning = exceptions.size() == 1 && AlgoWarningException.class.getName().equals(exceptions.get(0).getExceptionClassName());
                        if (algoWarning == false) {
                            archiveJobRequests(workDir, jobRequests);
                        }
                    } catch (Exception e) {
                        // An archiving failure becomes one more exception on the holder instead of
                        // interrupting the cleanup below.
                        processHolder.addException(e);
                    }
                }
            }

            // Cleanup - do not delete the working directory if this job has exported files or logs
            if (!getParameterTransformer().isDestinationContainsExportedFiles() && workDir != null) {
                if (isCancelled()) {
                    try {
                        Thread.sleep(5000); // Wait before deleting the directory of a cancelled job
                    } catch (InterruptedException e) {
                        // Deletion is attempted anyway
                    }
                }
                // The work directory is deleted even after archiving, because the zip lives in the
                // log directory rather than in workDir.
                FileUtil.deleteDirectory(workDir);
            }
            // Called last, after results, archive and cleanup, while statusLock is still held.
            super.doStop();
        }
    }

    /**
     * Rewrites the job request without credentials, removes the generated config files, then zips
     * the whole work directory into the server log directory.
     */
    private void archiveJobRequests(File workdir, List<BareCommandExecutionRequest> jobrequests) throws IOException, ServiceException {
        // Do not archive request if workdir does not exist
        if ((workdir == null) || (!workdir.exists())) {
            return;
        }

        // The old request file, which still holds credentials, is removed before the blanked copy
        // is written.
        JobRequestPersister.deletePersistedRequestIn(workdir);

        for (BareCommandExecutionRequest request : jobrequests) {
            // "Remove" password and username from saved request
            request.setPassword(new char[0]);
            request.setUsername("");
        }
        // Persisting the same request objects after blanking means the archived request has an
        // empty password and username.
        JobRequestPersister.serializeAndPersistRequest(jobrequests, workdir.getCanonicalPath());

        // Remove the configuration files before archiving
        deleteConfigFiles(workdir);

        String serverLogDirPath = SystemInformationHelper.getServerLogDirPath();
        File logDir = new File(serverLogDirPath);
        // The file name carries a timestamp and the process id, so archives from different jobs
        // and times do not collide.
        String archiveName = createArchiveName();
        File archiveFile = new File(logDir, archiveName);

        FileOrDirToBeZipped dirToBeZipped = new FileOrDirToBeZipped(workdir, false);
        List<FileOrDirToBeZipped> filesToBeZipped = new ArrayList<FileOrDirToBeZipped>();
        filesToBeZipped.add(dirToBeZipped);

        ZipGenerator zipGenerator = new ZipGenerator();
        zipGenerator.createZipFile(filesToBeZipped, false, archiveFile, archiveName);
        // Recording the archive makes createTerminatedProcess() return a GridProcessArchiveRemover
        // for it.
        bugArchiveFile = archiveFile;
    }

    private String createArchiveName() {
        Date now = new Date(System.currentTimeMillis());

        // Month is the locale's short month name and z is the time-zone abbreviation; the result
        // is joined with the "GridBugArch-" prefix, "-PID=", the process id and ".zip".
        SimpleDateFormat format = new SimpleDateFormat("MMM-dd-yyyy-HH-mm-ss-z");
        String archName = "GridBugArch-" + format.format(now) + "-PID=" + processHolder.getProcessId() + ".zip";

        return archName;
    }

    /**
     * Collects both ClcProcess status and command output from the disk of the grid computation storage.
     *
     * @param processHolder
     * @param directory
     * @throws IOException, InvalidClcUrlException
     */
    private void collectResults(CLCServerProcessHolder processHolder, File directory) throws IOException, InvalidClcUrlException {
        // Reads both the process reflections and the command outputs written by the remote side
        // into the given directory.
        String path = directory.getCanonicalPath();

        List<ClcProcessReflection> reflections = JobResultPersister.deserializeProcessStatus(path);
        List<ServerCommandOutput> outputs = null;

        // Read the outputs with up to 50 attempts, two seconds apart
        for (int i = 0; i < 50; i++) {
            try {
                outputs = JobResultPersister.deserializeProcessOutput(path);
                break;
            } catch (Exception e) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e1) {
                }
            }
        }
        
        if (outputs != null && outputs.size() > 0) {
            // Only the first output is used; attachments are post-processed before it is handed to
            // the holder.
            ServerCommandOutput firstOutput = outputs.get(0);
            
            getParameterTransformer().postProsessForAttachments(firstOutput);
            processHolder.setProcessOutput(firstOutput);
        }
        
        if (reflections != null && reflections.size() > 0) {
            // Progress, status, finished flag and server description come from applyReflections();
            // the remote process's exceptions are copied separately below.
            applyReflections(reflections);
            
            // we need to add process exceptions seperately, as these are not picked up by applyReflections()
            ClcProcessReflection reflection = reflections.get(0);
            List<ThinException> procExeps = reflection.getProcessExceptions();
            if (procExeps != null) {
                for (ThinException e : procExeps) {
                    processHolder.addThinException(e);
                }
            }
        }
    }

    /**
     * Created on first use, so the same transformer that pre-processed attachments also answers
     * isDestinationContainsExportedFiles() during cleanup.
     */
    private CommandParameterTransformer getParameterTransformer() {
        if (parameterTransformer == null) {
            parameterTransformer = new CommandParameterTransformer();
        }
        return parameterTransformer;
    }

    @Override
    public String getStatusDescription() {
        return statusDescription;
    }

    /**
     * Builds the single job request and writes everything the remote server needs into workDir:
     * config files, the installed plugin list and the serialized request.
     */
    private List<BareCommandExecutionRequest> createRequests(CLCServerApplicationSession session, GridExecuterParameters gridParameters, File workDir) throws IOException, ServiceException {
        ServerCommandReference gridExcutedCommand = gridParameters.getGridExcutedCommand();
        // Replace the execution environment with a server execution environment for this process.
        gridExcutedCommand.getCommandParameters().setExecutionEnvironment(new ServerCLCExecutionEnvironment(processHolder.getProcessId()));

        // Attachments are prepared against workDir before the request is serialized, so the
        // request refers to the prepared state.
        getParameterTransformer().preProcessForAttachments(gridExcutedCommand, workDir);

        List<BareCommandExecutionRequest> jobRequests = new ArrayList<BareCommandExecutionRequest>(1);
        long serverFacadeVersion = InformationService.getServerInformation().getServerFacadeVersion();
        // The request carries the session's username and password and the local server facade
        // version.
        BareCommandExecutionRequest request = new BareCommandExecutionRequest(session.getUsername(), session.getPassword(), gridExcutedCommand, serverFacadeVersion);
        jobRequests.add(request);

        writeConfigFiles(workDir);
        
        PluginListPersister.serializePluginList(ProcessService.getInstalledPlugins(), workDir.getCanonicalPath());

        JobRequestPersister.serializeAndPersistRequest(jobRequests, workDir.getCanonicalPath());

        return jobRequests;
    }

    /**
     * Removes every generated config file except the safe-files one; a missing file is skipped and
     * a failed delete is only logged.
     */
    private static void deleteConfigFiles(File workDir) throws ServiceException, IOException {
        for (ServerConfigurationModule module : ServerConfigurationModule.values()) {
            if (module.equals(ServerConfigurationModule.SUBSYSTEM_SAFE_FILES))
                continue;

            File configFile = new File(workDir, module.getConfigurationTypeFileName());

            if (!configFile.exists())
                continue;

            boolean deleted = configFile.delete();
            if (!deleted) {
                // TEXT: Message to be written to the log file if a temporary serialization file could not be deleted. 
                log.warn("Failed to delete configuration file {}", configFile);
            }
        }
    }

    /**
     * Writes one file per configuration module into workDir: cluster and safe files get custom
     * content, workflow modules are skipped, and all others are written as stored on this server.
     */
    private static void writeConfigFiles(final File workDir) throws ServiceException, IOException {
        for (ServerConfigurationModule module : ServerConfigurationModule.values()) {
            if (module.equals(ServerConfigurationModule.SUBSYSTEM_CLUSTER)) {
                writeClusterConfig(workDir);
            } else if (module.equals(ServerConfigurationModule.SUBSYSTEM_SAFE_FILES)) {
                writeSafeFilesConfig(workDir);
            } else if (workflowConfigClasses.contains(module.getImplementingClass()))
                continue;                                
            else {
                File targetFile = new File(workDir, module.getConfigurationTypeFileName());
                FileOutputStream fileStream = new FileOutputStream(targetFile);
                ServerConfigurationHelper.getServerConfiguration(module, fileStream, false);
            }
        }
    }

    // Writes the safe-files configuration with the work directory added as a safe directory
    private static void writeSafeFilesConfig(final File workDir) throws ServiceException, IOException {
        // The entry is added to the object from BeanCloner.beanClone rather than to the
        // configuration returned by the helper.
        final SafeFileDirectories config = (SafeFileDirectories) (Object) ServerConfigurationHelper.getServerConfiguration(ServerConfigurationModule.SUBSYSTEM_SAFE_FILES);
        final SafeFileDirectories copy = BeanCloner.beanClone(config, BaseImplementationProvider.getInstance());
        
        final SafeFileDirectory sfd = new SafeFileDirectory();
        // The job's own work directory is listed as a safe directory in the configuration the
        // remote server reads.
        sfd.setConfiguredSafeDirectoryPath(workDir.getCanonicalPath());
        
        copy.getSafeFileDirectories().add(sfd);        
        
        final File targetFile = new File(workDir, ServerConfigurationModule.SUBSYSTEM_SAFE_FILES.getConfigurationTypeFileName());
        final FileOutputStream fileStream = new FileOutputStream(targetFile);
        
        // The safe-files configuration is written with an XMLEncoder
        XMLEncoder xmlEncoder = new XMLEncoder(fileStream);
        
        try {
            xmlEncoder.writeObject(copy);
        } finally {
            xmlEncoder.close();
            fileStream.close();
        }
    }

    /**
     * Generate the Cluster configuration for the execution node: it keeps the configured master node and
     * marks this node as an execution node.
     */
    private static void writeClusterConfig(final File workDir) throws IOException, ServiceException {
        // Builds a config for the remote node that keeps this server's master node and marks the
        // node as an execution node.
        final SlaveNodeManagerConfiguration clusterConfiguration=(SlaveNodeManagerConfiguration)ServerConfigurationHelper.getServerConfiguration(ServerConfigurationModule.SUBSYSTEM_CLUSTER);
        final Node masterNode = clusterConfiguration.getMasterNode();
        
        // A master node with a null or empty host or port stops job preparation with a
        // ServiceException, which init() passes up to run().
        if((masterNode.getServiceHost() == null || masterNode.getServiceHost().isEmpty())
            || (masterNode.getServicePort() == null || masterNode.getServicePort().isEmpty())) {
            throw new ServiceException("Hostname or port has not been configured, unable to launch grid process.");
        }
        
        final SlaveNodeManagerConfiguration configCopy = new SlaveNodeManagerConfiguration();
        configCopy.setMasterNode(masterNode);
        configCopy.setServerState(ServerState.EXECUTION_NODE);
        // The remote node gets a fresh persistence id and inherits the master's concurrent job
        // limit.
        Node thisNode = new Node(PersistenceUtil.getNextId());
        thisNode.setMaxConcurrentJobsOnNode(masterNode.getMaxConcurrentJobsOnNode());
        configCopy.setThisNode(thisNode);

        File targetFile = new File(workDir, ServerConfigurationModule.SUBSYSTEM_CLUSTER.getConfigurationTypeFileName());
        FileOutputStream fileStream = new FileOutputStream(targetFile);
        XMLEncoder xmlEncoder = new XMLEncoder(fileStream);
        try {
            xmlEncoder.writeObject(configCopy);
        } finally {
            xmlEncoder.close();
            fileStream.close();
        }           
    }

    /*
     * Builds the grid job preset and submits the job through the grid agent facade.
     */
    public void initGridExecution() throws IOException, GridException {
        
        // Builds the dependency suffix, the grid job preset and the native specification, then
        // submits the job and stores the returned id.
        GridPreset gridPreset = gridParameters.getGridPreset();
        final String workDirPath = workDir.getCanonicalPath();

        // Stays empty when there are no dependencies or no dependency config exists for the
        // preset, so nothing is appended to the native specification.
        String jobDependencies = "";

        //Iterate through the dependencies in native spec.
        if(!gridParameters.getDependsOn().isEmpty()){
            DependencyGeneratorConfig config = DependencyGeneratorConfig.getConfig(gridPreset);

            if(config != null){
                // We need to get the CLC ID for each individual job
                List<String> jobList = new ArrayList<String>();

                // Each dependency id is resolved to its process; only other DrmaaExecuterProcess
                // instances contribute a grid job id, and ids that fail lookup are skipped.
                for(String cjid : (List<String>) (List) gridParameters.getDependsOn()){
                    try {
                        ClcProcess process = AdminHelper.getProcess(servletContext, cjid, session).getClcProcess();
                        if(process instanceof DrmaaExecuterProcess){
                            DrmaaExecuterProcess drmaaProcess = (DrmaaExecuterProcess)process;

                            //Make sure we know the gridID
                            while(drmaaProcess.getGridJobId() == null){
                                Thread.sleep(100L); //Wait for the GridID to become available (sometimes the executer is still preparing)
                            }

                            jobList.add(drmaaProcess.getGridJobId().getJobId());
                        }

                    } catch (InterruptedException e) {
                        continue;
                    }
                    catch (ServiceException e) {
                        continue;
                    }
                }

                // The leading space separates the dependency text from the expanded native
                // specification it is appended to below.
                jobDependencies = " " + DependencyGenerator.generateString(config, jobList);
            }
            else {
                log.warn("Failed to generate a dependency string for grid preset " + gridPreset.getPresetName() + " because the grid system is unknown");
            }
        }

        // Create a GridJobPreset for the Grid Agent
        GridJobPreset gridJobPreset = new GridJobPreset();
        // Characters FileUtil considers illegal are removed from the description before it is used
        // as the grid job name.
        gridJobPreset.setJobName(FileUtil.removeIllegalCharacters(description));
        gridJobPreset.setJobCategory(gridParameters.getGridPreset().getJobCategory());
        gridJobPreset.setGridSharedWorkDir(gridParameters.getGridPreset().getGridSharedWorkDir());
        gridJobPreset.setGridWorkDir(workDirPath);
        gridJobPreset.setMemoryLimit(gridParameters.getGridPreset().getMemoryLimit());

        // Instantiate the command to see if it supports resource requirements
        String nativeSpecification = "";
        ResourceRequirement resourceRequirement = null;
        try {
            // A command that cannot be created only loses its resource requirements; the job is
            // still submitted using the general native specification.
            ServerCommand command = ServerCommandManagerImpl.getInstance().createCommandInstance(gridParameters.getGridExcutedCommand().getId(), session);
            if (command instanceof HasResourceRequirements) {
                HasResourceRequirements hasResourceRequirements = (HasResourceRequirements)command;
                ServerCommandParameters hi = gridParameters.getGridExcutedCommand().getCommandParameters();
                resourceRequirement = hasResourceRequirements.getResourceRequirements(hi);
                log.debug("Resources requirements are : " + resourceRequirement);
            }      
        } catch(CommandInstantiationException | CommandNotFoundException e) {
            log.warn("Could not inspect command's resource requirements", e);
        }
        
        // The shared specification is only used for resource-aware presets with a known, non-exclusive, non-streaming requirement
        if(gridPreset.getGridMode() != GridMode.ResourceAware || 
                resourceRequirement == null || 
                resourceRequirement.isExclusive() || resourceRequirement.isStreaming()) {
            // Used for every mode other than ResourceAware, and for ResourceAware when the
            // requirement is unknown, exclusive or streaming.
            nativeSpecification = nativeSpecExpander.expandString(gridPreset.getNativeSpecification(), gridParameters, session);
            log.debug("Exclusive native specification '{}' expanded to '{}'",gridPreset.getNativeSpecification(),nativeSpecification);
        } else {
            // Expand the shared native spec string
            nativeSpecification = nativeSpecExpander.expandString(gridPreset.getSharedNativeSpecification(), gridParameters, session);
            log.debug("Shared native specification '{}' expanded to '{}'",gridPreset.getSharedNativeSpecification(),nativeSpecification);
        }
        
        //Add any dependencies
        nativeSpecification = nativeSpecification + jobDependencies;
        gridJobPreset.setNativeSpecification(nativeSpecification);
        gridJobPreset.setGridExecutablePath(gridPreset.getGridExecuteablePath());
        // The grid id is derived from the preset by GridAgentFacade.
        gridJobPreset.setGridId(GridAgentFacade.getGridId(gridPreset));


        // Setting gridJobId here ends the wait loop in any dependent job's initGridExecution().
        gridJobId = gridAgentFacade.runJob(gridJobPreset);
        statusDescription = gridJobId.getJobId() + " - submitted";

    }

    // Queries the grid for the job status and updates the status description shown in the process window
    public GridJobStatus updateStatus() throws GridException, IOException {
        // Returns the grid status, querying the grid only when the cache does not apply, and
        // reloads the remote process state while the job is active.
        GridJobStatus status = null;

        // Limit polling of the grid status if job is running or queued active AND status has not timed out (is valid)
        if ((lastJobStatus != null) && (lastJobStatus.getJobStatus().equals(GridJobStatus.JobStatus.RUNNING)) && (lastStatusTime + 30000 > System.currentTimeMillis())) {
            status = lastJobStatus;
        } else if ((lastJobStatus != null) && (lastJobStatus.getJobStatus().equals(GridJobStatus.JobStatus.QUEUED_ACTIVE)) && (lastStatusTime + 60000 > System.currentTimeMillis())) {
            status = lastJobStatus;
        }

        if (status == null) {
            status = gridAgentFacade.getJobStatus(gridJobId);
            lastStatusTime = System.currentTimeMillis();
            lastJobStatus = status;
        }

        // A TIMEOUT status keeps the previous status description.
        if (status.getJobStatus().equals(GridJobStatus.JobStatus.TIMEOUT) == false) {
            statusDescription = gridJobId.getJobId() + " - " + status.getJobStatus().description;
        }

        // In these active states the remote side may have written new progress, so the status file
        // in workDir is read again.
        if (status.getJobStatus().equals(GridJobStatus.JobStatus.RUNNING) ||
                status.getJobStatus().equals(GridJobStatus.JobStatus.USER_ON_HOLD) ||
                status.getJobStatus().equals(GridJobStatus.JobStatus.USER_SUSPENDED) ||
                status.getJobStatus().equals(GridJobStatus.JobStatus.TIMEOUT) ||
                status.getJobStatus().equals(GridJobStatus.JobStatus.QUEUED_ACTIVE)) {
            loadProcessStatus(workDir.getCanonicalPath());
        }

        return status;
    }

    /**
     * True for DONE or FAILED, or once the remote reflection reports the process finished,
     * whatever the grid says.
     */
    public boolean isDone(GridJobStatus status) {
        return status.getJobStatus().equals(GridJobStatus.JobStatus.DONE) ||
                status.getJobStatus().equals(GridJobStatus.JobStatus.FAILED) ||
                finished; // set when the remote process reports that it is done
    }

    /**
     * Sets the final status text from the grid job info; an aborted job that was not cancelled
     * throws, and run() records that exception on the holder.
     */
    public void gridExecutionDone(GridJobStatus jobStatus) throws ServerServiceException {
        GridJobInfo info = jobStatus.getJobInfo();

        if (isCancelled()) {
            // The user's name fills the cancellation message; it is "anonymous" when stopped
            // without a session.
            statusDescription = String.format(StringResources.JOB_CANCELLED_BY_USER, stopUser);
        } else if (info.isAborted() && !isCancelled()) {
            throw new ServerServiceException("Grid job did not run successfully, possibly not at all. " +
                    "It could be aborted by an administrator before entering running state " +
                    "or be aborted due to technical reasons. " +
                    "Please consult your server administrator about your grid setup, " +
                    "referring to Job ID=" + info.getJobId() + " submitted using the preset '" + gridParameters.getGridPreset().getPresetName() + "'");
        } else if (info.isExited()) {
            statusDescription = " finished normally with exit status " + info.getExitStatus() + " and grid ID " + info.getJobId();
        } else if (info.isSignaled()) {
            statusDescription = " finished due to signal " + info.getTerminatingSignal() + ". Grid ID " + info.getJobId() + "";
        }
    }

    /**
     * Submits the job, then polls at the manager's interval until isDone(); an interrupt from
     * stopJob() ends polling early and still goes on to gridExecutionDone().
     */
    private void runGridJob() throws GridException, IOException, InterruptedException, ServerServiceException, ServiceException {
        initGridExecution();

        // Poll interval in seconds
        final int pollIntervalInSec = GridExecuterManager.getInstance().getUpdateInterval();
        
        try {
            // The first status is read right after submission; inside the loop the status is read
            // again before each sleep.
            GridJobStatus gridJobStatus = updateStatus();
            while (!isDone(gridJobStatus)) {
                gridJobStatus = updateStatus();
                try {
                    // The interval is in seconds, so for example a value of 10 sleeps 10000 ms
                    // between polls.
                    Thread.sleep(pollIntervalInSec * 1000);
                } catch (InterruptedException e) {
                    // Interrupted: stop polling
                    break;
                }
            }

            gridExecutionDone(gridJobStatus);
        } catch (GridException e) {
            // The job may still have finished; load its last reported status
            loadProcessStatus(workDir.getCanonicalPath());
            // A grid error is rethrown only when the remote status did not report the process
            // finished.
            if (!this.finished) {
                throw e;
            }
        }

    }

    private boolean isCancelled() {
        return !"".equals(stopUser);
    }

    /**
     * Reads the remote status file and applies it; any failure leaves the current progress and
     * status unchanged.
     */
    private void loadProcessStatus(String pathname) {
        try {
            List<ClcProcessReflection> remoteProcess = JobResultPersister.deserializeProcessStatus(pathname);
            applyReflections(remoteProcess);
        } catch (Exception e) {
        }
    }

    /**
     * Uses only the first reflection; the last posted message is always copied, but a reflection
     * with zero progress or an empty status description changes nothing else.
     */
    private void applyReflections(List<ClcProcessReflection> remoteProcess) throws IOException {
        if (remoteProcess != null && remoteProcess.size() > 0) {
            ClcProcessReflection reflection = remoteProcess.get(0);
            
            processHolder.setLastPostedMessage(reflection.getLastPostedMessage());
            if (reflection.getProgress() > 0 && !"".equals(reflection.getStatusDescription())) {
                progress = reflection.getProgress();
                statusDescription = reflection.getStatusDescription();
                this.finished = reflection.isDone();
                executingServerDescription = describeExecutingServer(reflection);
            }
        }
    }

    /**
     * Appends the preset name to a non-empty description and writes it back into the reflection;
     * for example "node1" with preset "P" becomes "node1 - via P", while null or "" is returned
     * unchanged.
     */
    private String describeExecutingServer(ClcProcessReflection reflection) {
        String result = reflection.getExecutingServerDescription();
        if (result != null && result.length() > 0) {
            result = result +" - via " + gridParameters.getGridPreset().getPresetName();
            reflection.setExecutingServerDescription(result);
        }
        return result;
    }


    @Override
    public void doResume(CLCServerApplicationSession session) {
        doResume();
    }

    @Override
    public void doStop(CLCServerApplicationSession session) {
        // The stopping session's user name is recorded, so the cancellation message can name it.
        cancel(session.getUsername());
    }
    
    /**
     * stopUser must be set before stopJob() so that done(), possibly called from stopJob(), sees
     * the cancellation, skips result collection and waits before deleting the work directory.
     */
    private final void cancel(String user) {
        stopUser = user;
        stopJob();
    }

    @Override
    public void doSuspend(CLCServerApplicationSession session) {
        doSuspend();
    }

    @Override
    public TerminatedProcess createTerminatedProcess(ApplicationContext c) {
        // An archive remover is only needed when there is a bug archive or exported files
        if (bugArchiveFile == null && !getParameterTransformer().isDestinationContainsExportedFiles()) {
            return new TerminatedProcessWithExecutingServerDescription(this, c, getExecutingServerDescription());
        } else {
            return new GridProcessArchiveRemover(this, c, bugArchiveFile, workDir, getExecutingServerDescription());
        }
    }

    @Override
    public String getExecutingServerDescription() {
        return executingServerDescription;
    }

    public GridPreset getGridPreset () {
        return gridParameters.getGridPreset();
    }

    public GridExecuterParameters getGridExecuterParameters() {
        return gridParameters;
    }

    public CLCServerProcessHolder getProcessHolder() {
        return processHolder;
    }

    /**
     * The ID that represents the grid job.
     * @return the grid job ID, or null before the job has been submitted
     */
    public GridJobId getGridJobId() {
        return gridJobId;
    }

    /**
     * Returns "" if the working directory has not yet been created
     * @return path to current working directory or ""
     */
    public String getCurrentIndividualWorkDirPath() {
        try {
            if (workDir == null) {
                return "";
            }
            return workDir.getCanonicalPath();
        } catch (IOException e) {
            return "";
        }
    }

    /**
     *
     * @return String path to the temp bug archive file or "" if it not exists.
     */
    public String getTempBugArchiveFilePath() {
        try {
            if (bugArchiveFile == null) {
                return "";
            }
            return bugArchiveFile.getCanonicalPath();
        } catch (IOException e) {
            return "";
        }
    }
    
    /**
     * Supplies the real command for a placeholder process; requestReady makes this a no-op once
     * requests exist, and write failures are only logged.
     */
    public synchronized void setGridExecutedCommand(ServerCommandReference ref) {
        // Avoid re-initialization of grid execution request
        if(requestReady){
            return;
        }

        this.gridParameters.setGridExcutedCommand(ref);
        this.gridParameters.setPlaceholder(false);
        
        try {
            prepareRequests();
        } catch (IOException ex) {
            log.warn("Unable write grid job request", ex);
        } catch (ServiceException ex) {
            log.warn("Unable write grid job request", ex);
        }
    }
    
    /**
     * Configuration classes for which writeConfigFiles() writes no file into the work directory.
     */
    private static final Set<Class<? extends ServerConfiguration>> workflowConfigClasses = new HashSet<Class<? extends ServerConfiguration>>();
    
    static {
        // Holds the base WorkflowConfiguration class and its numbered variants 01 through 10,
        // eleven classes in all.
        workflowConfigClasses.add(WorkflowConfiguration.class);
        workflowConfigClasses.add(WorkflowConfiguration01.class);
        workflowConfigClasses.add(WorkflowConfiguration02.class);
        workflowConfigClasses.add(WorkflowConfiguration03.class);
        workflowConfigClasses.add(WorkflowConfiguration04.class);
        workflowConfigClasses.add(WorkflowConfiguration05.class);
        workflowConfigClasses.add(WorkflowConfiguration06.class);
        workflowConfigClasses.add(WorkflowConfiguration07.class);
        workflowConfigClasses.add(WorkflowConfiguration08.class);
        workflowConfigClasses.add(WorkflowConfiguration09.class);
        workflowConfigClasses.add(WorkflowConfiguration10.class);
    }

}
