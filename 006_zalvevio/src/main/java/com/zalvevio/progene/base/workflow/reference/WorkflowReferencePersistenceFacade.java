package com.zalvevio.progene.base.workflow.reference;

import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.util.clcurl.ClcUrl;
import com.zalvevio.api.clc.workflows.bean.WorkflowReferenceObject;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;

/** Interface to enable use of reference data.
 *
 */
public interface WorkflowReferencePersistenceFacade {
    /** Server workflow reference url prefix.
     * 
     */
    String REFERENCE_URL = "clc://server/CLC_References/";
    /** Local workflow reference url prefix. 
     */
    String LOCAL_REFERENCE_URL = "clc://local/CLC_References/";

    /** Get where a reference is located.
     *  
     * @param url The ConnectionURL.
     * @return The location of the server data, depending on what is available for the client.
     */
    WorkflowReferencePersistenceFacade.DataLocation getReferenceDataLocation(ClcUrl<?> url);

    /** Create a list of workflow references from a list of ClcObjects.
     *
     * @param objects       List of objects to create references from.
     * @return              A list of workflow references.
     */
    List<WorkflowReferenceObject> createReferenceData(List<ClcObject> objects);
    
    PersistenceModel getPersistenceModel(ClcUrl<?> connectionURL);

    /** Convenience function to obtain the component of the server path.
     *
     * @param url       Url to get server path from.
     * @return          The PersistencePath part of the URL.
     */
    static String getPathFromReferenceUrl(String url) {
        if (isLocalReferenceUrl(url)) {
            return url.substring(LOCAL_REFERENCE_URL.length(), url.length());
        }
        if(isServerReferenceUrl(url)) {
            return url.substring(REFERENCE_URL.length(), url.length());
        }
        // A URL with neither prefix is rejected rather than returned unchanged, so callers should
        // test isReferenceUrl first. A null url fails in startsWith with NullPointerException.
        throw new IllegalArgumentException(String.format("Expected a reference url but got: '%s'", url));
    }
    
    static boolean isServerReferenceUrl(String foreignDataRef) {
        return foreignDataRef.startsWith(REFERENCE_URL);
    }
    
    static boolean isLocalReferenceUrl(String foreignDataRef) {
        return foreignDataRef.startsWith(LOCAL_REFERENCE_URL);
    }
    
    static boolean isReferenceUrl(String foreignDataRef) {
        return isServerReferenceUrl(foreignDataRef) || isLocalReferenceUrl(foreignDataRef);
    }
    
    public enum DataLocation {
        SERVER,
        LOCAL,
        BOTH,
        NONE
    }

}
