package com.zalvevio.framework.profiles.management;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Persistent storage of user profiles and active profile for each product and version.
 * <p>
 * The settings are stored in the root of the workbench profile location.
 */
public class ProfileRepository {
    private static final String REPO_FILENAME = "repo.json";

    private final File repoFile;
    // the location of all profiles
    private final File profileLocation;

    // the contents
    private JsonProfileContainer data;



    /**
     * Creates the directory if it is missing. An EOFException while reading the existing file
     * yields an empty repository; any other read failure propagates as IOException.
     */
    public ProfileRepository(File profileLocation) throws IOException {
        this.profileLocation = profileLocation;
        if(!profileLocation.exists()) {
            profileLocation.mkdirs();
        }
        // The repository file sits directly in the profile location, next to the profiles
        // themselves.
        repoFile = new File(profileLocation + File.separator + REPO_FILENAME);
        ObjectMapper mapper = new ObjectMapper();
        if(repoFile.exists()) {
            // deserialize content into a lean object
            // to avoid casting ProfileInfo into implementation classes

            // read manually since we need to handle the serialization of custom map keys
            try {
                JsonNode node = mapper.readTree(repoFile);
                data = new JsonProfileContainer(node);
            } catch (EOFException e) {
                data = new JsonProfileContainer();
            }
        }
        else {
            data = new JsonProfileContainer();
        }
    }
    public File getProfileLocation() {
        return profileLocation;
    }

    public ProfileInfo getActiveProfile(ProfileProductInfo product) {
        return data.getActiveProfile(product);
    }

    /**
     * Saves a user profile
     */
    public void saveProfile(ProfileInfo profile) throws IOException {
        // A profile with an id already present replaces the stored one. Every change rewrites the
        // whole file at once.
        data.getProfiles().put(profile.getId(), profile);
        saveProfiles();
    }

    public void setActiveProfile(ProfileInfo profile, ProfileProductInfo product) throws IOException {
        // Each product holds at most one active profile id, so this replaces any earlier choice
        // for the same product.
        data.getActiveProfiles().put(product, profile.getId());
        saveProfiles();
    }

    /**
     * Deletes the profile from the repository.
     * <p>
     * If the profile is currently the active profile, the active profile is set to none.
     */
    public void deleteProfile(ProfileInfo profile) throws IOException {
        // The key is rebuilt from the profile's own product id and version, so the active entry is
        // cleared only when it is stored under that product.
        ProfileProductInfo product = new ProfileProductInfo(profile.getProductId(), profile.getProductVersion());
        ProfileInfo activeProfile = data.getActiveProfile(product);
        // When no profile is active, activeProfile is null and equals returns false, so nothing is
        // removed.
        if(profile.equals(activeProfile)) {
            data.getActiveProfiles().remove(product);
        }
        data.getProfiles().remove(profile.getId());
        saveProfiles();
    }

    public List<ProfileInfo> getCompatibleProfiles(ProfileProductInfo product) {
        List<ProfileInfo> compatibleProfiles = new ArrayList<>();
        for(ProfileInfo profile : data.getProfiles().values()) {
            if(product.isCompatible(profile)) {
                compatibleProfiles.add(profile);
            }
        }
        return compatibleProfiles;
    }

    public Collection<ProfileInfo> getAllProfiles() {
        // This is a live view of the internal map. Removing through it changes the repository but
        // is not written to disk until the next save.
        return data.getProfiles().values();
    }

    public ProfileInfo getProfileFromId(String id) {
        return data.getProfiles().get(id);
    }

    /**
     * Returns the first match in HashMap order, which is unspecified, or null when no profile has
     * this remote path.
     */
    public ProfileInfo getProfileFromRemotePath(File remoteLocation) {
        for(ProfileInfo profile : data.getProfiles().values()) {
            if(profile.getRemoteLocation().equals(remoteLocation.getAbsolutePath())) {
                return profile;
            }
        }
        return null;
    }

    private void saveProfiles() throws IOException {
        // The file is overwritten in place. Jackson writes the container through its no-argument
        // getters, and ProfileProductInfo keys use Jackson's default key form.
        // ProductInfoKeyDeserializer must be able to parse that form back.
        ObjectMapper objectMapper = new ObjectMapper();
        // open in this scope, so the stream is automatically closed after writing data
        try(FileOutputStream out = new FileOutputStream(repoFile)) {
            objectMapper.writeValue(out, data);
        }
    }

    /**
     * A lean object for ease of serialization and being able to handle
     * the special key objects used in the maps.
     * <p>
     * Also, this class makes casting into implementation classes unnecessary
     * and allows us to serialize the lean {@link ProfileInfo} instances instead
     * of the custom ones.
     */
    private final class JsonProfileContainer {
        private Map<String, ProfileInfo> profiles;
        private Map<ProfileProductInfo, String> activeProfiles;

        public JsonProfileContainer() {
            profiles = new HashMap<>();
            activeProfiles = new HashMap<>();
        }
        public JsonProfileContainer(JsonNode node) throws IOException {
            ObjectMapper mapper = new ObjectMapper();
            SimpleModule module = new SimpleModule("CustomProductInfoDeserializer", new Version(1,0,0, null, null, null));
            // Without this key deserializer, Jackson cannot turn the string keys of activeProfiles
            // back into ProfileProductInfo objects.
            module.addKeyDeserializer(ProfileProductInfo.class, new ProfileProductInfo.ProductInfoKeyDeserializer());
            mapper.registerModule(module);
            profiles = mapper.readValue(mapper.treeAsTokens(node.get("profiles")), new TypeReference<Map<String, ProfileInfo>>() {});
            activeProfiles = mapper.readValue(mapper.treeAsTokens(node.get("activeProfiles")), new TypeReference<Map<ProfileProductInfo, String>>() {});
        }
        public Map<String, ProfileInfo> getProfiles() {
            return profiles;
        }
        public Map<ProfileProductInfo, String> getActiveProfiles() {
            return activeProfiles;
        }
        public ProfileInfo getActiveProfile(ProfileProductInfo product) {
            // Returns null when no profile is active or when the active id no longer names a
            // stored profile.
            return profiles.get(activeProfiles.get(product));
        }
    }
}
