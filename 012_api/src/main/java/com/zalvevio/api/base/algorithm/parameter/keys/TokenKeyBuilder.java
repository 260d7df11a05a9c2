/*
 * Collects the allowed tokens of a string-valued key, each with an optional description, then
 * builds a TokenKeyImpl from them. Every way of adding tokens passes through checkToken, which
 * rejects null and already-known tokens. defaultsTo records default strings, and done checks each
 * non-null default against the tokens before handing this builder to the key.
 */
package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.util.MapperTools;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public final class TokenKeyBuilder
        extends AbstractKeyBuilder<String, TokenKeyBuilder> {

    /**
     * Insertion-ordered, so tokens keep the order they were added in. The built key refers to this
     * same map, not a copy.
     */
    final Map<String, String> token2Description = new LinkedHashMap<>();

    /** Regular constructor */
    public TokenKeyBuilder(AlgoParameters parameters, String uniqueKey) {
        super(parameters, uniqueKey);
        this.userFormatter = MapperTools.idMapper();
    }

    /** Copying constructor, for when adapting an existing key */
    public TokenKeyBuilder(TokenKey copyKey) {
        super(copyKey, TokenKeyImpl.class);
        // The cast is unchecked, so a TokenKey of another class fails with ClassCastException. The
        // tokens and descriptions are then copied into this builder's own map.
        TokenKeyImpl copyKeyImpl = (TokenKeyImpl)copyKey;
        token2Description.clear();
        token2Description.putAll(copyKeyImpl.token2Description);
    }

    /**
     * Adds a token and a null description.
     */
    public TokenKeyBuilder withToken(String token) {
        return withDescribedToken(token, null);
    }

    /**
     * Adds a token and its description.
     *
     * @param description May be null
     */
    public TokenKeyBuilder withDescribedToken(String token, String description) {
        checkToken(token);
        token2Description.put(token, description);
        return this;
    }

    private void checkToken(String token) {
        if (token == null)
            throw new IllegalArgumentException("null token not allowed");
        if (token2Description.containsKey(token))
            throw new IllegalArgumentException("Token already defined " + token);
    }

    /**
     * Adds multiple tokens with null descriptions.
     */
    public TokenKeyBuilder withTokens(String... tokens) {
        // A fresh String array holds only nulls, which gives each token a null description.
        return withDescribedTokens(tokens, new String[tokens.length]);
    }

    /**
     * Adds multiple tokens and their descriptions.
     *
     * @param descriptions Must have the same length as tokens; its elements may be null
     */
    public TokenKeyBuilder withDescribedTokens(String[] tokens,
            String[] descriptions) {
        if (tokens.length != descriptions.length)
            throw new IllegalArgumentException("Length mismatch");
        Map<String, String> localMap = new LinkedHashMap<>(tokens.length);
        for (int i = 0; i < tokens.length; i++) {
            checkToken(tokens[i]);
            localMap.put(tokens[i], descriptions[i]);
        }
        // checkToken only compares against tokens already stored, so repeats inside the array
        // collapse in localMap. For example {"a","b","a"} gives size 2 against length 3 and is
        // rejected. Nothing reaches token2Description unless every token passes.
        if (localMap.size() != tokens.length) {
            throw new IllegalArgumentException("Tokens not unique");
        }
        token2Description.putAll(localMap);
        return this;
    }

    @Override
    public TokenKeyBuilder defaultsTo(String... defaults) {
        // The varargs array is cloned, so later changes to the caller's array do not alter the
        // defaults.
        this.defaultValues = Arrays.asList(defaults.clone());
        return this;
    }

    @Override
    public TokenKey done() {
        for (String value : defaultValues) {
            // This is an exact, case-sensitive lookup, and null defaults are let through.
            if (value != null && !token2Description.containsKey(value)) {
                throw new IllegalStateException("Default value not a known token: " + value);
            }
        }
        return new TokenKeyImpl(this);
    }
}
