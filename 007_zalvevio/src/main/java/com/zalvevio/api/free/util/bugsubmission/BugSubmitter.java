/*
 * Builds a bug report as a multipart form and sends it to a URL, then checks that the server
 * replied "OK". Besides the caller's fields, the form holds OS, JVM, plugin and system-property
 * details, the tails of two workbench log files, a license profile and a list of mounted
 * locations. In debug mode the form is written to a local file and no server reply is read. The
 * class also creates the wizard model, through an optional factory, and hands it a snapshot of the
 * static attachment-provider registry.
 */
package com.zalvevio.api.free.util.bugsubmission;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceFactory;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.MultiPartFormOutputStream;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardModel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Dialog;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;

/**
 * Sends a bug report.
 *
 */
public final class BugSubmitter {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "BugSubmitter");
    /**
     * When null, createWizardModel constructs a plain BugSubmitWizardModel.
     */
    private static BugSubmitWizardFactory bugSubmitWizardFactory;
    /**
     * Shared, mutable registry; callers register providers by adding to the list returned by
     * getBugSubmissionAttachmentsProviders.
     */
    private static List<BugSubmissionAttachmentsProvider> bugSubmissionAttachmentsProviders = new ArrayList<>();

    private BugSubmitter() {
    }

    public static final void submit(String version, String frameWorkVersion, String productName,
            String email, String subject, String description, String stackTrace, URL url) throws BugSubmitException {
        // Delegates with a null attachment list, so no file fields are written.
        submit(version, frameWorkVersion, productName, email, subject, description, stackTrace, url, null);
    }

    /**
     *
     * @param version the version of the product submitting the report
     * (product.getVersion())
     * @param frameWorkVersion the version of the Core Library
     * @param productName the name of the product submitting the bug
     * @param email the email address of the submitter
     * @param subject the description of the bug
     * @param description the actions that made the bug occur
     * @param stackTrace stack trace of the exception
     * @param url the URL to send bug information to
     * @param attachMents the files to attach, may be null
     * @throws com.zalvevio.api.free.util.bugsubmission.BugSubmitException
     */
    public static final void submit(String version, String frameWorkVersion, String productName,
            String email, String subject, String description, String stackTrace, URL url,
            List<AttachMent> attachMents) throws BugSubmitException {
        InputStream in = null;
        URLConnection urlConn = null;
        MultiPartFormOutputStream out = null;
        try {
            // A null URL sends nothing and raises no error, and the finally block still closes any
            // attachment streams.
            if (url == null) {
                return;
            }
            String os = Platform.getCurrentOS();
            String osVersion = Platform.getCurrentOSVersion();
            String arch = Platform.getCurrentArchName();
            String jvmVersion = Platform.getCurrentJvmVersion();
            String jvmVendor = Platform.getCurrentJvmVendor();
            String plugins = WorkbenchManager.getSharedInstance().getPluginManager().getDebugString();
            StringBuilder propBuilder = new StringBuilder();
            Properties p = System.getProperties();
            Enumeration<Object> enume = p.keys();
            while (enume.hasMoreElements()) {
                // Each system property key is cast to String and written as "key value" on its own
                // line.
                String key = (String) enume.nextElement();
                propBuilder.append(key);
                propBuilder.append(" ");
                // Only the proxy password's value is masked; every other property value is sent as
                // it stands.
                if (key.equals("http.proxyPassword")) {
                    propBuilder.append("|-- Proxy password removed --|");
                } else {
                    propBuilder.append(p.getProperty(key));
                }
                propBuilder.append("\n");

            }
            // The value is whole megabytes, rounded down. For example, 4294967296 bytes gives
            // 4096.
            long maxMem = Runtime.getRuntime().maxMemory() / 1024 / 1024;
            propBuilder.append("max.memory " + maxMem + " MB");
            String properties = propBuilder.toString();
            String errorLog = "";
            StringBuilder errorBuilder = new StringBuilder();

            try {
                // Reads <workbench data root>/log/error.log.
                String errorPath = PersistenceFactory.getLocalSettingsManager().getWorkbenchDataRoot() + File.separatorChar + "log" + File.separatorChar + "error.log";
                RandomAccessFile errorFile = new RandomAccessFile(errorPath, "r");
                long start = 0;
                long maxBytes = 200000;
                // Keeps only the last 200000 bytes. For example, a 250000-byte file is read from
                // offset 50000, and the partial line there is skipped by the discarded readLine().
                if (errorFile.length() > maxBytes) {
                    start = errorFile.length() - maxBytes;
                    errorFile.seek(start);
                    errorFile.readLine();
                }

                String line;
                while ((line = errorFile.readLine()) != null) {
                    errorBuilder.append(line + "\n");
                }
                errorFile.close();
                errorLog = errorBuilder.toString();
            } catch (Exception e) {
                LOGGER.error("The error log could not be read");
            }
            String log = "";
            StringBuilder logBuilder = new StringBuilder();

            try {
                String logPath = PersistenceFactory.getLocalSettingsManager().getWorkbenchDataRoot() + File.separatorChar + "log" + File.separatorChar + "clc-workbench.log";
                RandomAccessFile logFile = new RandomAccessFile(logPath, "r");
                long start = 0;
                // The same tail logic applies to clc-workbench.log with a 1 MiB limit.
                long maxBytes = 1048576;
                if (logFile.length() > maxBytes) {
                    start = logFile.length() - maxBytes;
                    logFile.seek(start);
                    logFile.readLine();
                }

                String line;
                while ((line = logFile.readLine()) != null) {
                    logBuilder.append(line + "\n");
                }
                logFile.close();
                log = logBuilder.toString();
            } catch (Exception e) {
                LOGGER.error("The log could not be read");
            }

            String licenseProfile = "";
            try {
                // A failure leaves the license field empty instead of aborting the submission.
                licenseProfile = WorkbenchManager.getSharedInstance().getLicenseManager().generateLicenseProfile();
            } catch (Exception e) {
                LOGGER.error("Unable to generate license profile");
            }
            final String boundary = MultiPartFormOutputStream.createBoundary();
            // In debug mode the form goes to wb-bug-submission.txt, resolved against the working
            // directory. urlConn stays null, so no response is read.
            if (ApplicationContext.DEBUGMODE) {
                out = new MultiPartFormOutputStream(
                        Files.newOutputStream(
                                Paths.get("wb-bug-submission.txt")
                        ), boundary);
            } else {
                urlConn = MultiPartFormOutputStream.createConnection(url);
                urlConn.setRequestProperty("Accept", "*/*");
                // The Content-Type header carries the same boundary that the stream uses to
                // separate parts.
                urlConn.setRequestProperty("Content-Type", MultiPartFormOutputStream.getContentType(boundary));
                urlConn.setRequestProperty("Connection", "Keep-Alive");
                urlConn.setRequestProperty("Cache-Control", "no-cache");
                out = new MultiPartFormOutputStream(urlConn.getOutputStream(), boundary);
            }

            // The mounted-location list is appended directly after the user's description text.
            StringBuilder descriptionExt = new StringBuilder(description);

            try {
                Iterator<PersistenceStructure> it = PersistenceModelManager.getInstance().list();
                descriptionExt.append("MOUNTED LOCATIONS:\n");
                while (it.hasNext()) {
                    PersistenceStructure next = it.next();
                    descriptionExt.append(next.getName() + "; " + next.getClass().getName());
                    if (next instanceof PersistenceModel) {
                        Object[] args = ((PersistenceModel) next).getArgumentsToStaticCreate();
                        if (args != null) {
                            for (Object arg : args) {
                                descriptionExt.append("; " + arg);
                            }
                        }
                        descriptionExt.append("; active:" + ((PersistenceModel) next).isActive());
                    }
                    descriptionExt.append("\n");
                }
                // The description is replaced only if the whole listing succeeds; on an exception
                // the partly built text is dropped and the original is sent.
                description = descriptionExt.toString();
            } catch (Exception e) {
                LOGGER.warn("problem getting mounted locations", e);
            }

            // The form fields are written in a fixed order before any file parts.
            out.writeField("email", email);
            out.writeField("subject", subject);
            out.writeField("description", description);
            out.writeField("product", productName);
            out.writeField("version", version);
            out.writeField("os", os);
            out.writeField("osversion", osVersion);
            out.writeField("arch", arch);
            out.writeField("jvmvendor", jvmVendor);
            out.writeField("jvmversion", jvmVersion);
            out.writeField("frameworkversion", frameWorkVersion);
            out.writeField("stacktrace", stackTrace);
            out.writeField("plugins", plugins);
            out.writeField("properties", properties);
            out.writeField("errorlog", errorLog);
            out.writeField("license", licenseProfile);
            out.writeField("log", log);

            String postfix = "";
            int counter = 1;

            // The counter starts at 1 and postfix starts empty, so the suffix after the n-th file
            // is n+1.
            if (attachMents != null) {
                for (AttachMent attachMent : attachMents) {
                    // first attachment is "clcfile", then "clcfile2", "clcfile3", ...
                    String fieldName = "clcfile" + postfix;

                    out.writeFile(fieldName, "clc/binary",
                            attachMent.getAttachMentName(), attachMent.getAttachMentStream());
                    counter += 1;
                    postfix = "" + counter;
                }
            }
            // The form must be closed before the response is read. The finally block closes it
            // again with any IOException ignored.
            out.close();
            if (urlConn != null) {
                in = urlConn.getInputStream();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
                    String line;
                    String message = "";
                    while ((line = reader.readLine()) != null) {
                        message += line;
                        LOGGER.info(line);
                    }
                    // The reply lines are joined without separators, and the result must equal
                    // exactly "OK". For example, "O" followed by "K" on two lines also passes.
                    if (!message.equals("OK")) {
                        throw new BugSubmitException("Unable to submit bug report because of a server error.\nServer returned:" + message);
                    }
                }
            }
        } catch (Exception e) {
            // Every failure is wrapped, including the BugSubmitException thrown for a non-OK
            // reply, which then reaches callers as the cause.
            throw new BugSubmitException(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            // Attachment streams are closed after success, failure or an early return, so each
            // list can be submitted only once.
            if (attachMents != null) {
                for (AttachMent attachMent : attachMents) {
                    try {
                        attachMent.getAttachMentStream().close();
                    } catch (IOException ioe) {
                    }
                }
            }
        }
    }

    /**
     * Uses the registered factory if there is one. The help property is always null, and the
     * dialog, URL, stack trace and providers are set on the model before it is returned.
     */
    public static ClcWizardModel createWizardModel(URL bugSubmissionURL, Dialog dialog, String stackTrace, List<? extends Throwable> throwables) {
        BugSubmitWizardModel wModel;
        if (bugSubmitWizardFactory == null) {
            wModel = new BugSubmitWizardModel(WorkbenchManager.getSharedInstance(), null, throwables);
        } else {
            wModel = bugSubmitWizardFactory.createBugSubmitWizard(WorkbenchManager.getSharedInstance(), null, throwables);
        }
        wModel.setDialog(dialog);
        wModel.setBugSubmissionURL(bugSubmissionURL);
        wModel.setStackTrace(stackTrace);
        // A copy is passed, so providers registered later do not affect a wizard that already
        // exists.
        wModel.setBugSubmissionAttachmentsProviders(new ArrayList<>(BugSubmitter.bugSubmissionAttachmentsProviders));

        return wModel;
    }

    public static void setBugSubmitWizardFactory(BugSubmitWizardFactory bugSubmitWizardFactory) {
        BugSubmitter.bugSubmitWizardFactory = bugSubmitWizardFactory;
    }

    public static List<BugSubmissionAttachmentsProvider> getBugSubmissionAttachmentsProviders() {
        return bugSubmissionAttachmentsProviders;
    }

    public interface BugSubmissionAttachmentsProvider {

        /**
         * Each returned list is appended to every submission's attachments, and submit closes
         * their streams.
         */
        List<AttachMent> getAttachmentsForBugSubmission();
    }
}
