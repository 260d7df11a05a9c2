/*
 * Wraps a cloud upload as a stoppable, non-suspendable ClcProcess. The constructor creates a
 * temporary folder and a CloudUploader that shares this process's GeneralActivity; run then
 * uploads either through the server facade or locally with the given FileTransferManager, keeps
 * the returned cloud urls, records any exception, and in every case stops the process and notifies
 * the optional callback. Progress and status text shown to callers are read from that shared
 * activity, and the stored urls become the process's output references.
 */
package com.zalvevio.api.clc.base.transfer.cloud;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.GeneralActivity;
import com.zalvevio.api.base.process.OutputReference;
import com.zalvevio.api.base.process.TerminatedProcess;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.clcurl.ClcCloudFileUrl;
import com.zalvevio.api.clc.base.transfer.FileTransferManager;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.batch.AlgoLog;
import com.zalvevio.api.server.facade.impl.ServerFacadeImpl;
import com.zalvevio.client.thin.model.exceptions.ThinException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

import org.slf4j.Logger;

public class CloudUploadProcess extends ClcProcess implements OutputReference {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Plugin, CloudUploadProcess.class);

    private GeneralActivity activity = new GeneralActivity();

    private TerminatedProcess terminatedProcess;

    /**
     * run adds one entry for each exception it catches; the list itself is what
     * getServerExceptions returns.
     */
    List<ThinException> uploadExceptions = new ArrayList<>();

    private final FileTransferManager transferManager;
    /**
     * Starts empty so getOutputReferences gives an empty list when the upload fails or has not run
     * yet.
     */
    private List<ClcCloudFileUrl> resultClcUrls = new ArrayList<>();
    private boolean uploadViaCLCServer;

    private CloudUploader cloudUploader;

    private ProcessDoneCallBack processDoneCallBack;

    public interface ProcessDoneCallBack {
        public abstract void done();
    }

    public CloudUploadProcess(ApplicationContext ac, FileTransferManager transferManager, Collection<ClcObject> objects, Collection<File> files,
            ClcCloudFileUrl targetCloudFolder, boolean uploadViaCLCServer, Icon processIcon) throws IOException {
        super(ac);

        // Handed to the CloudUploader along with the same activity object that this process
        // reports progress and status from.
        File tempDir = FileUtil.getTempDir(null, "cce-upload-files");

        this.transferManager = transferManager;
        this.uploadViaCLCServer = uploadViaCLCServer;
        this.cloudUploader = new CloudUploader(objects, files, targetCloudFolder, tempDir, this.activity);

        setIcon(processIcon);

        processDoneCallBack = null;
    }

    public void setProcessDoneCallBack(ProcessDoneCallBack processDoneCallBack) {
        this.processDoneCallBack = processDoneCallBack;
    }

    @Override
    public void cleanup() {
    }

    @Override
    public void run() {
        try {
            if (uploadViaCLCServer) {
                this.resultClcUrls = cloudUploader.uploadViaServer(ServerFacadeImpl.getFacade(), this.transferManager);
            } else {
                this.resultClcUrls = cloudUploader.uploadLocally(this.transferManager);
            }
        } catch (Exception e) {
            // The failure is wrapped so getServerExceptions can report it, and its message becomes
            // the status text read by getStatusDescription.
            uploadExceptions.add(new ThinException(e));
            LOGGER.warn("Upload failed: {}", e.getMessage());
            this.activity.setCurrentActivity(e.getMessage());
        } finally {
            // Progress is forced to 1.0 even on failure, so getProgress reports 100 once run ends;
            // the activity and process are then stopped and the callback, if set, runs last.
            this.activity.setProgress(1.0);
            doStop();

            if (this.processDoneCallBack != null) {
                processDoneCallBack.done();
            }
        }
    }

    @Override
    public void doStop() {
        // Stops the shared activity as well as the process itself; run calls this too when the
        // upload ends.
        this.activity.stopProcess();
        super.doStop();
    }

    @Override
    public int getProgress() {
        // The activity holds a fraction where 1.0 means finished; 0.457 times 100 is 45.7, which
        // the int cast truncates to 45.
        int progressPercent = (int) (this.activity.getProgress() * 100.0d);
        return progressPercent;
    }

    @Override
    public String getDescription() {
        return "Upload files" + (uploadViaCLCServer ? " via CLC Server" : "");
    }

    public String getStatusDescription() {
        return activity.getCurrentActivity();
    }

    public String getDescToolTip() {
        return "";
    }

    @Override
    public boolean isStoppable() {
        return true;
    }

    @Override
    public boolean isSuspendable() {
        return false;
    }

    @Override
    public TerminatedProcess createTerminatedProcess(ApplicationContext manager) {
        // Keeps the created terminated process in a field as well as returning it.
        this.terminatedProcess = super.createTerminatedProcess(manager);
        return this.terminatedProcess;
    }

    @Override
    public List<String> getOutputReferences(ApplicationContext appContext) {
        // Each result url becomes its string form, in the order the uploader returned them.
        return this.resultClcUrls.stream().map(u -> u.asString()).toList();
    }

    @Override
    public AlgoLog getLogs(ApplicationContext appContext) {
        return null;
    }

    @Override
    public List<String> getMessages(ApplicationContext appContext) {
        return Collections.emptyList();
    }

    @Override
    public List<ThinException> getServerExceptions() {
        return this.uploadExceptions;
    }

}
