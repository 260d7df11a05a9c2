/*
 * Exports the features of each input sequence as GTF text lines: column fields come from a
 * FormatDescription, and the attribute text is built once per feature. Top-level write first scans
 * every input to sum lengths and check that some feature type is exportable. Then, per sequence,
 * it either streams features one by one or sorts them by name into a shared on-disk list and
 * splits them into same-name groups. Each group has its mRNA and CDS features paired into numbered
 * transcripts, and every interval is written as a row, plus codon rows for CDS-like features.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.clc.formats.FeatureWritable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.SimplePosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import org.slf4j.Logger;

final class GtfTools {

    /**
     * Used only to log a CDS that no mRNA contains.
     */
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "GtfTools");

    /**
     * Entry point that fixes the format to GTF; returns true once every sequence has been written
     * or when nothing exportable was found, in which case a message is appended to errors.
     */
    static boolean writeGTF(final Iterable<FeatureWritable> input, final Writer pw, final List<String> errors, final Activity activity) throws InterruptedException, IOException {
        return write(input, pw, errors, activity, FormatDescription.GTF);
    }

    /**
     * Two passes over input, so the iterable must yield the same sequences twice. The first pass
     * only sums lengths and sets flags. The second pass writes rows, while sortedList is created
     * once and reused for every sequence.
     */
    private static boolean write(final Iterable<FeatureWritable> input, final Writer pw, final List<String> errors, final Activity activity,
                                 final FormatDescription format) throws InterruptedException,
            IOException {
        IoList<Feature> sortedList = null;
        try {
            boolean invalidChrNameFound = false;
            Iterator<FeatureWritable> iterator = input.iterator();
            boolean hasGroupsFlat = false;
            boolean hasNonFlat = false;
            int totalLength = 0;
            while (iterator.hasNext()) {
                FeatureWritable fw = iterator.next();
                // Lengths are summed for every sequence even after both flags are set, because the
                // total is the denominator for progress.
                totalLength += fw.getFeatureIterable().getLength();
                if (hasGroupsFlat && hasNonFlat) {
                    continue;
                }
                final Set<String> types = fw.getFeatureIterable().getFeatureTypes();
                for (final String s : types) {
                    hasNonFlat |= format.typeFilter.doesInclude(s);
                    hasGroupsFlat |= groupTypes.contains(s);
                }
            }
            // No type passed format.typeFilter, so nothing is written and true is still returned,
            // with the explanation in errors.
            if (!hasNonFlat) {
                errors.add("Please check input, no relevant annotations that can be exported!");
                return true;
            }
            int activityCount = 1;
            // Grouping needs two child activities per sequence (sort and write), so each one gets
            // half the share. For example, a length of 500 of a 1000 total with activityCount 2
            // gives 0.25 each.
            if (hasGroupsFlat) {
                activityCount = 2;
                sortedList = new DefaultIoList<Feature>();
            }
            iterator = input.iterator();
            while (true) {
                if (iterator.hasNext()) {
                    FeatureWritable fw = iterator.next();
                    final String chr = fw.getChromosomeName();
                    final double progress = (double) fw.getFeatureIterable().getLength() / (double) (totalLength * activityCount);
                    final Iterator<List<Feature>> groupFeatures;
                    if (hasGroupsFlat) {
                        // The shared list still holds the previous sequence's features and must be
                        // emptied before the next sequence is buffered into it.
                        sortedList.clear();
                        groupFeatures = groupFeatureIterator(fw, format.featureFilter, activity.getChildActivity(progress), sortedList);
                    } else {
                        groupFeatures = filterIterator(fw, format.featureFilter);
                    }
                    final String finalChr;
                    // A space in a sequence name would break the tab-separated columns, so spaces
                    // become underscores and one warning is added after the last sequence.
                    if (chr.contains(" ")) {
                        finalChr = chr.replaceAll(" ", "_");
                        invalidChrNameFound = true;
                    } else {
                        finalChr = chr;
                    }
                    final boolean result = write(finalChr, groupFeatures, pw, errors, activity.getChildActivity(progress), format);
                    if (result) {
                        continue;
                    }
                    break;
                } else {
                    if (invalidChrNameFound) {
                        errors.add(
                                "Some sequence names contained spaces, these are replaced by '_' in the GTF file.");
                    }
                    return true;
                }
            }
            return false;
        } finally {
            if (sortedList != null) {
                sortedList.cleanup();
            }
        }

    }

    /**
     * For each group, pairing strips out the mRNA and CDS features. Transcript ids are the group
     * name plus a 1-based counter, e.g. "BRCA" gives "BRCA.1", "BRCA.2".
     */
    private static boolean write(final String chr, final Iterator<List<Feature>> groupFeatures,
                                 final Writer pw, final List<String> errors,
                                 final Activity childActivity, final FormatDescription format) throws IOException {
        while (groupFeatures.hasNext()) {
            final List<Feature> group = groupFeatures.next();
            String groupName = group.get(0).getName();
            final List<Pair<Feature, Feature>> transcripts = pairTranscriptAndCodingSequence(group);
            int transcriptId = 1;
            for (final Pair<Feature, Feature> f : transcripts) {
                String subgroup = groupName + "." + transcriptId++;
                if (f.left() != null) {
                    write(chr, subgroup, groupName, f.left(), pw, format);
                }
                if (f.right() != null) {
                    write(chr, subgroup, groupName, f.right(), pw, format);
                }
            }
            // Pairing has already reduced group to the features that are neither mRNA nor CDS. So
            // only a group without any transcript pair writes its gene features, using the group
            // name as both gene and transcript id.
            if (transcripts.isEmpty()) {
                for (final Feature f : group) {
                    if (f.getType().equals(FeatureTypes.GENE) || f.getType().equals(GENE_TYPE)) {
                        write(chr, groupName, groupName, f, pw, format);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Removes all MRNA and CDS from input list and tries to pair MRNA and CDS into pairs that where CDS is within one and only one MRNA Rules:
     * 1. if CDS is inside on MRNA pair those 2. if CDS is inside multiple MRNA: a) pair with the smallest MRNA b) If same size pair with the
     * first one found 3. CDS with no MRNA are added as single Features in the right of the pair 4. MRNA with no CDS are added as single
     * Features in the left of the pair
     *
     * @param list the features of one group; afterwards it only holds the features that are neither MRNA nor CDS
     * @return A list of MRNA, CDS pairs.
     */
    private static List<Pair<Feature, Feature>> pairTranscriptAndCodingSequence(final List<Feature> list) {
        List<Feature> mRNA = CreateList.of();
        List<Feature> cds = CreateList.of();
        final List<Feature> rest = CreateList.of();
        final List<Pair<Feature, Feature>> result = CreateList.of();

        for (final Feature f : list) {
            final String type = f.getType();
            if (type.equals(FeatureTypes.MRNA) || type.equals(MRNA_TYPE)) {
                mRNA.add(f);
            } else if ((type.equals(FeatureTypes.CDS) || type.equals(CDS_TYPE))) {
                cds.add(f);
            } else {
                rest.add(f);
            }
        }

        // First pass pairs only CDS features contained in exactly one mRNA and removes that mRNA.
        // This way ambiguous CDS features in the second pass see fewer competing candidates.
        Iterator<Feature> iterator = cds.iterator();
        while (iterator.hasNext()) {
            final Feature cdsFeature = iterator.next();
            final List<Feature> possibleTranscripts = CreateList.of();
            for (final Feature transcript : mRNA) {
                final Region intersect = cdsFeature.getRegion().getIntersection(transcript.getRegion());
                // Containment test: the CDS lies wholly inside the transcript when their
                // intersection equals the CDS region itself.
                if (intersect != null && intersect.equals(cdsFeature.getRegion())) {
                    possibleTranscripts.add(transcript);
                }
            }
            if (possibleTranscripts.size() == 0) {
                result.add(Pair.of((Feature) null, cdsFeature));
                iterator.remove();
            } else if (possibleTranscripts.size() == 1) {
                result.add(Pair.of(possibleTranscripts.get(0), cdsFeature));
                iterator.remove();
                mRNA.remove(possibleTranscripts.get(0));
            }
        }

        // Second pass over the CDS features left ambiguous; every branch removes the current CDS
        // from cds.
        iterator = cds.iterator();
        while (iterator.hasNext()) {
            final Feature cdsFeature = iterator.next();
            final List<Feature> possibleTranscripts = CreateList.of();
            for (final Feature transcript : mRNA) {
                final Region intersect = cdsFeature.getRegion().getIntersection(transcript.getRegion());
                if (intersect != null && intersect.equals(cdsFeature.getRegion())) {
                    possibleTranscripts.add(transcript);
                }
            }
            if (possibleTranscripts.size() == 0) {
                LOGGER.info(cdsFeature.toString() + " doesn't have a transcript!");
                result.add(Pair.of((Feature) null, cdsFeature));
                iterator.remove();
            } else if (possibleTranscripts.size() == 1) {
                result.add(Pair.of(possibleTranscripts.get(0), cdsFeature));
                iterator.remove();
                mRNA.remove(possibleTranscripts.get(0));
            } else {
                // The strict less-than keeps the first candidate on equal sizes, so mRNA list
                // order decides ties.
                Feature smallest = null;
                for (final Feature f : possibleTranscripts) {
                    if (smallest == null) {
                        smallest = f;
                    } else if (f.getRegion().getSize() < smallest.getRegion().getSize()) {
                        smallest = f;
                    }
                }
                result.add(Pair.of(smallest, cdsFeature));
                iterator.remove();
                mRNA.remove(smallest);
            }
        }

        for (final Feature cdsFeature : cds) {
            result.add(Pair.of((Feature) null, cdsFeature));
        }

        for (final Feature transcript : mRNA) {
            result.add(Pair.of(transcript, (Feature) null));
        }
        // The caller's list is overwritten in place with the remaining features; the caller relies
        // on this.
        list.clear();
        list.addAll(rest);
        return result;
    }

    /**
     * One row per interval of the region, each row followed by the same attribute text. A split
     * CDS with three intervals therefore gives three rows before any codon rows.
     */
    private static void write(final String chr, final String subGroupId, final String groupId, final Feature f, final Writer pw, final FormatDescription format) throws IOException {
        final String attrib = format.getAttributes(groupId, subGroupId, f);

        for (final Interval i : f.getRegion()) {
            final String cols = format.getColumns(chr, groupId, subGroupId, f, i, FeatureType.ColumnType.DEFAULT);
            pw.write(cols);
            pw.write(attrib);
            pw.write(Platform.getLineSeparator());
        }

        // Codon rows are emitted only for features the format maps to the CDS type, and only at
        // ends that are plain positions.
        if (format.shouldWriteStartEndCodon(f)) {
            if (f.getRegion().getFirstPos() instanceof SimplePosition) {
                String cols;
                // The interval spans from the first position to three positions further. On the
                // minus strand, transcription ends there, so it is labelled as the end codon.
                Interval i = new SimpleInterval(f.getRegion().getFirstPos(), f.getRegion().getFirstPos().getMovedPosition(3));
                if (f.getRegion().getStrand() == Region.Strand.MINUS) {
                    cols = format.getColumns(chr, groupId, subGroupId, f, i, FeatureType.ColumnType.END_CODON);
                } else {
                    cols = format.getColumns(chr, groupId, subGroupId, f, i, FeatureType.ColumnType.START_CODON);
                }
                pw.write(cols);
                pw.write(attrib);
                pw.write(Platform.getLineSeparator());
            }

            if (f.getRegion().getLastPos() instanceof SimplePosition) {
                String cols;
                // Mirror of the first-position case: the last three positions are the end codon on
                // the plus strand and the start codon on the minus strand.
                Interval i = new SimpleInterval(f.getRegion().getLastPos().getMovedPosition(-3), f.getRegion().getLastPos());
                if (f.getRegion().getStrand() == Region.Strand.MINUS) {
                    cols = format.getColumns(chr, groupId, subGroupId, f, i, FeatureType.ColumnType.START_CODON);
                } else {
                    cols = format.getColumns(chr, groupId, subGroupId, f, i, FeatureType.ColumnType.END_CODON);
                }
                pw.write(cols);
                pw.write(attrib);
                pw.write(Platform.getLineSeparator());
            }
        }
    }

    /**
     * Without grouping, each filtered feature becomes its own one-element group, so pairing sees a
     * lone mRNA or CDS and numbers it ".1".
     */
    private static Iterator<List<Feature>> filterIterator(final FeatureWritable fw, final Filter<Feature> featureFilter) {
        final Iterator<Feature> fi = IteratorTools.getFilteredIterator(fw.getFeatureIterable().getFeatureIterator(), featureFilter);
        return IteratorTools.getMappedIterator(fi, new Mapper<Feature, List<Feature>>() {
            @Override
            public List<Feature> getMappingOf(final Feature source) {
                return Collections.singletonList(source);
            }
        });
    }

    /**
     * Buffers the filtered features into sortedList and sorts them by name. It then returns a lazy
     * iterator that yields runs of equal names, e.g. names A, A, B give [A, A] then [B].
     */
    private static Iterator<List<Feature>> groupFeatureIterator(final FeatureWritable fw, final Filter<Feature> featureFilter, final Activity childActivity, final IoList<Feature> sortedList) throws InterruptedException {
        final IoListBuffer<Feature> buffer = new IoListBuffer<Feature>(sortedList);
        int c = 0;
        final Iterator<Feature> fi = IteratorTools.getFilteredIterator(fw.getFeatureIterable().getFeatureIterator(), featureFilter);
        while (fi.hasNext()) {
            final Feature f = fi.next();
            buffer.add(f);
            // The mask is zero when c is a multiple of 1024, including the very first feature, so
            // stop requests are checked at features 0, 1024, 2048 and so on.
            if ((c & 0x3FF) == 0) { // every 1024
                childActivity.checkStop();
            }
            c++;
        }
        // Features still held in the buffer must reach the list before sorting, or they would be
        // missing from the groups.
        buffer.flush();

        sortedList.sort(new Comparator<Feature>() {
            @Override
            public int compare(final Feature o1, final Feature o2) {
                return o1.getName().compareTo(o2.getName());
            }
        }, childActivity);

        return new Iterator<List<Feature>>() {

            final Iterator<Feature> inner = sortedList.iterator();

            // One-element lookahead, filled at construction: next is the first feature of the
            // group not yet returned, or null when the list is exhausted.
            Feature next = doNext();

            @Override
            public boolean hasNext() {
                return next != null;
            }

            @Override
            public List<Feature> next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                final List<Feature> group = CreateList.of(next);
                final String name = next.getName();
                // Consumes features while the name matches. The first mismatch stays in next as
                // the start of the following group.
                while (true) {
                    next = doNext();
                    if (next != null && next.getName().equals(name)) {
                        group.add(next);
                    } else {
                        return group;
                    }
                }

            }

            private Feature doNext() {
                if (inner.hasNext()) {
                    return inner.next();
                }
                return null;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Maps a feature and a row kind to the text of the feature-type column. EXON and CDS are
     * returned as these very constants, which callers compare by identity.
     */
    public interface FeatureType {

        String EXON = "EXON";
        String CDS = "CDS";
        String START = "start_codon";
        String END = "end_codon";

        public enum ColumnType {
            DEFAULT, START_CODON, END_CODON
        }

        String getFeatureType(Feature f, ColumnType t);
    }

    /**
     * Alternative type strings accepted alongside the FeatureTypes constants wherever mRNA, CDS or
     * gene features are recognised.
     */
    private static final String CDS_TYPE = "Predicted CDS";

    private static final String MRNA_TYPE = "Predicted mRNA";

    private static final String GENE_TYPE = "Predicted gene";

    /**
     * Types that both enable grouping and, through the GTF string filter, decide which features
     * are exported at all.
     */
    private static Set<String> groupTypes = CreateSet.of(FeatureTypes.GENE, FeatureTypes.MRNA, FeatureTypes.CDS, FeatureTypes.EXON, CDS_TYPE,
            MRNA_TYPE, GENE_TYPE);

    private static final Filter<String> GTF_STRING_FILTER = new Filter<String>() {
        @Override
        public boolean doesInclude(final String string) {
            return groupTypes.contains(string);
        }
    };

    /**
     * Accepts every type, so this format exports every feature.
     */
    private static final Filter<String> GFF_STRING_FILTER = new Filter<String>() {
        @Override
        public boolean doesInclude(final String feature) {
            return true;
        }
    };

    /**
     * Bundles per-format settings: the file filter, which types to export, how feature types are
     * named, and how attributes are joined. GTF joins key and value with a space and separates
     * pairs with "; ".
     */
    public enum FormatDescription {
        GTF("General transfer format", "gtf", GTF_STRING_FILTER, GTF_FEATURES_TYPE, GTF_ATTRIBUTES_TYPES, " ", "; "),
        GFF("General feature format", "gff", GFF_STRING_FILTER, GFF_FEATURE_TYPE, null, "=", ";");

        private static final char COLUMN_SPERATOR = '\t';

        public final String desc;
        public final String extension;
        public final ClcFileFilter fileFilter;
        public final Filter<Feature> featureFilter;
        public final Filter<String> typeFilter;
        public final FeatureType type;
        private final AttributeTypes attributes;
        private final String keyValueSeperator;
        private final String attribSeperator;

        FormatDescription(final String desc, final String extension, final Filter<String> filter, final FeatureType type, final AttributeTypes attribs, final String keyValueSeperator, final String attribSeperator) {
            this.desc = desc;
            this.extension = extension;
            fileFilter = new ClcFileFilter(
                    new String[]{extension},
                    desc + " (." + extension + ")");
            typeFilter = filter;
            // Derived from the string filter so features are selected purely by their type string.
            featureFilter = new Filter<Feature>() {
                @Override
                public boolean doesInclude(final Feature feature) {
                    return filter.doesInclude(feature.getType());
                }
            };
            this.type = type;
            this.attributes = attribs;
            this.attribSeperator = attribSeperator;
            this.keyValueSeperator = keyValueSeperator;
        }

        /**
         * True only when the type mapping yields the CDS constant for a default row, i.e. for CDS
         * features under GTF.
         */
        public boolean shouldWriteStartEndCodon(final Feature f) {
            return type.getFeatureType(f, FeatureType.ColumnType.DEFAULT) == FeatureType.CDS;
        }

        /**
         * Builds key, separator and quoted value for each pair. With GTF this gives: gene_id "G";
         * transcript_id "G.1".
         */
        public String getAttributes(final String groupId, final String subGroupId, final Feature f) {
            final List<Pair<String, String>> attribs = attributes.getAttributes(groupId, subGroupId, f);
            final StringBuilder sb = new StringBuilder();
            for (final Pair<String, String> p : attribs) {
                if (sb.length() > 0) {
                    sb.append(attribSeperator);
                }
                sb.append(p.left());
                sb.append(keyValueSeperator);
                sb.append('\"');
                sb.append(p.right());
                sb.append('\"');
            }
            return sb.toString();
        }

        /**
         * Every column, the last one included, is followed by a tab, so the attribute text
         * appended by the caller lands in the ninth field.
         */
        public String getColumns(final String chr, final String groupId, final String subGroupId, final Feature f, final Interval i, final FeatureType.ColumnType t) {
            final StringBuilder sb = new StringBuilder();
            for (final GtfGffColumns c : GtfGffColumns.values()) {
                sb.append(c.getString(chr, f, i, type, t));
                sb.append(COLUMN_SPERATOR);
            }
            return sb.toString();
        }

        private enum GtfGffColumns {
            CHROMOSOME {
                @Override
                protected String getString(final String chr, final Feature f, final Interval interval, final FeatureType type, final FeatureType.ColumnType t) {
                    return chr;
                }
            },
            SOURCE {
                @Override
                protected String getString(final String chr, final Feature f, final Interval interval, final FeatureType type, final FeatureType.ColumnType t) {
                    return source;
                }
            },
            FEATURE {
                @Override
                protected String getString(final String chr, final Feature f, final Interval interval, final FeatureType type, final FeatureType.ColumnType t) {
                    return type.getFeatureType(f, t);
                }
            },
            START {
                @Override
                protected String getString(final String chr, final Feature f, final Interval interval, final FeatureType type, final FeatureType.ColumnType t) {
                    // The start adds one to the minimum while the end takes the maximum as is. So
                    // an interval with minimum 0 and maximum 3 is written as start 1, end 3.
                    return Integer.toString(interval.getFirstPos().getMin() + 1);
                }
            },
            END {
                @Override
                protected String getString(final String chr, final Feature f, final Interval interval, final FeatureType type, final FeatureType.ColumnType t) {
                    return Integer.toString(interval.getLastPos().getMax());
                }
            },
            SCORE {
                @Override
                protected String getString(final String chr, final Feature f, final Interval interval, final FeatureType type, final FeatureType.ColumnType t) {
                    return "0";
                }
            },
            STRAND {
                @Override
                protected String getString(final String chr, final Feature f, final Interval interval, final FeatureType type, final FeatureType.ColumnType t) {
                    final Region.Strand strand = f.getRegion().getStrand();
                    if (strand == Region.Strand.PLUS) {
                        return "+";
                    } else if (strand == Region.Strand.MINUS) {
                        return "-";
                    }
                    return ".";
                }
            },
            /**
             * For CDS rows, the value is the summed length of the preceding intervals modulo 3;
             * codon rows of a CDS get 0 and other features get ".". For example, intervals of
             * lengths 100 and 50 give frames 0 then 1 (100 % 3).
             */
            FRAME {
                @Override
                protected String getString(final String chr, final Feature f, final Interval interval, final FeatureType type, final FeatureType.ColumnType t) {
                    if (type.getFeatureType(f, FeatureType.ColumnType.DEFAULT) == FeatureType.CDS) {
                        if (type.getFeatureType(f, t) == FeatureType.CDS) {
                            int len = 0;
                            for (final Interval i : f.getRegion()) {
                                // Matched by identity, so the interval must be the same object the
                                // region iteration yields, as the per-interval row loop passes.
                                if (i == interval) {
                                    return "" + ((len) % 3);
                                }
                                len += i.getMaxLength();
                            }
                            return "0";
                        } else {
                            return "0";
                        }
                    }
                    return ".";
                }
            };

            /**
             * Constant written into the second column of every row.
             */
            private static String source = "ZALVEVIO";

            protected abstract String getString(String chr, Feature f, Interval interval, FeatureType type, FeatureType.ColumnType t);
        }
    }

    /**
     * GTF knows only exon and CDS rows besides codons. mRNA and gene features both become exon
     * rows, and any other type throws, which the type filter is there to prevent.
     */
    private static final FeatureType GTF_FEATURES_TYPE =
            new FeatureType() {
                @Override
                public String getFeatureType(final Feature f, final FeatureType.ColumnType t) {
                    switch (t) {
                        case END_CODON:
                            return END;
                        case START_CODON:
                            return START;
                        default:
                    }
                    if (f.getType().equals(FeatureTypes.MRNA) || f.getType().equals(FeatureTypes.GENE) || f.getType().equals(MRNA_TYPE) || f.getType().equals(GENE_TYPE)) {
                        return EXON;
                    } else if (f.getType().equals(FeatureTypes.CDS) || f.getType().equals(CDS_TYPE)) {
                        return CDS;
                    } else {
                        throw new IllegalArgumentException("Feature type: " + f.getType() + " not supported");
                    }
                }
            };

    /**
     * GFF writes the feature's own type string for default rows.
     */
    private static final FeatureType GFF_FEATURE_TYPE =
            new FeatureType() {
                @Override
                public String getFeatureType(final Feature f, final FeatureType.ColumnType t) {
                    switch (t) {
                        case END_CODON:
                            return END;
                        case START_CODON:
                            return START;
                        default:
                    }
                    return f.getType();
                }
            };

    private interface AttributeTypes {
        public List<Pair<String, String>> getAttributes(final String groupId, final String subGroupId, final Feature f);
    }

    /**
     * GTF attributes are always exactly gene_id and transcript_id, in that order.
     */
    private static final AttributeTypes GTF_ATTRIBUTES_TYPES = new AttributeTypes() {
        @Override
        public List<Pair<String, String>> getAttributes(final String groupId, final String subGroupId, final Feature f) {
            final List<Pair<String, String>> annot = CreateList.of();
            annot.add(Pair.of("gene_id", groupId));
            annot.add(Pair.of("transcript_id", subGroupId));
            return annot;
        }
    };
}
