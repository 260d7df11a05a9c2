// Stand-in for the licence web service client: always refuses. It stands for the client of the
// licence web service (com.zalvevio.webservice.lmx.LMXWebServiceProxy) that requests evaluation
// licences and downloads ordered licences. It contacts nothing: every request answers an error
// result that says the licence service is not available here, and never holds licence file
// contents. No feature, order id, host id, platform or host name makes it answer otherwise.
package com.zalvevio.webservice.lmx;

public class LMXWebServiceProxy {

    private static final String NOT_AVAILABLE = "The licence web service is not available here.";

    private static final String NO_LICENCE = "No licence was requested or issued.";

    /**
     * The service port. The stand-in has no separate port, so the proxy answers the calls itself.
     */
    public LMXWebServiceProxy getPort() {
        return this;
    }

    /**
     * Refuses: answers an error result and no licence.
     */
    public LmxResultSet requestEvaluationLicense(String featureName, int majorVersion, int minorVersion,
            String hostId, String platform, String hostName) {
        return new LmxResultSet(NOT_AVAILABLE, NO_LICENCE);
    }

    /**
     * Refuses: answers an error result and no licence.
     */
    public LmxResultSet getLicense(String orderId, String featureName, int majorVersion, int minorVersion,
            String hostId, String platform, String hostName) {
        return new LmxResultSet(NOT_AVAILABLE, NO_LICENCE);
    }
}
