/*
 * Keeps a static, ordered registry of annotation parsers and looks them up by annotation name. The
 * static block registers a taxonomy-id parser, an ARO parser and several separator-based
 * multi-value parsers, each tied to a name and a pattern check. Because register inserts at the
 * front, lookups scan the newest parser first, and the first one whose supports returns true wins,
 * so a parser registered later shadows an earlier one for the same name. The three lookups differ
 * only in what they return: a flag, the parser or null, or the parser or the allow-all fallback.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.parse;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.SequenceKnownAnnotationNames;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.SequenceKnownAnnotationPatterns;

import java.util.ArrayList;
import java.util.List;

public class SequenceKnownAnnotationParsers {

    /**
     * The newest registration sits at index 0; duplicates are kept, and only the first match is
     * ever used.
     */
    private static final List<SequenceKnownAnnotationParser> REGISTERED = new ArrayList<>();

    static {
        // Registration order is reversed for lookups: the last entry here, the virulence-category
        // parser, is checked first.
        register(new TaxIdParser());
        register(new DefaultAnnotationMultiValueParser(
                SequenceKnownAnnotationNames.GO_TERMS,
                " ",
                SequenceKnownAnnotationPatterns::checkValidGo));
        register(new DefaultAnnotationMultiValueParser(
                SequenceKnownAnnotationNames.EC_NUMBERS,
                ";",
                SequenceKnownAnnotationPatterns::checkValidEc));
        register(new DefaultAnnotationMultiValueParser(
                SequenceKnownAnnotationNames.PFAM_DOMAINS,
                ";",
                SequenceKnownAnnotationPatterns::checkValidPfam));
        register(new DefaultAnnotationMultiValueParser(
                SequenceKnownAnnotationNames.COG_TERMS,
                " ",
                SequenceKnownAnnotationPatterns::checkValidCog));
        register(new DefaultAnnotationMultiValueParser(
                SequenceKnownAnnotationNames.KO_TERMS,
                ";",
                SequenceKnownAnnotationPatterns::checkValidKo));
        register(new DefaultAnnotationMultiValueParser(
                SequenceKnownAnnotationNames.TIGRFAM_TERMS,
                ";",
                SequenceKnownAnnotationPatterns::checkValidTigrFam));
        register(new DefaultAnnotationMultiValueParser(
                SequenceKnownAnnotationNames.VIRULENCE_FACTOR_LINK,
                ", ",
                SequenceKnownAnnotationPatterns::checkValidVirulenceFactor));
        register(new DefaultAnnotationMultiValueParser(
                SequenceKnownAnnotationNames.GENBANK_ID_LINK,
                ", ",
                SequenceKnownAnnotationPatterns::checkValidGenbank));
        register(new AroParser());
        register(new DefaultAnnotationMultiValueParser(
                SequenceKnownAnnotationNames.PUBMED_IDS,
                ", ",
                SequenceKnownAnnotationPatterns::checkValidPubMed));
        register(new DefaultAnnotationMultiValueParser(SequenceKnownAnnotationNames.VIRULENCE_CATEGORY_LINK,
                ", ",
                SequenceKnownAnnotationPatterns::checkValidVirulenceCategory));
    }

    public static void register(SequenceKnownAnnotationParser parser) {
        // Prepending rather than appending lets a parser registered at runtime take over a name
        // already served by a built-in one.
        REGISTERED.add(0, parser);
    }

    public static void deregister(SequenceKnownAnnotationParser parser) {
        // Removes one occurrence matched by equals; the parser classes in this document do not
        // override equals, so removing a built-in one needs the registered instance itself, which
        // is held only inside this class.
        REGISTERED.remove(parser);
    }

    public static boolean hasForAnnotationName(String annotationName) {
        for (SequenceKnownAnnotationParser parser : REGISTERED) {
            if (parser.supports(annotationName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return The annotation parser  -or- null
     */
    public static SequenceKnownAnnotationParser getForAnnotationName(String annotationName) {
        for (SequenceKnownAnnotationParser parser : REGISTERED) {
            if (parser.supports(annotationName)) {
                return parser;
            }
        }
        return null;
    }

    /**
     * @return The annotation parser  -or- the allow-all parser
     */
    public static SequenceKnownAnnotationParser getForAnnotationNameOrAllowAll(String annotationName) {
        for (SequenceKnownAnnotationParser parser : REGISTERED) {
            if (parser.supports(annotationName)) {
                return parser;
            }
        }
        // Unknown names fall back to a parser that accepts any value, so this method never returns
        // null.
        return AllowAllAnnotationParser.ALLOW_ALL;
    }

    /**
     * Single-valued parser: it keeps the interface defaults, so isMultipleValuesSupported is false
     * and getSeparator throws.
     */
    private static class TaxIdParser implements SequenceKnownAnnotationParser {

        @Override
        public boolean supports(String annotationName) {
            return SequenceKnownAnnotationNames.TAXID.equals(annotationName);
        }

        @Override
        public String validateValue(String stringValue) {
            return SequenceKnownAnnotationPatterns.checkValidTaxId(stringValue);
        }

        @Override
        public Integer getAnnotationValue(String stringValue) {
            // Integer.parseInt throws NumberFormatException on text such as "12x" or a number
            // beyond int range, so callers should run validateValue first.
            return Integer.parseInt(stringValue);
        }

    }

    private static class AroParser extends AbstractMultiValueAnnotationParser {

        @Override
        public boolean supports(String annotationName) {
            // Unlike the other parsers, one AroParser serves every name in the ARO_NAMES
            // collection.
            return SequenceKnownAnnotationNames.ARO_NAMES.contains(annotationName);
        }

        @Override
        protected String validateSingleValue(String value) {
            if (!SequenceKnownAnnotationPatterns.isValidAro(value)) {
                return "Not a valid ARO term: " + value;
            } else {
                return null;
            }
        }

        @Override
        public String getSeparator() {
            return ", ";
        }
    }

}
