/*
 * Exposes a fixed set of string tokens as a parameter key. Reads turn the stored string back into
 * a known token. Writes store strings together with a text listing the tokens and their
 * descriptions. Every conversion goes through toToken, which matches case-insensitively against
 * the token map taken from the builder.
 */
package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.util.Mapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A string key that only accepts a fixed set of tokens.
 *
 * @see TokenKey
 */
final class TokenKeyImpl extends AbstractKey<String>
        implements TokenKey {

    protected final Map<String, String> token2Description;

    TokenKeyImpl(TokenKeyBuilder builder) {
        super(String.class, builder);
        this.token2Description = builder.token2Description;
    }

    @Override
    public Set<String> getTokens() {
        return Collections.unmodifiableSet(token2Description.keySet());
    }

    @Override
    public String getDescriptionFor(String token) {
        // Lookup here is exact-case, unlike toToken, and an unknown token also gives null.
        if (token == null)
            return null;
        return token2Description.get(token);
    }

    @Override
    public String get() {
        // A null stored value gives null, and an unknown value throws
        // UnreadableParameterException.
        return toToken( (String) parameters.getStringParameter(uniqueKey).getValue() );
    }

    @Override
    public List<String> getAll() {
        List<String> result = new ArrayList<>();
        for (String s : parameters.getStringParameter(uniqueKey).getValues()) {
            String token = toToken(s);
            // toToken yields null only for a null entry, so null values are dropped rather than
            // returned.
            if (token != null) {
                result.add(token);
            }
        }
        return result;
    }

    private String toToken(final String stringRepresentation) {
        if (stringRepresentation == null) {
            return null;
        }
        // Tokens are matched case-insensitively
        for (String token : token2Description.keySet()) {
            // Tokens are scanned in insertion order and the token's own spelling is returned, so a
            // stored "RED" gives "red" when "red" is a token. If two tokens differ only in case,
            // the earlier one wins.
            if (stringRepresentation.equalsIgnoreCase(token)) {
                return token;
            }
        }

        throw new UnreadableParameterException(
                "Unknown symbol '" + stringRepresentation + "'");
    }

    @Override
    protected void write(String value) {
        parameters.putStringParameter(uniqueKey,
                pf.createStringParameter(option, shortDescription, longDescription,
                    pf.createStringParameterValueDefinition(getValueDefinition()),
                    isMandatory, value)
                );
    }

    @Override
    protected void writeAll(List<String> values) {
        parameters.putStringParameter(uniqueKey,
                pf.createStringParameter(option, shortDescription, longDescription,
                    pf.createStringParameterValueDefinition(getValueDefinition()),
                    isMandatory, values)
                );
    }

    @Override
    public Mapper<String, String> getUserFormatter() {
        return userFormatter;
    }

    private String getValueDefinition() {
        List<String> descriptions = token2Description.values().stream()
                .filter(v -> v != null)
                .collect(Collectors.toList());
        // Nulls are dropped from the descriptions. With token a described as "first" and token b
        // undescribed, the text is " with values [a, b] described as [first]".
        return " with values " + token2Description.keySet()
                + (descriptions.isEmpty() ? "" : " described as " + descriptions);
    }


}
