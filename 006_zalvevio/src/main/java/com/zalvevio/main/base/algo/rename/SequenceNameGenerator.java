/*
 * Builds a new sequence name by replacing each token placeholder in a pattern with that token's
 * value for one sequence. getName tries the tokens in enum order and computes a replacement only
 * for placeholders that occur in the pattern. Text that is not a placeholder is kept as written.
 */
package com.zalvevio.main.base.algo.rename;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

class SequenceNameGenerator {
    /**
     * The first value limits the short sequence name and a one-word short latin name; the second
     * limits each of the two words in a multi-word short latin name.
     */
    public static final int SHORT_LATIN_NAME_THRESHOLD = 10;
    public static final int SHORT_LATIN_NAME_THRESHOLD_WHEN_MULTIPLE = 4;
    public static final String SHORT_LATIN_NAME_MULTIPLE_SEPARATOR = "_";

    public static String getName(String pattern, SequenceAccessor input, GenerateNameContext ctx) {
        if (pattern == null) {
            throw new IllegalArgumentException("The pattern cannot be null");
        }
        String result = pattern;
        List<SequenceNameToken> all = SequenceNameToken.getAll();
        for (SequenceNameToken token : all) {
            String placeholder = token.getPlaceholder();
            // replace substitutes every occurrence, so "{sequencename}_{sequencename}" gets the
            // same value twice from one computation. Later tokens search the partly expanded
            // string, so a value that contains a later token's placeholder, such as a description
            // holding "{accession}", is expanded as well.
            if (result.contains(placeholder)) {
                String replacement = getReplacement(token, input, ctx);
                result = result.replace(placeholder, replacement);
            }
        }
        return result;
    }

    /**
     * Every current enum constant has a case here; the default branch is reached only by a
     * constant that has no case.
     */
    private static String getReplacement(SequenceNameToken token, SequenceAccessor input, GenerateNameContext ctx) {
        switch (token) {
            case SEQUENCE_NAME:
                // Unlike the field-based cases below, this value comes from the basic sequence and
                // is not trimmed.
                return input.getName();
            case SEQUENCE_NAME_SHORT:
                return ObjectNameGenerator.truncate(input.getName(), SHORT_LATIN_NAME_THRESHOLD);
            case SEQUENCE_LIST_NAME:
                SequenceList sequenceList = input.getSequenceList();
                return sequenceList.getName();
            case PARENT_FOLDER:
                return ObjectNameGenerator.getParentName(input.getSequenceList());
            case TODAY:
                return ObjectNameGenerator.formatDate(ctx.getNow());
            case ENUMERATION:
                return ObjectNameGenerator.formatEnum(ctx.getEnumeration());
            case LATIN_NAME:
                return input.getOnSequence(Sequence::getLatinName);
            case LATIN_NAME_SHORT:
                return getLatinNameShort(input.getOnSequence(Sequence::getLatinName));
            case DESCRIPTION:
                return input.getOnSequence(Sequence::getDescription);
            case ACCESSION:
                return input.getOnSequence(Sequence::getAccession);
            default:
                throw new IllegalArgumentException("Unexpected token " + token);
        }
    }

    /**
     * Uses whitespace-split words: with two or more words, the first two are each truncated to 4
     * and joined with "_", and any further words are dropped; a single word is truncated to 10.
     */
    private static String getLatinNameShort(String latinName) {
        // A blank input returns "" before splitting, so segments always has at least one element
        // afterwards.
        if (StringUtils.isBlank(latinName)) {
            return "";
        }
        String[] segments = StringUtils.split(latinName);
        if (segments.length > 1) {
            String first = segments[0];
            String second = segments[1];
            return ObjectNameGenerator.truncate(first, SHORT_LATIN_NAME_THRESHOLD_WHEN_MULTIPLE) + SHORT_LATIN_NAME_MULTIPLE_SEPARATOR + ObjectNameGenerator.truncate(second, SHORT_LATIN_NAME_THRESHOLD_WHEN_MULTIPLE);
        } else {
            return ObjectNameGenerator.truncate(latinName, SHORT_LATIN_NAME_THRESHOLD);
        }
    }
}
