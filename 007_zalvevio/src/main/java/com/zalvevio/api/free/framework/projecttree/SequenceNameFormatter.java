/*
 * Turns a Sequence into a display label by expanding a format string whose @tag@ placeholders pull
 * the name, accession, length, match weight, species names or sex from the sequence. getName walks
 * the format once and keeps a stack of partial buffers and flags, so the text of a {...} group
 * survives only when one of its tags yielded a non-null value. The private getters supply those
 * values and return null when the group should be dropped. getNameNoHtml runs getName and then
 * strips the outer <html> wrapper and any inner tags for plain-text use. A malformed format, with
 * unbalanced braces or an unclosed @, comes back unchanged.
 */
package com.zalvevio.api.free.framework.projecttree;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.annotation.MatchWeightAnnotation;

import java.text.NumberFormat;
import java.util.Iterator;
import java.util.LinkedList;

public final class SequenceNameFormatter {
	    /**
	     * Uses the default-locale number format, and is used only to render the match weight.
	     */
	    private final NumberFormat nf = NumberFormat.getInstance();
	    private final String name, format;

	    /**
	     * Returned for a missing accession or species name, and by getName when the whole label
	     * comes out empty; a non-null value like this still counts as produced, so its group is
	     * kept.
	     */
	    public static final String NO_LABEL = String.valueOf("No label");

	    SequenceNameFormatter(String name, String format) {
	        this.name = name;
	        this.format = format;
	    }

	    public String getFormatterName() {
	        return name;
	    }

	    public String toString() {
	        return getFormatterName();
	    }

	    /**
	     * Matches the wrapper case-insensitively. For example, "<html><i>Homo sapiens</i>
	     * (X1)</html>" loses its 6-character prefix and 7-character suffix, then every remaining
	     * <...> tag, giving "Homo sapiens (X1)".
	     */
	    public final String getNameNoHtml(Sequence seq) {

	        String name = getName(seq);

	        String lowerCase = name.toLowerCase();
	        if (lowerCase.startsWith("<html>") && lowerCase.endsWith("</html>")) {
	            return name.substring(6, name.length() - 7).replaceAll("<[^>]*>", "");
	        } else {
	            return name;
	        }

	    }

	    // Expands @tag@ placeholders in the format; the text of a {...} group is kept
	    // only if something inside it produced a value.
	    public final String getName(Sequence seq) {

	        // out collects the finished text; buff is the text of the innermost open group, and
	        // flag records whether any tag in it produced a value.
	        StringBuffer out = new StringBuffer();

	        int index = 0;

	        // buffs and flags are parallel stacks holding the enclosing groups' buffers and flags,
	        // saved when a '{' opens a nested group.
	        LinkedList buffs = new LinkedList();
	        LinkedList flags = new LinkedList();

	        StringBuffer buff = new StringBuffer();

	        boolean flag = false;

	        while (true) {

	            int at = format.indexOf('@', index);
	            int left = format.indexOf('{', index);
	            int right = format.indexOf('}', index);

	            // Whichever of '@', '{' and '}' comes first from index decides the step; an
	            // opening brace pushes the current buffer and flag and starts an empty group.
	            if (left != -1 && (at == -1 || left < at) && (right == -1 || left < right)) {

	                buff.append(format.substring(index, left));
	                buffs.add(buff);
	                flags.add(Boolean.valueOf(flag));
	                buff = new StringBuffer();
	                flag = false;
	                index = left + 1;

	            } else if (right != -1 && (at == -1 || right < at) && (left == -1 || right < left)) {

	                // A '}' with no open group means the braces are unbalanced, so the raw format
	                // is returned.
	                if (buffs.size() == 0) {
	                    return format;
	                }

	                StringBuffer old = buff;
	                boolean oldOne = flag;
	                buff = (StringBuffer) buffs.removeLast();
	                flag = ((Boolean) flags.removeLast()).booleanValue();

	                // The closed group's text is merged into its parent only if something inside
	                // it was produced, and the parent is then marked as produced too. For example,
	                // with "{ sex: @sex@}" and no source feature, the whole group disappears.
	                if (oldOne) {
	                    buff.append(old);
	                    buff.append(format.substring(index, right));
	                    flag = true;
	                }

	                index = right + 1;

	            } else {

	                String tag = null;
	                int newIndex;

	                // With no tag left, the rest of the format is literal; any group still open at
	                // this point makes the format invalid, so it is returned as is.
	                if (at == -1) {

	                    out.append(buff);
	                    out.append(format.substring(index));

	                    if (buffs.size() > 0) {
	                        return format;
	                    } else {
	                        String ret = out.toString();
	                        if (null == ret || ret.length() == 0) {
	                            return NO_LABEL;
	                        } else {
	                            return out.toString();
	                        }
	                    }

	                } else {
	                    buff.append(format.substring(index, at));
	                    // The tag runs up to the next '@'. In "@name@@weight@" the tags "name" and
	                    // "weight" are read one after the other.
	                    newIndex = format.indexOf('@', at + 1);
	                    if (newIndex == -1) {
	                        return format;
	                    }
	                    tag = format.substring(at + 1, newIndex);
	                    index = newIndex + 1;
	                }

	                if (tag.equals("name")) {
	                    flag |= addText(buff, getSequenceName(seq));
	                } else if (tag.equals("accession")) {
	                    flag |= addText(buff, getAccession(seq));
	                } else if (tag.equals("length")) {
	                    flag |= addText(buff, getLength(seq));
	                } else if (tag.equals("weight")) {
	                    flag |= addText(buff, getWeight(seq));
	                } else if (tag.equals("commonspecies")) {
	                    flag |= addText(buff, getCommonSpecies(seq));
	                } else if (tag.equals("commonspeciesifpossible")) {
	                    flag |= addText(buff, getCommonSpeciesIfPossible(seq));
	                } else if (tag.equals("commonspeciesifpossiblehtml")) {
	                    flag |= addText(buff, getCommonSpeciesIfPossibleHtml(seq));
	                } else if (tag.equals("latinspecies")) {
	                    flag |= addText(buff, getLatinSpecies(seq));
	                } else if (tag.equals("latinspeciesfirst")) {
	                    flag |= addText(buff, getLatinSpeciesFirst(seq));
	                } else if (tag.equals("shortlatinspeciesfirst")) {
	                    flag |= addText(buff, getShort(getLatinSpeciesFirst(seq)));
	                } else if (tag.equals("latinspecieslast")) {
	                    flag |= addText(buff, getLatinSpeciesLast(seq));
	                } else if (tag.equals("shortlatinspecieslast")) {
	                    flag |= addText(buff, getShort(getLatinSpeciesLast(seq)));
	                } else if (tag.equals("sex")) {
	                    flag |= addText(buff, getSex(seq));
	                } else if (tag.equals("shortsex")) {
	                    flag |= addText(buff, getShort(getSex(seq)));
	                } else {
	                    // An unknown tag is copied literally, including both '@' signs, and counts
	                    // as produced, so its group is kept.
	                    buff.append(format.substring(at, newIndex + 1));
	                    flag = true;
	                }
	            }
	        }
	    }

	    /**
	     * Only null counts as "no value"; an empty string is appended and still sets the group's
	     * flag.
	     */
	    private boolean addText(StringBuffer buff, String text) {
	        if (text == null) {
	            return false;
	        } else {
	            buff.append(text);
	            return true;
	        }
	    }

	    private String getSequenceName(Sequence seq) {
	        return seq.getName();
	    }

	    private String getWeight(Sequence seq) {
	        if (MatchWeightAnnotation.hasWeight(seq)) {
	            return " (" + nf.format(MatchWeightAnnotation.getWeight(seq)) + ")";
	        } else {
	            return "";
	        }
	    }

	    private String getAccession(Sequence seq) {
	        String acc = seq.getAccession();
	        if (null == acc || acc.length() == 0) {
	            return NO_LABEL;
	        } else {
	            return acc;
	        }
	    }

	    private String getLength(Sequence seq) {
	        return "" + seq.getLength();
	    }

	    private String getCommonSpecies(Sequence seq) {
	        String commonName = seq.getCommonName();
	        if (StringTools.isEmptyOrNull(commonName)) {
	            return NO_LABEL;
	        } else {
	            return commonName;
	        }
	    }

	    private String getLatinSpecies(Sequence seq) {
	        String latin = seq.getLatinName();
	        if (StringTools.isEmptyOrNull(latin)) {
	            return NO_LABEL;
	        } else {
	            return latin;
	        }
	    }

	    /**
	     * Falls back to the Latin name only when the common-name lookup gave NO_LABEL.
	     */
	    private String getCommonSpeciesIfPossible(Sequence seq) {
	        String commonSpecies = getCommonSpecies(seq);
	        if (NO_LABEL.equals(commonSpecies)) {
	            return getLatinSpecies(seq);
	        } else {
	            return commonSpecies;
	        }
	    }

	    /**
	     * Only a real Latin-name fallback is wrapped in <i>...</i>; a common name or NO_LABEL is
	     * returned plain.
	     */
	    private String getCommonSpeciesIfPossibleHtml(Sequence seq) {
	        String commonSpecies = getCommonSpecies(seq);
	        if (NO_LABEL.equals(commonSpecies)) {
	            commonSpecies = getLatinSpecies(seq);
	            if (!NO_LABEL.equals(commonSpecies)) {
	                commonSpecies = "<i>" + getLatinSpecies(seq) + "</i>";
	            }
	        }
	        return commonSpecies;
	    }

	    private String getLatinSpeciesFirst(Sequence seq) {

	        String latinSpecies = getLatinSpecies(seq);
	        if (latinSpecies == null) {
	            return null;
	        }

	        // The genus is the text before the first space, e.g. "Homo" from "Homo sapiens"; a
	        // name with no space yields null, which drops its group.
	        int sp = latinSpecies.indexOf(' ');
	        String genus;

	        if (sp >= 0) {
	            genus = latinSpecies.substring(0, sp);
	            return genus;
	        } else {
	            return null;
	        }

	    }

	    /**
	     * Skips the first word and any parenthesised part to return everything after it. For
	     * example, "Homo sapiens" gives "sapiens". In "Mus (Pyromys) minutoides", the space at 3
	     * moves index to 4, where '(' jumps to just past ')' at 12; the next space moves index to
	     * 14, giving "minutoides".
	     */
	    private String getLatinSpeciesLast(Sequence seq) {

	        String latinSpecies = getLatinSpecies(seq);
	        if (latinSpecies == null) {
	            return null;
	        }

	        String epithet;

	        int index = 0;

	        do {

	            // The search for ')' starts at the beginning of the string, not at index.
	            if (latinSpecies.charAt(index) == '(') {
	                index = latinSpecies.indexOf(')');
	                if (index == -1) {
	                    return null;
	                }
	                ++index;
	            }

	            int sp = latinSpecies.indexOf(' ', index);
	            if (sp == -1) {
	                return null;
	            } else {
	                index = sp + 1;
	            }

	        } while (latinSpecies.charAt(index) == '(');

	        epithet = latinSpecies.substring(index);
	        return epithet;
	    }

	    /**
	     * Scans the features from 0 to the sequence length and returns the first non-null one
	     * whose type is "source", ignoring case, or null if there is none.
	     */
	    private Feature getSourceFeature(Sequence seq) {
	        Iterator it = seq.getFeatureIterator(0, seq.getLength(), seq.getLength());
	        while (it.hasNext()) {
	            Feature f = (Feature) it.next();
	            if (f != null && f.getType().equalsIgnoreCase("source")) {
	                return f;
	            }
	        }
	        return null;
	    }

	    /**
	     * Reads the first "sex" annotation of the source feature and passes it through
	     * StringTools.removeQuotes; the result is null when there is no source feature or no such
	     * annotation.
	     */
	    private String getSex(Sequence seq) {
	        Feature source = getSourceFeature(seq);
	        if (source != null) {
	            String sex = (String) source.getFirstAnnotation("sex");
	            if (sex != null) {
	                return StringTools.removeQuotes(sex);
	            }
	        }
	        return null;
	    }

	    /**
	     * Keeps only the first character, e.g. "Homo" becomes "H"; null passes through so the
	     * group can still be dropped.
	     */
	    private String getShort(final String text) {
	        if (text == null) {
	            return null;
	        } else {
	            return text.substring(0, 1);
	        }
	    }

	}
