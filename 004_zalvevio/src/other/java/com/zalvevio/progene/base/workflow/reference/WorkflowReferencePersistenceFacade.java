/*
 * Declares how workflow code classifies and persists reference objects. Static helpers recognise
 * and strip the two reference URL prefixes, one for the server and one for local storage.
 */
package com.zalvevio.progene.base.workflow.reference;

import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.util.clcurl.ClcUrl;
import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;
import com.zalvevio.api.clc.workflows.bean.WorkflowReferenceObject;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;

/**
 * Provides methods for finding out which locations data can be downloaded from.
 */
@ClcObfuscationExclude
public interface WorkflowReferencePersistenceFacade {

    /**
     * Where reference data lives: on the server, locally, in both places, or nowhere.
     */
    enum ReferenceLocationKind {
        SERVER,
        LOCAL,
        BOTH,
        NONE
    }

    String REFERENCE_URL = "clc://server/CLC_References/";
    String LOCAL_REFERENCE_URL = "clc://local/CLC_References/";

    static String getPathFromReferenceUrl(String referenceUrl) {
        String path = null;
        try {
            if (isLocalReferenceUrl(referenceUrl)) {
                path = referenceUrl.substring(
                        WorkflowReferencePersistenceFacade.LOCAL_REFERENCE_URL.length(),
                        referenceUrl.length());
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }
        try {
            if (isServerReferenceUrl(referenceUrl)) {
                path = referenceUrl.substring(
                        WorkflowReferencePersistenceFacade.REFERENCE_URL.length(),
                        referenceUrl.length());
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }

        // Input that starts with neither prefix ends here with an IllegalArgumentException, while
        // a null argument fails earlier in startsWith.
        if (path == null) {
            throw new IllegalArgumentException(String.format("Expected a reference url but got: '%s'", referenceUrl));
        }
        return path;
    }

    ReferenceLocationKind getReferenceDataLocation(ClcUrl<?> url);

    List<WorkflowReferenceObject> createReferenceData(List<ClcObject> objects);

    PersistenceModel getPersistenceModel(ClcUrl<?> objectUrl);

    static boolean isServerReferenceUrl(String uriString) {
        return uriString.startsWith(REFERENCE_URL);
    }

    static boolean isLocalReferenceUrl(String uriString) {
        return uriString.startsWith(LOCAL_REFERENCE_URL);
    }

    /**
     * True when either prefix starts the string; the match is exact and case-sensitive.
     */
    static boolean isReferenceUrl(String uriString) {
        try {
            return isServerReferenceUrl(uriString)
                    || isLocalReferenceUrl(uriString);
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }
}
