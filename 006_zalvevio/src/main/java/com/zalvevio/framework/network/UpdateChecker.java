/*
 * Checks in the background whether a newer product version is published. It posts product, version
 * and platform details to the update server and reads a short line-based reply. performCheck
 * starts the thread, and run records any failure in failedCheck and failedException. A successful
 * check fills availVersion, infoUrl and the newerVersion flag. Callers read these through the
 * getters once the check is done, and may then call showUpdateDialog, which shows the info page
 * and can store the offered version.
 */
package com.zalvevio.framework.network;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceFactory;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.download.HttpClients;
import com.zalvevio.api.clc.framework.Policy;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.baseimplementation.framework.RegistrationUtils;
import com.zalvevio.framework.components.ClcInformationDialog;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import org.apache.http.entity.ContentType;
import org.slf4j.Logger;

public class UpdateChecker extends Thread
{

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "UpdateChecker");
    public static final String USERSETTINGS_KEY = "lastSkippedVersion";
    private AtomicBoolean newerVersion = new AtomicBoolean(false);
    private final AtomicBoolean failedCheck = new AtomicBoolean(false);
    private Exception failedException = null;
    private String infoUrl = "";
    /**
     * Version number parsed from the second reply line; it stays zero until a reply is parsed.
     */
    private long availVersion = 0L;
    private final WorkbenchManager manager;

    public UpdateChecker(WorkbenchManager manager)
    {
        super("Update Checker");
        this.manager = manager;
    }

    public void performCheck()
    {
        // Thread.start may be called only once, so a checker instance runs a single check; a
        // second call throws IllegalThreadStateException.
        this.start();
    }

    public void run()
    {
        try
        {
            checkForUpdate();
        }
        catch (Exception e)
        {
            // Every exception leaving checkForUpdate is recorded here rather than thrown, because
            // nothing above run would see it. This includes unchecked ones, such as a non-numeric
            // version line.
            LOGGER.info("", e);
            failedCheck.set(true);
            failedException = e;
        }

    }

    public boolean newerVersion()
    {
        return this.newerVersion.get();
    }

    public long getAvailableVersion()
    {
        return this.availVersion;
    }

    public void showUpdateDialog()
    {
        ClcInformationDialog diag = new ClcInformationDialog(manager,
            "Updated version available");
        diag.setShowDisable(true);
        diag.setDimensions(500, 500);
        boolean result = diag.showPage(this.infoUrl);

        // Only a true result from the dialog stores the offered version under lastSkippedVersion
        // in the user settings.
        if (result)
        {
            manager.getUserSettingsManager().putObject(USERSETTINGS_KEY, availVersion);
        }
    }

    private void checkForUpdate() throws Exception
    {
        // A policy denial is raised as an exception so that run marks the check as failed.
        if (!Policy.getInstance().getPolicyEntryAllowed("workbench_version_check"))
        {
            LOGGER.info("Workbench update-check denied by policy");
            throw new Exception("Workbench update-check denied by policy");
        }

        try
        {
            // An interrupted check ends without marking a failure, and a malformed server URI is
            // only logged. Only an IOException becomes a failure, wrapped in a message meant for
            // the user.
            this.doCheckForUpdates();
        }
        catch (InterruptedException e)
        {
        }
        catch (URISyntaxException e)
        {
            LOGGER.warn("Unexpected internal error in URL for the update server: {}", e.getMessage());
        }
        catch (IOException e)
        {
            throw new Exception("Failed to check for updates. Please check your connection or try again later.", e);
        }
    }

    /**
     * Synchronized like doCheckForUpdates, so a call made while the request is running waits until
     * it returns.
     */
    public final synchronized boolean checkFailed()
    {
        return this.failedCheck.get();
    }

    public final synchronized Exception getFailure()
    {
        return this.failedException;
    }

    private synchronized void doCheckForUpdates() throws IOException, URISyntaxException, InterruptedException
    {
        // The failure flag is cleared at the start of each attempt.
        this.failedCheck.set(false);
        String productName = ProgramInfo.getProductName();
        String version = ProgramInfo.getShortVersionString();
        String platform = RegistrationUtils.getPlatformText();
        String platformVersion = Platform.getCurrentOSVersion();
        String platformArch = Platform.getCurrentArchName();
        String enc = "ISO-8859-1";
        URI url = new URI(ProgramInfo.getHTTP() + "/checkForUpdate.php");
        Properties reg = PersistenceFactory.getLocalSettingsManager().getRegistrationSettings(manager);
        // With no registration settings, the id stays empty and an empty pid is sent.
        String id = "";

        if (reg != null)
        {
            id = (String) reg.get("id");
        }

        // Every value is form-encoded in ISO-8859-1, matching the form-urlencoded content type set
        // on the request below.
        String content = "pid=" + URLEncoder.encode(id, enc) + "&product=" + URLEncoder.encode(productName, enc) + "&platform=" + URLEncoder.encode(platform, enc) + "&platformVersion=" + URLEncoder.encode(platformVersion, enc) + "&platformArch=" + URLEncoder.encode(platformArch, enc) + "&version=" + URLEncoder.encode(version, enc);
        HttpRequest request = HttpRequest.newBuilder().uri(url).POST(HttpRequest.BodyPublishers.ofString(content)).header("Content-Type", ContentType.APPLICATION_FORM_URLENCODED.getMimeType()).build();
        HttpClient client = HttpClients.getFollowRedirectsClient();
        // The client follows redirects, and the reply body is read as separate lines.
        HttpResponse<Stream<String>> response = client.send(request, HttpResponse.BodyHandlers.ofLines());

        if (response.statusCode() >= 200 && response.statusCode() <= 299)
        {
            List<String> message = response.body().toList();

            // The first reply line must equal OK. The second line holds the available version and
            // the fourth the info page address, for example a reply of OK, 512, any text, and the
            // address.
            if (!message.isEmpty() && message.get(0).equals("OK"))
            {
                try
                {
                    // A missing fourth line is only logged and leaves infoUrl unchanged. A missing
                    // or non-numeric second line throws below and fails the whole check.
                    this.infoUrl = message.get(3).trim();
                }
                catch (Exception e)
                {
                    LOGGER.error("", e);
                }
                long curVersion = ProgramInfo.getVersion();
                this.availVersion = Long.parseLong(message.get(1));

                // Beta builds treat an equal version as newer: with current 512 and available 512,
                // a beta build sets the flag and a release build does not. The flag is never
                // cleared here.
                if (ProgramInfo.isBeta())
                {
                    if (curVersion <= this.availVersion)
                    {
                        LOGGER.info("newer version available: " + this.availVersion);
                        this.newerVersion.set(true);
                    }
                }
                else if (curVersion < this.availVersion)
                {
                    LOGGER.info("newer version available: " + this.availVersion);
                    this.newerVersion.set(true);
                }
            }
            else
            {
                throw new IOException();
            }
        }
        else
        {
            throw new IOException("Received unexpected status code from update server " + response.statusCode());
        }
    }
}
