/*
 * Sends a registered licensee to the license server and keeps a local copy of the contact fields
 * in user settings. The target host is chosen per request from a dev, staging or production
 * environment. Each request gets a fresh HTTP client with a connect timeout, basic credentials
 * scoped to that host and port, and proxy settings, and the client is closed afterwards. The local
 * copy is written only once workbench launching is done. getSavedUserData reads it back with empty
 * defaults.
 */
package com.zalvevio.framework.license.model;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceFactory;
import com.zalvevio.api.base.session.LaunchObserver;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.framework.usersettings.UserSettingsManager;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.framework.network.WebServerEnvironmentManager;
import com.zalvevio.plugins.preferences.ProxyPreference;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Properties;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;

/** Sends user information to the license information server
 * as well as maintaining a local copy.
 */
public final class LicenseeSaver {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, LicenseeSaver.class);
    /**
     * Single settings key under which saveData stores the State object and getDataAsState reads
     * it.
     */
    public static final String SAVED_USER_INFO_REGISTRATION_KEY = "DownloadRegistration";

    private static final String JSON_CONTENT_TYPE = "application/json";

    /**
     * This sets only the connect timeout; no socket read timeout is set here.
     */
    private static final int CONNECTION_TIMEOUT_MILLISECONDS = 10000;

    /**
     * Built once when the class loads. Each request calls resolveEnvironment again, so the
     * environment is looked up per call.
     */
    private static final WebServerEnvironmentManager<LicenseeSaverServerEnvironment> WEB_SERVER_ENV_MANAGER = setupServerEnvironments();

    private static WebServerEnvironmentManager<LicenseeSaverServerEnvironment> setupServerEnvironments() {
        WebServerEnvironmentManager<LicenseeSaverServerEnvironment> manager = WebServerEnvironmentManager.create();

        manager.withDevEnvironment(LicenseeSaverServerEnvironment.create("dev.licensing-server.example"))
                .withStagingEnvironment(LicenseeSaverServerEnvironment.create("staging.licensing-server.example"))
                .withProdEnvironment(LicenseeSaverServerEnvironment.create("licensing-server.example"));

        return manager;
    }

    /**
     * The same constants are used for writing and reading the saved State. Renaming one leaves
     * values saved earlier under the old key unread, and they fall back to defaults.
     */
    public static final String FIRST_NAME_KEY = "firstName";
    public static final String LAST_NAME_KEY = "lastName";
    public static final String EMAIL_KEY = "email";
    public static final String COMPANY_KEY = "company";
    public static final String COUNTRY_KEY = "country";
    public static final String PHONE_NO_KEY = "phoneNo";
    public static final String TITLE_KEY = "jobTitle";
    public static final String NEWSLETTER_SUBSCRIPTION_KEY = "newsletterSubscription";
    public static final String STATE_KEY = "state";

    private LicenseeSaver() {
        // no option of creating instances of this class
    }

    /**
     * Sends a HEAD request to the server root. It returns true only for status 200; any other
     * status or an I/O error gives false.
     */
    public static boolean pingLicenseInformationServer() {
        LicenseeSaverServerEnvironment environment = WEB_SERVER_ENV_MANAGER.resolveEnvironment();
        String url = environment.getUrl();
        HttpUriRequest request = new HttpHead(url);
        return sendHttpRequest(environment, request);
    }

    /** Retrieves the last saved version of a user's information
     * from the user settings.
     * @return the information that was last saved on the local computer
     */
    public static BareLicensee getSavedUserData() {
        State savedData = getDataAsState();

        // Missing keys fall back to "" or false, so a user with nothing saved gets a licensee with
        // empty strings, not nulls. Arguments follow the constructor's order, with state before
        // phoneNumber.
        return new BareLicensee(
                savedData.get(FIRST_NAME_KEY, String.class, ""),
                savedData.get(LAST_NAME_KEY, String.class, ""),
                savedData.get(EMAIL_KEY, String.class, ""),
                savedData.get(COUNTRY_KEY, String.class, ""),
                savedData.get(STATE_KEY, String.class, ""),
                savedData.get(PHONE_NO_KEY, String.class, ""),
                savedData.get(COMPANY_KEY, String.class, ""),
                savedData.get(TITLE_KEY, String.class, ""),
                savedData.get(NEWSLETTER_SUBSCRIPTION_KEY, Boolean.class, false));
    }

    /**
     * Retrieves the last saved user information in the form of a State.
     * @return person information or an empty state
     */
    private static State getDataAsState() {
        UserSettingsManager userSettingsManager = WorkbenchManager.getSharedInstance().getUserSettingsManager();
        if(userSettingsManager != null) {
            // The stored object is the Serializable form written by saveData through
            // State.asSerializable.
            return State.fromSerializable((Serializable) userSettingsManager.getObject(SAVED_USER_INFO_REGISTRATION_KEY));
        }
        // Without a user settings manager an empty State is returned, so every getter in
        // getSavedUserData yields its default.
        return new State();
    }

    /** Sends user information contained in a Licensee instance through the Internet.
     * @param trialLicensee the licensee to be sent for the trial download
     */
    public static void sendLicenseeInformation(Licensee trialLicensee) {
        LOGGER.debug("Sending licensee information: " + trialLicensee);
        try {
            // The boolean from sendJson is ignored, and only IOExceptions from building the JSON
            // or body reach this catch. The local save below runs whether or not sending
            // succeeded.
            sendJson(trialLicensee.toJson());
        }
        catch (IOException e) {
            LOGGER.error("Error sending trial license information", e);
        }
        // Organization is passed in the company slot, which comes before country in saveData's
        // parameter order.
        saveData(
                trialLicensee.getFirstName(),
                trialLicensee.getLastName(),
                trialLicensee.getEmailAddress(),
                trialLicensee.getOrganization(),
                trialLicensee.getCountry(),
                trialLicensee.getState(),
                trialLicensee.getPhoneNumber(),
                trialLicensee.getTitle(),
                trialLicensee.subscribesToNewsletter());
    }

    /**
     * Saves user data in the user settings once launching is done.
     *
     * @param firstName - user's first name
     * @param lastName - user's last name
     * @param emailAddress - user's email address
     * @param company - user's company
     * @param country - user's country
     * @param state - user's state
     * @param phoneNumber - user's phone number
     * @param title - user's job title
     * @param newsletterSubscription - if the user wants to subscribe to the newsletter
     */
    private static void saveData(String firstName, String lastName, String emailAddress,
                                 String company, String country, String state, String phoneNumber, String title,
                                 boolean newsletterSubscription) {
        // Values are copied into the State now; the observer below writes this snapshot later.
        final State saveState = new State();

        saveState.put(FIRST_NAME_KEY, firstName);
        saveState.put(LAST_NAME_KEY, lastName);
        saveState.put(EMAIL_KEY, emailAddress);
        saveState.put(COMPANY_KEY, company);
        saveState.put(COUNTRY_KEY, country);
        saveState.put(STATE_KEY, state);
        saveState.put(PHONE_NO_KEY, phoneNumber);
        saveState.put(TITLE_KEY, title);
        saveState.put(NEWSLETTER_SUBSCRIPTION_KEY, newsletterSubscription);

        WorkbenchManager manager = WorkbenchManager.getSharedInstance();
        // Each call registers another observer, so repeated sends queue repeated writes and the
        // last one to run wins.
        manager.addLaunchObserver(new LaunchObserver() {
            @Override
            public void launchingIsDone() {
                UserSettingsManager userSettingsManager = manager.getUserSettingsManager();

                // Replaces the whole stored object under the key, not individual fields.
                userSettingsManager.putObject(SAVED_USER_INFO_REGISTRATION_KEY, saveState.asSerializable());
            }
        });
    }

    /** Sends a Json string containing user information through the Internet
     * @param jsonAsString the user information as JSON
     * @return true if the server answered with HTTP status 200
     */
    private static boolean sendJson(final String jsonAsString) throws IOException {
        LOGGER.debug("License information as JSON: " + jsonAsString);

        LicenseeSaverServerEnvironment environment = WEB_SERVER_ENV_MANAGER.resolveEnvironment();
        // Uses the same root URL as the ping, but with PUT and a JSON body.
        HttpPut request = new HttpPut(environment.getUrl());
        request.addHeader(HttpHeaders.CONTENT_TYPE, JSON_CONTENT_TYPE);
        request.setEntity(createHttpEntity(jsonAsString));

        return sendHttpRequest(environment, request);
    }

    private static StringEntity createHttpEntity(String jsonAsString) throws IOException {
        // Encodes explicitly as UTF-8 so non-ASCII names survive; the content type is set again on
        // the entity to match the header.
        StringEntity entity = new StringEntity(jsonAsString, StandardCharsets.UTF_8);
        entity.setContentType(JSON_CONTENT_TYPE);
        return entity;
    }

    private static boolean sendHttpRequest(final LicenseeSaverServerEnvironment environment, HttpUriRequest request) {
        // Kept null until the client is built, so the finally block closes only a client that
        // exists.
        CloseableHttpClient httpClient = null;
        try {
            HttpClientBuilder clientBuilder = HttpClientBuilder.create();

            RequestConfig.Builder reqConfBuilder = RequestConfig.custom();
            CredentialsProvider credsProvider = new BasicCredentialsProvider();

            reqConfBuilder.setConnectTimeout(CONNECTION_TIMEOUT_MILLISECONDS);

            // Credentials are bound to this host and port. The client offers them only to the
            // license server, not to other hosts such as a proxy.
            credsProvider.setCredentials(
                    new AuthScope(environment.getHostName(), environment.getPortNumber()),
                    new UsernamePasswordCredentials(environment.getUsername(), environment.getPassword()));

            // Lets the proxy preference add its own settings to the same builders before they are
            // frozen below.
            ProxyPreference.addProxyInformation(reqConfBuilder, credsProvider);

            clientBuilder.setDefaultCredentialsProvider(credsProvider);
            clientBuilder.setDefaultRequestConfig(reqConfBuilder.build());

            httpClient = clientBuilder.build();

            HttpResponse response = httpClient.execute(request);
            int httpStatusCode = response.getStatusLine().getStatusCode();
            // Only 200 counts as success; 201 or 204 would also return false.
            if (httpStatusCode == HttpStatus.SC_OK) {
                return true;
            }
            else {
                LOGGER.info("Error contacting license information server: HTTP status code " + httpStatusCode);
                return false;
            }
        }
        catch (IOException e) {
            // Covers failures from building or executing the request, including the connect
            // timeout, and turns them into false.
            LOGGER.error("Error contacting " + request.getURI(), e);
            return false;
        }
        finally {
            if (httpClient != null) {
                try {
                    // A failure while closing is only logged and does not change the value already
                    // being returned.
                    httpClient.close();
                }
                catch (IOException e) {
                    LOGGER.warn("Problem closing down http connection for " + request.getURI(), e);
                }
            }
        }
    }

    /**
     * Returns the trial id of the license registration, or if no registration settings exist,
     * a placeholder id based on the current time.
     */
    public static String getInstallationId() {
        Properties reg = PersistenceFactory.getLocalSettingsManager().getRegistrationSettings(WorkbenchManager.getSharedInstance());
        if (reg != null) {
            // If the settings exist but lack "trial_id", Properties.get returns null and the JSON
            // carries null.
            return (String) reg.get("trial_id");
        }
        // Fallback built from the current UTC epoch seconds; at second 1234 it would be
        // "NOID1234".
        return "NOID" + LocalDateTime.now().toEpochSecond(ZoneOffset.UTC);
    }
}
