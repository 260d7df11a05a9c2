package com.zalvevio.api.clc.workflow.outputname;

import com.zalvevio.api.base.logging.ClcLogger;

import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;

/**
 * Replaces brace-delimited placeholders in output name patterns and leaves unknown tokens exactly
 * as written.
 */
public class OutputNameFormatter {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, OutputNameFormatter.class);

    /**
     * Formats the given pattern using the given {@link OutputNameContext}. I.e. for an {@link OutputNameContext} which
     * would provide "foo" as a {@link OutputNameFormatContributor#getReplacement(String) replacement} for the token
     * {@code {foo}} only, this would work as follows:
     *
     * <table cellspacing="10">
     *     <tr>
     *         <th align="left">pattern</th>
     *         <th align="left">output</th>
     *     </tr>
     *     <tr>
     *         <td>foo</td>
     *         <td>foo</td>
     *     </tr>
     *     <tr>
     *         <td>foo{ }bar{ }</td>
     *         <td>foo{ }bar{ }</td>
     *     </tr>
     *     <tr>
     *         <td>{foo}</td>
     *         <td>foo</td>
     *     </tr>
     *     <tr>
     *         <td>{unsupported}</td>
     *         <td>{unsupported}</td>
     *     </tr>
     *     <tr>
     *         <td>{}foo</td>
     *         <td>{}foo</td>
     *     </tr>
     *     <tr>
     *         <td>foo{}</td>
     *         <td>foo{}</td>
     *     </tr>
     * </table>
     *
     * @param pattern the pattern to use, non-{@code null}
     * @param ctx context object
     * @return {@code pattern} with the placeholders replaced with their replacements
     */
    public static String format(String pattern, OutputNameContext ctx) {
        // Nothing can be replaced without an opening brace, so the pattern comes back unchanged.
        if (!pattern.contains("{")) {
            return pattern;
        }

        final StringBuilder sb = new StringBuilder();
        int currentStart = 0;
        while (currentStart < pattern.length()) {
            final int nextStart = pattern.indexOf("{", currentStart);
            if (nextStart < 0) {
                break;
            } else {
                // Literal text between tokens is copied unchanged.
                sb.append(pattern.substring(currentStart, nextStart));
                currentStart = nextStart;
                // The search starts at the opening brace, so "{a{b}" yields the single token
                // "{a{b}". An empty "{}" is also a token.
                final int nextEnd = pattern.indexOf("}", nextStart);
                if (nextEnd < 0) {
                    // no closing brace after the opening one: the rest is appended as is
                    break;
                } else {
                    // non-negative nextEnd
                    final int afterEnd = nextEnd + "}".length();
                    final String tokenString = pattern.substring(nextStart, afterEnd);
                    // Lower-casing lets "{Year}" and "{year}" reach the same contributor.
                    final String normalizedTokenString = normalizeToken(tokenString);
                    final String replacement = getReplacement(normalizedTokenString, ctx);
                    // A result equal to the normalized token means "no replacement". The original
                    // spelling is then kept, so "{Unsupported}" is not lower-cased.
                    if (replacement.equals(normalizedTokenString)) {
                        sb.append(tokenString);
                    } else {
                        sb.append(replacement);
                    }
                    currentStart = afterEnd;
                }
            }
        }

        // Appends the tail after the last token, or everything from a "{" that has no closing
        // brace.
        if (currentStart < pattern.length()) {
            sb.append(pattern.substring(currentStart));
        }
        return sb.toString();
    }

    public static String normalizeToken(String s) {
        return s.toLowerCase();
    }

    private static String getReplacement(String tokenString, OutputNameContext ctx) {
        final Collection<OutputNameFormatContributor> contributors = ctx.getContributors();
        final Collection<OutputNameFormatContributor> candidates = new ArrayList<OutputNameFormatContributor>();
        for (OutputNameFormatContributor c : contributors) {
            if (c.canHandleToken(tokenString)) {
                candidates.add(c);
            }
        }
        if (candidates.isEmpty()) {
            // Returning the token itself is how format learns that no contributor applied.
            return tokenString;
        } else {
            if (candidates.size() > 1) {
                LOGGER.warn("Multiple resolvers for placeholder " + tokenString + ": " + candidates + ", selecting the first");
            }
            // The first candidate in contributor order wins.
            final OutputNameFormatContributor contributor = candidates.iterator().next();
            // Must not be null, because format calls equals on it.
            final String replacement = contributor.getReplacement(tokenString);
            return replacement;
        }
    }
}
