package com.zalvevio.api.clc.persistence.fulltextsearch;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociation;
import com.zalvevio.client.thin.model.persistence.TransportMetadataAssociation;

import java.util.Optional;

public final class IndexSerializer {

    public static final String METADATA_ROWREF_ROLE_SEPARATOR = "\u0000";

    public static String serializeRowReferenceAndRole(MetadataAssociation association) {
        StringBuilder rowReferenceAndRoleBuilder = new StringBuilder();
        rowReferenceAndRoleBuilder.append(association.rowReference().asString());
        rowReferenceAndRoleBuilder.append(METADATA_ROWREF_ROLE_SEPARATOR);
        rowReferenceAndRoleBuilder.append(association.role().asString());
        return rowReferenceAndRoleBuilder.toString();
    }

    public static TransportMetadataAssociation deserializeRowReferenceAndRole(final String rowReferenceAndRole) {
        String rowReference = rowReferenceAndRole;
        String role = "";
        final int separatorPosition = rowReferenceAndRole.indexOf(METADATA_ROWREF_ROLE_SEPARATOR);
        if (separatorPosition > -1) {
            rowReference = rowReferenceAndRole.substring(0, separatorPosition);
            role = rowReferenceAndRole.substring(separatorPosition + METADATA_ROWREF_ROLE_SEPARATOR.length());
        }
        return new TransportMetadataAssociation(rowReference, role);
    }

    public static Optional<String> serializeExistence(final boolean exists) {
        return exists ? Optional.empty() : Optional.of("1");
    }

    public static boolean deserializeExistence(final String serialized) {
        return serialized == null || (!serialized.equals("1"));
    }
}
