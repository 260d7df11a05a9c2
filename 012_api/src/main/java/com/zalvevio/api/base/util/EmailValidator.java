package com.zalvevio.api.base.util;

import java.util.regex.Pattern;

/**
 * Class for validating if an email address is valid.
 */
public final class EmailValidator
{
    /**
     * This checks shape only: text, "@", text, a dot, text.
     */
    private static final Pattern EMAIL_PATTERN = Pattern.compile(".+@.+\\..+");

    private EmailValidator()
    {
    }

    public static boolean isValidEmailAddress(final String emailAddress)
    {
        return EMAIL_PATTERN.matcher(emailAddress).matches();
    }
}
