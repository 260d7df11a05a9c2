/*
 * Collects what is sent when a user answers a license prompt: the main LicenseFeature, a copy of
 * the further features, the installation id and the user's email, plus the chosen LicenseAction
 * and message that setResponse fills in later. toJson flattens all of this into a JSON object with
 * Jackson, turning each additional feature into a small map of name and major version.
 */
package com.zalvevio.baseimplementation.license;

import com.zalvevio.api.base.logging.ClcLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;

public final class LicenseRequest {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, LicenseRequest.class);

    private final LicenseFeature feature;
    private List<LicenseFeature> additionalFeatures;
    private String emailAddress;
    private final String installationId;
    private LicenseAction action = null;
    private String message = null;

    public static final LicenseRequest create(LicenseFeature feature, List<LicenseFeature> additionalFeatures, String emailAddress, String installationId) {
        return new LicenseRequest(feature, additionalFeatures, emailAddress, installationId);
    }

    private LicenseRequest(LicenseFeature feature, List<LicenseFeature> additionalFeatures, String emailAddress, String installationId) {
        this.feature = feature;
        this.emailAddress = emailAddress;
        this.installationId = installationId;
        // The list is copied, so later changes to the caller's list do not reach the request.
        this.additionalFeatures = new ArrayList<LicenseFeature>(additionalFeatures);
    }

    public boolean isExpired() {
        // Uses LicenseFeature's EXPIRED marker of -1 hours; the NEVER marker of -2 does not count
        // as expired.
        return this.feature.getExpires() == -1;
    }

    public int getDaysRemaining() {
        // Hours are rounded to the nearest day: 36 gives 2 and 35 gives 1, while the -1 and -2
        // markers both round to 0.
        return Math.round((float)this.feature.getExpires() / 24.0F);
    }

    public String getEndDate() {
        return this.feature.getEndDate();
    }

    public void setResponse(LicenseAction action, String message, String emailAddress) {
        this.action = action;
        this.message = message;
        this.emailAddress = emailAddress;
    }

    public String getEmailAddress() {
        return this.emailAddress;
    }

    /**
     * setResponse must be called before this, because action is read without a null check. Version
     * numbers are written as strings, and interest is the action's template filled with the main
     * feature name.
     */
    public String toJson() throws IOException {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("featureName", this.feature.getFeatureName());
        m.put("majorVersion", String.valueOf(this.feature.getMajorVersion()));
        m.put("additionalFeatures", this.additionalFeatures.stream().map(LicenseRequest::toFeatureMap).toArray());
        m.put("emailAddress", this.emailAddress);
        m.put("installationID", this.installationId);
        m.put("action", this.action.name());
        m.put("interest", this.action.format(this.feature.getFeatureName()));
        m.put("message", this.message);
        m.put("endDate", this.getEndDate());
        ObjectMapper om = new ObjectMapper();
        String valueAsString = om.writeValueAsString(m);
        LOGGER.debug("valueAsString: " + valueAsString);
        return valueAsString;
    }

    private static Map<String, String> toFeatureMap(LicenseFeature feature) {
        Map<String, String> m = new HashMap<String, String>();
        m.put("featureName", feature.getFeatureName());
        m.put("majorVersion", String.valueOf(feature.getMajorVersion()));
        return m;
    }
}
