/*
 * Manages product licensing through the native LMX library, as a single process-wide instance that
 * implements both LicenseManager and LicenseResolver. Construction checks the library jar's
 * digest, initialises LMX, builds the license search path from the local license directory plus
 * any configured server, and records the ethernet host id. checkApplicationFeature then checks out
 * the product feature set, falling back to limited mode or a retry as the interface delegate
 * decides. Checked-out features are kept in a shared map that checkout, checkin, borrow and return
 * calls update. performBackgroundCheck runs heartbeats and expiry checks against that map and
 * reports to the delegate.
 */
package com.zalvevio.baseimplementation.license;

import com.zalvevio.api.base.framework.FeatureSet;
import com.zalvevio.api.base.framework.ProgramFeature;
import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.license.LicensablePlugin;
import com.zalvevio.api.base.license.LicenseFailureReason;
import com.zalvevio.api.base.license.LicenseInvalidException;
import com.zalvevio.api.base.license.LicenseManager;
import com.zalvevio.api.base.license.LicenseOperationException;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.clc.base.util.AlreadyStoppedException;
import com.zalvevio.base.util.ClcThreadFactory;
import com.zalvevio.base.util.ClcThreadFactorySingleton;
import com.zalvevio.baseimplementation.framework.RegistrationUtils;
import com.zalvevio.baseimplementation.license.file.LmxFile;
import com.zalvevio.baseimplementation.license.file.LmxFileFeature;
import com.xformation.lmx.Lmx;
import com.xformation.lmx.LmxException;
import com.xformation.lmx.LmxFeatureInfo;
import com.xformation.lmx.LmxHostidType;
import com.xformation.lmx.LmxSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.CodeSource;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * Holds all licensing state for the process. Only the factory methods create it, and one of the
 * two constructors is package-visible.
 */
public final class LmxCenter implements LicenseManager, LicenseResolver {

    private static final Logger LOGGER = ClcLogger.LifeCycle;
    /**
     * Features with fewer hours left than this, 48, count as nearing expiration in both the
     * application check and the background check.
     */
    private static final Duration REMIND_BEFORE_EXPIRATION = Duration.ofDays(2L);
    private static final int HOURS_PER_DAY = 24;

    /**
     * Result of one heartbeat pass. LOST_FEATURE means at least one network feature failed its
     * heartbeat.
     */
    private enum heartbeat {OK, LOST_FEATURE}
    ;
    private Lmx lmxInstance;
    private String hostID;
    /**
     * Keyed by LMX feature id. A ConcurrentHashMap, so the iteration loops below keep running
     * while checkout and checkin add or remove entries. It is created at the end of init.
     */
    private Map<String, LicenseFeature> checkedOutFeatures;
    /**
     * Receives retry and limited-mode decisions and user notifications. It starts as a
     * DebugResolver and can be swapped with replaceResolver.
     */
    private LmxInterfaceDelegate interfaceDelegate;
    private String productID;

    private int majorVersion = 1;
    private int minorVersion = 0;
    private String appFeatureName;
    private Set<String> builtInFeatures = new HashSet<>();
    private boolean applicationIsEvaluation = false;
    private String localHostName = "";
    private final FeatureSet featureSet;
    private final char fs = File.separatorChar;
    /**
     * Default directory for license files under the product home. The four-argument constructor
     * overrides it.
     */
    private String licenseFilePath = ProgramInfo.getProductHomeDir() + fs + "licenses" + fs;
    /**
     * The full LMX search path: licenseFilePath, optionally followed by divider and port@host.
     * Built by setupLicensePath.
     */
    private String licensePath;

    /**
     * writableChecked caches the result of isLicenseDirWritable, so the directory is probed at
     * most once.
     */
    private boolean writableChecked = false;
    private boolean writable = false;
    /**
     * Platform path-list separator used to join the local directory and the server entry in the
     * LMX license path.
     */
    private char divider;
    private String licenseText = "";
    /**
     * Set when a network feature is checked out. checkheartbeat clears it and sets it again only
     * while network features remain.
     */
    private boolean checkheartbeat = false;
    private LicenseServerConfiguration serverConfig = new LicenseServerConfiguration();

    private boolean isLimited = false;
    /**
     * Concurrent session limit used by startSession. It is replaced by the license option
     * max_sessions, or set to 1000 in job-node-only fallback.
     */
    private int maxSessions = 100; // CLC Server sessions
    private int usedSessions = 0; // CLC Server session
    /**
     * Stays 0 unless a license for the GENOMICS_SERVER feature set carries a parseable job_nodes
     * option.
     */
    private int jobNodes = 0; // Genomics Server job nodes
    /**
     * Null until checkApplicationFeature reaches its checkout attempt. It is then empty, or holds
     * the failure's extended message when license files were present.
     */
    private Optional<String> applicationFeatureLicenseIssue;
    private static volatile LmxCenter instance;

    /**
     * Get the current instance of the LmxCenter.
     * @return
     * @throws NoSuchAlgorithmException
     * @throws IOException
     * @throws LmxException
     */
    public static LmxCenter getInstance() throws NoSuchAlgorithmException, IOException, LmxException {
        // The first call creates an instance for FeatureSet.CLC_API, version 1.0, with the default
        // license directory. Later calls return that same instance.
        if (instance == null) {
            instance = new LmxCenter(FeatureSet.CLC_API, 1, 0);
        }
        return instance;
    }

    /**
     * Create and initialize the LmxCenter given a featureSet and version and licensePath.
     * @param featureSet
     * @param majorVersion
     * @param minorVersion
     * @throws NoSuchAlgorithmException
     * @throws IOException
     * @throws LmxException
     */
    public static void initInstance(FeatureSet featureSet, int majorVersion, int minorVersion, String licenseFilePath) throws NoSuchAlgorithmException, IOException, LmxException {
        // Unlike the three-argument overload, this one silently keeps an existing instance, so a
        // second call with a different path has no effect.
        if (instance != null) {
            return;
        }
        if (featureSet == null) {
            throw new IllegalArgumentException("The LMXCenter cannot be initialized with featureset 'null'.");
        }
        instance = new LmxCenter(featureSet, majorVersion, minorVersion, licenseFilePath);

    }
    /**
     * Create and initialize the LmxCenter given a featureSet and version
     * (using the default license path).
     * @param featureSet the featureSet of the application
     * @param majorVersion
     * @param minorVersion
     * @throws NoSuchAlgorithmException
     * @throws IOException
     * @throws LmxException
     */
    public static void initInstance(FeatureSet featureSet, int majorVersion, int minorVersion) throws NoSuchAlgorithmException, IOException, LmxException {
        // This overload refuses a second initialisation with an exception instead of ignoring it.
        if (instance != null) {
            throw new IllegalStateException("The LMXCenter has already been instantiated.");
        }
        if (featureSet == null) {
            throw new IllegalArgumentException("The LMXCenter cannot be initialized with featureset 'null'.");
        }

        instance = new LmxCenter(featureSet, majorVersion, minorVersion);

    }

    LmxCenter(FeatureSet featureSet, int majorVersion, int minorVersion, String licenseFilePath) throws NoSuchAlgorithmException, IOException, LmxException {
        // The license path has to be assigned before init, because init calls setupLicensePath,
        // which reads licenseFilePath.
        LOGGER.info("LMX initializing center with application context: " + featureSet + " " + majorVersion + " " + minorVersion + " and license path: " + licenseFilePath);

        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.licenseFilePath = licenseFilePath;
        this.featureSet = featureSet;
        this.productID = featureSet.getProductId();
        init();
    }

    /**
     * Overrides the license search with a literal license string. It requires init to have created
     * the LMX object.
     */
    public void setLicenseString(String licString) throws LmxException {
        if (lmxInstance == null) {
            throw new IllegalStateException("The LMXCenter has not yet been instantiated.");
        }
        lmxInstance.setOption(LmxSettings.LMX_OPT_LICENSE_STRING, licString);
    }

    /**
     * Uses the field default licenseFilePath under the product home directory.
     */
    private LmxCenter(FeatureSet featureSet, int majorVersion, int minorVersion) throws NoSuchAlgorithmException, IOException, LmxException {
        LOGGER.info("LMX initializing center with application context: " + featureSet + " " + majorVersion + " " + minorVersion);
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.featureSet = featureSet;
        this.productID = featureSet.getProductId();

        init();
    }

    /**
     * The order matters. The library check runs first so that a rejected jar never reaches native
     * init. LMX init must precede setOption and getHostidSimple. The feature map is created last.
     */
    private void init() throws NoSuchAlgorithmException, IOException, LmxException {

        // A false result aborts construction with IllegalStateException, so getInstance and
        // initInstance propagate it and no instance is stored.
        if (!checkLicenseLibrary()) {
            throw new IllegalStateException("License consistency check failed");
        }

        this.appFeatureName = getDefaultAppFeatureName();
        lmxInstance = new Lmx();

        try {
            // If the local name cannot be resolved, localHostName keeps its empty default, and the
            // profile report shows an empty hostname.
            InetAddress addr = InetAddress.getLocalHost();
            String hostname = addr.getHostName();
            this.localHostName = hostname;
        } catch (UnknownHostException ex) {
            // ignore
        }
        LOGGER.info("LMX Hostname: " + this.localHostName);

        interfaceDelegate = new DebugResolver(this);

        if (Platform.isWindows()) {
            divider = ';';
        } else {
            divider = ':';
        }
        // Borrowing is allowed at the LMX level here. Whether a checkout actually borrows is
        // controlled per call through the ZALVEVIO_BORROW environment value set in borrowFeature.
        lmxInstance.init();
        lmxInstance.setOption(LmxSettings.LMX_OPT_ALLOW_BORROW, 1);
        setupLicensePath();
        // The host id comes back prefixed with "ETHERNET=". The prefix is stripped so that only
        // the id value is stored and logged.
        this.hostID = lmxInstance.getHostidSimple(LmxHostidType.LMX_HOSTID_ETHERNET).replaceAll("ETHERNET=", "");
        LOGGER.info("LMX Hostid for this system is: " + this.hostID);
        checkedOutFeatures = new ConcurrentHashMap<String, LicenseFeature>();

    }

    /**
     * Returns early when the application feature is already usable or limited mode is active.
     * Otherwise it loops on checkout failures: delegate result 1 retries, 3 switches to limited
     * built-in features and returns, and any other value ends in LicenseInvalidException. With
     * serverConfig.isLimitedModeDefault(), a failure goes straight to limited mode without asking
     * the delegate.
     */
    public void checkApplicationFeature() throws LicenseInvalidException {
        if (checkAppFeatureStatus() == FeatureStatus.OK) {
            return;
        }
        if (isLimited) {
            return;
        }

        LOGGER.info("LMX checking Application Feature for: " + productID + " version " + majorVersion + "." + minorVersion);

        boolean check = true;
        while (check) {
            check = false;
            try {
                // Cleared on each attempt, so a successful retry leaves no stale issue message
                // behind.
                applicationFeatureLicenseIssue = Optional.empty();

                // This may rename appFeatureName to the feature that was actually checked out, so
                // the lookup below must come after it.
                checkoutApplyProductFeatureSet(featureSet);

                // TODO context this call by featureset!
                final LicenseFeature feature = checkedOutFeatures.get(getAppFeatureName());
                // Reaching this branch means checkout reported success but no map entry exists
                // under the current application feature name. It is treated like a NOT_FOUND
                // failure and goes through the same delegate path.
                if (feature == null) {
                    throw new LicenseOperationException("Feature not found: " + getAppFeatureName(), "", LicenseFailureReason.NOT_FOUND);
                } else if (feature.isEvaluation()) {
                    applicationIsEvaluation = true;
                    LOGGER.warn("Application license is evaluation.");
                }

                // It can throw LicenseCoreCountException, which is caught below like a failed
                // checkout, even though the feature itself stays checked out.
                setServerLicenseFeatures(feature);

                return;
            } catch (LicenseOperationException | LicenseCoreCountException | RuntimeException ex) {

                if (ex instanceof LicenseOperationException) {

                    // only report the issue if the license directory contains license files
                    if (licensePath != null) {
                        // An empty or missing license directory counts as "no license installed",
                        // so no issue text is recorded then. Hidden files such as dotfiles are
                        // ignored.
                        File[] licenseFiles = new File(licensePath).listFiles(f -> !f.isHidden());
                        if (licenseFiles != null && licenseFiles.length > 0) {

                            applicationFeatureLicenseIssue = Optional.ofNullable(((LicenseOperationException)ex).getExtendedMessage());

                        }
                    }
                    LOGGER.error("Unable to obtain a valid license for '"+featureSet.getDefaultAppFeatureName()+". \n"+((LicenseOperationException)ex).getExtendedMessage());
                }
                int res;
                if (serverConfig.isLimitedModeDefault()) {
                    res = 3;
                } else {
                    res = interfaceDelegate.handleApplicationFeatureException(getAppFeatureName(), majorVersion, minorVersion, ex);
                }

                if (res == 1) {
                    check = true;
                } else if (res == 3) {
                    // GENOMICS_SERVER without a license falls back to the node feature set with
                    // 1000 sessions. Every other feature set gets its own limited features.
                    if (featureSet.equals(FeatureSet.GENOMICS_SERVER)) {
                        LOGGER.info("Configuring CLC Server in job-node only mode.");
                        maxSessions = 1000;
                        setBuildInFeatures(FeatureSet.GENOMICS_SERVER_NODE, true);
                    } else {
                        setBuildInFeatures(featureSet, true);
                    }
                    return;
                }
            }
        }

        throw new LicenseInvalidException("No valid application license could be found.");
    }

    /**
     * Applies license options after a successful application checkout. On non-server builds, a
     * file-based license on a machine with more than 64 logical processors is refused. For
     * example, 96 processors with a non-network, non-borrowed feature throws.
     */
    private void setServerLicenseFeatures(LicenseFeature feature) throws LicenseCoreCountException {
        if (!ProgramInfo.isServer()) {
            // client-side check for number of cores
            if (!feature.isNetwork() && !feature.isBorrowed()) {
                if (Runtime.getRuntime().availableProcessors() > 64) {
                    LOGGER.error("Attempted to use static license on system with " + Runtime.getRuntime().availableProcessors());
                    throw new LicenseCoreCountException();
                }
            }
        }

        // A max_sessions value that is not a number is logged and leaves maxSessions at its
        // previous value. Surrounding spaces are trimmed before parsing.
        if (isCLCServerFeatureSet() && feature.containsOption("max_sessions")) {
            try {
                maxSessions = Integer.parseInt(feature.getOption("max_sessions").trim());
                LOGGER.info("Available sessions: " + maxSessions);
            } catch (Exception e) {
                LOGGER.error("Could not parse the max_sessions option");
            }
        }
        if (featureSet.equals(FeatureSet.GENOMICS_SERVER)) {
            if (feature.containsOption("job_nodes")) {
                try {
                    jobNodes = Integer.parseInt(feature.getOption("job_nodes").trim());
                    LOGGER.info("Job nodes: " + jobNodes);
                } catch (Exception e) {
                    LOGGER.warn("Could not parse the job node option");
                }
            } else {
                LOGGER.warn("No job nodes field in license");
            }
        }
    }

    /**
     * Wraps the LMX feature info together with the hours remaining from getExpireTime, read at the
     * moment of the call.
     */
    public LicenseFeature createLicenseFeature(String featureId) throws LmxException {
        LmxFeatureInfo info = lmxInstance.getFeatureInfo(featureId);
        int expires = getExpireTime(featureId);
        LicenseFeature feature = new LicenseFeature(info, expires);
        return feature;
    }

    /**
     * Reads the application feature without checking anything out. Any exception, including a
     * failure to check out inside the evaluation warning, is reported as MISSING, which makes
     * checkApplicationFeature attempt a checkout.
     */
    private FeatureStatus checkAppFeatureStatus() {
        String id = getAppFeatureName();
        if (id == null) {
            return FeatureStatus.MISSING;
        }
        try {

            getFeatureInfo(id);
            int expiresHours = getExpireTime(id);

            LOGGER.debug("Application expires in: " + expiresHours);
            // getExpireTime returns -1 for expired and -2 for permanent. Any other value is the
            // remaining hours, so 30 hours is below 48 and triggers the warning.
            if (expiresHours == -1) {
                warnAboutNearingAppEvaluationExpiration(id);
                return FeatureStatus.EXPIRED;
            } else if (expiresHours != -2) { // != permanent
                if (expiresHours < REMIND_BEFORE_EXPIRATION.toHours()) {
                    warnAboutNearingAppEvaluationExpiration(id);
                }
            }
            return FeatureStatus.OK;
        } catch (Exception e) {
            return FeatureStatus.MISSING;
        }
    }

    /**
     * Skips checkout when the plugin feature is already present and not expired. Otherwise it
     * checks out one license at the plugin's version and asks the delegate on failure. Only result
     * 1 retries; anything else ends in LicenseInvalidException.
     */
    public void checkPluginLicense(LicensablePlugin plugin) throws LicenseInvalidException {
        LOGGER.info("Check plugin Feature for: " + plugin.getLicenseFeatureName() + " " + plugin.getMajorVersion() + "." + plugin.getMinorVersion());

        if (checkFeatureStatus(plugin.getLicenseFeatureName()) == FeatureStatus.OK) {
            return;
        }

        boolean check = true;
        while (check) {
                check = false;
                // check the plugins individually
                try {
                    checkoutFeature(plugin.getLicenseFeatureName(), plugin.getMajorVersion(), plugin.getMinorVersion(), 1);
                    return;
                } catch (Exception e) {
                    // only a retry is handled here
                    int res = interfaceDelegate.handlePluginFeatureException(plugin, e);
                    if (res == 1) {
                        check = true;
                    }
                }
        }

        throw new LicenseInvalidException("No valid plugin license found");
    }

    /**
     * On LMX failure it rethrows as LicenseOperationException, with the LMX error text and code as
     * the extended message and a mapped reason. Only the major version reaches LMX; the minor
     * version is logged.
     */
    public void checkoutFeature(String id, int majorVersion, int minorVersion, int count) throws LicenseOperationException {
        LOGGER.info("checking out feature with id: " + id + " " + majorVersion + "." + minorVersion + " (" + count + ")");
        // The begin and done notifications are paired. The finally block sends done even when
        // checkout fails, so the delegate can close any progress display.
        if (serverConfig.isUseLicenseServerEnabled()) {
            // notify the delegate when checking out over the network
            interfaceDelegate.handleServerCheckoutBegin();
        }
        try {
            docheckout(id, majorVersion, count);
        } catch (LmxException e) {
            LicenseFailureReason reason = getExceptionReason(e);
            LicenseOperationException licenseOperationException = new LicenseOperationException("Failed to checkout feature with id " + id, e.getErrorStr() + "\nError Code: " + e.getErrorCode(), reason);
            licenseOperationException.initCause(e);
            throw licenseOperationException;
        } finally {
            if (serverConfig.isUseLicenseServerEnabled()) {
                interfaceDelegate.handleServerCheckoutDone();
            }
        }
    }

    /**
     * Maps LMX error codes onto the API's failure reasons. All four deny codes map to REJECTED,
     * and unlisted codes map to INTERNAL_ERROR.
     */
    private LicenseFailureReason getExceptionReason(LmxException e) {
        LicenseFailureReason reason;
        switch (e.getErrorCode()) {
            case LMX_FEATURE_NOT_FOUND:
                reason = LicenseFailureReason.NOT_FOUND;
                break;
            case LMX_NOT_ENOUGH_LICENSES:
                reason = LicenseFailureReason.NONE_AVAILABLE;
                break;
            case LMX_BAD_VERSION:
                reason = LicenseFailureReason.UNMATCHED_VERSION;
                break;
            case LMX_TS_DENY:
            case LMX_VIRTUAL_DENY:
            case LMX_VENDOR_DENY:
            case LMX_NOT_NETWORK_FEATURE:
                reason = LicenseFailureReason.REJECTED;
                break;
            default:
                reason = LicenseFailureReason.INTERNAL_ERROR;
                break;
        }
        return reason;
    }

    /**
     * The feature is recorded in the map only after LMX accepts the checkout. A later checkout of
     * the same id replaces the earlier entry. A network feature turns heartbeat checking on.
     */
    private void docheckout(String id, int majorVersion, int count) throws LmxException {
        lmxInstance.checkout(id, majorVersion, 0, count);
        LicenseFeature appFeature = createLicenseFeature(id);
        checkedOutFeatures.put(id, appFeature);
        if (appFeature.isNetwork()) {
            checkheartbeat = true;
            LOGGER.info("Network feature checked out - Enabling heartbeat checking");
        }
    }

    /**
     * The map entry is removed only when LMX accepts the checkin, so a failed checkin leaves the
     * feature listed.
     */
    public void checkinFeature(String id, int count) throws LicenseOperationException {
        try {
            lmxInstance.checkin(id, count);
            checkedOutFeatures.remove(id);
            LOGGER.info("Returned license with id: " + id);
        } catch (LmxException e) {
            LicenseOperationException licenseOperationException = new LicenseOperationException("Failed to checkin license with id " + id, e.getErrorStr() + "\nError Code: " + e.getErrorCode(), getExceptionReason(e));
            licenseOperationException.initCause(e);
            throw licenseOperationException;
        }
    }

    /**
     * Reads the count from LMX feature info, which needs a connection that knows the feature.
     * Failures are wrapped with a hint to check the connection.
     */
    public int getTotalLicenses(String id) throws LicenseOperationException {
        try {
            return getFeatureInfo(id).getAvailableLicCount();
        } catch (LmxException e) {
            LicenseOperationException licExp = new LicenseOperationException("Could not retrieve info. Please check that you are connected to a license manager and have checked out a license similar to the one inquired about", "Failed with error: " + e.getErrorStr(), getExceptionReason(e));
            licExp.initCause(e);
            throw licExp;
        }
    }

    public int getUsedLicenses(String id) throws LicenseOperationException {
        try {
            return getFeatureInfo(id).getUsedLicCount();
        } catch (LmxException e) {
            LicenseOperationException licExp = new LicenseOperationException("Could not retrieve info. Please check that you are connected to a license manager and have checked out a license similar to the one inquired about", "Failed with error: " + e.getErrorStr(), getExceptionReason(e));
            licExp.initCause(e);
            throw licExp;
        }
    }

    /**
     * Returns null when the current application feature id has not been checked out, for example
     * in limited mode.
     */
    public LicenseFeature getApplicationFeature() {
        if (checkedOutFeatures.containsKey(getAppFeatureName())) {
            return checkedOutFeatures.get(getAppFeatureName());
        } else {
            return null;
        }
    }

    /**
     * Checks the status for a feature. Does not perform any action,
     * provides a general overview of the feature.
     *
     * @param id
     * @return
     */
    public FeatureStatus checkFeatureStatus(String id) {
        // Permanent features (-2) and any non-negative hour count both report OK. Only -1 reports
        // EXPIRED, and lookup failures report MISSING.
        if (id == null) {
            return FeatureStatus.MISSING;
        }
        try {
            int n = getExpireTime(id);
            if (n == -1) {
                return FeatureStatus.EXPIRED;
            } else {
                return FeatureStatus.OK;
            }
        } catch (Exception e) {
            return FeatureStatus.MISSING;
        }
    }

    public LmxFeatureInfo getFeatureInfo(String id) throws LmxException {
        if (id == null) {
            throw new IllegalArgumentException("id cannot be null");
        }
        return lmxInstance.getFeatureInfo(id);
    }

    /**
     * Returns one license, then checks it out again at the same major version. A failed checkin is
     * only logged, so the checkout is still attempted, for example when nothing was held.
     */
    public void recheckoutFeature(LicenseFeature f) throws LmxException {
        LOGGER.info("Recheckingout feature: " + f.getFeatureName());

        try {
            lmxInstance.checkin(f.getFeatureId(), 1);
        } catch (LmxException e) {
            // may be nothing to return?
            LOGGER.error(e.getErrorStr());
            LOGGER.error(e.getErrorCode().toString());
        }
        docheckout(f.getFeatureId(), f.getMajorVersion(), 1);
    }

    /**
     * The borrow period in hours is passed through the environment for the recheckout. The finally
     * block resets it to 0 even if checkout fails, so later checkouts are not borrowed.
     */
    public void borrowFeature(LicenseFeature f, int period) throws LmxException {
        LOGGER.info("Will attempt to borrow: " + f.getFeatureId() + " for " + period + " hours");
        // borrow the feature  
        try {
            lmxInstance.putEnv("ZALVEVIO_BORROW=" + period);
            recheckoutFeature(f);
        } // return back to normal environment.
        finally {
            lmxInstance.putEnv("ZALVEVIO_BORROW=0");
        }

    }

    /**
     * Walks the live map. ConcurrentHashMap iteration tolerates returnBorrowedFeature replacing
     * entries during the loop.
     */
    public void returnAllBorrowedFeature() throws Exception {
        Iterator<LicenseFeature> featureIt = getCheckedOutFeatures().values().iterator();
        while (featureIt.hasNext()) {
            LicenseFeature licenseFeature = featureIt.next();
            if (licenseFeature.isBorrowed()) {
                returnBorrowedFeature(licenseFeature);    
            }
        }
    }
    
    /**
     * -1 tells LMX to return the borrowed license on checkin. The value is then reset to 0 and the
     * feature is checked out again as a normal license, which replaces its map entry.
     */
    public void returnBorrowedFeature(LicenseFeature f) throws Exception {
        LOGGER.info("Will attempt to return borowed license: " + f.getFeatureId());
        lmxInstance.putEnv("ZALVEVIO_BORROW=-1");
        lmxInstance.checkin(f.getFeatureId(), 1);
        // return back to normal environment.
        lmxInstance.putEnv("ZALVEVIO_BORROW=0");
        docheckout(f.getFeatureId(), f.getMajorVersion(), 1);
    }

    public String getAppFeatureName() {
        return appFeatureName;
    }

    public String getDefaultAppFeatureName() {
        return featureSet.getDefaultAppFeatureName();
    }

    /**
     * Increments only below the limit. For example, with maxSessions 100 and 100 sessions already
     * used, it throws instead of counting a 101st.
     */
    public void startSession() throws Exception {
        if (usedSessions < maxSessions) {
            usedSessions++;
            LOGGER.info("Starting session (" + usedSessions + "/" + maxSessions + ")");
        } else {
            LOGGER.error("No more available session: all " + maxSessions + " sessions have been used");
            throw new Exception("No available session licenses (all " + maxSessions + " licenses used)");
        }
    }

    /**
     * Decrements without a lower bound, so every call must pair with a successful startSession.
     */
    public void endSession() {
        usedSessions--;
        LOGGER.debug("Ending session (" + usedSessions + "/" + maxSessions + ")");
    }

    public int getAllowedNumberOfJobNodes() {
        return jobNodes;
    }

    /**
     * Returns a copy, so callers cannot change the feature set that checkFeature consults.
     */
    public Set<String> getBuiltInFeatures() {
        return new HashSet<>(builtInFeatures);
    }

    @Override
    public boolean checkFeature(String featureSetId) {
        return builtInFeatures.contains(featureSetId);
    }

    @Override
    public FeatureSet getFeatureSet() {
        return featureSet;
    }

    public Set<ProgramFeature> getCurrentProgramFeatures() {
        // Limited mode selects the feature set's limited features. Otherwise the full set is
        // returned.
        return isLimited ? getFeatureSet().getLimitedFeatures() : getFeatureSet().getFullFeatures();
    }

    /**
     * The resolver receives this instance and calls back into checkoutLicense. The feature set it
     * returns becomes the built-in features and supplies the new application feature name.
     */
    private void checkoutApplyProductFeatureSet(final FeatureSet featureSet) throws LicenseOperationException {
        final FeatureSet checkedOutProductFeature = ProductFeatureResolver.checkoutProductFeature(featureSet, majorVersion, minorVersion, this);
        // limited mode is only set when the application feature checkout fails
        setBuildInFeatures(checkedOutProductFeature, false);
        String checkedOutAppFeatureName = checkedOutProductFeature.getDefaultAppFeatureName();
        LOGGER.info(checkedOutAppFeatureName + " enabled for server");

        LOGGER.debug("Changing appFeatureName from " + appFeatureName + " to " + checkedOutAppFeatureName);
        appFeatureName = checkedOutAppFeatureName;
    }

    /**
     * Replaces, rather than merges, the built-in feature ids, and records whether they came from
     * the limited list.
     */
    private void setBuildInFeatures(FeatureSet feature, boolean isLimitedMode) {
        LOGGER.info("Setting up the application features for " + feature.getProductId());

        this.isLimited = isLimitedMode;
        this.builtInFeatures.clear();
        this.builtInFeatures.addAll(feature.getFeatureIds(isLimited));
    }

    /**
     * Callback for the product feature resolver. A checkout failure is returned as a value rather
     * than thrown, so the resolver can try alternatives.
     */
    @Override
    public Optional<LicenseOperationException> checkoutLicense(FeatureSet featureSet, int majorVersion, int minorVersion) {
        final String lmxFeatureId = featureSet.getDefaultAppFeatureName();
        try {
            checkoutFeature(lmxFeatureId, majorVersion, minorVersion, 1);
        } catch (LicenseOperationException f) {
            return Optional.of(f);
        }
        return Optional.empty();
    }

    private boolean isCLCServerFeatureSet() {
        return featureSet.equals(FeatureSet.GENOMICS_SERVER) || featureSet.equals(FeatureSet.DEVELOPER_KIT_SERVER);
    }

    /**
     * Sends a heartbeat for each network feature in the map. Any failure marks that feature lost
     * and makes the result LOST_FEATURE. The flag stays on only while at least one network feature
     * remains.
     */
    private heartbeat checkheartbeat() {
        if (checkheartbeat) {
            boolean errorSeen = false;
            checkheartbeat = false;

            // on a workbench, features other than the application feature are returned once their return time has passed
            List<String> expiredLicenses = new ArrayList<>();

            Iterator<LicenseFeature> featureIt = getCheckedOutFeatures().values().iterator();
            while (featureIt.hasNext()) {
                LicenseFeature feature = featureIt.next();
                try {
                    // Non-network features skip both the heartbeat and the return-time check
                    // below.
                    if (!feature.isNetwork()) {
                        continue;
                    }

                    checkheartbeat = true;
                    lmxInstance.heartbeat(feature.getFeatureName());

                } catch (LmxException e) {
                    LOGGER.error(e.getErrorStr());
                    LOGGER.error(e.getErrorCode().toString(), e);
                    errorSeen = true;
                    feature.setLost(true);
                    LOGGER.error("heartbeat lost for: " + feature.getFeatureName());
                }
                // On a workbench, network features past their return time are collected here and
                // checked in after the loop. The application feature itself is always kept.
                if (getFeatureSet().isWorkbench()) {
                    boolean licenseShouldBeReturned = Instant.now().isAfter(feature.getReturnTime());
                    if (licenseShouldBeReturned && !feature.getFeatureId().equals(getAppFeatureName())) {
                        expiredLicenses.add(feature.getFeatureId());
                    }
                }
            }
            // A failed return is only logged. The feature stays in the map, so the next pass tries
            // again.
            for (String license: expiredLicenses) {
                try {
                    checkinFeature(license, 1);
                } catch (Exception ex) {
                    LOGGER.error("Could not return license. Error occured with emssage: " + ex.getMessage());
                }
            }
            if (errorSeen) {
                return heartbeat.LOST_FEATURE;
            } else {
                return heartbeat.OK;
            }
        }
        return heartbeat.OK;
    }

    /**
     * On a lost heartbeat, only the connection-lost notice is sent. Otherwise, expiring evaluation
     * features are reported, then expired ones, and finally the remaining-days status for a
     * non-permanent application feature.
     */
    public void performBackgroundCheck() {
        heartbeat heartbeat1 = checkheartbeat();
        if (heartbeat1 == heartbeat.OK) {
            Set<LicenseFeature> expiredFeatures = new HashSet<>();
            Set<LicenseFeature> expiringEvaluationFeatures = new HashSet<>();
            getExpiredAndExpiringFeatures(expiredFeatures, REMIND_BEFORE_EXPIRATION, expiringEvaluationFeatures);

            if (!expiringEvaluationFeatures.isEmpty()){
                // If the application feature is among those expiring, one notice covers it and
                // lists the others. Otherwise each expiring feature gets its own notice under its
                // own name.
                if ( expiringEvaluationFeatures.contains(getApplicationFeature())) {
                    List<LicenseFeature> listOfExpiringFeatures = new ArrayList<>(expiringEvaluationFeatures);
                    listOfExpiringFeatures.remove(getApplicationFeature());
                    interfaceDelegate.handleFeatureNearingExpiration(getApplicationFeature(), ProgramInfo.getProductName(), listOfExpiringFeatures);
                } else {
                    for (LicenseFeature f : expiringEvaluationFeatures) {
                        assert f.isEvaluation() : f.getFeatureName();
                        interfaceDelegate.handleFeatureNearingExpiration(f, f.getFeatureName(), Collections.emptyList());
                    }
                }

            }
            if (!expiredFeatures.isEmpty()) {
                LOGGER.warn("  - Number of expired features " + expiredFeatures.size());
                for (Iterator<LicenseFeature> it = expiredFeatures.iterator(); it.hasNext();) {
                    LicenseFeature f = it.next();

                    LOGGER.warn("Feature has expired: " + f.getFeatureName());
                }
                interfaceDelegate.handleExpiredFeatures(expiredFeatures);
            }

            // A permanent application license (-2) gets no remaining-days push. Nor does limited
            // mode, where no application feature is checked out.
            LicenseFeature appFeature = checkedOutFeatures.get(getAppFeatureName());
            if (appFeature!=null && appFeature.getExpires() != -2) {
                pushLicenseStatusToInterface();
            }

        } else {
            interfaceDelegate.handleLicenseServerConnectionLost();
        }

    }

    /**
     * Applies only to evaluation licenses. It checks the feature out first if needed, so the
     * delegate receives a non-null feature. A checkout failure propagates as LmxException.
     */
    private void warnAboutNearingAppEvaluationExpiration(String appFeatureId) throws LmxException {
        if (isEvaluation()) {
            if (getApplicationFeature() == null) {
                docheckout(appFeatureId, majorVersion, 1);
            }
            interfaceDelegate.handleFeatureNearingExpiration(getApplicationFeature(), ProgramInfo.getProductName(), Collections.emptyList());
        }
    }

    /**
     * Start a thread that will periodically perform a license check.
     */
    public final void startBackgroundCheck() {
        // The thread is a daemon, so it does not keep the JVM alive at exit. If the thread factory
        // has already stopped, only an info message is logged.
        LOGGER.info("LMX Starting background license checking...");
        final ClcThreadFactory threadFactory = ClcThreadFactorySingleton.instance();
        try {
            Thread licenseCheckerTask = threadFactory.createThread(new LmxBackgroundTask(this), "LmxBackgroundThread");
            licenseCheckerTask.setDaemon(true);
            licenseCheckerTask.start();
        } catch (AlreadyStoppedException e) {
            LOGGER.info("ClcThreadFactorySingleton has already been stopped, will not start 'LmxBackgroundThread' thread", e );
        }
    }

    /**
     * Copies the file under a generated unique name in the license directory. The source name must
     * contain a dot, because its extension is stripped.
     */
    public void importLicenseFile(File source) throws IOException {
        File destination = getDestinationFile(source.getName());

        FileUtil.copyFile(source, destination);
    }

    public void saveFeatureToFile(String feature, String filename) throws IOException {
        File destination = getDestinationFile(filename);

        LOGGER.info("Saving feature to file: " + destination);

        // Writes the text as is into a fresh .lic file in the license directory, using the
        // platform default encoding.
        FileWriter writer = new FileWriter(destination);
        writer.write(feature);
        writer.close();
    }

    private File getDestinationFile(String filename) {
        // Subtracting epoch seconds from 9999999999 makes newer files get smaller numbers, so they
        // sort first by name. For example, at 1,700,000,000 seconds the prefix is 8299999999.
        final long prefix = 9999999999L - (long) (System.currentTimeMillis() / 1000);
        // A name without a dot makes lastIndexOf return -1, and substring then throws
        // StringIndexOutOfBoundsException.
        String basename = prefix + "-" + filename.substring(0, filename.lastIndexOf("."));

        LOGGER.info("Basename: " + basename);

        // The first candidate repeats the prefix. For example, "site.lic" becomes "8299999999" +
        // "8299999999-site.lic". Collisions instead try basename-1.lic, basename-2.lic and so on
        // until the name is free.
        File destination = new File(licenseFilePath + fs + prefix + basename + ".lic");
        int i = 1;
        for (boolean exists = destination.exists(); exists; exists = destination.exists()) {
            destination = new File(licenseFilePath + fs + basename + "-" + (i++) + ".lic");
        }

        LOGGER.info("Returning: " + destination.getName());

        return destination;
    }

    // This function removes all files that containt the specified feature.
    public void removeFilesWithFeature(String featureId) {
        // Each directory entry is parsed as an LMX license file. Entries that fail to parse are
        // silently skipped.
        LOGGER.info("Removing license files containg the feature: " + featureId);

        try {
            File dir = new File(licenseFilePath);

            if (dir.isDirectory()) {
                String[] files = dir.list();
                for (int i = 0; i < files.length; i++) {
                    try {
                        File f = new File(licenseFilePath + fs + files[i]);
                        LmxFile file = new LmxFile(f);
                        if (file.containsFeature(featureId)) {
                            LOGGER.info("Deleting file: " + f.getPath());
                            // A file that cannot be deleted now, for example one held open, is
                            // scheduled for deletion at JVM exit instead.
                            if (!f.delete()) {
                                LOGGER.info("Unable to delete file... deleting on exit");
                                f.deleteOnExit();
                            }
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("", e);
        }
    }

    public String getHostId() {
       return this.hostID;
    }

    /**
     * Fills the caller's sets and returns nothing. An evaluation feature at -1 satisfies both
     * tests, since -1 is not -2 and is below the threshold, so it lands in both sets.
     */
    public void getExpiredAndExpiringFeatures(Set<LicenseFeature> expiredFeatures, Duration untilExpiration,
                                              Set<LicenseFeature> expiringEvaluationFeatures) {
        for (LicenseFeature f: checkedOutFeatures.values()){
            int expires = getExpireTime(f.getFeatureId());
            if(expires == -1){
                expiredFeatures.add(f);
            }
            if (f.isEvaluation() && expires != -2 && expires < untilExpiration.toHours()) {
                expiringEvaluationFeatures.add(f);
            }
        }
    }

    /**
     * Queries LMX on every call, so the result reflects the current time rather than the value
     * cached in LicenseFeature.
     */
    private int getExpireTime(String feature) {
        return lmxInstance.getExpireTime(feature);
    }
    /**
     * Lost flags are set by checkheartbeat and are not cleared anywhere in this class.
     */
    public Set<LicenseFeature> getLostFeatures(){
        Set<LicenseFeature> lostFeatures = new HashSet<>();
        for (Iterator<LicenseFeature> it = checkedOutFeatures.values().iterator(); it.hasNext();) {
            LicenseFeature f = it.next();
            if(f.isLost()){
                LOGGER.warn("Lost feature: "+f.getFeatureName());
                lostFeatures.add(f);
            }
        }
        return lostFeatures;
    }
    
    /**
     * Loads license.html from the context class loader once and caches it. Line breaks are dropped
     * while joining lines. If loading fails, the error is logged, and the text stays empty and is
     * retried on the next call.
     */
    public String getLicenseText() {
        if (licenseText.equals("")) {
            try {
                StringBuffer licenseBuffer = new StringBuffer();

                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                
                try (BufferedReader licenseIOReader = new BufferedReader(new InputStreamReader(cl.getResourceAsStream("license.html")));) {
                    String line = licenseIOReader.readLine();
                    while (line != null) {
                        licenseBuffer.append(line);
                        line = licenseIOReader.readLine();
                    }

                }
                licenseText = licenseBuffer.toString();
            } catch (Exception ex) {
                LOGGER.error("getLicenseText(): ", ex);
            }
        }
        return licenseText;
    }

    /**
     * The probe creates a file named after the current millisecond in the license directory and
     * then deletes it. The outcome, including failure, is cached for the life of the instance.
     */
    public final boolean isLicenseDirWritable() {
        if (writableChecked) {
            return writable;
        }
        try {
            File testFile = new File(getLicenseDir() + fs + System.currentTimeMillis());
            testFile.createNewFile();
            this.writable = testFile.canWrite();
            this.writableChecked = true;

            testFile.delete();
            testFile.deleteOnExit();
        } catch (Exception ex) {
            this.writable = false;
            this.writableChecked = true;
        }
        return writable;
    }

    public LicenseServerConfiguration getLicenseServerConfig () {
        return this.serverConfig;
    }

    public static String getWebServiceBaseURL() {
        return "https://license-service.example/LmxWSv3";
    }

    /**
     * Example: a directory of /opt/p/licenses/ on Unix with server host h on port 6200 gives
     * "/opt/p/licenses/:6200@h". With auto discovery enabled, no explicit server is appended.
     * Errors from LMX are only logged.
     */
    private void setupLicensePath() {
        // First - set default path, this is by default the normal licence directory - if no server is set
        licensePath = getLicenseDir();
        // Then, if set, add the possible server-settings.
        if (serverConfig.isUseLicenseServerEnabled() && !serverConfig.isAutoDiscoverEnabled()) {
            licensePath = licensePath + divider + serverConfig.getPort() + "@" + serverConfig.getHost();
        }
        LOGGER.info("LMX Setup license path: " + licensePath);
        try {
            lmxInstance.setOption(LmxSettings.LMX_OPT_LICENSE_PATH, licensePath);
            if (serverConfig.useCustomUsername()) {
                LOGGER.info("LMX Setup username: " + serverConfig.getCustomUsername());
                lmxInstance.setOption(LmxSettings.LMX_OPT_CUSTOM_USERNAME, serverConfig.getCustomUsername());
            }
        } catch (Exception e) {
            LOGGER.error("", e);
        }
    }

    public void replaceResolver(LmxInterfaceDelegate res) {
        this.interfaceDelegate = res;
    }

    /**
     * Turning discovery on sets the LMX environment value. Turning it off only logs and changes no
     * variable.
     */
    private void setAutodiscovery(boolean on) {
        try {
            if (on) {
                lmxInstance.putEnv("ZALVEVIO_AUTOMATIC_SERVER_DISCOVERY=1");
                LOGGER.info("LMX: Turning License Server auto discovery on");
            } else {
                LOGGER.info("LMX: Turning License Server auto discovery off");
            }
        } catch (Exception e) {
            LOGGER.error("", e);
        }
    }

    /**
     * Replaces the whole configuration and reapplies it at once: discovery first, then the search
     * path built from the new settings.
     */
    public void setLicensePreferences(LicenseServerConfiguration newConf) {

        this.serverConfig = newConf;

        applyLicensePreferences();
    }

    private void applyLicensePreferences() {
        setAutodiscovery(serverConfig.isUseLicenseServerEnabled() && serverConfig.isAutoDiscoverEnabled());
        setupLicensePath();
    }

    public boolean isBorrowDisabled() {
        return this.serverConfig.isBorrowDisabled();
    }
    /**
     * Calling checkheartbeat here has its side effects: it sends heartbeats, marks failures lost
     * and may check in overdue workbench features.
     */
    public void printStatus() {
        LOGGER.debug("### LMX Status ###");
        LOGGER.debug("# heartbeat: " + checkheartbeat());
        LOGGER.debug("# Application Feature: ");
        try {
            LmxFeatureInfo appInfo = getFeatureInfo(getAppFeatureName());
            LOGGER.debug("#  - Feature: " + appInfo.getFeatureName());
            LOGGER.debug("#  - Major Version: " + appInfo.getMajorVer() + "." + appInfo.getMinorVer());
        } catch (Exception e) {
            LOGGER.debug("", e);
        }
        LOGGER.debug("##################");
    }

    /**
     * Reads the plugin's public static String field PLUGIN_GROUP by reflection. If the field is
     * missing, is not static, or is not a String, the error is logged and the result is false.
     */
    @Override
    public boolean checkPluginClass(Class<?> pluginClass) {
        try {
            Field groupField = pluginClass.getField("PLUGIN_GROUP");
            String group = (String) groupField.get(null);
            boolean concurrentRes = checkFeature(group);
            if (concurrentRes) {
                return true;
            } else {
                LOGGER.warn("Feature set not available: " + group);
                return false;
            }
        } catch (Exception ex) {
            LOGGER.error("", ex);
        }
        return false;
    }


    /**
     * Creates the directory if needed. A failed creation is only logged and the path is returned
     * anyway.
     */
    public String getLicenseDir() {
        File path = new File(licenseFilePath);
        try {
            if (!path.exists()) {
                if (!path.mkdirs()) {
                    LOGGER.warn("Licence directory " + licenseFilePath + " was not created");
                }
            }
        } catch (Exception ex) {
            LOGGER.error("Unable to create application license directory", ex);
        }
        return this.licenseFilePath;
    }

    /**
     * Returns the live map, not a copy. Callers see later checkouts and checkins, and changes they
     * make affect this class.
     */
    public Map<String, LicenseFeature> getCheckedOutFeatures() {
        return checkedOutFeatures;
    }

    public String getPluginLicenseDir() {
        return this.licenseFilePath;
    }

    /**
     * The path is concatenated directly with the platform library name (for example liblmxjava.so
     * on Linux), so it must end with a separator.
     */
    public static void manuallyLoadJniLib(String path) {
        LOGGER.info("Loading lib: " + System.mapLibraryName("lmxjava"));
        System.load(path + System.mapLibraryName("lmxjava"));
    }

    @Override
    public boolean isEvaluation() {
        return applicationIsEvaluation;
    }

    public String getLocalHostName() {
        return localHostName;
    }

    @Override
    public boolean isLimited() {
        return isLimited;
    }

    /**
     * Accepts the LMX jar if its location cannot be determined or turned into an existing file.
     * Otherwise the jar's MD5 must match one of two accepted values.
     */
    private boolean checkLicenseLibrary() throws NoSuchAlgorithmException, IOException {
        try {
            CodeSource codeSource = Lmx.class.getProtectionDomain().getCodeSource();
            if (codeSource == null) {
                return true;
            }
            URL location = codeSource.getLocation();
            if (location == null) {
                return true;
            }
            URI lmxJarFile = location.toURI();
            File file = new File(lmxJarFile);
            if (!file.exists()) {
                return true;
            }
            if (RegistrationUtils.md5(file).equals(new BigInteger("e8618494b85975ec76315e74fd4d9b14", 16))) {
                return true;
            }
            if (RegistrationUtils.md5(file).equals(new BigInteger("329149cbd8838a9d4cb3362d72c20427", 16))) {
                return true;
            }
            return false;
        } catch (URISyntaxException e) {
            return true;
        }
    }

    /**
     * Releases the native LMX handle. Errors are logged rather than thrown, so shutdown can always
     * proceed.
     */
    public void shutdown() {
        try {
            lmxInstance.free();
        } catch (Exception ex) {
            LOGGER.warn("", ex);
        }
    }

    /**
     * Builds a plain-text report of product state, host, held licenses, files in the license
     * directory and network settings.
     */
    public String generateLicenseProfile() {
        StringBuilder pb = new StringBuilder();

        pb.append("CLC License Information\n" + (new Date()) + "\n\n");
        pb.append("### Product Info ###\n");
        pb.append("Product: " + ProgramInfo.getProductName() + " " + ProgramInfo.getVersionString() + "\n");
        pb.append("Evaluation: " + isEvaluation() + "\n");
        pb.append("Limited mode: " + isLimited() + "\n");
        pb.append("Borrow disabled: " + isBorrowDisabled() + "\n");
        pb.append("\n");

        pb.append("### Machine Info ###\n");
        pb.append("Hostname: " + getLocalHostName() + "\n");
        pb.append("Host ID: " + getHostId() + "\n");

        pb.append("\n");
        pb.append("### Active Licenses ###\n");

        Collection<LicenseFeature> features = getCheckedOutFeatures().values();
        for (Iterator<LicenseFeature> it = features.iterator(); it.hasNext();) {
            LicenseFeature l = it.next();
            String orderId = l.getOrderId();
            // Hide a part of the order id
            if (orderId != null && orderId.length() > 10) {
                orderId = orderId.substring(0, orderId.length() - 10) + "**********";
            }
            pb.append("Product: " + l.getFeatureId() + "\n");
            pb.append("Version: " + l.getMajorVersion() + "." + l.getMinorVersion() + "\n");
            pb.append("Order ID: " + orderId + "\n");
            pb.append("Licensee: " + l.getLicensee() + "\n");
            pb.append("Expires: " + l.getExpireString() + "\n");
            pb.append("Path: " + l.getPath() + "\n");
        }

        pb.append("\n");
        pb.append("### Licenses Directory ###\n");
        pb.append("License directory: " + licensePath + "\n\n");
        try {
            File dir = new File(licenseFilePath);

            if (!dir.isDirectory()) {
                LOGGER.warn(" - dir does not exist");
            }

            // listFiles returns null when the path is not a directory. That throws in the loop, is
            // caught below, and leaves this section empty while the report continues.
            File[] files = dir.listFiles();
            for (File file : files) {
                if (file.getName().endsWith(".lic")) {
                    pb.append("File: " + file + " \n\n");
                    try {
                        LmxFile lmxFile = new LmxFile(file);
                        for (Iterator<LmxFileFeature> it = lmxFile.getFeatures().iterator(); it.hasNext();) {
                            LmxFileFeature f = it.next();
                            pb.append("   Feature: " + f.getFeature() + "\n");
                            pb.append("   Version: " + f.getMajorVersion() + "." + f.getMinorVersion() + "\n");
                            pb.append("   Order ID: " + f.getLicenseOrderId() + "\n");
                            pb.append("   Licensee: " + f.getLicensee() + "\n");
                            pb.append("   End Data: " + f.getEnd() + "\n");
                            pb.append("\n");
                        }
                    } catch (Exception ex) {
                        LOGGER.warn("File not usable: " + ex.getMessage(), ex);
                    }
                }
            }

        } catch (Exception e) {
            LOGGER.error("", e);
        }
        pb.append("### Network License Settings ###\n");
        Properties prop = this.serverConfig.getLicenseServerProperties();
        for (Iterator<Object> it = prop.keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();
            pb.append(key + " = " + prop.getProperty(key));
            pb.append("\n");
        }
        return pb.toString();

    }


    /**
     * Both negative codes, -1 expired and -2 permanent, give an empty result. Otherwise hours are
     * rounded to days: 30 hours gives 1.25, rounded to 1, and 36 hours gives 1.5, rounded to 2.
     */
    public Optional<Integer> getApplicationExpiresDays(){
        int hoursToExpiration = getExpireTime(getAppFeatureName());
        if (hoursToExpiration < 0) {
            return Optional.empty();
        }
        return Optional.of(Math.round((float)hoursToExpiration / HOURS_PER_DAY));
    }

    public void pushLicenseStatusToInterface() {
        interfaceDelegate.handleApplicationRemainingDays();
    }

    /**
     * The id must be in the checked-out map; otherwise get returns null and the call throws
     * NullPointerException.
     */
    public void renewFeature(String featureId) {
        checkedOutFeatures.get(featureId).renew();
    }

    /**
     * Returns null if checkApplicationFeature never reached a checkout attempt, for example when
     * the feature was already OK or limited mode was set.
     */
    public Optional<String> getApplicationFeatureLicenseIssue() {
        return applicationFeatureLicenseIssue;
    }
}
