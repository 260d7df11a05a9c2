package com.zalvevio.api.clc.workflow.outputname;

/**
 * Supplies replacement text for placeholder tokens in output name patterns. Tokens include their
 * braces, e.g. "{year}".
 */
public interface OutputNameFormatContributor {
    public boolean canHandleToken(String tokenString);

    /**
     * Provides a replacement for the given {@code tokenString}.
     *
     * @param tokenString non-{@code null}
     * @return the replacement, should not be {@code null}
     * @throws UnsupportedOperationException if {@link #canHandleToken(String)} {@code == false}
     */
    String getReplacement(String tokenString) throws UnsupportedOperationException;
}
