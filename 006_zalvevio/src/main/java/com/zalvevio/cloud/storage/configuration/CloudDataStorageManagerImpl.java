/*
 * Manages the user's cloud storage setup: S3 locations with their own credentials plus a set of
 * public bucket names, stored together as one list of string maps under a single user settings
 * key. init must run before anything else, since it binds the settings manager and loads the
 * locations; save swaps in a new location list on the event thread and notifies the registered
 * configuration listeners. Bucket lookups search the valid S3 locations for one whose bucket list
 * contains the name, and this search backs client, configuration and multipart-threshold queries.
 * File browsers are built for local locations, public buckets and, when logged in, server-side S3
 * accounts, depending on the filter's execution context.
 */
package com.zalvevio.cloud.storage.configuration;

import com.amazonaws.services.s3.AmazonS3;
import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.base.transfer.cloud.RemoteFileAccountRestrictor;
import com.zalvevio.api.clc.base.transfer.cloud.s3.SafeFileS3Facade;
import com.zalvevio.api.clc.cloud.aws.AwsConfiguration;
import com.zalvevio.api.clc.cloud.storage.configuration.CloudDataStorageManager;
import com.zalvevio.api.free.framework.usersettings.UserSettingsManager;
import com.zalvevio.api.free.gui.components.FileBrowser;
import com.zalvevio.api.free.gui.components.fileselector.BrowserFilter;
import com.zalvevio.api.free.gui.components.fileselector.SingleSourceFileSelector;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.api.server.facade.impl.login.LoginManagerImpl;
import com.zalvevio.baseimplementation.cloud.storage.S3PublicClientsCache;
import com.zalvevio.baseimplementation.cloud.storage.SafeFilesApi;
import com.zalvevio.baseimplementation.cloud.storage.SafeFilesS3Impl;
import com.zalvevio.baseimplementation.cloud.storage.configuration.CloudDataLocationImpl;
import com.zalvevio.baseimplementation.cloud.storage.configuration.S3LocationImpl;
import com.zalvevio.baseimplementation.cloud.storage.configuration.S3LocationValidator;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.safefile.SafeFileLocation;
import com.zalvevio.client.thin.model.safefile.SafeFileLocations;
import com.zalvevio.cloud.s3.browser.AbstractSafeFileBrowserS3;
import com.zalvevio.cloud.s3.browser.SafeFileBrowserS3NoPickList;
import com.zalvevio.cloud.s3.browser.SafeFileBrowserS3PickList;
import com.zalvevio.cloud.s3.browser.SafeFilesApiPublic;
import com.zalvevio.cloud.s3.browser.SafeFilesApiServerDelegate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;

public class CloudDataStorageManagerImpl implements CloudDataStorageManager {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Plugin, CloudDataStorageManagerImpl.class);

    private static final String SETTINGS_KEY = "CloudStorageConfiguration";
    /**
     * Marks a stored map as a public bucket entry rather than a location; load only looks for this
     * key in maps whose LOCATION_TYPE is not "S3".
     */
    private static final String S3_PUBLIC_BUCKET_IDENTIFIER = "S3PublicBucketName";
    /**
     * Created lazily by the synchronized getInstance, so there is one instance per class loader.
     */
    private static CloudDataStorageManagerImpl instance;

    /**
     * Stays null until init runs load, so every method that iterates it needs init first. save
     * replaces the whole list instead of changing it in place.
     */
    private List<CloudDataLocationImpl> locations;
    private UserSettingsManager userSettingsManager;
    private List<ConfigurationChangeListener> listeners = new ArrayList<>();
    /**
     * A single shared instance, so save can remove the same reference it added. Any state change
     * in any location triggers one notification to all configuration listeners.
     */
    private final CloudDataLocationImpl.LocationStateChangeListener locationStateChangeListener = l -> notifyConfigurationChanged();
    private S3PublicClientsCache s3PublicClientsCache = new S3PublicClientsCache();
    /**
     * Filled from settings entries that carry S3PublicBucketName, and written back by save after
     * the location entries.
     */
    private Set<String> configuredPublicBucketNames = new HashSet<>();

    private CloudDataStorageManagerImpl() {
    }

    /**
     * load must finish before the loop, because it sets the locations field that the loop walks to
     * attach the shared state listener.
     */
    public void init(WorkbenchManager manager) {
        this.userSettingsManager = manager.getUserSettingsManager();
        load();
        for (CloudDataLocationImpl location : locations) {
            location.addStateListener(locationStateChangeListener);
        }
    }

    /**
     * Must be called on the event dispatch thread. The public bucket names written are the ones
     * held now, so a changed set must be passed to setConfiguredPublicBucketNames before save for
     * the change to persist. For example, two S3 locations and one public bucket produce a
     * three-map list.
     */
    void save(List<CloudDataLocationImpl> newLocations) {
        Edt.assertOn();
        List<Map<String, String>> locationSettings = new ArrayList<>();
        for (CloudDataLocationImpl location : newLocations) {
            locationSettings.add(location.getSettingsObject());
        }
        for (String configuredPublicBucketName : configuredPublicBucketNames) {
            Map<String, String> settingsObject = new HashMap<>();
            settingsObject.put(S3_PUBLIC_BUCKET_IDENTIFIER, configuredPublicBucketName);
            locationSettings.add(settingsObject);
        }
        this.userSettingsManager.putObject(SETTINGS_KEY, locationSettings);
        // The settings object is updated at once, but writing it out is queued as a later
        // event-thread task.
        SwingUtilities.invokeLater(this.userSettingsManager::writeSettings);
        // Detaching from the old locations before the swap stops discarded locations from still
        // firing configuration notifications.
        for (CloudDataLocationImpl location : locations) {
            location.removeStateListener(locationStateChangeListener);
        }
        this.locations = newLocations;
        for (CloudDataLocationImpl location : locations) {
            location.addStateListener(locationStateChangeListener);
        }
        notifyConfigurationChanged();
    }

    /**
     * Non-map entries are skipped without a log. If the stored value is not a list, for example
     * when nothing was ever saved, locations becomes an immutable empty list. Public bucket names
     * are added to the existing set, not put in its place.
     */
    private void load() {
        Object settingsObject = userSettingsManager.getObject(SETTINGS_KEY);
        if (settingsObject instanceof List) {
            List<CloudDataLocationImpl> readLocations = new ArrayList<>();
            for (Object locationObject : (List) settingsObject) {
                if (locationObject instanceof Map) {
                    Map<String, String> locationSettingsObject = getStringSettings((Map) locationObject);
                    String locationIdentifier = locationSettingsObject.get("LOCATION_TYPE");
                    // An entry typed "S3" becomes a location even if it also carries the public
                    // bucket key.
                    if ("S3".equals(locationIdentifier)) {
                        readLocations.add(new S3LocationImpl(locationSettingsObject));
                    }
                    else if (locationSettingsObject.containsKey(S3_PUBLIC_BUCKET_IDENTIFIER)) {
                        configuredPublicBucketNames.add(locationSettingsObject.get(S3_PUBLIC_BUCKET_IDENTIFIER));
                    }
                    else {
                        // locationIdentifier is null here when the entry has no LOCATION_TYPE key.
                        LOGGER.warn("Unknown location type: " + locationIdentifier);
                    }
                }
            }
            this.locations = readLocations;
        }
        else {
            this.locations = List.of();
        }
        // Uses S3LocationValidator.validate, while getClientForBucket calls validateNow when its
        // first bucket lookup fails.
        validateLocations();
    }

    /**
     * Keeps only entries with a String key and a String or null value. Any other entry is logged
     * by key and dropped, so a value of 5 under "x" disappears from the result.
     */
    private Map<String, String> getStringSettings(Map<?, ?> genericMap) {
        Map<String, String> stringMap = new HashMap<>();
        for (Map.Entry<?, ?> entry : genericMap.entrySet()) {
            if (entry.getKey() instanceof String && (entry.getValue() == null || entry.getValue() instanceof String)) {
                stringMap.put(((String) entry.getKey()), ((String) entry.getValue()));
            }
            else {
                LOGGER.warn("Unknown settings entry: " + entry.getKey());
            }


        }
        return stringMap;
    }


    void validateLocations() {
        for (CloudDataLocationImpl location : locations) {
            if (location instanceof S3LocationImpl) {
                S3LocationValidator.validate(((S3LocationImpl) location));
            }
        }
    }

    private void validateLocationsNow() {
        for (CloudDataLocationImpl location : locations) {
            if (location instanceof S3LocationImpl) {
                S3LocationValidator.validateNow(((S3LocationImpl) location));
            }
        }
    }

    /**
     * Synchronizing the static method stops two threads that call it at the same time from each
     * creating an instance.
     */
    synchronized public static CloudDataStorageManagerImpl getInstance() {
        if (instance == null) {
            instance = new CloudDataStorageManagerImpl();
        }
        return instance;
    }

    @Override
    synchronized public List<AwsConfiguration> getAwsConfigurations() {
        List<AwsConfiguration> configurations = new ArrayList<>();
        for (CloudDataLocationImpl location : locations) {
            if (location.isValid()) {
                if (location instanceof S3LocationImpl) {
                    S3LocationImpl s3Location = (S3LocationImpl) location;
                    configurations.add(toAwsConfiguration(s3Location));
                }
            }
        }
        return configurations;
    }

    @Override
    public AmazonS3 getClientForBucket(String bucketName) {
        if (bucketName.isEmpty()) {
            throw new IllegalArgumentException("No bucket specified");
        }
        S3LocationImpl location = getS3Location(bucketName);
        if (location!=null) {
            return location.getS3Client();
        }
        // The second search runs after immediate validation, so a location whose validity or
        // bucket list changes through validation can still match.
        validateLocationsNow();
        location = getS3Location(bucketName);
        if (location!=null) {
            return location.getS3Client();
        }
        return s3PublicClientsCache.getClientForPublicBucket(bucketName);
    }

    /**
     * The first valid S3 location in list order whose buckets contain the name wins. Returns null
     * when there is no match, and callers check for that.
     */
    private S3LocationImpl getS3Location(String bucketName) {
        for (CloudDataLocationImpl location : getLocations()) {
            if (location.isValid()) {
                if (location instanceof S3LocationImpl) {
                    S3LocationImpl s3Location = (S3LocationImpl) location;
                    if (s3Location.getBuckets().contains(bucketName)) {
                        return s3Location;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns a read-only view of the list held at call time. Because save replaces the field, a
     * view taken earlier keeps showing the old list.
     */
    synchronized List<CloudDataLocationImpl> getLocations() {
        return Collections.unmodifiableList(locations);
    }

    /**
     * Any context other than SERVER adds local location browsers and the public bucket browser.
     * Any context other than WORKBENCH adds server browsers, so a context equal to neither gets
     * both groups.
     */
    public List<SingleSourceFileSelector> getFileBrowsers(BrowserFilter filter) {
        List<SingleSourceFileSelector> fileSelectors = new ArrayList<>();
        if (filter.getExecutionContext()!= BrowserFilter.ExecutionContext.SERVER) {
            for (CloudDataLocationImpl location : getLocations()) {
                if (location.isValid()) {
                    if (location instanceof S3LocationImpl) {
                        S3LocationImpl s3Location = (S3LocationImpl) location;
                        if (accountBrowsable(s3Location, filter)) {
                            AbstractSafeFileBrowserS3 s3Browser = createFileBrowser(filter, s3Location.getName(), s3Location.getDescription(), new SafeFilesS3Impl(s3Location.getS3Client()));
                            fileSelectors.add(s3Browser);
                        }
                    }
                }

            }
            // One browser covers all configured public buckets, and it is added only when at least
            // one name is configured.
            if (!configuredPublicBucketNames.isEmpty()){
                SafeFilesApiPublic browserApi = new SafeFilesApiPublic(s3PublicClientsCache , configuredPublicBucketNames);
                AbstractSafeFileBrowserS3 s3Browser = createFileBrowser(filter, "Public S3 Buckets", "Public S3 Buckets", browserApi);
                fileSelectors.add(s3Browser);
            }
        }
        if (filter.getExecutionContext()!= BrowserFilter.ExecutionContext.WORKBENCH) {
            fileSelectors.addAll(getServerCloudFileSelectors(filter));
        }
        return fileSelectors;
    }

    /**
     * When the restrictor supplies no account IDs, as judged by Null.isEmpty, every location is
     * browsable. Otherwise the location's access key ID must appear in the list.
     */
    private boolean accountBrowsable(S3LocationImpl s3Location, final BrowserFilter filter) {
        String awsAccessKeyId = s3Location.getAwsAccessKeyId();
        RemoteFileAccountRestrictor restrictor = filter.getRemoteFileAccountRestriction();
        List<String> remoteFileAccounIDs = restrictor.getBrowsableRemoteFileAccountIDs();
        if ( Null.isEmpty(remoteFileAccounIDs)) {
            return true;
        }
        return remoteFileAccounIDs.contains( awsAccessKeyId );
    }

    /**
     * Returns an empty list when no user is logged in, or after logging a ServiceException.
     * Otherwise there is one browser per server location, using the same account restriction as
     * local locations.
     */
    private List<SingleSourceFileSelector> getServerCloudFileSelectors(BrowserFilter filter) {
        try {
            if (!LoginManagerImpl.getManager().isLoggedIn()) {
                return List.of();
            }
            SafeFileLocations s3Roots = SafeFileS3Facade.listServerS3Accounts(filter.getRemoteFileAccountRestriction());
            List<SingleSourceFileSelector> fileSelectors = s3Roots.getSafeFileLocations().stream().map(safeFile -> createFileBrowser(filter, safeFile)).collect(Collectors.toList());
            return fileSelectors;
        } catch (ServiceException e) {
            LOGGER.error("Could not get S3 configuration from server", e);
            return List.of();
        }
    }

    private AbstractSafeFileBrowserS3 createFileBrowser(BrowserFilter filter, SafeFileLocation s3SafeFile) {
        SafeFilesApi browserApi = new SafeFilesApiServerDelegate(s3SafeFile);
        // Server locations use their item name as the browser name, with an empty description.
        AbstractSafeFileBrowserS3 s3Browser = createFileBrowser(filter, s3SafeFile.getItemName(), "", browserApi);
        return s3Browser;
    }

    @Override
    public void addListener(ConfigurationChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(ConfigurationChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners run one after another on the caller's thread, in the order they were added.
     */
    private void notifyConfigurationChanged() {
        for (ConfigurationChangeListener listener : listeners) {
            listener.stateChanged();
        }
    }


    /**
     * A free browsing context always gets the no-pick-list browser. Otherwise a single selection
     * gets no pick list and a multiple selection gets a pick list. File acceptance is set the same
     * way in every case.
     */
    private AbstractSafeFileBrowserS3 createFileBrowser(BrowserFilter filter, String name, String description, SafeFilesApi browserApi) {
        AbstractSafeFileBrowserS3 s3Browser;
        if (filter.isFreeBrowsingContext()) {
            s3Browser = new SafeFileBrowserS3NoPickList(name, description, browserApi,filter.isFreeBrowsingContext());
        }
        else {
            s3Browser =filter.isSingleSelection() ? new SafeFileBrowserS3NoPickList(name, description, browserApi,filter.isFreeBrowsingContext() ): new SafeFileBrowserS3PickList(name, description, browserApi,filter.isFreeBrowsingContext());
        }
        FileBrowser.SelectionMode selectionType = getSelectionMode(filter);
        s3Browser.setFileAcceptance(selectionType, filter.fileFilters());
        return s3Browser;
    }

    /**
     * Selectable folders with selectable files give FILES_AND_DIRECTORIES, and selectable folders
     * alone give DIRECTORIES_ONLY. When folders are not selectable the result is FILES_ONLY,
     * whatever filesAreSelectable says.
     */
    private FileBrowser.SelectionMode getSelectionMode(BrowserFilter filter) {
        if (filter.foldersAreSelectable()) {
            return filter.filesAreSelectable() ? FileBrowser.SelectionMode.FILES_AND_DIRECTORIES : FileBrowser.SelectionMode.DIRECTORIES_ONLY;
        }
        else {
            return FileBrowser.SelectionMode.FILES_ONLY;
        }
    }

    @Override
    public long getMultipartUploadThreshold(String bucketName) {
        S3LocationImpl location = getS3Location(bucketName);
        // Locations with a custom endpoint never use multipart uploads
        if (location != null && location.getEndpoint().isPresent()) {
            return Long.MAX_VALUE;
        }
        // 16777216 bytes is 16 MiB, the threshold for locations without a custom endpoint and for
        // buckets no location knows. The Long.MAX_VALUE above means no upload size can reach the
        // threshold.
        return 16777216L;
    }

    @Override
    public Optional<AwsConfiguration> getConfigurationForBucket(String bucket) {
        // Uses the same bucket search as the client lookup but without the validateNow retry, so a
        // bucket not yet matched gives an empty Optional.
        S3LocationImpl location = getS3Location(bucket);
        if (location != null) {
            return Optional.of(toAwsConfiguration(location));
        }
        return Optional.empty();
    }

    public Set<String> getConfiguredPublicBucketNames() {
        // Returns a copy, so callers cannot change the internal set.
        return new HashSet<>(configuredPublicBucketNames);
    }

    public void setConfiguredPublicBucketNames(Set<String> configuredPublicBucketNames) {
        // Stores a copy of the argument, which is persisted only by a later save.
        this.configuredPublicBucketNames = new HashSet<>(configuredPublicBucketNames);
    }

    private AwsConfiguration toAwsConfiguration(S3LocationImpl s3Location) {
        // The location's key pair, region, batch flag and endpoint are copied into a
        // static-credential AwsConfiguration.
        return AwsConfiguration.buildWithStaticCredentials(s3Location.getAwsAccessKeyId(), s3Location.getAwsSecretKey())
            .withAWSRegion(s3Location.getAwsRegion())
            .withBatchEnabled(s3Location.isBatchEnabled())
            .withEndpoint(s3Location.getEndpoint())
            .build();
    }

}
