/*
 * Validates and carries a full trial registration, and turns it into a flat JSON object for the
 * license server. validate is static, so a form can check input before building anything. The
 * constructor runs the same check and refuses invalid data. toJson combines the stored fields with
 * an installation id and platform text fetched at call time.
 */
package com.zalvevio.framework.license.model;

import com.zalvevio.api.base.util.EmailValidator;
import com.zalvevio.baseimplementation.framework.RegistrationUtils;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Represents the information entered by the user
 * about the organization they work for and their own role in that organization.
 */
public final class Licensee extends BareLicensee {
    private final String featureName;
    private final int majorVersion;
    private final String reasonForTrial;
    private boolean acceptTrialConditions;
    private boolean interestedInMicrobial;
    private boolean interestedInIpa;
    private boolean interestedInSingleCell;
    private final boolean interestedInNGS;
    private boolean interestedInWES_WGS;
    private final String licenseEndDate;
    private final String productName;
    private boolean interestedInClinical;

    /**
     * Only the first failing check is reported, so at most one reason is returned even when
     * several fields are wrong.
     */
    public enum ValidationResult {
        OK,
        UNFILLED_FIELD,
        MUST_ACCEPT_CONDITIONS,
        INVALID_EMAIL_ADDRESS,
        PERSONAL_EMAIL_ADDRESS
    }

    /**
     * Checks run in a fixed order: email format, then personal-domain email, then empty fields,
     * then acceptance of conditions. A malformed email is therefore reported as
     * INVALID_EMAIL_ADDRESS even when other fields are empty. A null in any checked String throws
     * NullPointerException instead of returning a result.
     */
    public static ValidationResult validate(
            String firstName,
            String lastName,
            String emailAddress,
            String country,
            String phoneNumber,
            String organization,
            String title,
            boolean newsletterSubscription,
            String reasonForTrial,
            boolean acceptTrialConditions) {
        // An empty email skips both email checks and falls through to the empty-field check, which
        // then returns UNFILLED_FIELD.
        if (!emailAddress.isEmpty()) {
            boolean isValid = EmailValidator.isValidEmailAddress(emailAddress);
            if (!isValid) {
                return ValidationResult.INVALID_EMAIL_ADDRESS;
            }

            int indexOfAt = emailAddress.lastIndexOf('@');
            // matches() needs the whole domain to fit the pattern, so subdomains are not caught.
            // "mail.example.org" fails because "example.org" is not one of the listed endings.
            if (PERSONAL_EMAIL_DOMAIN_PATTERN.matcher(emailAddress.substring(indexOfAt+1)).matches()) {
                return ValidationResult.PERSONAL_EMAIL_ADDRESS;
            }
        }

        // state is not in this list, so an empty state still passes validation.
        if (Stream.of(firstName, lastName, emailAddress, country, phoneNumber, organization, title, reasonForTrial).anyMatch(String::isEmpty)) {
            return ValidationResult.UNFILLED_FIELD;
        }

        if (!acceptTrialConditions) {
            return ValidationResult.MUST_ACCEPT_CONDITIONS;
        }

        return ValidationResult.OK;
    }

    /**
     * One label from the first group, a dot, then one ending from the second group; nothing else
     * may follow. The pattern is case-sensitive and the input is not lowered first.
     */
    private static final Pattern PERSONAL_EMAIL_DOMAIN_PATTERN = Pattern.compile(
            "(me|icloud|mac|hotmail|verizon|yahoo|aol|email|games|gmx|hush|hushmail|gmail|ymail|" +
            "inbox|lavabit|love|outlook|pobox|rocketmail|safe-mail|wow|ygm|zoho|fastmail|" +
            "yandex|bellsouth|charter|comcast|cox|earthlink|juno|" +
            "btinternet|virginmedia|blueyonder|tiscali|virgin|freeserve|ntlworld|o2|orange|sky|talktalk|wanadoo|bt|" +
            "sina|qq|naver|hanmail|daum|nate|" +
            "laposte|sfr|neuf|free|skyne|voo|tvcablenet|telenet|" +
            "online|web|mail|" +
            "rambler|yandex|ya|list|" +
            "fibertel|speedy" +
            ")\\." +
            "(com|net|fr|be|ru|de|dk|lt|ee|eu|co|io|af|ax|al|dz|as|ad|ao|ai|aq|ag|bd|bb|com\\.ar|co\\.uk|fm)");


    public Licensee(String featureName, String productName, int majorVersion, String firstName, String lastName, String emailAddress, String country, String state, String phoneNumber, String organization, String title, boolean newsletterSubscription, String reasonForTrial, boolean acceptTrialConditions, boolean interestedInMicrobial, boolean interestedInIpa, boolean interestedInSingleCell, boolean interestedInNGS, boolean interestedInWesWgs, boolean interestedInClinical, String endDate) {
        // The superclass is assigned before validation, but a failed check throws, so no invalid
        // Licensee reaches a caller.
        super(firstName, lastName, emailAddress, country, state, phoneNumber, organization, title, newsletterSubscription);

        ValidationResult vr = validate(firstName, lastName, emailAddress, country, phoneNumber, organization, title, newsletterSubscription, reasonForTrial, acceptTrialConditions);
        if (vr != ValidationResult.OK) {
            // The exception message is the enum constant's name, for example
            // "PERSONAL_EMAIL_ADDRESS", which callers can map back with ValidationResult.valueOf.
            throw new IllegalArgumentException(vr.toString());
        }

        this.featureName = featureName;
        this.majorVersion = majorVersion;
        this.reasonForTrial = reasonForTrial;
        this.acceptTrialConditions = acceptTrialConditions;
        this.interestedInMicrobial = interestedInMicrobial;
        this.interestedInIpa = interestedInIpa;
        this.interestedInSingleCell = interestedInSingleCell;
        this.interestedInNGS = interestedInNGS;
        this.interestedInWES_WGS = interestedInWesWgs;
        this.interestedInClinical = interestedInClinical;
        this.licenseEndDate = endDate;
        this.productName = productName;
    }


    public String toJson() throws JsonGenerationException, JsonMappingException, IOException {
        // Every value is sent as a string; for example, majorVersion 3 becomes "3" and a true flag
        // becomes "true". HashMap gives no fixed key order in the output.
        Map<String, String> entry = new HashMap<>();
        entry.put("featureName", this.featureName);
        entry.put("productName", this.productName);
        entry.put("majorVersion", String.valueOf(this.majorVersion));
        entry.put("firstName", this.firstName);
        entry.put("lastName", this.lastName);
        entry.put("emailAddress", this.emailAddress);
        entry.put("country", this.country);
        entry.put("state", this.state);
        entry.put("phoneNumber", this.phoneNumber);
        entry.put("organization", this.organization);
        entry.put("title", this.title);
        entry.put("newsletterSubscription", String.valueOf(this.newsletterSubscription));
        entry.put("reasonForTrial", this.reasonForTrial);
        entry.put("acceptTrialConditions", String.valueOf(this.acceptTrialConditions));
        // Fetched on each call, so without registration settings two calls yield different "NOID…"
        // ids.
        entry.put("installationID", LicenseeSaver.getInstallationId());
        entry.put("operatingSystem", RegistrationUtils.getPlatformText());
        entry.put("interestMicrobial", String.valueOf(this.interestedInMicrobial));
        entry.put("interestIPA", String.valueOf(this.interestedInIpa));
        entry.put("interestSingleCell", String.valueOf(this.interestedInSingleCell));
        // Several JSON keys differ from the field names, for example interestIPA and
        // isDoingClinicalTesting. Server-side names must be kept when renaming fields.
        entry.put("interestNGS", String.valueOf(this.interestedInNGS));
        entry.put("interestWES_WGS", String.valueOf(this.interestedInWES_WGS));
        entry.put("isDoingClinicalTesting", String.valueOf(this.interestedInClinical));
        entry.put("endDate", this.licenseEndDate);

        ObjectMapper mapper = new ObjectMapper();
        // Null values, such as a missing end date, are written as JSON null.
        return mapper.writeValueAsString(entry);
    }
}
