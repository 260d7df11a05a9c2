package com.zalvevio.framework.profiles.management;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.Null;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

/**
 * This class is implementing the functionality to do operations on profiles.
 */
public class ProfileManagerImpl implements ProfileManager {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, ProfileManagerImpl.class);

    /**
     * The metadata file sits at the top of each profile folder, both the remote one and the local
     * copy.
     */
    private static final String META_FILENAME = "profile_metadata.properties";

    /**
     * The local copy lives at profileLocation/profile name/Remote Content.
     */
    private static final String REMOTE_DIR_NAME = "Remote Content";

    /**
     * Days since last use after which syncProfiles deletes the local copy.
     */
    private static final long TIME_OUT = 30l;

    private ProfileRepository repo;

    private final ProfileProductInfo product;

    private ProfileInfo activeProfile;

    public ProfileManagerImpl(File profileRepoFile, String productId, String productVersion) throws IOException {
        this(new ProfileRepository(profileRepoFile), productId, productVersion);
    }

    /**
     * The active profile is set first because that refreshes and saves its last-used time.
     * syncProfiles then does not prune it for age.
     */
    public ProfileManagerImpl(ProfileRepository repository, String productId, String productVersion) throws IOException {
        this.repo = repository;
        product = new ProfileProductInfo(productId, productVersion);
        setActiveProfile(this.repo.getActiveProfile(product));
        syncProfiles();
    }

    public ProfileManagerImpl(File profileRepoFile, String productId, String productVersion, String profileId) throws IOException {
        this.repo = new ProfileRepository(profileRepoFile);
        this.product = new ProfileProductInfo(productId, productVersion);
        setActiveProfile(this.repo.getProfileFromId(profileId));
        syncProfiles();
    }

    /**
     * An unknown remote path is added (validated and copied) and then looked up again. If the add
     * fails, the constructor throws.
     */
    public ProfileManagerImpl(File profileRepoFile, String productId, String productVersion, File remotePath) throws IOException {
        this.repo = new ProfileRepository(profileRepoFile);
        this.product = new ProfileProductInfo(productId, productVersion);
        ProfileInfo profile = this.repo.getProfileFromRemotePath(remotePath);
        if (profile == null) {
            this.addProfile(remotePath.getAbsolutePath());
        }
        setActiveProfile(this.repo.getProfileFromRemotePath(remotePath));
        syncProfiles();
    }


    /**
     * Adds a profile to the program.
     *
     * @param location The remote location of the profile to add
     */
    public void addProfile(String location) throws IOException {

        // test if the location is accessible
        File profileFolder = new File(location);
        // Throws FileNotFoundException or IllegalArgumentException before anything is copied.
        this.validateLocation(profileFolder);

        // Read information from meta file
        ProfileInfo profile = this.getProfileInfo(profileFolder, location);

        // the folder should be syncronized locally
        profile = this.copyProfileToLocal(profileFolder, profile);

        // Marked synced and used now, so a freshly added profile is not pruned on the next sync.
        profile.setSynced(true);
        profile.setLastUsed(new Date().getTime());
        repo.saveProfile(profile);
    }

    private ProfileInfo getProfileInfo(File profileFolder, String remoteLocation) throws IOException {
        // Read from the remote folder. A key missing from the file leaves the matching field null.
        File profileMetadata = new File(profileFolder + File.separator + META_FILENAME);
        try (ProfileMetadataReader reader = new ProfileMetadataReader(profileMetadata)) {
            ProfileInfo info = new ProfileInfo();
            info.setId(reader.getProfileId());
            info.setName(reader.getProfileName());
            info.setProductId(reader.getProductId());
            info.setProductVersion(reader.getProductVersion());
            info.setRemoteLocation(remoteLocation);
            info.setVersion(reader.getProfileVersion());
            return info;
        }
    }

    private ProfileInfo copyProfileToLocal(File profileFolder, ProfileInfo profile) throws IOException {
        String baseLocation = repo.getProfileLocation() + File.separator;
        // The resolved path must be a direct child of the base directory. For base /p, the name
        // "../x" resolves to /x, whose parent is not /p, so it is rejected. So is "a/b".
        Path basePath = new File(baseLocation).toPath().toAbsolutePath().normalize();
        Path profilePath = new File(baseLocation + profile.getName()).toPath().toAbsolutePath().normalize();
        if (!basePath.equals(profilePath.getParent())) {
            throw new IOException("Invalid profile name \"" + profile.getName() + "\"");
        }
        File localProfile = new File(repo.getProfileLocation() + File.separator + profile.getName() + File.separator +
                REMOTE_DIR_NAME);
        // Copies into any existing local directory. Files already there and absent from the remote
        // are kept.
        FileUtils.copyDirectory(profileFolder, localProfile);
        profile.setLocalLocation(localProfile.getAbsolutePath());
        return profile;
    }

    /**
     * This function will check if the given profile location is accessible.
     *
     * @param profileFolder location of the profile
     * @throws java.io.FileNotFoundException
     * @throws java.io.IOException
     */
    private void validateLocation(File profileFolder) throws IOException {
        if (profileFolder.exists() && profileFolder.isDirectory()) {
            // We found the folder check for meta file
            validateMetaFile(profileFolder);
        } else {
            throw new FileNotFoundException("Profile location "+profileFolder.getAbsolutePath()+" does not exist, or is not a directory.");
        }
    }

    /**
     * Checks if the meta file can be found in the profileFolder location.
     */
    private void validateMetaFile(File profileFolder) throws IOException {
        File metaFile = new File(profileFolder + File.separator + META_FILENAME);
        try (ProfileMetadataReader prop = new ProfileMetadataReader(metaFile)) {
            // Check if profile is target for this product (product id)
            if (!verifyProductId(prop)) {
                // These are unchecked IllegalArgumentExceptions, not IOExceptions. Callers
                // catching only IOException do not catch them.
                throw new IllegalArgumentException("Incompatible product\n\nprofile \"" + prop.getProfileName() + "\" is not compatible with " + ProgramInfo.getProductName());
            }

            // Check if profile is target for this product (version number)
            if (!verifyWorkbenchVersion(prop)) {
                // The message parses the profile's product version as a long. A non-numeric value
                // raises NumberFormatException instead.
                throw new IllegalArgumentException("Incompatible version\n\nCurrent workbench is version " + ProgramInfo.getShortVersionString() + ", but profile" +
                        " \"" + prop.getProfileName() + "\" requires version " + ProgramInfo.getShortVersionString(Long.parseLong(prop.getProductVersion())));
            }
        }
    }

    private boolean verifyProductId(ProfileMetadataReader prop) {
        // Both checks require an exact string match. There is no range or prefix compatibility.
        return Null.equals(prop.getProductId(), product.getId());
    }

    private boolean verifyWorkbenchVersion(ProfileMetadataReader prop) {
        return Null.equals(prop.getProductVersion(), product.getVersion());
    }

    /**
     * The method that tries to set a new active profile. An incompatible or missing profile clears the active one.
     *
     * @param profile the profile to activate, may be null
     */
    private void setActiveProfile(ProfileInfo profile) throws IOException {
        // Check compatibility
        if (profile != null && product.isCompatible(profile)) {
            // Activation restarts the pruning clock and persists it.
            profile.setLastUsed(new Date().getTime());
            this.repo.saveProfile(profile);
            this.activeProfile = profile;
        } else {
            this.activeProfile = null;
        }
    }

    /**
     * @return the activeProfile
     */
    @Override
    public ProfileInfo getActiveProfile() {
        return activeProfile;
    }

    @Override
    public boolean hasActiveProfile() {
        return activeProfile != null;
    }

    /***** Syncronization Functions *****/
    /**
     * Sync all profiles in the repository.
     */
    private void syncProfiles() {
        // Copied because removeProfile deletes entries from the repository during the loop.
        final Collection<ProfileInfo> allProfiles = new ArrayList<>(repo.getAllProfiles());
        for (final ProfileInfo profile : allProfiles) {
            if (shouldRemove(profile)) {
                // A failure is logged and the loop goes on with the next profile.
                try {
                    removeProfile(profile);
                } catch (IOException e) {
                    LOGGER.warn("Failed to delete profile " + profile.getId() + " with remote repository " +
                            profile.getRemoteLocation(), e);
                }
            } else {
                try {
                    syncProfile(profile);
                } catch (IOException e) {
                    LOGGER.warn("Failed to synchronize profile " + profile.getId() + " with remote repository " +
                            profile.getRemoteLocation(), e);
                }
            }
        }
    }

    /**
     * Syncs a copy of a remote profile with it's local counterpart. If the version is different or does not exist,
     * the local profile will be replaced with the new remote one.
     *
     * @param profile The profile to sync.
     */
    private void syncProfile(ProfileInfo profile) throws IOException {
        String remoteProfileLocation = profile.getRemoteLocation();

        //Check that the remote source is reachable
        if (!new File(remoteProfileLocation).exists()) {
            // An unreachable remote keeps the local copy and marks it unsynced. Saving still
            // writes the profile.
            LOGGER.warn("Synchronization Error", "Could not connect to the remote profile repository located at: " +
                    remoteProfileLocation + "\n\nThe program will run with last updated version of the profile");
            profile.setSynced(false);
        } else {
            String remoteVersion = getRemoteVersion(remoteProfileLocation);
            String localVersion = profile.getVersion();

            // Check if versions are different
            if (!remoteVersion.equals(localVersion)) {
                syncWithLocalProfile(new File(remoteProfileLocation), profile);
                profile.setVersion(remoteVersion);
            }
            profile.setSynced(true);
        }
        repo.saveProfile(profile);
    }

    private boolean shouldRemove(ProfileInfo profile) {
        long lastUse = new Date(profile.getLastUsed()).getTime();
        long now = new Date().getTime();
        // Conversion truncates: 29 days 23 hours counts as 29, so pruning starts at 30 full days.
        long daysSinceLastUse = TimeUnit.DAYS.convert(now - lastUse, TimeUnit.MILLISECONDS);
        return daysSinceLastUse >= TIME_OUT;
    }

    /**
     * Removes the profile locally while keeping the remote
     *
     * @throws IOException if I/O fails during operation
     */
    private void removeProfile(ProfileInfo profile) throws IOException {
        // Only the local copy and the repository entry are removed. The remote folder is left
        // alone.
        FileUtils.deleteDirectory(new File(profile.getLocalLocation()));
        repo.deleteProfile(profile);
    }

    /**
     * Overridden from {@link java.lang.Object#toString()}.
     *
     * @return the active profile
     */
    @Override
    public String toString() {
        // Requires an active profile. With none, this throws NullPointerException.
        return this.activeProfile.toString();
    }

    /**
     * Checks the metafile for the version of the given profile.
     *
     * @param remoteProfileLocation the remote location of the profile.
     * @return returns the version number.
     * @throws IOException it the file is not found!
     */
    private String getRemoteVersion(String remoteProfileLocation) throws IOException {
        File profileManagementMetadata = new File(remoteProfileLocation + File.separator + META_FILENAME);
        try (ProfileMetadataReader reader = new ProfileMetadataReader(profileManagementMetadata)) {
            return reader.getProfileVersion();
        }
    }

    /**
     * Replaces the local directory's files with the content of the given remote profile.
     *
     * @throws IOException
     */
    private void syncWithLocalProfile(File remoteProfileLocation, ProfileInfo profile) throws IOException {
        File localProfile = new File(profile.getLocalLocation());
        // here we delete all files in the local directory and then copy the replacement files over.
        FileUtils.deleteDirectory(localProfile);
        FileUtils.copyDirectory(remoteProfileLocation, localProfile);
    }
}
