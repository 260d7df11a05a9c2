package com.zalvevio.api.free.framework.projecttree;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.annotation.MatchWeightAnnotation;

import java.text.NumberFormat;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * An object of this class describes how to format the labels of a
 * <code>Sequence</code>
 * in the <code>ProjectTree</code>.
 */
public final class SequenceNameFormatter {
    /* **************************************************************************** Member
     * Variables
     * ****************************************************************************/
    private final NumberFormat nf = NumberFormat.getInstance(); // Number formatter for the
                                                                // weight.

    private final String name; // The name of the formatter itself
    private final String format; // The actual format string for the sequence (using sequence tokens).

    /* **************************************************************************** Constructor and
     * Initialisation
     * ****************************************************************************/
    /**
     * Construct a SequenceNameFormatter with the specified name and format
     * String.
     * The format string denotes what to usually include when formatting the name.
     * It possibly contains
     * {<pieces of text in the name>} for values that are provided. If none of the inserted tokens
     * are available then the text is not used, otherwise the actual text in the brackets
     * is inserted. You can have nested brackets.
     * 
     * @param name The name used to describe the formatter.
     * @param format The format String used to format a sequence.
     */
    SequenceNameFormatter(String name, String format) {
        this.name = name;
        this.format = format;
    }

    /* **************************************************************************** Get- and
     * Set-methods
     * ****************************************************************************/
    /**
     * Get the name of the formatter.
     * 
     * @return the name
     */
    public String getFormatterName() {
        return name;
    }

    /* **************************************************************************** Public Methods
     * ****************************************************************************/
    public String toString() {
        return getFormatterName();
    }

    /**
     * Get a possibly formatted name of the specified sequence, where HTML markup has been stripped
     * off.
     * 
     * @param sequence The sequence to get the name from
     * @return the name of the sequence
     */
    public String getNameNoHtml(Sequence sequence) {
        // Removes a case-insensitive <html>...</html> wrapper (6 and 7 are the lengths of the two
        // tags), then strips every remaining tag. For example, "<html><i>Homo sapiens</i>
        // (X1)</html>" becomes "Homo sapiens (X1)". Text without the wrapper, such as NO_LABEL, is
        // returned unchanged.
        String name = getName(sequence);
        String lower = name.toLowerCase();
        if (lower.startsWith("<html>") && lower.endsWith("</html>")) {
            name = name.substring(6, name.length() - 7);
            name = name.replaceAll("<[^>]*>", "");
        }
        return name;
    }

    /**
     * Get the name of the specified sequence formatted using the current format of this object.
     * 
     * @param sequence The sequence to get the name from
     * @return the name of the specified sequence, {@link #NO_LABEL} if the formatted name is empty,
     *         or the format string itself if it is malformed
     */
    public String getName(Sequence sequence) {
        // Scans the format from left to right. Literal text and @token@ values collect in sb. A
        // '{' pushes sb and its found flag and starts an empty group. A '}' pops them, and the
        // group's text is kept only if some token in it gave a value. For example, with the format
        // "@name@{ (@sex@)}", the result is "abc (male)" when the sex is male and "abc" when there
        // is no sex annotation. Text at the top level is always kept.
        StringBuffer result = new StringBuffer();
        int ptr = 0;
        LinkedList<StringBuffer> buffers = new LinkedList<StringBuffer>();
        LinkedList<Boolean> foundList = new LinkedList<Boolean>();

        StringBuffer sb = new StringBuffer();
        boolean found = false;
        int indexLabel;
        int indexStartBracket;
        int indexEndBracket;
        do {
            // Find next format element
            indexLabel = format.indexOf('@', ptr);
            indexStartBracket = format.indexOf('{', ptr);
            indexEndBracket = format.indexOf('}', ptr);

            // A '{' is handled only when it comes before both the next '@' and the next '}'.
            if (indexStartBracket != -1 && (indexLabel == -1 || indexStartBracket < indexLabel)
                    && (indexEndBracket == -1 || indexStartBracket < indexEndBracket)) {
                sb.append(format.substring(ptr, indexStartBracket));
                buffers.add(sb);
                foundList.add(Boolean.valueOf(found));
                sb = new StringBuffer();
                found = false;
                ptr = indexStartBracket + 1;
                continue;
            }

            if (indexEndBracket != -1 && (indexLabel == -1 || indexEndBracket < indexLabel)
                    && (indexStartBracket == -1 || indexEndBracket < indexStartBracket)) {
                // An unmatched '}' makes the format malformed, so the whole format string is
                // returned unchanged.
                if (buffers.size() == 0) {
                    // The ending bracket was found before a start bracket did. Something is wrong.
                    return format;
                }
                StringBuffer oldSb = sb;
                boolean oldFound = found;

                sb = (StringBuffer) buffers.removeLast();
                found = ((Boolean) foundList.removeLast()).booleanValue();
                // A found value in the inner group also marks the enclosing group as found.
                // Without one, the enclosing flag is restored as it was.
                if (oldFound) {
                    sb.append(oldSb);
                    sb.append(format.substring(ptr, indexEndBracket));
                    found = true;
                }
                ptr = indexEndBracket + 1;
                continue;
            }

            String type = null;
            // Reached only when no '@', '{' or '}' remains after ptr. Any open group would then be
            // caught by the check after the loop.
            if (indexLabel == -1) {
                result.append(sb);
                result.append(format.substring(ptr));
                break;
            }
            sb.append(format.substring(ptr, indexLabel));
            int endIndex = format.indexOf('@', indexLabel + 1);
            // A lone '@' with no closing '@' makes the format malformed.
            if (endIndex == -1) {
                // There is an @ that was not the start of the tag.
                return format;
            }
            type = format.substring(indexLabel + 1, endIndex);
            ptr = endIndex + 1;

            if (type.equals("name")) {
                found |= addText(sb, getSequenceName(sequence));
                continue;
            }
            if (type.equals("accession")) {
                found |= addText(sb, getAccession(sequence));
                continue;
            }
            if (type.equals("length")) {
                found |= addText(sb, getLength(sequence));
                continue;
            }
            if (type.equals("weight")) {
                found |= addText(sb, getWeight(sequence));
                continue;
            }
            if (type.equals("commonspecies")) {
                found |= addText(sb, getCommonSpecies(sequence));
                continue;
            }
            if (type.equals("commonspeciesifpossible")) {
                found |= addText(sb, getCommonSpeciesIfPossible(sequence));
                continue;
            }
            if (type.equals("commonspeciesifpossiblehtml")) {
                found |= addText(sb, getCommonSpeciesIfPossibleHtml(sequence));
                continue;
            }
            if (type.equals("latinspecies")) {
                found |= addText(sb, getLatinSpecies(sequence));
                continue;
            }
            if (type.equals("latinspeciesfirst")) {
                found |= addText(sb, getLatinSpeciesFirst(sequence));
                continue;
            }
            if (type.equals("shortlatinspeciesfirst")) {
                found |= addText(sb, getShort(getLatinSpeciesFirst(sequence)));
                continue;
            }
            if (type.equals("latinspecieslast")) {
                found |= addText(sb, getLatinSpeciesLast(sequence));
                continue;
            }
            if (type.equals("shortlatinspecieslast")) {
                found |= addText(sb, getShort(getLatinSpeciesLast(sequence)));
                continue;
            }
            if (type.equals("sex")) {
                found |= addText(sb, getSex(sequence));
                continue;
            }
            if (type.equals("shortsex")) {
                found |= addText(sb, getShort(getSex(sequence)));
                continue;
            }

            // Haven't found anything of these. Keep going.
            sb.append(format.substring(indexLabel, endIndex + 1));
            found = true;
        } while (true);
        // Unclosed '{' groups also make the format malformed.
        if (buffers.size() > 0) {
            // There are open { that are not closed. Something is wrong.
            return format;
        }

        String nameResult = result.toString();
        // An empty formatted result is shown as NO_LABEL.
        if (null != nameResult && nameResult.length() != 0) {
            return result.toString();
        }
        return NO_LABEL;
    }

    /* **************************************************************************** Private Methods
     * ****************************************************************************/
    private boolean addText(StringBuffer sb, String string) {
        // Null means the token has no value. An empty string still counts as a value and keeps its
        // group.
        if (string == null)
            return false;
        sb.append(string);
        return true;
    }

    private String getSequenceName(Sequence sequence) {
        return sequence.getName();
    }

    /**
     * The text includes a leading space and parentheses, for example " (3)". NumberFormat uses the
     * default locale. When there is no weight, "" is returned, which still counts as found.
     */
    private String getWeight(Sequence sequence) {
        if (MatchWeightAnnotation.hasWeight(sequence)) {
            return " (" + nf.format(MatchWeightAnnotation.getWeight(sequence)) + ")";
        }
        return "";
    }

    /**
     * Returns NO_LABEL for a null or empty accession, so the result is never null.
     */
    private String getAccession(Sequence sequence) {
        String acc = sequence.getAccession();
        if (null != acc && acc.length() != 0) {
            return acc;
        }
        return NO_LABEL;
    }

    private String getLength(Sequence sequence) {
        return "" + sequence.getLength();
    }

    /**
     * Never returns null. A missing name becomes NO_LABEL.
     */
    private String getCommonSpecies(Sequence sequence) {
        String commonName = sequence.getCommonName();
        if (StringTools.isEmptyOrNull(commonName)) {
            return NO_LABEL;
        }
        return commonName;
    }

    /**
     * Never returns null. A missing name becomes NO_LABEL.
     */
    private String getLatinSpecies(Sequence sequence) {
        String latinName = sequence.getLatinName();
        if (StringTools.isEmptyOrNull(latinName)) {
            return NO_LABEL;
        }
        return latinName;
    }

    private String getCommonSpeciesIfPossible(Sequence sequence) {
        String common = getCommonSpecies(sequence);
        if (common == null) {
            return getLatinSpecies(sequence);
        }
        return common;
    }

    private String getCommonSpeciesIfPossibleHtml(Sequence sequence) {
        String species = getCommonSpecies(sequence);
        if (species == null) {
            species = getLatinSpecies(sequence);
            if (species != null) {
                species = "<i>" + getLatinSpecies(sequence) + "</i>";
            }
        }
        return species;
    }

    /**
     * Returns the text before the first space, for example "Homo" from "Homo sapiens". A single
     * word yields null.
     */
    private String getLatinSpeciesFirst(Sequence sequence) {
        String latin = getLatinSpecies(sequence);
        if (latin == null) {
            return null;
        }
        int index = latin.indexOf(' ');
        if (index >= 0) {
            return latin.substring(0, index);
        }
        return null;
    }

    /**
     * Skips parenthesised words and returns everything after them. For example, "Mus (Mus)
     * musculus" gives "musculus", and "Homo sapiens neanderthalensis" gives "sapiens
     * neanderthalensis". A single word, or a '(' with no ')', yields null.
     */
    private String getLatinSpeciesLast(Sequence sequence) {
        String latin = getLatinSpecies(sequence);
        if (latin == null) {
            return null;
        }
        int ptr = 0;
        int index;
        do {
            if (latin.charAt(ptr) == '(') {
                ptr = latin.indexOf(')', ptr);
                if (ptr == -1) {
                    return null;
                }
                ptr++;
            }
            index = latin.indexOf(' ', ptr);

            if (index == -1) {
                return null;
            }
            ptr = index + 1;
        } while (latin.charAt(ptr) == '(');

        return latin.substring(ptr);
    }

    /**
     * Returns the first feature of type "source" (case-insensitive) in the range from 0 to the
     * sequence length, or null if there is none.
     */
    private Feature getSourceFeature(Sequence sequence) {
        int len = sequence.getLength();
        Iterator<Feature> it = sequence.getFeatureIterator(0, len, len);
        Feature f;
        while (it.hasNext()) {
            f = it.next();
            if (f != null && f.getType().equalsIgnoreCase("source")) {
                return f;
            }
        }
        return null;
    }

    private String getSex(Sequence sequence) {
        Feature sourceFeature = getSourceFeature(sequence);
        if (sourceFeature != null) {
            String sex = (String) sourceFeature.getFirstAnnotation("sex");
            if (sex != null)
                return StringTools.removeQuotes(sex);
        }
        return null;
    }

    /**
     * A non-null argument must be non-empty, because substring(0, 1) throws on an empty string.
     */
    private String getShort(String string) {
        if (string == null)
            return null;
        return string.substring(0, 1);
    }

    /* **************************************************************************** Static Variables
     * ****************************************************************************/
    public static final String NO_LABEL = String.valueOf("No label");
}
