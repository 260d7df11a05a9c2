package com.zalvevio.framework.profiles.management;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.KeyDeserializer;

import java.io.IOException;
import java.util.Objects;

/**
 * A product and its version, the key under which the profile repository keeps the active profile.
 * As a map key Jackson writes it with toString, "id:version"; ProductInfoKeyDeserializer reads
 * that back.
 */
public final class ProfileProductInfo {

    private static final char SEPARATOR = ':';

    private final String id;
    private final String version;

    public ProfileProductInfo(String id, String version) {
        this.id = id;
        this.version = version;
    }

    public String getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    /**
     * A profile is compatible when it is made for this product id and exactly this version.
     */
    public boolean isCompatible(ProfileInfo profile) {
        return Objects.equals(id, profile.getProductId()) && Objects.equals(version, profile.getProductVersion());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ProfileProductInfo)) {
            return false;
        }
        ProfileProductInfo other = (ProfileProductInfo) obj;
        return Objects.equals(id, other.id) && Objects.equals(version, other.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, version);
    }

    @Override
    public String toString() {
        return id + SEPARATOR + version;
    }

    /**
     * Reads a key written by toString. The version is what follows the last separator, so an id
     * may itself hold the separator.
     */
    public static final class ProductInfoKeyDeserializer extends KeyDeserializer {

        @Override
        public Object deserializeKey(String key, DeserializationContext ctxt) throws IOException {
            int i = key.lastIndexOf(SEPARATOR);
            if (i < 0) {
                throw new IOException("Not a product key: " + key);
            }
            return new ProfileProductInfo(key.substring(0, i), key.substring(i + 1));
        }
    }
}
