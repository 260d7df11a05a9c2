/*
 * Writes features grouped by chromosome as GFF3 text: a version line, then, for each chromosome
 * that has features, a sequence-region line followed by one tab-separated line per converted
 * feature. A prepass over the whole input supplies landmarks and an ID generator. Each chromosome
 * is then converted into three tables: IDs to features, parent IDs to child IDs, and a set of root
 * IDs kept up to date as features arrive. Roots are written sorted by position, with the
 * chromosome's own landmark first, and each written feature pulls in its children depth first once
 * all their parents are out. Writing removes entries from the ID table, so anything left
 * afterwards is reported as an error.
 */
package com.zalvevio.baseimplementation.exportplugins.gff3;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.base.algo.gis.imports.feature.gff3.Gff3Attribute;
import com.zalvevio.base.algo.gis.imports.feature.gff3.Gff3Feature;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Exporter for converting from Features to Gff3 format.
 *
 */
public class Gff3Exporter {

    /**
     * The name of the format
     */
    public static final String FORMAT_NAME = "GFF3";
    /**
     * The file extension of the format
     */
    public static final String FILE_EXTENSION = "gff3";
    /**
     * The fileFilter for GFF3 files
     */
    public static final ClcFileFilter FILE_FILTER = new ClcFileFilter(new String[] {FILE_EXTENSION}, "GFF (.gff3)");
    private static final char PERCENT = '%';
    private static final String PERCENT_RFC = "%25";
    private static final String DEFAULT_STRAND = "?";
    private static final String DEFAULT_DOT = ".";
    /**
     * Uppercase hex, zero padded to two digits; a result longer than two digits means the code
     * point is above 0xFF.
     */
    private static final String AT_LEAST_TWO_DIGIT_HEX = "%02X";
    /**
     * Separators of the attribute column, encoded only in attribute tags and values, so the value
     * a;b becomes a%3Bb.
     */
    private static final Set<Character> ATTRIBUTE_CHAR_TO_ENCODE = CreateSet.of(';', '=', '&', ',');
    /**
     * Encoded in every column and every attribute; the attribute separators above are added only
     * for attribute text.
     */
    private static final Set<Character> COLUMN_CHARS_TO_ENCODE = CreateSet.of('\t', '\n', '\r', (char)0, (char)8, (char)12); // At least for strings.
    /**
     * Same character as PERCENT, compared against a code point in the sequence-ID escaping.
     */
    private static final int PERCENTAGE_CODE_POINT = 37;
    private static final Comparator<Gff3Feature> GENOMIC_POSITION_COMPARATOR = new GenomicPositionComparator();
    /**
     * Matches a single character; any character outside it is percent-encoded in the sequence-ID
     * column and on the sequence-region line.
     */
    private static final Pattern SEQID_ALPHABET = Pattern.compile("[-a-zA-Z0-9.:*$@!+_?|^]");

    public Gff3Exporter() {
    }

    /**
     * Method for receiving features from Chromosomes and writing them to file.
     * The features will be stored in memory.
     *
     * @param chrsAndFeatures features to export
     * @param writer the writer to write to.
     * @param problems any problems arising during the process
     * @param activity the processes activity
     * @throws IOException if any error occurs during export and therefore will cause the export to fail
     * @throws Gff3ExporterException if the features contains illegal values etc.
     */
    public static void export(Collection<Pair<Chromosome, Iterable<? extends Feature>>> chrsAndFeatures, BufferedWriter writer,
                              ProblemTarget problems, Activity activity
            ) throws IOException, Gff3ExporterException {
        // Four percent of the parent activity's progress goes to the prepass and the rest to
        // writing.
        double prepassRelativeProgress = 0.04;
        Activity prepassActivity = activity.getChildActivity(prepassRelativeProgress);
        prepassActivity.setCurrentActivity("Prepassing");
        // The prepass runs over the whole collection before anything is written, so its landmarks
        // and generator cover every chromosome.
        Gff3PrePassInfo prepass = Gff3ExportTools.buildPrepass(chrsAndFeatures);
        prepassActivity.setProgress(1.0);

        writePreamble(writer);
        Activity writeActivity = activity.getChildActivity(1 - prepassRelativeProgress);
        writeActivity.setCurrentActivity("Exporting");
        int chrIndex = 0;
        for (Pair<Chromosome, Iterable<? extends Feature>> chrAndFeatures : chrsAndFeatures) {
            Chromosome chr = chrAndFeatures.left();
            Iterable<? extends Feature> features = chrAndFeatures.right();
            // Chromosomes with no features get neither a sequence-region line nor feature lines.
            // The iterable is iterated here and again during conversion, so it must support more
            // than one pass.
            if (features.iterator().hasNext()) {
                writeFeatures(chr, features, prepass, writer, problems);
            }
            writeActivity.setProgress(chrIndex, chrsAndFeatures.size());
            chrIndex++;
        }
        writeActivity.setProgress(1.0);
    }

    private static void writePreamble(BufferedWriter writer) throws IOException {
        writer.write("##gff-version 3.2.1\n");
    }

    private static void writeFeatures(Chromosome chr, Iterable<? extends Feature> features, Gff3PrePassInfo prepass,
                                      BufferedWriter writer, ProblemTarget problems) throws IOException, Gff3ExporterException {
        // Start is always 1 and end is the chromosome length; the name gets the same strict
        // escaping as the sequence-ID column, so an unsupported character aborts here.
        writer.write("##sequence-region " + escapeSpecialCharacters(chr.getName()) + " " +  1 + " " + chr.getLength() + "\n");
        // Sort features and store
        MapOfLists<String, String> parentIdToChildrenIds = MapOfLists.createEmpty(); // Directed graph
        MapOfLists<String, Gff3Feature> featuresFromId = MapOfLists.createEmpty(); // Lookup table
        // IDs of features with no stored ancestor. All three structures are new for each
        // chromosome, so ID uniqueness is only checked within one chromosome.
        LinkedHashSet<String> featuresWithoutParents = new LinkedHashSet<>();
        // Convert the features to GFF3
        convertFeatures(chr, features, prepass, problems, parentIdToChildrenIds, featuresFromId, featuresWithoutParents);
        // Write to parents and recursive write children
        writeRoots(chr, prepass, writer, problems, parentIdToChildrenIds, featuresFromId, featuresWithoutParents);
    }

    private static void convertFeatures(Chromosome chr, Iterable<? extends Feature> features, Gff3PrePassInfo prepass,
                                        ProblemTarget problems, MapOfLists<String, String> parentIdToChildrenIds,
                                        MapOfLists<String, Gff3Feature> featuresFromId,
                                        LinkedHashSet<String> featuresWithoutParents) throws Gff3ExporterException {
        for (Feature feat : features) {
            // One input feature may become several GFF3 features, possibly sharing an ID, which is
            // why the lookup tables hold lists.
            List<Gff3Feature> newFeatures = Gff3ExportTools.convertFeature(feat, chr, prepass, problems);
            // Validate new features before placing them.
            Set<String> ids = newFeatures.stream().map(x -> x.getId()).collect(Collectors.toSet());
            // Only IDs stored by earlier input features count as duplicates; repeats inside one
            // batch collapse in the set and are allowed.
            for (String id: ids) {
                if (!featuresFromId.get(id).isEmpty()) {
                    throw new Gff3ExporterException("IDs are required to be unique. More than one feature has ID [" + id + "].");
                }
            }
            // Put the new features in place
            for (Gff3Feature newFeature : newFeatures) {
                featuresFromId.add(newFeature.getId(), newFeature);
                if (newFeature.hasParents()) {
                    for (String parent : newFeature.getParentIds()) {
                        // Edges are recorded even when the parent has not arrived yet, so a parent
                        // that arrives later can find its earlier children.
                        parentIdToChildrenIds.add(parent, newFeature.getId());
                    }
                }
                // Runs for each feature of the batch after its edges are stored, keeping the root
                // set consistent with the order of arrival.
                addToRoot(newFeature, parentIdToChildrenIds, featuresFromId, featuresWithoutParents);
            }
        }
    }

    /**
     * Keeps the root set correct incrementally. Example: child C with Parent P arrives first; P is
     * unknown, so C becomes a root. When P arrives, its known child C is removed from the roots,
     * and P, having no parents, is added. A feature with an ancestor that is already a root is not
     * added.
     */
    private static void addToRoot(Gff3Feature feat, MapOfLists<String, String> parentIdToChildrenIds,
                                  MapOfLists<String, Gff3Feature> featuresFromId,
                                  LinkedHashSet<String> featuresWithoutParents) {
        Set<String> seenIds = new HashSet<>();
        // Children that arrived earlier now have a stored parent, so they stop being roots.
        removeChildren(feat, parentIdToChildrenIds, featuresWithoutParents);
        if (ancestorsAlreadyInRoot(feat, seenIds, parentIdToChildrenIds, featuresFromId, featuresWithoutParents)) {
            return;
        }
        // None of the parents are in root && was the first unique feature to add itself to lineage
        if (!featuresWithoutParents.contains(feat.getId())) { // It might have been added by other children in lineage feature
            featuresWithoutParents.add(feat.getId());
        }
    }

    private static void removeChildren(Gff3Feature feat, MapOfLists<String, String> parentIdToChildrenIds,
                                       LinkedHashSet<String> featuresWithoutParents) {
        List<String> children = parentIdToChildrenIds.get(feat.getId());
        if (!children.isEmpty()) {
            featuresWithoutParents.removeAll(children);
        }
    }

    /**
     * Performs a depth first search upwards to find an ancestor in root.
     *
     * @param feat the feature whose ancestors are searched.
     * @param seenIds the already visited features.
     * @param parentIdToChildrenIds the map from parent ids to child ids.
     * @param featuresFromId storage.
     * @param featuresWithoutParents the set of root ids.
     * @return true if an ancestor of the feature is already in root, otherwise false.
     */
    private static boolean ancestorsAlreadyInRoot(Gff3Feature feat, Set<String> seenIds,
                                               MapOfLists<String, String> parentIdToChildrenIds,
                                               MapOfLists<String, Gff3Feature> featuresFromId,
                                               LinkedHashSet<String> featuresWithoutParents) {
        // Marking the feature before visiting its parents stops the search from looping on parent
        // cycles.
        seenIds.add(feat.getId());
        for (String parent : feat.getParentIds()) {
            if (seenIds.contains(parent)) {
                continue;
            }
            if (featuresWithoutParents.contains(parent)) {
                return true;
            }
            List<Gff3Feature> parents = featuresFromId.get(parent);
            // A parent ID with no stored feature ends this branch, leaving the child as a root
            // candidate.
            if (Null.isEmpty(parents)) {
                continue;
            }
            for (Gff3Feature parentFeature : parents) { // If parent is not in the root, traverse some more.
                if (ancestorsAlreadyInRoot(parentFeature, seenIds, parentIdToChildrenIds,
                        featuresFromId, featuresWithoutParents)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void writeRoots(Chromosome chr, Gff3PrePassInfo prepass, BufferedWriter writer, ProblemTarget problems,
                                   MapOfLists<String, String> parentIdToChildrenIds,
                                   MapOfLists<String, Gff3Feature> featuresFromId,
                                   LinkedHashSet<String> featuresWithoutParents) throws IOException, Gff3ExporterException {
        List<Feature> landmarks = prepass.getLandmarks().get(chr);
        // A circular chromosome with no landmark from the prepass gets a synthetic one, so its
        // Is_circular flag still appears in the output.
        if (landmarks.isEmpty() && chr.isCircular()) {
            createCircularLandmark(chr, featuresFromId, featuresWithoutParents);
        }

        List<String> featuresWithoutParentsSorted = getFeaturesWithoutParentsAsSortedList(featuresFromId,
                featuresWithoutParents);
        for (String root : featuresWithoutParentsSorted) { // Only landmarks
            // The root whose ID equals the chromosome name is the landmark and is written with its
            // subtree before all others.
            if (root.equals(chr.getName())) {
                recursiveWrite(root, true, writer, prepass, problems, parentIdToChildrenIds,
                        featuresFromId, featuresWithoutParents);
            }
        }

        for (String root : featuresWithoutParentsSorted) { // Non landmarks
            // A root written in the first pass has already been removed from the lookup, so
            // recursiveWrite returns at once for it.
            recursiveWrite(root, true, writer, prepass, problems, parentIdToChildrenIds,
                    featuresFromId, featuresWithoutParents);
        }

        Set<Gff3Feature> features = new HashSet<>();
        // Every written ID was removed from the lookup, so anything left here was never reached
        // from a root.
        featuresFromId.forEach(entry -> features.addAll(entry.getValue()));
        if (features.size() != 0) {
            // More than five leftovers are reported by count only; otherwise each name and type is
            // listed.
            if (features.size() > 5) {
                throw new IllegalStateException(features.size() + " features have not been written.");
            }
            StringJoiner sj = new StringJoiner(", ");
            for (Gff3Feature feature : features) {
                sj.add(feature.getName() + " (" + feature.getType() + ")");
            }
            throw new IllegalStateException("Features [" + sj.toString() + "] have not been written.");
        }
    }

    /**
     * Builds a region feature covering 1 to the chromosome length with the chromosome name as its
     * ID and registers it as a root, so the first pass in writeRoots treats it as the landmark.
     */
    private static void createCircularLandmark(Chromosome chr, MapOfLists<String, Gff3Feature> featuresFromId,
                                               LinkedHashSet<String> featuresWithoutParents) {
        // Create virtual landmark to mock the internally held chromosome
        Gff3Feature feature = Gff3ExportFeatureBuilder
                .create()
                .withSequenceId(chr.getName())
                .withSource("Qiagen")
                .withType(FeatureTypes.REGION)
                .withScore(null)
                .withStart(1)
                .withEnd(chr.getLength())
                .withStrand(Region.Strand.UNDEFINED)
                .withPhase(null)
                .withId(chr.getName())
                .withAttribute("Is_circular", "true")
                .finish();
        featuresWithoutParents.add(feature.getId());
        featuresFromId.add(feature.getId(), feature);

    }

    /**
     * Each root ID is represented by its leftmost stored feature, and the representatives are
     * ordered with the genomic comparator. Example: representatives at (200,300), (10,20) and
     * (10,50) come out as (10,50), (10,20), (200,300). Root IDs with no stored feature are
     * dropped.
     */
    private static List<String> getFeaturesWithoutParentsAsSortedList(MapOfLists<String, Gff3Feature> featuresFromId,
                                                                      LinkedHashSet<String> featuresWithoutParents) {
        List<String> result = new ArrayList<>();

        List<Gff3Feature> bestRoots = new ArrayList<>();
        for (String root : featuresWithoutParents) { // Sort according to position
            List<Gff3Feature> roots = new ArrayList<>(featuresFromId.get(root)); // Copy to avoid sorting the stored list
            roots.sort(GENOMIC_POSITION_COMPARATOR);
            if (!roots.isEmpty()) { // Avoid out-of-bounds exception and empty ids
                bestRoots.add(roots.get(0));
            }
        }
        // Sort all actual roots according to position.
        bestRoots.sort(GENOMIC_POSITION_COMPARATOR);
        for (Gff3Feature feat : bestRoots) {
            result.add(feat.getId());
        }
        return result;
    }

    /**
     * Writes all features stored under one ID, removing them from the lookup so they count as
     * written, then descends into each child whose parents have all been written; a child with
     * several parents is therefore written after the last of them. isRoot suppresses the Parent
     * attribute, so a root's references to parents that were never stored are not written.
     */
    private static void recursiveWrite(String feature, boolean isRoot, BufferedWriter writer, Gff3PrePassInfo prepass,
                                       ProblemTarget problems, MapOfLists<String, String> parentIdToChildrenIds,
                                       MapOfLists<String, Gff3Feature> featuresFromId,
                                       LinkedHashSet<String> featuresWithoutParents) throws IOException, Gff3ExporterException {
        List<Gff3Feature> feats = new ArrayList<>(featuresFromId.remove(feature)); // Write the already provided.
        if (feats.isEmpty()) {
            return; // May contain the ID of a parent, but its not there.
        }
        List<String> children = parentIdToChildrenIds.get(feature);
        // Generated IDs are only written when children refer to them.
        boolean skipIds = prepass.getGenerator().wasGenerated(feature) && (Null.isEmpty(children));
        for (Gff3Feature feat : feats) {
            doWrite(feat, skipIds, isRoot, writer);
        }
        if (Null.isEmpty(children)) {
            return; // Had no children.
        }
        for (String childId : children) {
            List<Gff3Feature> child = featuresFromId.get(childId);
            if (!child.isEmpty()) {
                // Only the first feature stored under the child ID decides whether its parents are
                // all written.
                Gff3Feature c = child.stream().findFirst().get();
                boolean areAllParentsHandled = true;
                for (String p : c.getParentIds()) {
                    // A parent counts as handled once its ID has no stored features, either
                    // because it was written or because it was never stored.
                    areAllParentsHandled &= featuresFromId.isEmpty(p);
                }
                if (areAllParentsHandled) {
                    recursiveWrite(childId, false, writer, prepass, problems, parentIdToChildrenIds, featuresFromId, featuresWithoutParents);
                }
            }
        }
    }

    /**
     * Builds the eight fixed columns, appends the attribute text as the ninth, and writes one
     * newline-terminated line; a feature with no attributes ends with an empty ninth column after
     * a tab.
     */
    private static void doWrite(Gff3Feature feat, boolean skipIds, boolean isRoot, BufferedWriter writer) throws IOException, Gff3ExporterException {
        StringJoiner columns = handleColumns(feat);
        StringJoiner attributes = handleAttributes(feat, skipIds, isRoot);
        columns.add(attributes.toString());
        String line = columns.toString() + "\n";
        writer.write(line);
    }

    private static StringJoiner handleColumns(Gff3Feature feat) throws Gff3ExporterException {
        StringJoiner columns = new StringJoiner("\t");
        // Only the sequence ID gets strict escaping and can abort the export; the other string
        // columns only have control characters encoded.
        addToColumns(columns, escapeSpecialCharacters(feat.getSequenceId()), DEFAULT_DOT);
        addToColumns(columns, feat.getSource(), DEFAULT_DOT);
        addToColumns(columns, feat.getType(), DEFAULT_DOT);
        addToColumns(columns, feat.getStart(), DEFAULT_DOT);
        addToColumns(columns, feat.getEnd(), DEFAULT_DOT);
        addToColumns(columns, feat.getScore(), DEFAULT_DOT);
        // A null or empty strand string is written as ? rather than a dot.
        addToColumns(columns, feat.getStrand().toShortString(), DEFAULT_STRAND);
        addToColumns(columns, feat.getPhase(), DEFAULT_DOT);
        return columns;
    }

    private static StringJoiner handleAttributes(Gff3Feature feat, boolean skipIds, boolean isRoot) {
        StringJoiner attributes = new StringJoiner(";");
        // Parent comes first, then ID, then the reserved tags and finally the custom tags, each
        // written as tag=value and separated by semicolons.
        if (!Null.isEmpty(feat.getParentIds()) && !isRoot) {
            addToAttributes(attributes, "Parent", feat.getParentIds());
        }
        // skipIds is true for a generated ID that no child refers to, so that ID never appears in
        // the file.
        if (!Null.isEmpty(feat.getId()) && !skipIds) {
            addToAttributes(attributes, "ID", feat.getId());
        }
        assignAttributesForWrite(feat, attributes);
        return attributes;
    }

    private static void assignAttributesForWrite(Gff3Feature feat, StringJoiner attributes) {
        if (!Null.isEmpty(feat.getName())) {
            addToAttributes(attributes, "Name", feat.getName());
        }
        if (!Null.isEmpty(feat.getAliases())) {
            addToAttributes(attributes, "Alias", feat.getAliases());
        }
        if (!Null.isEmpty(feat.getTargets())) {
            addToAttributes(attributes,"Target", feat.getTargets());
        }
        if (!Null.isEmpty(feat.getGaps())) {
            addToAttributes(attributes,"Gap", feat.getGaps());
        }
        if (!Null.isEmpty(feat.getDerivesFroms())) {
            addToAttributes(attributes,"Derives_from", feat.getDerivesFroms());
        }
        if (!Null.isEmpty(feat.getNotes())) {
            addToAttributes(attributes,"Note", feat.getNotes());
        }
        if (!Null.isEmpty(feat.getDbxrefs())) {
            addToAttributes(attributes,"Dbxref", feat.getDbxrefs());
        }
        if (!Null.isEmpty(feat.getOntologyTerms())) {
            addToAttributes(attributes,"Ontology_term", feat.getOntologyTerms());
        }
        // Is_circular and Is_zero_length_insertion are written verbatim, without value encoding.
        if (Null.notNull(feat.getIsCircular())) {
            attributes.add("Is_circular=" + feat.getIsCircular().toString());
        }
        if (feat.getIsInsertion()) {
            attributes.add("Is_zero_length_insertion=true");
        }

        // Custom tag names are encoded as well, unlike the reserved tag names above.
        for (Gff3Attribute attr : feat.getAttributes()) {
            addCustomKeyToAttributes(attributes, attr.getTag(), attr.getValues());
        }
    }

    /**
     * Null and empty strings become the default, numbers use toString, and other strings get
     * control-character encoding only.
     */
    private static void addToColumns(StringJoiner columnJoiner, Object value, String defaultIfNull) {
        if (value == null) {
            columnJoiner.add(defaultIfNull);
            return;
        }
        if (value instanceof String) {
            if (((String) value).isEmpty()) {
                columnJoiner.add(defaultIfNull);
            } else {
                String encodedValue = encodeControlToRFC((String) value, false);
                columnJoiner.add(encodedValue);
            }
            return;
        }
        if (value instanceof Number) {
            columnJoiner.add(((Number) value).toString());
        }
    }

    private static void addCustomKeyToAttributes(StringJoiner joiner, String tag, List<String> values) {
        addToAttributes(joiner, encodeControlToRFC(tag, true), values);
    }

    private static void addToAttributes(StringJoiner attributeJoiner, String tag, String value) {
        addToAttributes(attributeJoiner, tag, Collections.singletonList(value));
    }

    private static void addToAttributes(StringJoiner attributeJoiner, String tag, List<String> values) {
        // Several values share one tag, separated by commas; a comma inside a value is encoded as
        // %2C so it cannot split the value. Example: values a,b and c under Note give
        // Note=a%2Cb,c.
        StringJoiner sj = new StringJoiner(",");
        for (String value : values) {
            String encodedValue = encodeControlToRFC(value, true);
            sj.add(encodedValue); // TODO allowed spaces
        }
        attributeJoiner.add(tag + "=" + sj.toString());
    }

    /**
     * Strict encoding for sequence IDs: allowed characters pass through, an existing %XX with two
     * hex digits is kept with its digits uppercased, and any other character becomes % plus two
     * uppercase hex digits. Examples: a space gives %20, %2f gives %2F and %zz gives %25zz. A
     * character above 0xFF does not fit in two digits and aborts with Gff3ExporterException.
     */
    private static String escapeSpecialCharacters(String value) throws Gff3ExporterException {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            Character c = value.charAt(i);
            if (matchesSeqIdPattern(c)) {
                builder.append(c.toString());
            } else {
                int codePoint = Character.codePointAt(value, i);

                // The i + 2 bound requires both hex digits to lie inside the string, so a trailing
                // % or %A has its percent sign encoded as %25.
                if (codePoint == PERCENTAGE_CODE_POINT && i + 2 < value.length()) {
                    char firstChar = value.charAt(i + 1);
                    char secondChar = value.charAt(i + 2);
                    int firstCharValue = Character.digit(firstChar, 16);
                    int secondCharValue = Character.digit(secondChar, 16);
                    if (firstCharValue != -1 && secondCharValue != -1) {
                        builder.append(c.toString());
                        builder.append(Character.toUpperCase(firstChar));
                        builder.append(Character.toUpperCase(secondChar));
                        // Skips the two digits already copied.
                        i += 2;
                        continue;
                    }
                }
                // Percent-encode the code point
                String formatted = String.format(AT_LEAST_TWO_DIGIT_HEX, codePoint);
                if (formatted.length() > 2) {
                    throw new Gff3ExporterException("Unsupported character [" + c.toString() +
                            "] found in sequenceID column with ID [" + value + "], aborting.");
                }
                builder.append(PERCENT);
                builder.append(formatted);
            }
        }
        return builder.toString();
    }

    private static boolean matchesSeqIdPattern(Character c) {
        return SEQID_ALPHABET.matcher(c.toString()).matches();
    }

    /**
     * Lighter encoding for the other columns and for attributes. Characters in
     * COLUMN_CHARS_TO_ENCODE always become % plus two hex digits, so a tab gives %09; the
     * attribute separators are encoded only when isAttribute is true. A valid %XX is kept with
     * uppercased digits, a lone % becomes %25, and everything else, including non-ASCII text, is
     * copied unchanged.
     */
    private static String encodeControlToRFC(String value, boolean isAttribute) {
        StringBuilder builder = new StringBuilder();
        int length = value.length();
        for (int i = 0; i < length; i++) {
            Character c = value.charAt(i);
            if (COLUMN_CHARS_TO_ENCODE.contains(c) || (isAttribute && ATTRIBUTE_CHAR_TO_ENCODE.contains(c))) {
                int codePoint = Character.codePointAt(value, i);
                String formatted = String.format(AT_LEAST_TWO_DIGIT_HEX, codePoint);
                builder.append(PERCENT);
                builder.append(formatted);
            } else if (c == PERCENT) {
                if (i + 2 < length) {
                    char firstChar = value.charAt(i + 1);
                    char secondChar = value.charAt(i + 2);
                    int firstCharValue = Character.digit(firstChar, 16);
                    int secondCharValue = Character.digit(secondChar, 16);
                    if (firstCharValue != -1 && secondCharValue != -1) {
                        builder.append(c);
                        builder.append(Character.toUpperCase(firstChar));
                        builder.append(Character.toUpperCase(secondChar));
                        i += 2;
                        continue;
                    }
                }
                builder.append(PERCENT_RFC);
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * Example: starts 10 and 200 give -190, placing the first one earlier; (10,50) against (10,20)
     * gives 20 - 50 = -30, so the longer feature comes first.
     */
    private static class GenomicPositionComparator implements Comparator<Gff3Feature> {

        /**
         * Sort most leftmost first and largest length if two start positions are the same.
         * If more than one gff3feature has the same id, they will be equal.
         * @param o1 the first
         * @param o2 the second
         */
        @Override
        public int compare(Gff3Feature o1, Gff3Feature o2) {
            if (o1.getId().equals(o2.getId())) {
                return 0;
            }
            int start = o1.getStart() - o2.getStart();
            if (start == 0) {
                int end = o2.getEnd() - o1.getEnd();
                return end;
            }
            return start;
        }
    }
}
