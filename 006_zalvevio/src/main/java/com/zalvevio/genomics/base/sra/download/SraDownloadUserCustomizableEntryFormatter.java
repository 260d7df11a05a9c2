/*
 * Converts download entries to and from the run-settings text. format writes each entry as
 * accession(paired|single,orientation,min,max,main,mate), joined by ";". parse reverses this but
 * skips accessions without parenthesised settings. parseReturnRunAccessions keeps just the
 * accessions, with or without settings. A null list is written as "-", an empty one as "~", and
 * any other list as its items joined by ".".
 */
package com.zalvevio.genomics.base.sra.download;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools.ReadOrientation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SraDownloadUserCustomizableEntryFormatter {


    private static final String PAIRED = "paired";
    private static final String SINGLE = "single";
    private static final String RUN_ACCESSION_SEPARATOR = ";";
    private static final String PROPERTY_SEPARATOR = ",";
    private static final String LIST_NULL = "-";
    /**
     * Kept separate from LIST_NULL so an empty list and a null list survive a format/parse round
     * trip as different values.
     */
    private static final String LIST_EMPTY = "~";
    private static final String LIST_ITEM_SEPARATOR = ".";

    public static String format(Collection<? extends SraDownloadUserCustomizableEntry> objects) {
        final StringBuilder sb = new StringBuilder();
        for (SraDownloadUserCustomizableEntry object : objects) {
            // The separator goes only between entries, so the text has no leading ";".
            if (sb.length() > 0) {
                sb.append(RUN_ACCESSION_SEPARATOR);
            }
            sb.append(object.getRunAccession());
            sb.append("(");
            // Writes the stored flag from isPaired, not the result of isPairedOnImport.
            final String end = object.isPaired()
                    ? PAIRED
                    : SINGLE;
            sb.append(end);
            sb.append(PROPERTY_SEPARATOR);
            sb.append(orientationToString(object.getReadOrientation()));
            sb.append(PROPERTY_SEPARATOR);
            sb.append(object.getMinDistance());
            sb.append(PROPERTY_SEPARATOR);
            sb.append(object.getMaxDistance());
            sb.append(PROPERTY_SEPARATOR);
            sb.append(formatListOfStrings(object.getMainReadStructure()));
            sb.append(PROPERTY_SEPARATOR);
            sb.append(formatListOfStrings(object.getMateReadStructure()));
            sb.append(")");
        }

        return sb.toString();
    }

    private static String formatListOfStrings(List<String> list) {
        if (list == null) {
            return LIST_NULL;
        }
        if (list.isEmpty()) {
            return LIST_EMPTY;
        }
        // Example: [I1, R1] becomes "I1.R1".
        return String.join(LIST_ITEM_SEPARATOR, list);
    }

    public static List<? extends SraDownloadUserCustomizableEntry> parse(String s) {
        // StringUtils.split drops empty tokens, so "A;;B" yields two runs and a blank string
        // yields an empty result.
        final String[] runStrings = StringUtils.split(s, RUN_ACCESSION_SEPARATOR);
        List<SraDownloadUserCustomizableEntry> result = new ArrayList<SraDownloadUserCustomizableEntry>(runStrings.length);
        for (String runString : runStrings) {
            final int detailIndex = runString.indexOf("(");
            // A bare accession carries no settings and gives no entry; SraToDownloadEntries then
            // builds defaults for it from its search result.
            if (detailIndex < 0) {
                continue;
            }
            final String runAccession = runString.substring(0, detailIndex);
            // Only the text between the first "(" and the next ")" is read; anything after the
            // closing parenthesis is ignored.
            final String remainder = StringUtils.substringBetween(runString, "(", ")");
            // StringUtils.split merges adjacent commas, so an empty field such as "paired,,1,..."
            // leaves fewer than six parts and is rejected below.
            final String[] split = StringUtils.split(remainder, PROPERTY_SEPARATOR);
            if (split.length != 6) {
                throw new IllegalArgumentException("Syntax error in SRA parameter string: " + remainder);
            }
            // Any value other than exactly "paired", including "Paired", is read as single.
            final boolean paired = "paired".equals(split[0]);
            final ReadOrientation readOrientation = stringToOrientation(split[1]);
            // Throws NumberFormatException on non-numeric text; no range or min-not-above-max
            // check is made here.
            final int minDistance = Integer.parseInt(split[2]);
            final int maxDistance = Integer.parseInt(split[3]);
            final List<String> mainReadStructure = parseListOfStrings(split[4]);
            final List<String> mateReadStructure = parseListOfStrings(split[5]);
            result.add(
                    new SraDownloadUserCustomizableEntry(
                        runAccession,
                        paired,
                        readOrientation,
                        minDistance,
                        maxDistance,
                        mainReadStructure,
                        mateReadStructure
                    )
            );
        }
        return result;
    }

    private static List<String> parseListOfStrings(String s) {
        if (LIST_NULL.equals(s)) {
            return null;
        }
        if (LIST_EMPTY.equals(s)) {
            return Collections.emptyList();
        }
        final String[] split = StringUtils.split(s, LIST_ITEM_SEPARATOR);
        // Example: "I1.R1" becomes [I1, R1], an unmodifiable list.
        return List.of(split);
    }

    public static List<String> parseReturnRunAccessions(String s) {
        final String[] runStrings = StringUtils.split(s, RUN_ACCESSION_SEPARATOR);
        final List<String> result = new ArrayList<String>(runStrings.length);
        for (String runString : runStrings) {
            // substringBefore returns the whole token when it has no "(", so both bare and
            // detailed runs yield their accession.
            final String runAccession = StringUtils.substringBefore(runString, "(");
            result.add(runAccession);
        }
        return result;
    }

    /**
     * Values not listed, such as UNKNOWN, become "NA"; a null orientation throws
     * NullPointerException from the switch.
     */
    static String orientationToString(ReadOrientation orientation) {
        switch(orientation)
        {
            case FORWARD_FORWARD:
                return "FF";
            case FORWARD_REVERSE:
                return "FR";
            case REVERSE_FORWARD:
                return "RF";
            case REVERSE_REVERSE:
                return "RR";
        }
        return "NA";
    }

    /**
     * Matching is case-sensitive; "NA" and any other unrecognised text map to UNKNOWN.
     */
    static ReadOrientation stringToOrientation(String orientation) {
        switch(orientation)
        {
            case "FF":
                return ReadOrientation.FORWARD_FORWARD;
            case "FR":
                return ReadOrientation.FORWARD_REVERSE;
            case "RR":
                return ReadOrientation.REVERSE_REVERSE;
            case "RF":
                return ReadOrientation.REVERSE_FORWARD;
        }
        return ReadOrientation.UNKNOWN;
    }
}
