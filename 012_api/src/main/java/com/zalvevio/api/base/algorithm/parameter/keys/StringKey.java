package com.zalvevio.api.base.algorithm.parameter.keys;

import java.util.regex.Pattern;

/**
 * Key that holds String values.
 * <p>
 *
 */
public interface StringKey extends Key<String> {
    /**
     * StringKeyImpl compares against this exact instance to skip validation; another pattern
     * compiled from ".*" is checked normally, and since "." excludes line terminators it rejects
     * values containing a newline.
     */
    public static final Pattern ANY = Pattern.compile(".*");

    /**
     * Pattern for the value of the stored String.
     *
     * @return pattern for key-values.
     */
    public Pattern getValuePattern();

    /**
     * For multi-value keys the separator between values. The separator character itself must not appear in any value.
     *
     * @return the key's value separator
     */
    char getValueSeparator();

    /**
     * Description of the pattern.
     * <p>
     * This is rendered for the user when he enters invalid data.
     *
     * @return description of the pattern.
     */
    public String getValuePatternDescription();
}
