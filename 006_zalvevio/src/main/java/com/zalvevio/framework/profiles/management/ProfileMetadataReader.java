/*
 * Reads profile metadata through PropertyFileReader, with one getter per ProfileMetadataKeys
 * entry; each returns null when its key is absent, as Properties.getProperty does.
 * ProfileManagerImpl opens it in try-with-resources to check the product ID and version and to
 * read the profile details.
 */
package com.zalvevio.framework.profiles.management;

import java.io.File;
import java.io.IOException;

public class ProfileMetadataReader extends PropertyFileReader {

    public ProfileMetadataReader(File metadataFile) throws IOException {
        super(metadataFile);
    }

    public String getProductId() {
        return properties.getProperty(ProfileMetadataKeys.PRODUCT_ID);
    }

    public String getProductVersion() {
        return properties.getProperty(ProfileMetadataKeys.PRODUCT_VERSION);
    }

    public String getProfileVersion() {
        return properties.getProperty(ProfileMetadataKeys.PROFILE_VERSION);
    }

    public String getProfileName() {
        return properties.getProperty(ProfileMetadataKeys.PROFILE_NAME);
    }

    public String getProfileId() {
        return properties.getProperty(ProfileMetadataKeys.PROFILE_ID);
    }
}
