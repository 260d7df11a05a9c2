/*
 * Builds the text shown for a variant on a variant track: the status line, the tooltip and the
 * ordered annotation map that feeds it. getTooltipText combines an alteration header, an optional
 * note on insertion length and the annotation lines from getPrintAnnotations. It also adds the
 * linked alteration of the variant's linkage group, which linkageGroupAlteration rebuilds by
 * clustering the group through VariantRankingTools. Symbol bytes are turned into text with the DNA
 * alphabet.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.variants;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.datatypes.bioinformatics.variant.VariantTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.AnnotationRendererTools;

import java.io.ByteArrayOutputStream;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VariantRendererTools {
    private static final String HORIZONTAL_ELLIPSIS = "…";

    private static final NumberFormat NF = NumberFormat.getIntegerInstance();
    public static final int MAX_ANNOTATION_VALUES_TO_PRINT = 5;

    public static String getName(final Variant v) {
        return v.getSequenceAlteration().getType().toString();
    }

    /**
     * Uses a LinkedHashMap so lines keep insertion order: zygosity, then whichever MappingVariant
     * counts and scores are present, then the variant's other annotations, then database
     * cross-references. The entries added here each hold one value. When putAll replaces an
     * existing key, that key keeps its earlier position.
     */
    public static Map<Object, List<Object>> getPrintAnnotations(final VariantInfo vi) {
        final Map<Object, List<Object>> map = new LinkedHashMap<Object, List<Object>>();

        final Variant v = vi.getVariant();

        map.put("Zygosity", Arrays.asList((Object) v.getZygosity().toString()));

        if (v instanceof MappingVariant) {
            final MappingVariant mv = (MappingVariant) v;
            if (mv.getFrequency() != null) {
                if (mv.getCount() != null && mv.getCoverage() != null) {
                    // With count and coverage known, the line shows both plus the frequency, e.g.
                    // 12, 40 and 30.0 give "12/40 (30.00%)"; otherwise only the frequency with a
                    // percent sign.
                    map.put("Frequency", Arrays.asList((Object) String.format("%d/%d (%.2f%%)", mv.getCount(), mv.getCoverage(), mv.getFrequency())));
                } else {
                    map.put("Frequency", Arrays.asList((Object) String.format("%.2f%%", mv.getFrequency())));
                }
            }
            if (mv.getCount() != null) {
                map.put("Count", Arrays.asList((Object) String.format("%d", mv.getCount())));
            }
            if (mv.getCoverage() != null) {
                map.put("Coverage", Arrays.asList((Object) String.format("%d", mv.getCoverage())));
            }
            if (mv.getProbability() != null) {
                map.put("Probability", Arrays.asList((Object) String.format("%.2f", mv.getProbability())));
            }

            if (mv.getForwardCount() != null && mv.getReverseCount() != null) {
                // Added only when both strand counts are present; the balance from VariantTools is
                // shown to two decimals ahead of the forward and reverse counts.
                map.put("Forward/reverse balance", Arrays.asList((Object) String.format("%.2f (%d/%d)", VariantTools.getForwardReverseBalance(mv), mv.getForwardCount(), mv.getReverseCount())));
            }
            if (mv.getAverageQuality() != null) {
                map.put("Average quality", Arrays.asList((Object) String.format("%.2f", mv.getAverageQuality().doubleValue())));
            }
        }
        map.putAll(AnnotationRendererTools.getAnnotations(v));
        final Set<String> dbXrefs = v.getDbXrefs();
        if (!dbXrefs.isEmpty()) {
            final StringBuilder dbXrefsBuilder = new StringBuilder();
            // Joins the cross-references with a comma and space, with no leading separator.
            for (final String dbXref : dbXrefs) {
                if (dbXrefsBuilder.length() == 0) {
                    dbXrefsBuilder.append(dbXref);
                } else {
                    dbXrefsBuilder.append(", " + dbXref);
                }
            }
            map.put("DbXref", Arrays.asList((Object) dbXrefsBuilder.toString()));
        }
        return map;
    }

    /**
     * Drops null values from each entry. A single remaining value is written as a key/value line;
     * otherwise the list is passed on with the MAX_ANNOTATION_VALUES_TO_PRINT limit.
     */
    private static void appendVariantInfo(final StringBuilder sb, final VariantInfo vi) {
        final Map<Object, List<Object>> printAnnotations = getPrintAnnotations(vi);
        for (final Map.Entry<Object, List<Object>> entry : printAnnotations.entrySet()) {
            final List<Object> value = entry.getValue();
            value.removeAll(CreateList.of(null));
            if (value.size() == 1) {
                AnnotationRendererTools.append(sb, entry.getKey().toString(), value.get(0).toString());
            } else {
                AnnotationRendererTools.append(sb, entry.getKey(), value, MAX_ANNOTATION_VALUES_TO_PRINT);
            }
        }
    }

    /**
     * The variant's linkage group must be set first, since the linked alteration is built from it.
     * The two lengths only matter when trackInsertionLength is above zero.
     */
    public static String getTooltipText(final VariantInfo vi, int trackInsertionLength, int variantInsertionLength) {
        final Variant variant = vi.getVariant();
        final SequenceAlteration sequenceAlteration = variant.getSequenceAlteration();

        StringBuilder sb = new StringBuilder();
        sb.append(sequenceAlteration.getType().toString() + ": " + sequenceAlteration.getAlterationString());
        sb.append(Platform.getLineSeparator());
        // There are three cases. Equal lengths report all symbols. A shorter track length, e.g. 3
        // against 7, gives "Showing the length of 3 of the 7 inserted symbols." A longer track
        // length reports all variant symbols inside the longer insertion.
        if (trackInsertionLength > 0) {
            if (trackInsertionLength == variantInsertionLength) {
                sb.append(String.format("Showing the length of all %d inserted symbols.", variantInsertionLength));
            } else if (trackInsertionLength < variantInsertionLength) {
                sb.append(String.format("Showing the length of %d of the %d inserted symbols.", trackInsertionLength, variantInsertionLength));
            } else {
                sb.append(String.format("Showing the length of all %d inserted symbols in an insertion of length %d.", variantInsertionLength, trackInsertionLength));
            }
            sb.append(Platform.getLineSeparator());
        }
        final StringBuilder infoSb = new StringBuilder();
        VariantRendererTools.appendVariantInfo(infoSb, vi);
        sb.append(infoSb);
        final String linkageGroupAlterationString = VariantRendererTools.linkageGroupAlteration(vi);
        // The linked line is skipped when the group's combined alteration reads the same as this
        // variant's own alteration string.
        if (!linkageGroupAlterationString.equals(sequenceAlteration.getAlterationString())) {
            sb.append("Linked Alteration: " + linkageGroupAlterationString);
            sb.append(Platform.getLineSeparator());
        }
        sb.append("―");
        sb.append(Platform.getLineSeparator());
        sb.append("Hold Shift to display tooltip without delay");
        return sb.toString();
    }

    /**
     * The size uses the default-locale integer format, so grouping separators depend on the
     * locale.
     */
    public static String getStatusInformation(final VariantInfo variant) {
        return "Annotation: Variant (" + getName(variant.getVariant()) +
                ") " + variant.getRegion().toUserString() +
                ", size " + NF.format(variant.getRegion().getSize());
    }

    /**
     * Concatenates the reference and alternative symbols of each cluster's variants in list order,
     * joins the clusters with a horizontal ellipsis and puts " > " between the two sides. Example:
     * a cluster with reference A and alternative G, then a deletion cluster with reference CT and
     * no alternative, gives "A…CT > G…-".
     */
    static String linkageGroupAlteration(final VariantInfo variant) {
        final LinkageGroupInfo linkageGroup = variant.getLinkageGroup();
        final List<List<VariantInfo>> variantInfoClusters = VariantRankingTools.splitInClusters(linkageGroup);

        final StringBuilder sbref = new StringBuilder();
        final StringBuilder sbalt = new StringBuilder();
        for (final List<VariantInfo> cluster : variantInfoClusters) {
            if (sbref.length() > 0) {
                sbref.append(HORIZONTAL_ELLIPSIS);
            }
            if (sbalt.length() > 0) {
                sbalt.append(HORIZONTAL_ELLIPSIS);
            }

            final ByteArrayOutputStream reference = new ByteArrayOutputStream();
            final ByteArrayOutputStream alternative = new ByteArrayOutputStream();
            for (final VariantInfo v : cluster) {
                byte[] vref = v.getVariant().getSequenceAlteration().getReferenceSymbols();
                byte[] valt = v.getVariant().getSequenceAlteration().getAlternativeSymbols();
                reference.write(vref, 0, vref.length);
                alternative.write(valt, 0, valt.length);
            }
            sbref.append(VariantRendererTools.toSymbolString(reference.toByteArray()));
            sbalt.append(VariantRendererTools.toSymbolString(alternative.toByteArray()));
        }
        return sbref.toString() + " > " + sbalt.toString();
    }

    /**
     * An empty symbol run, such as the alternative of a pure deletion, is shown as a single dash.
     */
    private static String toSymbolString(final byte[] symbolIndices) {
        String s = AlphabetTools.convertToString(symbolIndices, VariantRendererTools.ALPHABET);
        return s.length() == 0 ? "-" : s;
    }

    protected static final Alphabet ALPHABET = AlphabetTools.getDnaAlphabet();
}
