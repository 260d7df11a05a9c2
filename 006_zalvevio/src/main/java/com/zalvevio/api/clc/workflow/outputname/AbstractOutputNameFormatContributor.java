package com.zalvevio.api.clc.workflow.outputname;

/**
 * Matches a token by its string placeholder and, if a subclass sets one, by a numeric placeholder.
 * Subclasses supply the replacement.
 */
public abstract class AbstractOutputNameFormatContributor implements OutputNameFormatContributor {
    /**
     * A sentinel for "string placeholder only"; it cannot clash with the positive numeric
     * placeholders.
     */
    private static final int NO_NUMERIC_PLACEHOLDER = -1;

    /**
     * Returns either {@link #NO_NUMERIC_PLACEHOLDER} or a numeric placeholder. A numeric placeholder is a positive
     * integer that when surrounded by braces {@code {}} matches the token(s) of this replacement in a pattern.
     * <p>
     * E.g. providing an instance of this class to a {@link OutputNameContext.Builder} with a numeric placeholder of
     * {@code 1} will then replace a pattern {@code foo_{1}} with whatever {@link #getReplacement(String)} returns for
     * this {@link AbstractOutputNameFormatContributor}.
     * </p>
     *
     * @return a {@code pos-int+ | -1}
     */
    public int getNumericPlaceholder() {
        return NO_NUMERIC_PLACEHOLDER;
    }

    /**
     * The string placeholder to be used in a workflow file name pattern for this instance. E.g. {@code {count}} or
     * {@code {foo}}. This should already be normalized, i.e. all lower case.
     *
     * @return non-{@code null} non-empty
     */
    public abstract String getStringPlaceholder();

    /**
     * Checks whether the given {@code tokenString} is either the {@link #getStringPlaceholder() string placeholder}
     * of this replacer or it was a numeric placeholder that this instance can replace.
     *
     * @param tokenString non-{@code null} non-blank
     * @return {@code true} iff this replacer can provide a replacement for it
     */
    @Override
    public boolean canHandleToken(String tokenString) {
        final String stringPlaceholder = getStringPlaceholder();
        // An exact, case-sensitive match. OutputNameFormatter passes lower-cased tokens, so a
        // placeholder containing upper case never matches there.
        if (stringPlaceholder.equals(tokenString)) {
            return true;
        }
        final int numericPlaceholder = getNumericPlaceholder();
        if (NO_NUMERIC_PLACEHOLDER != numericPlaceholder) {
            // For example, numeric placeholder 1 matches "{1}" only, not "{01}".
            final String withDelims = "{" + numericPlaceholder + "}";
            if (withDelims.equals(tokenString)) {
                return true;
            }
        }
        return false;
    }
}
