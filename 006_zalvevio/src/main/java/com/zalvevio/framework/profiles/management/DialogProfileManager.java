/*
 * Gives a dialog access to the profiles of one product. Additions go through a ProfileManagerImpl
 * built on the same repository, while active-profile queries and changes go straight to the
 * repository. Building that manager in the constructor already activates the repository's stored
 * profile when it is compatible, and it syncs or prunes every stored profile, so the constructor
 * can throw IOException.
 */
package com.zalvevio.framework.profiles.management;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class DialogProfileManager {
    private ProfileRepository profileRepo;
    private ProfileProductInfo product;
    private ProfileManagerImpl profileManager;

    public DialogProfileManager(ProfileRepository profileRepo, ProfileProductInfo product) throws IOException {
        this.product = product;
        this.profileRepo = profileRepo;
        this.profileManager = new ProfileManagerImpl(profileRepo, product.getId(), product.getVersion());
    }

    public void addProfile(String location) throws IOException {
        this.profileManager.addProfile(location);
    }

    public void setActiveProfile(ProfileInfo profile) throws IOException {
        this.profileRepo.setActiveProfile(profile, this.product);
    }

    public boolean hasActiveProfile() throws IOException {
        return this.profileRepo.getActiveProfile(this.product) != null;
    }

    public File getActiveProfileDirectory() throws IOException {
        if (this.hasActiveProfile()) {
            // Queries the repository a second time after hasActiveProfile.
            return new File(this.profileRepo.getActiveProfile(this.product).getLocalLocation());
        } else {
            return null;
        }
    }

    public String getActiveProfileInfo() throws IOException {
        ProfileInfo activeProfile = this.profileRepo.getActiveProfile(this.product);
        if (activeProfile != null) {
            return activeProfile.toString();
        } else {
            // Returns an empty string rather than null when no profile is active.
            return "";
        }
    }

    public List<ProfileInfo> getCompatibleProfiles() {
        return this.profileRepo.getCompatibleProfiles(this.product);
    }
}
