/*
 * Converts metadata associations and existence flags to and from the strings stored in index
 * fields; DirectorySearcher uses the two decoders when reading hits.
 */
package com.zalvevio.api.clc.persistence.fulltextsearch;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociation;
import com.zalvevio.client.thin.model.persistence.TransportMetadataAssociation;

import java.util.Optional;

public final class IndexSerializer {
    /**
     * The NUL character joins row reference and role into one field value.
     */
    public static final String METADATA_ROWREF_ROLE_SEPARATOR = "\0";

    public static String serializeRowReferenceAndRole(MetadataAssociation association) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(association.rowReference().asString());
        stringBuilder.append(METADATA_ROWREF_ROLE_SEPARATOR);
        stringBuilder.append(association.role().asString());
        return stringBuilder.toString();
    }
    
    /**
     * Splits at the first separator only, so a role may itself contain further separators.
     * Example: "r1\0owner" gives row reference "r1" and role "owner". Without a separator the
     * whole string is the row reference and the role is "".
     */
    public static TransportMetadataAssociation deserializeRowReferenceAndRole(String serialized) {
        String rowReference = serialized;
        String role = "";
        int indexOfSeparator = serialized.indexOf(METADATA_ROWREF_ROLE_SEPARATOR);
        if(indexOfSeparator > -1) {
            rowReference = serialized.substring(0, indexOfSeparator);
            role = serialized.substring(indexOfSeparator + METADATA_ROWREF_ROLE_SEPARATOR.length());
        }     
        return new TransportMetadataAssociation(rowReference, role);
    }
    
    /**
     * Only missing elements get a stored value: false gives "1", true gives an empty Optional so
     * the field can be left out.
     */
    public static Optional<String> serializeExistence(boolean exists) {
        return exists ? Optional.empty() : Optional.of("1");
    }
    
    /**
     * Anything other than exactly "1", including null, reads as existing.
     */
    public static boolean deserializeExistence(String serialized) {
        if (serialized == null || !serialized.equals("1")) {
            return true;
        }
        return false;
    }
}
