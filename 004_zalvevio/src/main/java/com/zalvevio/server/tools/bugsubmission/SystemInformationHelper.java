package com.zalvevio.server.tools.bugsubmission;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.clientserver.tools.tasks.ThreadRunner;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.Node;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.ServerState;
import com.zalvevio.client.thin.model.bugsubmission.DiagnosticsCheckType;
import com.zalvevio.client.thin.model.bugsubmission.DiagnosticsReport;
import com.zalvevio.client.thin.model.bugsubmission.SystemInformationQuery;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.log.LogEntry;
import com.zalvevio.client.thin.model.log.LogQuery;
import com.zalvevio.client.thin.model.log.LogQueryResult;
import com.zalvevio.client.thin.model.log.Operations;
import com.zalvevio.server.configuration.ServerConfigurationHelper;
import com.zalvevio.server.log.DBLogAppender;
import com.zalvevio.server.log.LogFactory;
import com.zalvevio.server.managers.SlaveNodeManagerImpl;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.SOAPBinaryData;
import com.zalvevio.server.model.cluster.SlaveNodeManager;
import com.zalvevio.server.services.remote.ServicePortFactory;
import com.zalvevio.server.services.remote.ThinFacade;
import com.zalvevio.server.tools.bugsubmission.zip.FileOrDirToBeZipped;
import com.zalvevio.server.tools.bugsubmission.zip.ZipGenerator;
import com.zalvevio.server.tools.diagnostics.ConsistencyCheck;
import com.sun.xml.ws.developer.StreamingDataHandler;

import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Builds the support zip. Each requested section is collected by its own job on a ThreadRunner. A
 * section that fails is recorded and written into the archive; it does not abort the whole run.
 */
public class SystemInformationHelper {


    /**
     * Generate a system information zip file, containing various server information that is useful when
     * reporting bugs
     * @param sysInfoQuery
     * @param initiatedBy The user that has initiated the generation of this report
     * @return the generated zip file
     * @throws ServiceException
     * @throws IOException
     */
    public File generateLocalAndJobNodesSystemInformationZipFile(SystemInformationQuery sysInfoQuery
            , CLCServerApplicationSession initiatedBy) throws ServiceException, IOException {

        // Synchronized because the runner's jobs add entries at the same time as the calling
        // thread does.
        final List<FileOrDirToBeZipped> filesAndDirsToBeZipped = Collections.synchronizedList(new ArrayList<FileOrDirToBeZipped>());

        // Create a temp directory where the contents of the zip file will be placed
        final File destinationDir = FileUtil.getTempDir();

        // The zip file is placed in the system temp directory
        String tmpDir = System.getProperty("java.io.tmpdir");
        long timeStamp = System.currentTimeMillis();
        // The timestamp keeps repeated runs from overwriting each other. The zip lives outside
        // destinationDir, so it survives the delete in the finally block.
        File zipFile = new File(tmpDir, "support" + timeStamp + ".zip");


        // Shared by all jobs. Errors are collected here instead of being thrown, so one failing
        // section still leaves a zip.
        final List<Exception> accumulatedExceptions = Collections.synchronizedList(new ArrayList<Exception>());

        // Create a new thread runner
        ThreadRunner runner = new ThreadRunner();

        try{

            queueArchiveJobs(runner, sysInfoQuery, initiatedBy, destinationDir, filesAndDirsToBeZipped, accumulatedExceptions);


            // Runs on the calling thread while the jobs are still working. It only adds paths;
            // nothing is copied until the zip is built.
            if(sysInfoQuery.isQueryServerLogFiles()){
                // Add the valid log files to the zip
                addServerLogFiles(filesAndDirsToBeZipped);
            }

            // Wait until all threads in the runner are done
            try{
               // Sleep half a second before starting the polling
               Thread.sleep(500);
                // If interrupted, the wait ends early and the zip is built from whatever entries
                // exist at that point.
                try{
                    while(!runner.allJobsDone()){
                        // Wait until we check again
                        Thread.sleep(500);
                    }

                }catch(InterruptedException e){
                    // Do nothing
                }
            }catch(InterruptedException e){
                // Do nothing, the default behavior is to keep running
            }

            // Must come after the wait so that errors from all finished jobs are included.
            if (accumulatedExceptions.size() > 0) {

                //............................................
                // Write any accumulated exceptions to the zip file
                //............................................
                writeArchiveExceptions(accumulatedExceptions, destinationDir, filesAndDirsToBeZipped);
            }


            // Add all of the accumulated files and directories in our directory to the zip file
            ZipGenerator zipGenerator = new ZipGenerator();

            // Generate the zip file
            zipGenerator.createZipFile(filesAndDirsToBeZipped, zipFile, "clcserversupport");

        }finally{

            // Runs even if zip creation throws, so the staging files never outlive this call.
            FileUtil.deleteDirectory(destinationDir);
        }

        return zipFile;
    }

    /**
     * Each selected section becomes one job. Every job catches all exceptions into
     * accumulatedExceptions, so one failure never stops the others.
     */
    private void queueArchiveJobs(ThreadRunner runner, final SystemInformationQuery sysInfoQuery, final CLCServerApplicationSession initiatedBy, final File destinationDir ,final List<FileOrDirToBeZipped> filesAndDirsToBeZipped, final List<Exception> accumulatedExceptions) throws IOException {

        //............................................
        // Server configuration logs
        //............................................

        if(sysInfoQuery.isQueryConfigurations()){
            runner.runJob(new Runnable() {
                @Override
                public void run() {
                    try  {

                        // Create a sub directory where the file will be placed
                        File configurationFilesDir = new File(destinationDir, "ConfigurationFiles");
                        configurationFilesDir.mkdir();

                        writeConfigurationFiles(configurationFilesDir, initiatedBy, accumulatedExceptions);

                        // Added only after writeConfigurationFiles returns. That method records
                        // per-module failures itself, so the directory is still added when some
                        // modules fail.
                        filesAndDirsToBeZipped.add(new FileOrDirToBeZipped(configurationFilesDir, true));

                    } catch (Exception e) {
                        accumulatedExceptions.add(e);
                    }
                }
            });
        }


        //............................................
        // Audit Log records as XML
        //............................................

        if(sysInfoQuery.isQueryAuditlog()){
            runner.runJob(new Runnable() {
                @Override
                public void run() {
                    try  {

                        writeAuditLogSubset(destinationDir, sysInfoQuery.getAuditLogQuery(), filesAndDirsToBeZipped, initiatedBy);

                    } catch (Exception e) {
                        accumulatedExceptions.add(e);
                    }
                }
            });
        }


        //............................................
        // Archives from all job nodes
        //............................................
        final SystemInformationQuery queryJobNodes = sysInfoQuery.getJobnodesQuery();
        // Job-node archives are requested only when the query carries a nested job-node query.
        if(queryJobNodes != null){
            runner.runJob(new Runnable() {
                @Override
                public void run() {
                    try  {

                        // Create a sub directory where the file will be placed
                        File jobNodeDir = new File(destinationDir, "JobNodesArchive");
                        jobNodeDir.mkdir();

                        collectNodeArchives(jobNodeDir, queryJobNodes, initiatedBy, accumulatedExceptions);

                        // The directory is added even when it stays empty, for example on a server
                        // that is not the master.
                        filesAndDirsToBeZipped.add(new FileOrDirToBeZipped(jobNodeDir, true));

                    } catch (Exception e) {
                        accumulatedExceptions.add(e);
                    }
                }
            });
        }




        //............................................
        // Consistency check
        //............................................

        if (sysInfoQuery.isQueryServerCheckSetupStatus()) {

            runner.runJob(new Runnable() {
                @Override
                public void run() {
                    try {
                        writeServerCheckSetupReport(accumulatedExceptions, destinationDir, filesAndDirsToBeZipped, initiatedBy);

                    } catch (Exception e) {
                        accumulatedExceptions.add(e);
                    }
                }
            });
        }

        //............................................
        // User information
        //............................................

        writeUserInfoFile(sysInfoQuery, destinationDir, accumulatedExceptions, filesAndDirsToBeZipped);

    }

    private void writeServerCheckSetupReport(List<Exception> accumulatedExceptions, File destinationDir, List<FileOrDirToBeZipped> filesAndDirsToBeZipped, CLCServerApplicationSession initiatedBy) {
        try {
            // Generate the report
            ConsistencyCheck check = new ConsistencyCheck(initiatedBy);
            List<DiagnosticsReport> diagnosticsReports = check.generateLocalAndJobNodesSystemConsistencyReport(null);

            // Lines in this report end with "\n\r".
            String resultContent = "Server Diagnostics Report\n\rResult: Check carried out\n\r\n\r";
            // An empty result counts as an error, and no result file is written.
            if (diagnosticsReports.size() > 0) {
                for (DiagnosticsReport diagnosticsReport : diagnosticsReports) {
                    String sectionHeader = diagnosticsReport.toStringNice();
                    sectionHeader = stripHtml(sectionHeader);
                    resultContent += sectionHeader;
                }

                // Create a file with the contents of the test result
                File resultFile = new File(destinationDir, "server-check-setup-result.txt");
                FileUtils.writeStringToFile(resultFile, resultContent);
                filesAndDirsToBeZipped.add(new FileOrDirToBeZipped(resultFile, false));
            } else {
                accumulatedExceptions.add(new Exception("Server check setup returned zero elements for '" + DiagnosticsCheckType.GRID_SETUP_STATUS+ "'"));
            }
        } catch (Exception e) {
            accumulatedExceptions.add(e);
        }
    }

    /**
     * Order matters: a line break is inserted after each "br>" before the tags are stripped.
     * Example: "a<br>b&nbsp;c" becomes "a\n\rb\tc".
     */
    private String stripHtml(String s) {
        s = s.replaceAll("br>", "br>\n\r");
        s = s.replaceAll("&nbsp;", "\t");
        s = s.replaceAll("(<([^>]+)>)", "");
        return s;
    }

    private void writeUserInfoFile(SystemInformationQuery sysInfoQuery, File destinationDir, List<Exception> accumulatedExceptions, List<FileOrDirToBeZipped> filesAndDirsToBeZipped) {
        try {
            String description = sysInfoQuery.getAddStaticUserErrorDescription();
            String email = sysInfoQuery.getAddStaticUserEmailAddress();
            String stacktrace = sysInfoQuery.getAddStaticUserStackTrace();

            // "".equals(null) is false, so a null field counts as present and is written out as
            // "null".
            if (!"".equals(description) || !"".equals(stacktrace) || !"".equals(email)) {

                // Create a file with the contents of the user description and email address
                File userInfoFile = new File(destinationDir, "userinfo.txt");
                try (final FileWriter fileWriter = new FileWriter(userInfoFile)) {
                    fileWriter.write("User email = " + email + "\n");
                    fileWriter.write("User error description = " + description + "\n");
                    fileWriter.write("User stack trace = " + stacktrace + "\n");
                    fileWriter.flush();
                }
                filesAndDirsToBeZipped.add(new FileOrDirToBeZipped(userInfoFile, false));
            }
        } catch (IOException e) {
            e.printStackTrace();
            accumulatedExceptions.add(e);
        }
    }

    /**
     * Only the master node collects archives. On any other state this does nothing.
     */
    private void collectNodeArchives(File jobNodeDir, SystemInformationQuery sysInfoQuery, final CLCServerApplicationSession initiatedBy, List<Exception> accumuluatedExceptions){
        // Collect archives from all job nodes; only the master node does this
        try {

            SlaveNodeManager slaveNodeManager= SlaveNodeManagerImpl.getInstance();
            if(slaveNodeManager.getServerState().equals(ServerState.MASTER_NODE)){

                List<Node> jobNodes = slaveNodeManager.getInstalledNodes();
                // Nodes are fetched one at a time. fetchNodeArchive records its own failures, so
                // one unreachable node does not stop the loop.
                for(Node jobNode : jobNodes){
                    fetchNodeArchive(jobNodeDir, jobNode, sysInfoQuery, initiatedBy, accumuluatedExceptions);
                }
            }
        } catch (ServiceException e) {
            e.printStackTrace();
            accumuluatedExceptions.add(e);
        }
    }

    /**
     * Logs in to the job node as the initiating user and asks that node to build its own archive
     * from the nested query.
     */
    private void fetchNodeArchive(File jobNodeDir, Node jobNode, SystemInformationQuery sysInfoQuery, final CLCServerApplicationSession initiatedBy, List<Exception> accumuluatedExceptions){
        try {
            // Create a new client to job node
            ThinFacade client = ServicePortFactory.createServiceFacade(jobNode.getServiceHost(), jobNode.getServicePort(),
                    initiatedBy.getUsername(), new String(initiatedBy.getPassword()));

            // Fetch serialized archive through desktop client
            SOAPBinaryData jobNodeSupportArchive = (SOAPBinaryData) client.generateSystemInformationArchive(sysInfoQuery);

            // Save the response to local archive
            saveNodeArchive(jobNodeSupportArchive, jobNodeDir, jobNode);

            // Logout to free up the connection
            client.logout();
        } catch (Exception e) {
            e.printStackTrace();
            accumuluatedExceptions.add(e);
        }

    }

    private void saveNodeArchive(SOAPBinaryData jobNodeSupportArchive, File jobNodeDir, Node jobNode) throws IOException {
        // Save the job node support archive to disk, named after the node's host

        String jobNodeArchiveName = jobNode.getServiceHost() + jobNodeSupportArchive.getDataName();
        File jobNodeArchiveFile = new File(jobNodeDir, jobNodeArchiveName);
        StreamingDataHandler jobNodeStreamingHandler = (StreamingDataHandler) jobNodeSupportArchive.dataHandler;
        // The streamed attachment is moved straight to disk rather than read into memory.
        jobNodeStreamingHandler.moveTo(jobNodeArchiveFile);
        jobNodeStreamingHandler.close();
    }

    /**
     * These paths are relative to the server's working directory and are added without checking
     * that they exist.
     */
    private void addServerLogFiles(List<FileOrDirToBeZipped> filesAndDirsToBeZipped) {
        // Add the valid log files to the zip
        String dir = System.getProperty("user.dir") + File.separatorChar;

        //Add main log files
        filesAndDirsToBeZipped.add(new FileOrDirToBeZipped(new File(dir + "error.log"), false));
        filesAndDirsToBeZipped.add(new FileOrDirToBeZipped(new File(dir + "output.log"), false));

        //Add log dir
        filesAndDirsToBeZipped.add(new FileOrDirToBeZipped(new File(getServerLogDirPath()), false));
    }

    public static String getServerLogDirPath() {
        return System.getProperty("user.dir") + File.separatorChar + "logs";
    }

    /**
     * Write any accumulated exceptions to the zip file.
     * @param accumulatedExceptions
     * @param destinationDir
     * @param filesAndDirsToBeZipped
     */
    private void writeArchiveExceptions(List<Exception> accumulatedExceptions, File destinationDir, List<FileOrDirToBeZipped> filesAndDirsToBeZipped) {
        FileWriter fileWriter;
        try {

            // A failure while writing this file is only printed, so it is never recorded in the
            // archive.
            File archiveExcepitonsFile = new File(destinationDir, "archivegenerationexceptions.txt");
            fileWriter = new FileWriter(archiveExcepitonsFile);
            writeExceptionList(accumulatedExceptions, fileWriter);
            fileWriter.flush();
            fileWriter.close();

            // Add the archive exceptions file to the list of files to be zipped
            filesAndDirsToBeZipped.add(new FileOrDirToBeZipped(archiveExcepitonsFile, false));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void writeExceptionList(List<? extends Throwable> accumulatedExceptions, FileWriter fileWriter) throws IOException {
        // Numbering starts at 1, in the order the exceptions were collected.
        int counter =1;
        for(Throwable exception : accumulatedExceptions){
            fileWriter.write("Exception " + counter + ":\n");
            writeStackTrace(exception, fileWriter);
            counter++;
        }
    }

    private static void writeStackTrace(Throwable exception, FileWriter fileWriter) {
        // The PrintWriter autoflushes and is not closed, so fileWriter stays open for the next
        // exception.
        exception.printStackTrace(new PrintWriter(fileWriter,true));
    }


    /**
     * Only a ParseException from the query is absorbed. Other failures propagate to the job's
     * catch, and then no audit file is added.
     */
    private void writeAuditLogSubset( File destinationDir, LogQuery logQuery, List<FileOrDirToBeZipped> filesAndDirsToBeZipped, CLCServerApplicationSession userCredentials) throws FileNotFoundException {
        LogQueryResult result;
        try {
            result = LogFactory.select(logQuery, userCredentials);
        } catch (ParseException e) {
            ClcLogger.getLogger(ClcLogger.Core, SystemInformationHelper.class).warn("Unable to extract log information", e);

            // A single placeholder entry carrying the error message keeps the XML file present and
            // readable when the query fails.
            result = new LogQueryResult();
            final ArrayList<LogEntry> logEntries = new ArrayList<LogEntry>();
            final LogEntry dummyLogEntry = new LogEntry("", " Unable to extract audit log information: " + e.getMessage(), "","", null, null, null, null);
            long timestamp = System.currentTimeMillis();
            dummyLogEntry.setTimeStamp(timestamp);
            dummyLogEntry.setUtcOffset(DBLogAppender.getUtcOffset(timestamp) );
            dummyLogEntry.setEntering(true);
            dummyLogEntry.setOperation(Operations.OperationsLogged.serverLifeCycle);
            logEntries.add(dummyLogEntry);
            result.setLogEntries(logEntries);
        }
        // Write the result file to the disk
        // Create a file to save the result to
        File auditLogResponseFile  = new File(destinationDir, "auditlogSubSet.xml");
        // Create XML encoder
        XMLEncoder e = new XMLEncoder(new FileOutputStream(auditLogResponseFile));
        e.writeObject(result);
        e.close();

    // Add the audit log xml file to the files to be zipped
    filesAndDirsToBeZipped.add(new FileOrDirToBeZipped(auditLogResponseFile, false));

}

    /**
     *
     * @param destinationDir The file will be created into this directory
     * @param initiatedBy The user initiating the call
     */
    private void writeConfigurationFiles(File destinationDir, final CLCServerApplicationSession initiatedBy, final List<Exception> accumulatedExceptions) {


        // Each included module is written to its own file. A failing module is recorded, and the
        // loop goes on.
        final ServerConfigurationModule[] modules = ServerConfigurationModule.values();

        // Iterate modules
        for (int i = 0; i < modules.length; i++) {
            final ServerConfigurationModule module = modules[i];

            // Check whether this module should be included
            if (isModuleIncluded(initiatedBy, module)) {


                // Create a file where the configuration for this module will be saved
                File configFile = new File(destinationDir, module.getConfigurationTypeFileName());
                try {
                    ServerConfigurationHelper.getServerConfiguration(module, new FileOutputStream(configFile), true);
                } catch (Exception e) {
                    e.printStackTrace();
                    accumulatedExceptions.add(e);
                }

            }
        }
    }

    /**
     * Currently every module is included.
     * @param initiatedBy
     * @param module
     * @return always true
     */
    private boolean isModuleIncluded(CLCServerApplicationSession initiatedBy, ServerConfigurationModule module) {
        return true;
    }




}
