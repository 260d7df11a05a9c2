/*
 * Exports sequences, sequence lists and feature tracks as GFF3 text: a version header, then one
 * block per chromosome or sequence. doExport sorts the inputs into sequences and tracks, and
 * tracks take precedence: when any track is present, sequences are not written. For each
 * chromosome, writeFeatures converts features to GffRecord objects through RecordConverter and
 * registers them in per-chromosome maps. A sequence-region directive follows, and finishChromosome
 * then writes the records top-down, so each child line comes after its parents. resetState clears
 * the maps before every chromosome, so ID uniqueness and parent links are checked only within one
 * chromosome.
 */
package com.zalvevio.baseimplementation.exportplugins.gff3;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportException;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.io.WarningAble;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.iterator.MovableSequenceIterator;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackOfFeatures;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.base.algo.Attribute2;
import com.zalvevio.base.algo.GffRecord;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Keeps the state of each export in fields, so one instance must not run two exports at once.
 * getLogs returns the messages gathered by the last doExport, or null before the first one.
 */
public final class Gff3ExportPlugin extends ExportPlugin implements WarningAble {
    /**
     * Characters that separate tags, values and list items in the attribute column. escapeValue
     * encodes them only when its isKey flag is true, and every attribute name and value passes
     * true.
     */
    private static final Set<Character> RESERVED_ATTR_CHARS = CreateSet.of(';', '=', '&', ',');
    /**
     * Characters that escapeValue always percent-encodes, in columns and attributes alike; for
     * example, a tab becomes %09.
     */
    private static final Set<Character> CONTROL_CHARS = CreateSet.of('\t', '\n', '\r', '\0', '\b', '\f');
    private static final Comparator<GffRecord> FEATURE_ORDER = createComparator();
    /**
     * Characters that escapeSeqId copies unchanged into the seqid column. Anything else is
     * percent-encoded unless it already starts a valid %XX escape.
     */
    private static final Pattern SAFE_CHAR_PATTERN = Pattern.compile("[-a-zA-Z0-9.:*$@!+_?|^]");

    /**
     * Opened by doExport around the caller's stream and closed in its finally block.
     */
    private BufferedWriter writer;
    private List<String> logLines;

    /**
     * Built once per export, from all tracks or all sequences, before any record is written.
     * RecordConverter uses it for conversion, and finishChromosome and writeFeatureById query it.
     */
    private IndexedRecords index;
    /**
     * Maps a parent ID to the IDs of the current chromosome's records that name it as a parent.
     * writeFeatureById follows these links to write children after their parents.
     */
    private MapOfLists<String, String> childIdsByParent;
    /**
     * All records of the current chromosome, grouped by ID. writeFeatureById removes an ID's entry
     * as it writes it, so anything still here after finishChromosome's passes counts as unwritten.
     */
    private MapOfLists<String, GffRecord> featuresById;
    /**
     * IDs of records that have no pending ancestor: the roots from which finishChromosome starts
     * writing.
     */
    private LinkedHashSet<String> pendingIds;

    private Activity prepActivity;
    private Activity writeActivity;
    /**
     * Progress divisor: each chromosome or sequence advances writeActivity by 1/totalUnits.
     */
    private double totalUnits;
    private ProblemReport log;
    private List<Sequence> sequences;
    private List<TrackOfFeatures> tracks;


    @Override
    public boolean doExport(ClcObject[] objectsToExport, BufferedOutputStream outputStream, Map<String, Object> map, Activity activity) throws PersistenceException, InterruptedException, IOException, ExportException {
        // OutputStreamWriter is built without a charset here, so the platform default encoding
        // applies.
        this.writer = new BufferedWriter(new OutputStreamWriter(outputStream));
        // Preparation (building the index) gets 4% of the progress and writing gets 96%.
        // prepActivity jumps to 0.25 now and to 1.0 once the index is built.
        this.prepActivity = activity.getChildActivity(0.04);
        this.writeActivity = activity.getChildActivity(0.96);
        this.prepActivity.setProgress(0.25);
        this.logLines = new ArrayList<>();
        this.log = new ProblemReport();
        try {
            // The header is written before any input is inspected, so it is on the stream even if
            // the export fails later.
            this.writeText("##gff-version 3.2.1\n");
            this.sequences = new ArrayList<>();
            this.tracks = new ArrayList<>();
            for (final ClcObject obj : objectsToExport) {
                this.exportObject(obj);
            }
            // When any track is present, the collected sequences are not exported;
            // checkParametersAndInput rejects such mixed input beforehand.
            if (!this.tracks.isEmpty()) {
                return this.exportTracks();
            }
            return this.exportSequences();
        } finally {
            // Runs on success and on exception alike, so converter messages reach getLogs and the
            // stream is closed even when an ExportException aborts the export.
            this.logLines.addAll(this.log.getMessages());
            this.writer.flush();
            this.writer.close();
        }
    }

    private void writeText(final String line) throws IOException {
        this.writer.write(line);
    }


    /**
     * Objects of any other type are skipped without a message. A statistical comparison track is
     * first converted to a FeatureTrack so it can be read like the other tracks.
     */
    private void exportObject(final ClcObject obj) {
        if (obj instanceof Sequence) {
            this.sequences.add((Sequence)obj);
        }
        else if (obj instanceof SequenceList) {
            this.addSequenceList((SequenceList) obj);
        }
        else if (obj instanceof TrackOfFeatures) {
            this.tracks.add((TrackOfFeatures) obj);
        }
        else if (obj instanceof StatisticalComparisonTrack) {
            final FeatureTrack converted = RecordConverter.toFeatureTrack((StatisticalComparisonTrack) obj);
            this.tracks.add(converted);
        }
    }

    private void addSequenceList(final SequenceList obj) {
        for (final MovableSequenceIterator it = obj.getSequenceIterator(); it.hasNext(); ) {
            final Sequence seq = (Sequence) it.next();
            this.sequences.add(seq);
        }
    }

    /**
     * Walks the chromosomes of the first track's genome and reads the same chromosome from every
     * track. The features of all tracks on one chromosome are merged into one stream, so an ID
     * reused across two tracks there triggers the duplicate-ID error.
     */
    private boolean exportTracks() throws ExportException, IOException {
        this.index = RecordConverter.buildIndex(this.tracks);
        this.prepActivity.setProgress(1.0);
        final Genome genome = this.tracks.get(0).getGenome();
        this.totalUnits = genome.size();
        for (final Chromosome chrom : genome) {
            final List<Iterable<Feature>> rawFeatures = CreateList.of();
            // Reset before collecting, so the duplicate-ID check and the parent links cover only
            // this chromosome.
            this.resetState();
            for (final TrackOfFeatures track : this.tracks) {
                final Iterable<Feature> trackFeatures = this.featuresOf(track, chrom);
                rawFeatures.add(trackFeatures);
            }
            final Iterable<Feature> features = IterableTools.flatten(rawFeatures);
            this.writeChromosome(features, chrom);
        }
        return true;
    }

    /**
     * Treats each sequence as its own chromosome and wraps its feature iterator as an Iterable.
     */
    private boolean exportSequences() throws IOException, ExportException {
        this.index = RecordConverter.buildIndexFromSequences(this.sequences);
        this.prepActivity.setProgress(1.0);
        this.totalUnits = (double)this.sequences.size();
        final Set<String> seenNames = new HashSet<>();
        for (final Sequence seq : this.sequences) {
            this.resetState();
            final Iterable<Feature> features = IteratorTools.foreach((Iterator<Feature>)seq.getFeatureIterator());
            final Chromosome chrom = Chromosome.fromSequence(seq);
            // Names are checked as each sequence is reached, so earlier sequences are already
            // written when a duplicate stops the export. For example, with inputs A, B, A the
            // export fails on the third input after A and B have been written.
            if (seenNames.contains(chrom.getName())) {
                throw new ExportException("Tried to export two sequences with the same name [" + chrom.getName() + "], which is not permitted. ");
            }
            seenNames.add(chrom.getName());
            this.writeChromosome(features, chrom);
        }
        return true;
    }

    /**
     * Returns a lazy view over the chromosome's tracklet. Every iterator it hands out reads the
     * same cursor, so the features can be walked only once. The hasNext probe in writeChromosome
     * delegates to cursor.hasNext and does not consume anything.
     */
    private Iterable<Feature> featuresOf(final TrackOfFeatures track, final Chromosome chrom) {
        final TrackCursor cursor = track.getTracklet(chrom).getCursor();
        final String view;
        final boolean expressionTrack = track instanceof ExpressionTrack;
        if (expressionTrack) {
            final ExpressionTrack expr = (ExpressionTrack)track;
            // A view named "Transcripts" yields features typed as mRNA; any other view yields gene
            // features.
            view = expr.getView().equals("Transcripts") ? FeatureTypes.MRNA : FeatureTypes.GENE;
        }
        else {
            view = null;
        }
        return new Iterable<Feature>() {
            @Override
            public Iterator<Feature> iterator() {
                return new Iterator<Feature>() {
                    @Override
                    public boolean hasNext() {
                        return cursor.hasNext();
                    }

                    @Override
                    public Feature next() {
                        final Feature nextFeature;
                        if (expressionTrack) {
                            // The type is set on the object returned by createObject, not on the
                            // cursor's own element.
                            nextFeature = ((Feature) cursor.next().get()).createObject();
                            nextFeature.setType(view);
                        } else {
                            nextFeature = (Feature) cursor.next().get();
                        }
                        return nextFeature;
                    }
                };
            }
        };
    }

    /**
     * A chromosome with no features produces no lines, not even a sequence-region directive, but
     * it still advances progress. writeFeatures only registers records, so the directive written
     * next precedes every feature line of this chromosome; those lines come from finishChromosome.
     */
    private void writeChromosome(final Iterable<Feature> features, final Chromosome chrom) throws IOException, ExportException {
        if (features.iterator().hasNext()) {
            this.writeFeatures(features, chrom);
            this.writeText("##sequence-region " + escapeSeqId(chrom.getName()) + " 1 " + chrom.getLength() + "\n");
            this.finishChromosome(chrom);
        }
        this.writeActivity.setProgress(this.writeActivity.getProgress() + (1.0 / this.totalUnits));
    }

    /**
     * Each feature may convert to several records sharing one ID. The IDs are therefore
     * deduplicated first and checked only against features registered earlier on this chromosome.
     */
    private void writeFeatures(final Iterable<Feature> features, final Chromosome chrom) throws ExportException {
        for (final Feature f : features) {
            final List<GffRecord> records = RecordConverter.toRecords(f, chrom, index, this.log);
            final Set<String> duplicateCheck = records.stream().map(r -> r.getId()).collect(Collectors.toSet());
            for (final String id : duplicateCheck) {
                // an ID already registered by an earlier feature is a duplicate
                if (!this.featuresById.get(id).isEmpty()) {
                    throw new ExportException("IDs are required to be unique. More than one feature has ID [" + id + "].");
                }
            }
            // Parent links are registered before writeFeature runs, so a record whose children
            // arrived earlier can release them from the pending roots.
            for (final GffRecord record : records) {
                this.featuresById.add(record.getId(), record);
                if (record.hasParents()) {
                    for (final String parent : record.getParents()) {
                        this.childIdsByParent.add(parent, record.getId());
                    }
                }
                this.writeFeature(record);
            }
        }
    }

    private void resetState() {
        this.childIdsByParent = MapOfLists.createEmpty();
        this.featuresById = MapOfLists.createEmpty();
        this.pendingIds = new LinkedHashSet<>();
    }

    /**
     * Orders the root IDs for output. Each pending ID is represented by its earliest record under
     * FEATURE_ORDER, and the representatives are then sorted. For example, ID g1 with records at
     * 500 and 100 is represented by the one at 100, so it precedes ID g2 starting at 300.
     */
    private List<String> sortedTopIds() {
        final List<String> ids = new ArrayList<>();
        final List<GffRecord> records = new ArrayList<>();
        for (final String id : this.pendingIds) {

            // Sorting a copy leaves featuresById's lists in insertion order, and writeFeatureById
            // writes lines in that order.
            final List<GffRecord> same_id_features = new ArrayList<>(this.featuresById.get(id));
            // take the first record of each pending ID and sort those
            same_id_features.sort(FEATURE_ORDER);
            if (!same_id_features.isEmpty()) {
                records.add(same_id_features.get(0));
            }
        }
        records.sort(FEATURE_ORDER);
        for (final GffRecord record : records) {
            ids.add(record.getId());
        }
        return ids;
    }

    /**
     * Writes every registered record, roots first in sorted order with their descendants, then
     * checks that nothing was left behind.
     */
    private void finishChromosome(final Chromosome chrom) throws IOException, ExportException {
        final List<?> remaining = index.getFeatures().get(chrom);
        // there are no features and this sequence is supposed to be circular
        // so we write attributes to a fake region
        if (remaining.isEmpty() && chrom.isCircular()) {
            this.addCircularRegion(chrom);
        }
        final List<String> pendingIdsSorted = this.sortedTopIds();
        // A root whose ID equals the chromosome name, such as the circular region record, is
        // written before all other roots.
        for (final String id : pendingIdsSorted) {
            if (id.equals(chrom.getName())) {
                this.writeFeatureById(id, true);
            }
        }
        // IDs already written have no records left in featuresById, so this pass writes nothing
        // again for the root handled above.
        for (final String id : pendingIdsSorted) {
            this.writeFeatureById(id, true);
        }
        // Records still registered here were never reached from any root. The export then ends
        // with IllegalStateException rather than ExportException, naming up to five records by
        // name and type, or giving a count otherwise.
        final Set<GffRecord> unwritten = new HashSet<>();
        this.featuresById.forEach(entry -> unwritten.addAll(entry.getValue()));
        if (unwritten.size() == 0) {
            return;
        }
        if (unwritten.size() <= 5) {
            final StringJoiner str = new StringJoiner(", ");
            for (final GffRecord gr : unwritten) {
                str.add(gr.getName() + " (" + gr.getType() + ")");
            }
            throw new IllegalStateException("Features [" + str.toString() + "] have not been written.");
        }
        throw new IllegalStateException(unwritten.size() + " features have not been written.");
    }

    /**
     * Adds a region record spanning 1 to the chromosome length with Is_circular=true. It is
     * registered as a root under the chromosome name as its ID, so the circular flag is written
     * even when the index lists no features for the chromosome.
     */
    private void addCircularRegion(final Chromosome chrom) {
        final GffRecord record = RecordBuilder.create()
                .setSeqId(chrom.getName())
                .setSource("Qiagen")
                .setType(FeatureTypes.REGION)
                .setScore(null)
                .setStart(1)
                .setEnd(chrom.getLength())
                .setStrand(Region.Strand.UNDEFINED)
                .setPhase(null)
                .setId(chrom.getName())
                .addAttribute("Is_circular", "true")
                .build();
        this.pendingIds.add(record.getId());
        this.featuresById.add(record.getId(), record);
    }

    /**
     * Writes nothing despite its name; it only decides whether the record is a root. Trace: child
     * c arrives first with its parent p unknown, so c becomes pending. When p arrives,
     * releaseChildren drops c, and p becomes pending unless one of its own ancestors is.
     */
    private void writeFeature(final GffRecord f) {

        this.releaseChildren(f);
        final Set<String> seenIds = new HashSet<>();
        if (this.hasPendingAncestor(f, seenIds)) {
            return;
        }
        if (!this.pendingIds.contains(f.getId())) {
            this.pendingIds.add(f.getId());
        }
    }

    private void releaseChildren(final GffRecord f) {
        final List<String> children = this.childIdsByParent.get(f.getId());
        if (!children.isEmpty()) {
            this.pendingIds.removeAll(children);
        }
    }

    /**
     * Walks up parent links through featuresById. seenIds stops the walk from looping on cyclic
     * links. Parents not registered on this chromosome are skipped, so a record whose parents all
     * live elsewhere counts as a root.
     */
    private boolean hasPendingAncestor(final GffRecord f, final Set<String> seenIds) {
        seenIds.add(f.getId());
        for (final String k : f.getParents()) {
            if (seenIds.contains(k)) {
                continue;
            }
            if (this.pendingIds.contains(k)) {
                return true;
            }
            final List<GffRecord> parentFeatures = this.featuresById.get(k);
            if (Null.isEmpty(parentFeatures)) {
                continue;
            }
            for (final GffRecord nextParent : parentFeatures) {
                if (this.hasPendingAncestor(nextParent, seenIds)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Writes all records of an ID, then recurses into children whose parents have all been
     * written. writeId is true only for roots, and for them the Parent attribute is left out. A
     * child of p1 and p2 is tried after each parent but written only after the later one, since
     * only then are both removed from featuresById.
     */
    private void writeFeatureById(final String id, final boolean writeId) throws IOException, ExportException {
        final List<GffRecord> features = new ArrayList<>(this.featuresById.remove(id));
        if (features.isEmpty()) {
            return;
        }
        final List<String> childIdList = this.childIdsByParent.get(id);
        // The ID attribute is left out for an ID that the index reports as issued, when no record
        // names it as a parent.
        final boolean isIdParent = this.index.getIds().isIssued(id) && Null.isEmpty(childIdList);
        for (final GffRecord record : features) {
            this.writeLine(record, isIdParent, writeId);
        }
        if (Null.isEmpty(childIdList)) {
            return;
        }
        for (final String childId : childIdList) {
            final List<GffRecord> childFeatures = this.featuresById.get(childId);
            if (childFeatures.isEmpty()) {
                continue;
            }
            final GffRecord firstChild = childFeatures.stream().findFirst().get();
            boolean allParentsWritten = true;
            for (final String parentId : firstChild.getParents()) {
                // A parent ID never registered on this chromosome also reads as empty, so it does
                // not hold the child back.
                allParentsWritten &= this.featuresById.isEmpty(parentId);
            }
            if (allParentsWritten) {
                this.writeFeatureById(childId, false);
            }
        }
    }

    private void writeLine(final GffRecord record, final boolean isIdParent, final boolean writeId) throws IOException, ExportException {
        final StringJoiner row = buildColumns(record);
        row.add(buildAttributes(record, isIdParent, writeId).toString());
        this.writeText(row.toString() + "\n");
    }

    /**
     * Builds the eight fixed columns. Nulls and empty strings become '.', and an empty strand
     * string becomes '?'. The seqid passes through escapeSeqId and then escapeValue; the second
     * keeps the %XX escapes made by the first, so nothing is encoded twice.
     */
    private static StringJoiner buildColumns(final GffRecord record) throws ExportException {
        final StringJoiner row = new StringJoiner("\t");
        addColumn(row, escapeSeqId(record.getSeqId()), ".");
        addColumn(row, record.getSource(), ".");
        addColumn(row, record.getType(), ".");
        addColumn(row, record.getStart(), ".");
        addColumn(row, record.getEnd(), ".");
        addColumn(row, record.getScore(), ".");
        addColumn(row, record.getStrand().toShortString(), "?");
        addColumn(row, record.getPhase(), ".");
        return row;
    }

    /**
     * Attribute order is Parent, then ID, then the optional tags. Tag=value pairs are joined by
     * ';' and list values by ','.
     */
    private static StringJoiner buildAttributes(final GffRecord record, final boolean isIdParent, final boolean writeId) {
        final StringJoiner attributes = new StringJoiner(";");
        if (!Null.isEmpty(record.getParents()) && !writeId) {
            addListAttribute(attributes, "Parent", record.getParents());
        }
        if (!Null.isEmpty(record.getId()) && !isIdParent) {
            addAttribute(attributes, "ID", record.getId());
        }
        addOptionalAttributes(record, attributes);
        return attributes;
    }

    /**
     * Predefined GFF3 tags follow in a fixed order, with their names written as is. Is_circular is
     * written straight from the Boolean without escaping. Custom attributes come last, and their
     * names are escaped.
     */
    private static void addOptionalAttributes(final GffRecord record, final StringJoiner attributes) {
        if (!Null.isEmpty(record.getName())) {
            addAttribute(attributes, "Name", record.getName());
        }
        if (!Null.isEmpty(record.getAliases())) {
            addListAttribute(attributes, "Alias", record.getAliases());
        }
        if (!Null.isEmpty(record.getTargets())) {
            addListAttribute(attributes, "Target", record.getTargets());
        }
        if (!Null.isEmpty(record.getGaps())) {
            addListAttribute(attributes, "Gap", record.getGaps());
        }
        if (!Null.isEmpty(record.getDerivesFrom())) {
            addListAttribute(attributes, "Derives_from", record.getDerivesFrom());
        }
        if (!Null.isEmpty(record.getNotes())) {
            addListAttribute(attributes, "Note", record.getNotes());
        }
        if (!Null.isEmpty(record.getDbxrefs())) {
            addListAttribute(attributes, "Dbxref", record.getDbxrefs());
        }
        if (!Null.isEmpty(record.getOntologyTerms())) {
            addListAttribute(attributes, "Ontology_term", record.getOntologyTerms());
        }
        if (Null.notNull(record.getCircular())) {
            attributes.add("Is_circular" + "=" + record.getCircular().toString());
        }
        for (final Attribute2 attr : record.getAttributes()) {
            addAttributeList(attributes, attr.getKey(), attr.getValues());
        }
    }

    /**
     * A value that is neither null, a String nor a Number adds no field to the row.
     */
    private static void addColumn(final StringJoiner row, final Object value, final String placeholder) {
        if (value == null) {
            row.add(placeholder);
        }
        else if (value instanceof String) {
            final String str = (String)value;
            if (str.isEmpty()) {
                row.add(placeholder);
            }
            else {
                row.add(escapeValue(str, false));
            }
        }
        else if (value instanceof Number) {
            row.add(((Number)value).toString());
        }
    }

    private static void addAttributeList(final StringJoiner attributes, final String name, final List<String> values) {
        addListAttribute(attributes, escapeValue(name, true), values);
    }

    private static void addAttribute(final StringJoiner attributes, final String key, final String value) {
        addListAttribute(attributes, key, Collections.singletonList(value));
    }

    /**
     * Each value is escaped with the reserved-character set, so the value a,b becomes a%2Cb and
     * its comma is not read as a list separator. An empty list yields "name=".
     */
    private static void addListAttribute(final StringJoiner attributes, final String name, final List<String> values) {
        final StringJoiner valueStr = new StringJoiner(",");
        for (final String v : values) {
            valueStr.add(escapeValue(v, true));
        }
        attributes.add(name + "=" + valueStr.toString());
    }

    /**
     * Copies pattern characters unchanged. A valid %XX escape is kept with its hex digits
     * uppercased, so %2c becomes %2C. Anything else is encoded as % plus two hex digits, so a
     * space becomes %20 and a stray '%' becomes %25. A code point above 0xFF needs more than two
     * digits and aborts with ExportException.
     */
    private static String escapeSeqId(final String sequenceID) throws ExportException {
        final StringBuilder escaped = new StringBuilder();
        for (int pos = 0; pos < sequenceID.length(); pos++) {
            final Character c = sequenceID.charAt(pos);
            if (isSafeChar(c)) {
                escaped.append(c.toString());
                continue;
            }
            final int codePoint = Character.codePointAt(sequenceID, pos);
            // pos + 2 < length ensures both hex digits exist; a '%' too close to the end is
            // encoded instead.
            if (codePoint == '%' && pos + 2 < sequenceID.length()) {
                final char fst = sequenceID.charAt(pos + 1);
                final char snd = sequenceID.charAt(pos + 2);
                final int firstDigit = Character.digit((int)fst, 16);
                final int secondDigit = Character.digit((int)snd, 16);
                if (firstDigit != -1 && secondDigit != -1) {
                    escaped.append(c.toString());
                    escaped.append(Character.toUpperCase(fst));
                    escaped.append(Character.toUpperCase(snd));
                    pos = pos + 2;
                    continue;
                }
            }
            final String escapedChar = String.format("%02X", codePoint);
            if (escapedChar.length() > 2) {
                throw new ExportException("Unsupported character [" + c.toString() + "] found in sequenceID column with ID [" + sequenceID + "], aborting.");
            }
            escaped.append('%');
            escaped.append(escapedChar);
        }
        return escaped.toString();
    }

    private static boolean isSafeChar(final Character c) {
        return SAFE_CHAR_PATTERN.matcher(c.toString()).matches();
    }

    /**
     * Always encodes control characters, and also encodes ';', '=', '&' and ',' when isKey is
     * true. Other characters, non-ASCII ones included, pass through. A '%' is kept only when it
     * starts a valid %XX, so 50% becomes 50%25 while %3B stays %3B. Every encoded character is
     * below 0x100, so two hex digits always suffice.
     */
    private static String escapeValue(final String value, final boolean isKey) {
        final StringBuilder escaped = new StringBuilder();
        for (int pos = 0, n = value.length(); pos < n; ++pos) {
            final Character c = value.charAt(pos);
            if (!CONTROL_CHARS.contains(c) && (!isKey || !RESERVED_ATTR_CHARS.contains(c))) {
                if (c == '%') {
                    if (pos + 2 < n) {
                        final char fst = value.charAt(pos + 1);
                        final char snd = value.charAt(pos + 2);
                        final int firstDigit = Character.digit((int)fst, 16);
                        final int secondDigit = Character.digit((int)snd, 16);
                        if (firstDigit != -1 && secondDigit != -1) {
                            escaped.append(c);
                            escaped.append(Character.toUpperCase(fst));
                            escaped.append(Character.toUpperCase(snd));
                            pos = pos + 2;
                            continue;
                        }
                    }
                    escaped.append("%25");
                } else {
                    escaped.append(c);
                }
            } else {
                final int codePoint = Character.codePointAt(value, pos);
                final String escapedChar = String.format("%02X", codePoint);
                escaped.append('%');
                escaped.append(escapedChar);
            }
        }
        return escaped.toString();
    }


    @Override
    public void checkParametersAndInput(final ClcObject[] inputObj, final ExportAlgoParameters algoParams, final Target<String> messageTarget) {
        if (inputObj.length > 0) {
            boolean badInput = false;
            final boolean allSequences = Arrays.stream(inputObj).allMatch(x -> isSequenceInput(x));
            final boolean allTracks = Arrays.stream(inputObj).allMatch(x -> isTrackInput(x));
            if (!allSequences && !allTracks) {
                messageTarget.put("Input objects must be either sequences or valid tracks, but not both.");
                badInput = true;
            }
            // Compares each track's genome with the first one's; the first mismatch adds one
            // message and ends the loop.
            if (allTracks && !badInput) {
                final Genome g1 = ((Track)inputObj[0]).getGenome();
                for (int i = 1; i < inputObj.length; i++) {
                    final Track t = (Track)inputObj[i];
                    final Genome g2 = t.getGenome();
                    if (!g2.isCompatible(g1)) {
                        messageTarget.put("The genomes for the selected items are incompatible.");
                        badInput = true;
                        break;
                    }
                }
            }
        }
        super.checkParametersAndInput(inputObj, algoParams, messageTarget);
    }

    private static final boolean isSequenceInput(final ClcObject x) {
        return Sequence.class.isAssignableFrom(x.getClass()) || SequenceList.class.isAssignableFrom(x.getClass());
    }

    private static final boolean isTrackInput(final ClcObject x) {
        return TrackOfFeatures.class.isAssignableFrom(x.getClass()) || StatisticalComparisonTrack.class.isAssignableFrom(x.getClass());
    }

    @Override
    public double getVersion() {
        return 1.1;
    }

    @Override
    public String getClassKey() {
        return "gff3";
    }

    @Override
    public String getName() {
        return "GFF3";
    }

    @Override
    public ExportAlgoParameters getParameters(final AlgoParameters parameters) {
        return new ExportAlgoParameters(parameters, true, true);
    }

    /**
     * Accepts the types only if each is a sequence, sequence list, feature track or statistical
     * comparison track. Mixed kinds pass here and are rejected by checkParametersAndInput.
     */
    @Override
    public boolean canExport(final Class<?>[] inputTypes) {
        return Arrays.stream(inputTypes).allMatch(c -> {
           if (Sequence.class.isAssignableFrom(c)) return true;
           if (TrackOfFeatures.class.isAssignableFrom(c)) return true;
           else if (StatisticalComparisonTrack.class.isAssignableFrom(c)) return true;
           return SequenceList.class.isAssignableFrom(c);
        });
    }

    protected ClcFileFilter createFileFilter() {
        return new ClcFileFilter(new String[]{"gff3"}, "GFF (.gff3)");
    }

    @Override
    public List<String> getLogs() {
        return this.logLines;
    }

    /**
     * No warnings are produced; converter messages reach the caller through getLogs instead.
     */
    @Override
    public List<String> getWarnings() {
        return Collections.emptyList();
    }

    /**
     * Orders by start ascending and, on equal starts, by end descending, so the longer record
     * comes first. Records with the same ID compare equal. For example, starts 50 and 100 put 50
     * first; start 10 with ends 200 and 150 puts end 200 first.
     */
    private static final Comparator<GffRecord> createComparator() {
        return new Comparator<GffRecord>() {
            @Override
            public int compare(final GffRecord f1, final GffRecord f2) {
                if (f1.getId().equals(f2.getId())) {
                    return 0;
                }
                final int startCompare = f1.getStart() - f2.getStart();
                if (startCompare == 0) {
                    return f2.getEnd() - f1.getEnd();
                }
                return startCompare;
            }
        };
    }
}
