package com.zalvevio.baseimplementation.license;

/**
 *
 * Placeholder for remote access to licenses.
 *
 */
public class LmxWebService {

    /**
     * Tries to obtain an evaluation license for the given product.
     *
     * @param featureId
     * @param majorVersion
     * @param minorVersion
     * @param hostid
     * @return If the server can generate a license for this request it shall
     * be returned, otherwise a null is returned.
     * @throws Exception Throw by the web service on errors.
     */
    protected byte[] requestEvaluationLicense(
            long featureId,
            int majorVersion,
            int minorVersion,
            String hostid) throws Exception {
        // todo: The method shall use remote access to license manager instance.
        // Need to make some matching between a Lmx Feature to a server side
        // product.
        return null;
    }

    /**
     * Tries to obtain a license for the given product.
     *
     * @param licenseIdentifier
     * @param featureId
     * @param majorVersion
     * @param minorVersion
     * @param hostid
     * @return If the server can generate a license for this request it shall
     * be returned, otherwise a null is returned.
     * @throws Exception Throw by the web service on errors.
     */
    protected byte[] getLicense(
            String licenseIdentifier,
            long featureId,
            int majorVersion,
            int minorVersion,
            String hostid) throws Exception {
        // todo: The method shall use remote access to license manager instance.
        // Need to make some matching between a Lmx Feature to a server side
        // product.
        return null;
    }

    /**
     * Tries release a named license on the server.
     *
     * @param licenseIdentifier
     * @param featureId
     * @param majorVersion
     * @param minorVersion
     * @param hostid
     * @param uniqueId
     * @return Currently always null.
     * @throws Exception Throw by the web service on errors.
     */
    protected byte[] releaseLicense(
            String licenseIdentifier,
            long featureId,
            int majorVersion,
            int minorVersion,
            String hostid,
            String uniqueId) throws Exception {
        // todo: The method shall use remote access to license manager instance.
        // Need to make some matching between a Lmx Feature to a server side
        // product.
        return null;
    }

}
