/*
 * Converts taxonomy text between two forms and seven-level TaxonomyInfo values: a plain semicolon
 * list of levels, and the QIIME form whose entries carry a level prefix such as k__ or D_0__.
 * Parsing picks the form with determineFormat, cleans each name with fixTaxonomy and places it by
 * the level order of ZoologicalTaxonomyLevel.getAll(). Formatting walks that same order back out.
 * The QIIME path relies on the shared ZoologicalTaxonomyPacker to split and join entries, so
 * separators are first rewritten into a comma-space form. Every member is static, and the only
 * fields are constants.
 */
package com.zalvevio.api.clc.base.taxonomy.format;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.base.taxonomy.Taxonomy;
import com.zalvevio.api.clc.base.taxonomy.TaxonomyFormat;
import com.zalvevio.api.clc.base.taxonomy.TaxonomyInfo;
import com.zalvevio.api.clc.base.taxonomy.TaxonomyParseException;
import com.zalvevio.api.clc.base.taxonomy.ZoologicalTaxonomyLevel;
import com.zalvevio.api.clc.base.taxonomy.packer.ZoologicalTaxonomyPacker;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Tool for working with different formats of taxonomy strings.
 *
 */
public class TaxonomyParseTool {
    /**
     * Used only when parsing; formatSevenStep joins with a semicolon plus a space, which parsing
     * still accepts because fixTaxonomy trims each part.
     */
    public static final String SEVEN_STEP_SEPARATOR = ";";

    /**
     * Splits a semicolon separated taxonomy string into its levels. Levels that are not present are mapped to an empty
     * string, and entries beyond the last known level are ignored.
     *
     * @param taxonomyStr
     */
    public static Map<ZoologicalTaxonomyLevel, String> parseSevenStepTaxonomy(String taxonomyStr) {
        // A null input splits to one empty entry, so the first level gets an empty name like the
        // rest. String.split drops trailing empty entries, so "A;B;;" yields two parts.
        String[] taxonomyArray = taxonomyStr == null ? "".split(SEVEN_STEP_SEPARATOR) : taxonomyStr.split(SEVEN_STEP_SEPARATOR);

        // Insertion order follows getAll(), so iterating the map walks the levels in that order.
        Map<ZoologicalTaxonomyLevel, String> result = new LinkedHashMap<ZoologicalTaxonomyLevel, String>();

        List<ZoologicalTaxonomyLevel> levels = ZoologicalTaxonomyLevel.getAll();
        // Initialize all levels so that missing ones are present as empty strings.
        for (ZoologicalTaxonomyLevel level : levels) {
            result.put(level, "");
        }

        // Limit the number of levels up to the max limit.
        for (int i = 0; i < Math.min(taxonomyArray.length, levels.size()); i++) {
            result.put(levels.get(i), fixTaxonomy(taxonomyArray[i]));
        }
        return result;
    }

    /** Corrects the taxonomy string. */
    private static String fixTaxonomy(String taxoStr) {
        // Example: "  bacteria\t ." trims to "bacteria\t .", collapses to "bacteria .", loses the
        // final period and the space before it, and is capitalized to "Bacteria". Only one
        // trailing period is removed.
        String taxo = taxoStr.trim().replaceAll("[\\s]+", " ");
        taxo = taxo.endsWith(".") ? taxo.substring(0, taxo.length() - 1).trim() : taxo;

        // Capitalize the key word by setting its first letter to upper case
        int l = taxo.length();
        // Empty names skip capitalization, so an all-blank part stays empty instead of failing in
        // substring.
        if (l >= 1) {
            return taxo.substring(0, 1).toUpperCase() + taxo.substring(1);
        }
        return taxo;
    }

    /**
     * Always reads the semicolon form without checking for QIIME prefixes; levels absent from the
     * string come back as empty strings.
     */
    public static TaxonomyInfo parseSevenStep(String taxStr) {
        String nullProtectedTaxStr = Null.toString(taxStr);
        Map<ZoologicalTaxonomyLevel, String> taxonomy = parseSevenStepTaxonomy(nullProtectedTaxStr);
        return new TaxonomyInfo(
            taxonomy.get(ZoologicalTaxonomyLevel.KINGDOM),
            taxonomy.get(ZoologicalTaxonomyLevel.PHYLUM),
            taxonomy.get(ZoologicalTaxonomyLevel.CLASS),
            taxonomy.get(ZoologicalTaxonomyLevel.ORDER),
            taxonomy.get(ZoologicalTaxonomyLevel.FAMILY),
            taxonomy.get(ZoologicalTaxonomyLevel.GENUS),
            taxonomy.get(ZoologicalTaxonomyLevel.SPECIES)
        );
    }

    /**
     * Matches a lower-case level letter and two underscores anywhere in the string; used both to
     * recognise QIIME input and to decide that entries name their own level.
     */
    private static final Pattern QIIME_SPECIFIED_TAXONOMY_ENTRY_PATTERN = Pattern.compile("[kpcofgs]__(.+)");
    /**
     * Numbered entries such as D_0__ carry no level letter, so parseQiime places them by position.
     */
    private static final Pattern QIIME_SPECIFIED_TAXONOMY_ENTRY_PATTERN2 = Pattern.compile("D_[0-9]*__(.+)");

    /**
     * Matches the separator before a non-first entry; k is left out because the kingdom entry
     * opens the string.
     */
    private static final Pattern QIIME_SPECIFIED_SEPARATOR_PATTERN1 = Pattern.compile(";\\s?[pcofgs]__");
    /**
     * Digits start at 1 here because D_0 is the first entry and has no separator before it.
     */
    private static final Pattern QIIME_SPECIFIED_SEPARATOR_PATTERN2 = Pattern.compile(";\\s?D_[1-9]*__");

    /**
     * Parses a QIIME formatted taxonomy string, for example:
     * k__Bacteria; p__Bacteroidetes; c__Bacteroidia; o__Bacteroidales; f__Bacteroidaceae; g__Bacteroides
     */
    public static Taxonomy parseQiime(String taxStr) throws TaxonomyParseException {
        String nullProtectedTaxStr = Null.toString(taxStr);
        // Input with neither prefix style raises an exception instead of producing a blank result.
        if (!isQiimeFormat(nullProtectedTaxStr)) {
            throw new TaxonomyParseException("Not in QIIME format: " + nullProtectedTaxStr);
        }
        // Default values.
        String taxKingdom = "";
        String taxPhylum = "";
        String taxClass = "";
        String taxOrder = "";
        String taxFamily = "";
        String taxGenus = "";
        String taxSpecies = "";

        ZoologicalTaxonomyPacker taxPacker = ZoologicalTaxonomyPacker.getInstance();

        // Decided on the original string, before its separators are rewritten.
        boolean canonical = hasCanonicalLevels(nullProtectedTaxStr);

        // We need to distinguish between comma separated and semi-colon
        // separated QIIME strings before unpacking them.
        if (isSemiColonSeparated(nullProtectedTaxStr)) {
            // Example: "k__A; p__B" becomes "k__A,  p__B" and then "k__A, p__B". The second
            // replace folds the double space left where a space already followed the semicolon.
            nullProtectedTaxStr = nullProtectedTaxStr.replaceAll(";", ", ")
                .replaceAll("\\s\\s", " ");
        } else {
            // Comma input gets the same comma-space spacing, so both styles reach unpackString in
            // one shape.
            nullProtectedTaxStr = nullProtectedTaxStr.replaceAll(",", ", ")
                .replaceAll("\\s\\s", " ");
        }

        String[] taxStuff = taxPacker.unpackString(nullProtectedTaxStr);
        for (int i = 0; i < taxStuff.length; i++) {

            // Letter-prefixed entries are placed by their letter, so order and gaps in the string
            // do not matter. Numbered entries are placed by position, so the third entry becomes
            // the third level of getAll().
            ZoologicalTaxonomyLevel level = canonical ? fromShortName(taxStuff[i]) : fromIndex(i);
            // Entries with an unknown letter, or past the last level, are skipped rather than
            // failing.
            if (level == null) {
                continue;
            }

            String shortName = fixTaxonomy(taxPacker.getShortName(taxStuff[i]));
            // When two entries map to the same level, the later one wins.
            switch (level) {
                case KINGDOM:
                    taxKingdom = shortName;
                    break;
                case PHYLUM:
                    taxPhylum = shortName;
                    break;
                case CLASS:
                    taxClass = shortName;
                    break;
                case ORDER:
                    taxOrder = shortName;
                    break;
                case FAMILY:
                    taxFamily = shortName;
                    break;
                case GENUS:
                    taxGenus = shortName;
                    break;
                case SPECIES:
                    taxSpecies = shortName;
                    break;
                default:
                    break;
            }
        }
        // Levels that no entry reached stay as empty strings.
        return new TaxonomyInfo(taxKingdom, taxPhylum, taxClass, taxOrder, taxFamily, taxGenus, taxSpecies);
    }

    public static TaxonomyInfo parseTaxonomy(String taxStr) throws TaxonomyParseException {
        TaxonomyFormat format = determineFormat(taxStr);
        return parseTaxonomy(taxStr, format);
    }

    public static TaxonomyInfo parseTaxonomy(String taxStr, TaxonomyFormat format) throws TaxonomyParseException {
        switch (format) {
            case QIIME:
                // The cast holds because parseQiime builds a TaxonomyInfo on every return.
                return (TaxonomyInfo) parseQiime(taxStr);
            case SEVEN_STEP:
                return parseSevenStep(taxStr);
            default:
                throw new IllegalArgumentException("Unexpected format " + format);
        }
    }

    public static String formatSevenStep(Taxonomy taxonomy) {
        String[] stringArray = toSevenStepStringArray(taxonomy);
        // An all-blank taxonomy yields an empty array and therefore an empty string.
        return StringUtils.join(stringArray, "; ");
    }

    public static String formatQiime(Taxonomy taxonomy) {
        List<ZoologicalTaxonomyLevel> allLevels = ZoologicalTaxonomyLevel.getAll();
        // Unlike the seven-step form, every level is written, blank ones included, each as its
        // short name, two underscores and the value.
        String[] values = new String[allLevels.size()];
        for (int levelIndex = 0; levelIndex < allLevels.size(); levelIndex++) {
            ZoologicalTaxonomyLevel zooTaxonomyLevel = allLevels.get(levelIndex);
            String atLevel = taxonomy.getTaxonomyAtLevel(zooTaxonomyLevel);
            values[levelIndex] = zooTaxonomyLevel.getShortName() + "__" + atLevel;
        }
        ZoologicalTaxonomyPacker packer = ZoologicalTaxonomyPacker.getInstance();
        return packer.packString(values);
    }

    /**
     * Will use the default format.
     */
    public static String format(Taxonomy taxonomy) {
        return format(taxonomy, TaxonomyFormat.getDefault());
    }

    public static String format(Taxonomy taxonomy, TaxonomyFormat format) {
        switch (format) {
            case QIIME:
                return formatQiime(taxonomy);
            case SEVEN_STEP:
                return formatSevenStep(taxonomy);
        }
        // Reached for any format constant that has no case above.
        throw new IllegalArgumentException("Unsupported format " + format);
    }

    public static TaxonomyFormat determineFormat(String s) {
        String nullProtectedTaxStr = Null.toString(s);
        // One prefix anywhere is enough, so a plain list containing "g__" inside a name is still
        // read as QIIME.
        if (isQiimeFormat(nullProtectedTaxStr)) {
            return TaxonomyFormat.QIIME;
        } else {
            return TaxonomyFormat.SEVEN_STEP;
        }
    }

    /**
     * Parses the string in its detected format and returns it in the seven step format.
     */
    public static String normalize(String s) throws TaxonomyParseException {
        // Parse and format share the level order of getAll(). The result therefore holds the
        // cleaned names joined by "; ", with trailing blank levels dropped.
        return formatSevenStep(parseTaxonomy(s));
    }

    private static ZoologicalTaxonomyLevel fromShortName(String s) {
        if (s == null || s.length() == 0) {
            return null;
        }
        // Only the first character counts, and it is lower-cased first, so "G__Bacillus" and
        // "g__Bacillus" match the same level.
        char ch = Character.toLowerCase(s.charAt(0));
        List<ZoologicalTaxonomyLevel> all = ZoologicalTaxonomyLevel.getAll();
        for (ZoologicalTaxonomyLevel level : all) {
            if (ch == level.getShortNameChar()) {
                return level;
            }
        }
        return null;
    }

    private static ZoologicalTaxonomyLevel fromIndex(int index) {
        List<ZoologicalTaxonomyLevel> levels = ZoologicalTaxonomyLevel.getAll();
        if (index < 0 || index >= levels.size()) {
            return null;
        }
        return levels.get(index);
    }

    private static boolean hasCanonicalLevels(String taxonomyEntry) {
        // Check if the levels are marked with their QIIME level letters
        return QIIME_SPECIFIED_TAXONOMY_ENTRY_PATTERN.matcher(taxonomyEntry).find();
    }

    private static boolean isQiimeFormat(String taxonomyEntry) {
        // Check if something is specified in QIIME
        return QIIME_SPECIFIED_TAXONOMY_ENTRY_PATTERN.matcher(taxonomyEntry).find() ||
        QIIME_SPECIFIED_TAXONOMY_ENTRY_PATTERN2.matcher(taxonomyEntry).find();
    }

    private static boolean isSemiColonSeparated(String taxonomyEntry) {
        // Each prefix style is tested with its own separator pattern, so letter-prefixed input
        // counts as semicolon separated only when a semicolon precedes a letter entry.
        return hasCanonicalLevels(taxonomyEntry) ? QIIME_SPECIFIED_SEPARATOR_PATTERN1.matcher(taxonomyEntry).find() :
            QIIME_SPECIFIED_SEPARATOR_PATTERN2.matcher(taxonomyEntry).find();
    }

    private static String[] toSevenStepStringArray(Taxonomy taxonomy) {
        List<ZoologicalTaxonomyLevel> levels = ZoologicalTaxonomyLevel.getAll();
        // nLevels ends as the 1-based position of the deepest non-blank level. Example: values A,
        // blank, C and then four blanks give nLevels 3 and the array A, blank, C, which
        // formatSevenStep joins as "A; ; C".
        int nLevels = 0;
        int iLevel = 0;
        for (ZoologicalTaxonomyLevel l : levels) {
            iLevel++;
            String taxonomyAtLevel = taxonomy.getTaxonomyAtLevel(l);
            if (StringUtils.isNotBlank(taxonomyAtLevel)) {
                nLevels = iLevel;
            }
        }
        if (nLevels == 0) {
            return new String[0];
        }
        String[] result = new String[nLevels];
        for (int i = 0; i < nLevels; i++) {
            ZoologicalTaxonomyLevel l = levels.get(i);
            String taxonomyAtLevel = taxonomy.getTaxonomyAtLevel(l);
            result[i] = taxonomyAtLevel;
        }
        return result;
    }
}
