/*
 * Turns sequences into GenBank, EMBL and SwissProt flat-file text, and hands SwissProt and EMBL
 * reading to parser classes. GenBank output runs from writeGenbank or getGBString into writeGB.
 * writeGB writes the header lines, the references, one entry per feature and then the ORIGIN
 * symbol block. EMBL output (writeEm) uses the same per-feature writer, writeGBEMFeature, with
 * EMBL indents, while SwissProt output (writeSP) writes its own FT lines. For each feature,
 * writeGBEMFeature asks writeGbFeatureAddAnnotation, checkFeatAnn or checkFeatAnnStart for one
 * extra qualifier that keeps the feature type, then writes every qualifier through
 * writeGBFeatureAnnotation. Every member is static and the only shared state is constant fields,
 * so calls need no particular order.
 */
package com.zalvevio.baseimplementation.importplugins.parsers;

import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Keywords;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Reference;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.OpenPosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.Position;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.UncertainPosition;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class SeqInputOutputTools {
    /**
     * Every output line ends with this separator instead of a fixed "\n". getGBString also uses it
     * to rejoin the lines it reads back.
     */
    private static final String LINE_SEPARATOR = Platform.getLineSeparator();

    /**
     * Values under these keys are written bare, without added quotes. A key that had spaces and
     * matches an entry after they become underscores then has its underscores turned into hyphens.
     * For example, "codon_start" with value "1" is written as /codon_start=1.
     */
    private static final Set<String> CURATED_KEYS = CreateSet.of("anticodon", "citation", "codon_start", "compare", "direction",
            "estimated_length", "mod_base", "number", "rpt_type", "rpt_unit_range", "tag_peptide", "transl_except", "transl_table");

    /**
     * Limits the features writeGB writes, but only when a symbol limit is also in force
     * (maxSeqSymbolsWritten > 0), as in getGBString.
     */
    private static final int MAX_FEATURES_ALLOWED = 100000;

    /**
     * Width of the feature-key column in GenBank and EMBL feature tables. A type not in
     * FeatureTypes.ALL_FEATURE_TYPES that is longer than this, or that holds a space, is written
     * as misc_feature.
     */
    private static final int GENBANK_FEATURE_TYPE_LENGTH = 15;

    /**
     * Prefix of the key line of each GenBank feature, passed to writeGBEMFeature as firstIndent.
     */
    private static final String GENBANK_FIRST_INDENT = StringTools.indent("", 5);

    /**
     * Prefix of GenBank qualifier lines. It adds the key-column padding to the first indent, so
     * qualifiers start to the right of the feature key.
     */
    private static final String GENBANK_INDENT = GENBANK_FIRST_INDENT + StringTools.indent(" ", GENBANK_FEATURE_TYPE_LENGTH);

    /**
     * Every EMBL feature line starts with the FT line code. The qualifier indent below adds the
     * same key-column padding that GenBank uses.
     */
    private static final String EMBL_FIRST_INDENT = "FT   ";

    private static final String EMBL_INDENT = EMBL_FIRST_INDENT + StringTools.indent(" ", GENBANK_FEATURE_TYPE_LENGTH);

    /**
     * Sorts features in ascending order of the minimum of their first region position. For
     * example, features whose first positions have minimum 120 and 5 end up as 5 then 120. Both
     * sorting paths in this class use this comparator.
     */
    private static final Comparator<Feature> COMPARE_FEATURE_BY_START_POSITION = new Comparator<Feature>() {
        @Override
        public int compare(Feature f1, Feature f2) {
            return f1.getRegion().getFirstPos().getMin() - f2.getRegion().getFirstPos().getMin();
        }
    };

    /**
     * Builds the GenBank SOURCE block, or returns an empty string when the sequence has no Latin
     * name. Labels sit in a 12-character column and text wraps at that margin. For example, Latin
     * name "Homo sapiens" with no common name gives "SOURCE      Homo sapiens (unknown)".
     */
    public static String getGbSourceFieldText(Sequence seq) {
        StringBuffer sb = new StringBuffer();
        String latinName = seq.getLatinName();
        if (latinName != null && latinName.length() > 0) {
            sb.append(StringTools.formatToWidth("SOURCE", 12));
            String commonName = seq.getCommonName();
            // An empty common name is written as "unknown", so the brackets are never empty.
            if (Null.isEmpty(commonName))
                commonName = "unknown";
            sb.append(StringTools.formatWrapped(latinName + " (" + commonName + ")",
                    12, false));
            sb.append(LINE_SEPARATOR);
            // The ORGANISM line and the wrapped taxonomy lines appear only when a taxonomy is set.
            // Without one, only the SOURCE line is written.
            if (seq.getTaxonomy() != null) {
                sb.append(StringTools.formatToWidth(StringTools.indent("ORGANISM", 2), 12));
                sb.append(StringTools.formatWrapped(latinName, 12, false));
                sb.append(LINE_SEPARATOR);

                sb.append(StringTools.formatWrapped(seq.getTaxonomy(), 12, true));
                sb.append(LINE_SEPARATOR);
            }
        }
        return sb.toString();
    }

    /** Reads a sequence from a lineNumberReader */
    public static void readSwissProt(LineNumberReader lnr, SequenceConsumer consumer, ApplicationContext ctx)
            throws IOException, ParseException {
        // Parsing is left entirely to SwissProtParser, which passes what it reads to the consumer.
        SwissProtParser.parse(lnr, consumer, ctx);
    }

    /** Reads a sequence from a lineNumberReader */
    public static void readEmbl(LineNumberReader lnr, SequenceConsumer consumer, ApplicationContext ctx)
            throws IOException, ParseException {
        // Parsing is left entirely to EmblParser, which passes what it reads to the consumer.
        EmblParser.parse(lnr, consumer, ctx);
    }

    public static void writeGenbank(Sequence seq, OutputStream out,
            int maxSeqSymbolsWritten) throws IOException {
        // Uses the given symbol limit and no progress reporting; the private overload supplies
        // NullActivity.
        writeGB(seq, out, maxSeqSymbolsWritten);
    }

    public static void writeGenbank(Sequence seq, OutputStream out, Activity act) throws IOException {
        // A limit of -1 writes the whole sequence and every feature, and reports progress to the
        // given activity.
        writeGB(seq, out, -1, act);
    }

    /**
     * Renders a sequence as GenBank text, with symbols capped near 12000 and features capped at
     * MAX_FEATURES_ALLOWED. A second thread writes into a PipedOutputStream while this thread
     * reads the connected PipedInputStream line by line. The writer needs its own thread because a
     * pipe holds only a bounded buffer, so one thread writing and then reading would block once
     * the buffer filled. Any exception the writer hits is stored and rethrown here after the
     * thread ends.
     */
    public static String getGBString(final Sequence seq) throws IOException{

        // Carries an IOException or RuntimeException from the writer thread to this one, where it
        // is rethrown.
        final AtomicReference<Exception> exceptionFromThread = new AtomicReference<>();
        final PipedInputStream in = new PipedInputStream();
        final PipedOutputStream out = new PipedOutputStream(in);

        try (BufferedReader bf = new BufferedReader(new InputStreamReader(in))) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A limit of 12000 lets writeGB write whole 60-symbol lines while the line
                        // start offset is at most 12000. That is 201 lines, or 12060 symbols,
                        // before the closing note.
                        writeGenbank(seq, out, 12000);
                    } catch (IOException e) {
                        exceptionFromThread.set(e);
                    } catch (RuntimeException e) {
                        exceptionFromThread.set(e);
                    } finally {
                        // Flushing and closing in finally marks the end of the pipe even when
                        // writing failed, so the read loop below reaches end of stream and ends.
                        try {
                            out.flush();
                        } catch (IOException ex) {
                            // Do nothing
                        }
                        try {
                            out.close();
                        } catch (IOException ex) {
                            // Do nothing
                        }
                    }
                }});
            t.start();
            StringBuffer sb = new StringBuffer();
            // readLine drops line terminators, so each line gets LINE_SEPARATOR appended again.
            // The result therefore ends with a separator after the final "//".
            for (String line = bf.readLine(); line != null; line = bf.readLine()){
                sb.append(line).append(LINE_SEPARATOR);
            }

            try {
                // Joins only after the pipe is drained, so the stored exception, if any, is final.
                // When interrupted, the interrupt flag is restored and the method carries on.
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }

            // Rethrows the writer's exception with its own type. With no exception, the collected
            // text is returned.
            Exception e = exceptionFromThread.get();
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            return sb.toString();
        }
    }

    /* Write a sequence as genbank to the OutputStream. If the sequence length exceeds maxSeqSymbolsWritten
     then only part of the sequence is written. If maxSeqSymbolsWritten <= 0 then the entire sequence is written
     */
    private static void writeGB(Sequence seq, OutputStream out,
            int maxSeqSymbolsWritten) throws IOException {
        // Used when no progress reporting is wanted; NullActivity absorbs the progress calls.
        writeGB(seq, out, maxSeqSymbolsWritten, NullActivity.INSTANCE);
    }

    /* Write a sequence as genbank to the OutputStream. If the sequence length exceeds maxSeqSymbolsWritten
     then only part of the sequence is written. If maxSeqSymbolsWritten <= 0 then the entire sequence is written
     */
    private static void writeGB(Sequence seq, OutputStream out,
            int maxSeqSymbolsWritten, Activity activity) throws IOException {
        // Progress milestones: 0.01 at the start and 0.05 after the header. Child activities
        // weighted 0.1 and 0.8 then cover references and features, and progress is set to 1.0
        // after the terminator.
        activity.setProgress(0.01);
        // The writer wraps the caller's stream and is only flushed, never closed, at the end, so
        // the stream stays open for the caller. OutputStreamWriter uses the platform default
        // charset.
        BufferedWriter osw = new BufferedWriter(new OutputStreamWriter(out));
        // LOCUS line: the label is padded to 12, spaces in the name become underscores, and the
        // length is right-adjusted to 9 and followed by " aa " for proteins or " bp " for anything
        // else. For example, a 1500-nucleotide sequence gives "     1500 bp ".
        osw.write(StringTools.formatToWidth("LOCUS", 12));
        osw.write(StringTools.replaceSpacesWithAnUnderscore(seq.getName()));
        osw.write(" ");
        if (seq.getAlphabetType().equals(AlphabetTools.PROTEINTYPE)) {
            osw.write(StringTools.formatToWidthRightAdjust(""
                    + seq.getLength(), 9)
                    + " aa ");
        } else {
            osw.write(StringTools.formatToWidthRightAdjust(""
                    + seq.getLength(), 9)
                    + " bp ");
        }
        // The molecule type comes from the "molecule_type" annotation, or else from the alphabet
        // type. A protein with no annotation gets an empty value, so that column is blank. The
        // value is right-adjusted to 6 and then padded to 11.
        String tmp = (String) seq.getAnnotation("molecule_type");
        if (tmp == null) {
            tmp = seq.getAlphabetType();
            if (tmp.equals(AlphabetTools.PROTEINTYPE)) {
                tmp = "";
            }
        }
        osw.write(StringTools.formatToWidth(StringTools.formatToWidthRightAdjust(
                tmp, 6), 11));
        String linearity = seq.isLinear() ? "linear" : "circular";
        osw.write(StringTools.formatToWidth(linearity, 9));
        // With no division, "UNA" is written. The modification date is appended exactly as stored,
        // and only when present.
        tmp = seq.getGbDivision();
        if (tmp == null)
            tmp = "UNA";
        osw.write(StringTools.formatToWidth(tmp, 4));
        tmp = seq.getModificationDate();
        if (tmp != null) {
            osw.write(tmp);
        }
        osw.write(LINE_SEPARATOR);
        // Each optional header field is written only when present, with its label padded to 12 by
        // writeFormattedFeature.
        if (seq.getDescription() != null) {
            writeFormattedFeature(osw, "DEFINITION", seq.getDescription());
        }
        if (seq.getAccession() != null) {
            // Semicolons are removed from the accession before it is written.
            String accession = seq.getAccession().replaceAll(";", "");
            writeFormattedFeature(osw, "ACCESSION", accession);
        }
        // VERSION is written only when both the version object and its version string are set.
        if (seq.getVersion() != null && seq.getVersion().getVersion() != null) {
            writeFormattedFeature(osw, "VERSION", seq.getVersion().getVersion());
        }
        if (seq.getDbSource() != null) {
            writeFormattedFeature(osw, "DBSOURCE", seq.getDbSource());
        }
        if (seq.getKeywords() != null && seq.getKeywords().getKeywords() != null) {
            writeFormattedFeature(osw, "KEYWORDS", seq.getKeywords().getKeywords());
        }
        if (seq.getSegment() != null)
            writeFormattedFeature(osw, "SEGMENT", seq.getSegment());
        activity.setProgress(0.05);
        osw.write(getGbSourceFieldText(seq));
        // References are numbered from 1. The number field is one wider than the digits but at
        // least 3 wide, so "1" gets width 3 and "100" gets width 4, which always leaves a space
        // after the number.
        int k = 1;
        Activity referenceActivity = activity.getChildActivity(0.1);
        if (seq.getReferences() != null) {
            List<Reference> refs = seq.getReferences();
            Iterator<Reference> iter = refs.iterator();
            while (iter.hasNext()) {
                Reference ref = (Reference) iter.next();
                String num = "" + k++;
                int width = Math.max(3, num.length() + 1); //Added space after the number
                osw.write(StringTools.formatToWidth("REFERENCE", 12));
                osw.write(StringTools.formatToWidth(
                        (k - 1) + "", width));
                // A reference region is appended to the REFERENCE line only when it starts with
                // "(". Any other region text is left out.
                if (ref.getRegion() != null && ref.getRegion().startsWith("(")) {
                    osw.write(ref.getRegion());
                }
                osw.write(LINE_SEPARATOR);

                // The rest of each reference block comes from Reference.toString(), and no
                // separator is added after it here.
                osw.write(ref.toString());
                // Each reference adds 1/size to the child progress. Setting it to 1.0 after the
                // loop also completes it when the sequence has no references.
                referenceActivity.setProgress(referenceActivity.getProgress() + 1.0/refs.size());
            }
        }
        referenceActivity.setProgress(1.0);

        if (seq.getComments() != null) {
            writeFormattedFeature(osw, "COMMENT", seq.getComments());
        }
        // Header line of the GenBank feature table. writeGBEMFeature writes the entries after it.
        osw.write("FEATURES             Location/Qualifiers");
        osw.write(LINE_SEPARATOR);
        List<Feature> features = null;
        // When a symbol limit is in force and the count exceeds MAX_FEATURES_ALLOWED, a note line
        // is written and the first 100000 features in iterator order are taken and then sorted by
        // start. They are not necessarily the 100000 lowest starts. Otherwise every feature is
        // collected and sorted.
        int featureCount = seq.getFeatureCount(null);
        if (maxSeqSymbolsWritten > 0 && featureCount > MAX_FEATURES_ALLOWED) {
            osw.write("...Too many annotations to be shown. Showing only first " + MAX_FEATURES_ALLOWED + ". Use the graphical viewer instead");
            osw.write(LINE_SEPARATOR);
            features = new ArrayList<Feature>();
            Iterator<Feature> it = seq.getFeatureIterator();
            int count = 0;
            while (it.hasNext() && count < MAX_FEATURES_ALLOWED) {
                features.add(it.next());
                count++;
            }
            features.sort(COMPARE_FEATURE_BY_START_POSITION);
        } else {
            features = getSortedFeatureList(seq);
        }
        Activity featureActivity = activity.getChildActivity(0.8);
        // Each feature is written with the GenBank indents, and progress is set to i out of the
        // list size.
        for (int i = 0; i < features.size() ; i++) {
            Feature feat = (Feature) features.get(i);
            writeGBEMFeature(osw, feat, GENBANK_FIRST_INDENT, GENBANK_INDENT);
            featureActivity.setProgress(i, features.size());
        }
        osw.write("ORIGIN");
        osw.write(LINE_SEPARATOR);
        // The symbol iterator advances once per written symbol, in the same order as i, so the two
        // must stay in step. Symbol bytes are turned into characters through the sequence
        // alphabet.
        MovableByteIterator it = seq.getSymbolIterator();
        int block = 0;
        Alphabet alphabet = seq.getAlphabet();
        // Each line holds up to 60 symbols and starts with the 1-based position of its first
        // symbol, right-adjusted to 9 and followed by a space. For example, a 25-symbol sequence
        // gives one line: "        1 ", then 10 symbols, a space, 10 symbols, a space, and 5
        // symbols.
        while ((block * 60) < seq.getLength()) {
            // Lines are written while the limit is off (<= 0) or the line's 0-based start offset
            // is at most the limit. For a limit of 12000, the line starting at offset 12060 is the
            // first to be replaced by the note.
            if (maxSeqSymbolsWritten <= 0 || (block * 60) <= maxSeqSymbolsWritten) {
                osw.write(StringTools.formatToWidthRightAdjust(
                        "" + (block * 60 + 1), 9));
                osw.write(" ");

                int end = Math.min((block + 1) * 60, seq.getLength());
                for (int i = (block * 60); i < end; i++) {
                    osw.write(alphabet.getSymbol(it.next()).getCharName());
                    // A space follows every tenth symbol except the last one on a line. For
                    // example, i = 9 gets a space, but i = 59 with end 60 does not, so lines have
                    // no trailing space.
                    if ((i + 1) % 10 == 0) {
                        if (i != end - 1) {
                            osw.write(" ");
                        }
                    }
                }
                osw.write(LINE_SEPARATOR);

                block++;
            } else {
                // Once the limit is passed, two note lines replace the rest of the symbols and the
                // loop stops. The "//" terminator below is still written.
                osw.write("...The rest of the sequence is not shown in order to avoid memory problems.");
                osw.write(LINE_SEPARATOR);
                osw.write("Use the graphical viewer instead.");
                osw.write(LINE_SEPARATOR);
                break;
            }
        }
        osw.write("//");
        osw.write(LINE_SEPARATOR);
        // Flushes without closing, leaving the stream for the caller; getGBString closes its own
        // pipe.
        osw.flush();
        activity.setProgress(1.0);
    }

    /**
     * Writes a labelled header field: the key padded to 12, then the value's toString() wrapped at
     * column 12. Every caller checks for null first, because the value's toString() is called
     * here.
     */
    private static void writeFormattedFeature(Writer osw, String key,
            Object value) throws IOException {
        osw.write(StringTools.formatToWidth(key, 12));
        osw.write(StringTools.formatWrapped(value.toString(),12,false));
        osw.write(LINE_SEPARATOR);
    }

    /**
     * Writes one feature for both GenBank and EMBL: a key and location line, an optional extra
     * qualifier, the feature's string annotations, and a label. Known types are mapped through
     * FeatureTools.getClcToGbType. Unknown types holding a space or longer than 15 characters
     * become misc_feature and carry a feature_type qualifier. Any other unknown type is written as
     * it is.
     */
    private static void writeGBEMFeature(Writer osw, Feature feat, String firstIndent, String indent)
            throws IOException {
        ClcKeyValue keyToSkip = null;
        String clctype = feat.getType();
        String gbtype = null;
        if (FeatureTypes.ALL_FEATURE_TYPES.contains(clctype)) {
            gbtype = FeatureTools.getClcToGbType(feat);
        } else if (clctype.indexOf(' ') >= 0 || clctype.length() > GENBANK_FEATURE_TYPE_LENGTH) {
            keyToSkip = checkFeatAnn(feat, "feature_type", clctype);
            clctype = FeatureTypes.MISC_FEATURE;
            gbtype = "misc_feature";
        } else {
            gbtype = clctype;
        }
        // The key is padded to 15 and followed by one space and the location from
        // Region.toUserString().
        String formatToWidth = StringTools.formatToWidth(gbtype, 15);
        osw.write(firstIndent + formatToWidth + " " + feat.getRegion().toUserString());
        osw.write(LINE_SEPARATOR);
        boolean nameFoundInQualifiers = false;
        String name = feat.getName() == null ? "" : feat.getName();
        // Only features not already turned into misc_feature above ask writeGbFeatureAddAnnotation
        // for a type-preserving qualifier.
        if (keyToSkip == null)
            keyToSkip = writeGbFeatureAddAnnotation(feat);
        // The extra qualifier is written first. The loop below skips any annotation equal to it,
        // so an identical pair is not written twice.
        if (keyToSkip != null) {
            writeGBFeatureAnnotation(osw, keyToSkip.getKey().toString(), keyToSkip.getValue().toString(), indent);
        }
        Iterator<ClcKeyValue> iterator = feat.getAnnotationIterator();
        while (iterator.hasNext()) {
            ClcKeyValue elm = (ClcKeyValue) iterator.next();
            if (keyToSkip != null && elm.equals(keyToSkip))
                continue;

            Object value = elm.getValue();
            // Annotations with non-String values are not written at all.
            if (!(value instanceof String))
                continue;

            String valueStr = (String) value;
            // The feature name is compared, ignoring case, with each value both as it is and with
            // quotes removed. Any match stops the label from being added later.
            if (name.equalsIgnoreCase(valueStr) || name.equalsIgnoreCase(StringTools.removeQuotes(valueStr))) {
                nameFoundInQualifiers = true;
            }
            // Quote characters are stripped from the key before it is written.
            String key = ("" + elm.getKey()).replaceAll("\"", "");
            writeGBFeatureAnnotation(osw, key, valueStr, indent);
        }
        // The label comes last. It is written only when the cleaned name is non-empty, no
        // qualifier value matched it, and it differs from the type. For example, a name "my gene"
        // gives getIdString's quoted form, which writeGBFeatureAnnotation writes unchanged as
        // /label="my gene".
        String idString = getIdString(name);
        // Write the name as a label unless a qualifier already holds it.
        if (idString.length() > 0) {
            if (!nameFoundInQualifiers) {
                if (!name.equalsIgnoreCase(clctype)) {
                    writeGBFeatureAnnotation(osw, "label", idString, indent);
                }
            }
        }
    }

    /*
     * Returns the extra qualifier needed to keep the feature's CLC type when written
     * with its GenBank type, or null if none is needed
     */
    @SuppressWarnings("deprecation")
    private static ClcKeyValue writeGbFeatureAddAnnotation(Feature feat) throws IOException {
        // Picks an extra qualifier from the type, and the first matching branch wins. ORF gets
        // cds_type, bond types get bond_type, and site and modification types get site_type
        // through a prefix match with a default. Types that map to the generic Region,
        // misc_feature, misc_difference or misc_binding keys keep their own type in a *_type
        // qualifier. For example, a phosphorylation site with no site_type gets
        // /site_type="phosphorylation site", but none if its site_type is "Phosphorylation (by
        // PKC)".
        String clctype = feat.getType();
        if (clctype.equals(FeatureTypes.ORF)) {
            return checkFeatAnn(feat, "cds_type", "ORF");
        } else if (clctype.equals(FeatureTypes.DISULFIDE_BOND)) {
            return checkFeatAnn(feat, "bond_type", "disulfide");
        } else if (clctype.equals(FeatureTypes.THIOLESTER_BOND)) {
            return checkFeatAnn(feat, "bond_type", "thiolester");
        } else if (clctype.equals(FeatureTypes.XLINK_BOND)) {
            return checkFeatAnn(feat, "bond_type", "xlink");
        } else if (clctype.equals(FeatureTypes.THIOETHER_BOND)) {
            return checkFeatAnn(feat, "bond_type", "thioether");
        } else if (clctype.equals(FeatureTypes.OTHER_BOND)) {
            return checkFeatAnn(feat, "bond_type", "other");
        } else if (clctype.equals(FeatureTypes.ACTIVE_SITE)) {
            return checkFeatAnnStart(feat, "site_type", "active", "active site");
        } else if (clctype.equals(FeatureTypes.BINDING_SITE)) {
            return checkFeatAnnStart(feat, "site_type", "binding", "binding site");
        } else if (clctype.equals(FeatureTypes.BLOCKED_SITE)) {
            return checkFeatAnnStart(feat, "site_type", "blocked", "blocked site");
        } else if (clctype.equals(FeatureTypes.CLEAVAGE_SITE)) {
            return checkFeatAnnStart(feat, "site_type", "cleavage", "cleavage site");
        } else if (clctype.equals(FeatureTypes.FORMYLATION_SITE)) {
            return checkFeatAnnStart(feat, "site_type", "formylation", "formylation site");
        } else if (clctype.equals(FeatureTypes.GERANYL_MODIFICATION)) {
            return checkFeatAnnStart(feat, "site_type", "geranyl", "geranyl modification");
        } else if (clctype.equals(FeatureTypes.HYDROXYLATION_SITE)) {
            return checkFeatAnnStart(feat, "site_type", "hydroxylation", "hydroxylation site");
        } else if (clctype.equals(FeatureTypes.INHIBIT_SITE)) {
            return checkFeatAnnStart(feat, "site_type", "inhibit", "inhibit site");
        } else if (clctype.equals(FeatureTypes.LIPID_BINDING_SITE)) {
            return checkFeatAnnStart(feat, "site_type", "lipid binding", "lipid binding site");
        } else if (clctype.equals(FeatureTypes.LIPID_MISC)) {
            return checkFeatAnnStart(feat, "site_type", "lipid", "lipid misc site");
        } else if (clctype.equals(FeatureTypes.METHYLATION_SITE)) {
            return checkFeatAnnStart(feat, "site_type", "methylation", "methylation site");
        } else if (clctype.equals(FeatureTypes.ADENYLATION_SITE)) {
            return checkFeatAnnStart(feat, "site_type", "adenylation", "adenylation site");
        } else if (clctype.equals(FeatureTypes.MODIFIED_SITE)) {
            return checkFeatAnnStart(feat, "site_type", "modified", "modified site");
        } else if (clctype.equals(FeatureTypes.MODIFICATION_MISC)) {
            return checkFeatAnnStart(feat, "site_type", "modification misc", "modification");
        } else if (clctype.equals(FeatureTypes.GLYCOSYLATION_SITE)) {
            return checkFeatAnnStart(feat, "site_type", "glycosylation", "glycosylation site");
        } else if (clctype.equals(FeatureTypes.MYRISTOYLATION_SITE)) {
            return checkFeatAnnStart(feat, "site_type", "myristoylation", "myristoylation site");
        } else if (clctype.equals(FeatureTypes.MUTAGENIZED_SITE)) {
            return checkFeatAnnStart(feat, "site_type", "mutagenized", "mutagenized site");
        } else if (clctype.equals(FeatureTypes.MYRISTOYLATION_SITE)) {
            return checkFeatAnnStart(feat, "site_type", "myristoylation", "myristoylation site");
        } else if (clctype.equals(FeatureTypes.METAL_BINDING_SITE)) {
            return checkFeatAnnStart(feat, "site_type", "metal-binding", "metal-binding site");
        } else if (clctype.equals(FeatureTypes.PALMITATE_MODIFICATION)
                || clctype.equals(FeatureTypes.PALMITATE_MODFICATION)) {
            return checkFeatAnnStart(feat, "site_type", "palmitate", "palmitate modification");
        } else if (clctype.equals(FeatureTypes.PHOSPHORYLATION_SITE)) {
            return checkFeatAnnStart(feat, "site_type", "phosphorylation", "phosphorylation site");
        } else if (clctype.equals(FeatureTypes.RESTRICTION_SITE)) {
            return checkFeatAnnStart(feat, "site_type", "restriction", "restriction site");
        } else if (clctype.equals(FeatureTypes.ACETYLATION_SITE)) {
            return checkFeatAnnStart(feat, "site_type", "acetylation", "acetylation site");
        } else if (clctype.equals(FeatureTypes.AMIDATION_SITE)) {
            return checkFeatAnnStart(feat, "site_type", "amidation", "amidation site");
        } else if (clctype.equals(FeatureTypes.HYDROXYLATION_SITE)) {
            return checkFeatAnnStart(feat, "site_type", "methylation", "methylation site");
        } else if (clctype.equals(FeatureTypes.SULFATATION_SITE)) {
            return checkFeatAnnStart(feat, "site_type", "sulfatation", "sulfatation site");
        } else if (clctype.equals(FeatureTypes.OXIDATIVE_DEAMINATION_SITE)) {
            return checkFeatAnnStart(feat, "site_type", "oxidative-deamination", "oxidative-deamination site");
        } else if (clctype.equals(FeatureTypes.PYRROLIDONE_CARBOXYLIC_ACID_SITE)) {
            return checkFeatAnnStart(feat, "site_type", "pyrrolidone-carboxylic-acid",
                    "pyrrolidone-carboxylic-acid site");
        } else if (clctype.equals(FeatureTypes.GAMMA_CARBOXYGLUTAMIC_ACID_SITE)) {
            return checkFeatAnnStart(feat, "site_type", "gamma-carboxyglutamic-acid",
                    "gamma-carboxyglutamic-acid site");
        } else if (clctype.equals(FeatureTypes.LIPID_BINDING_SITE)) {
            return checkFeatAnnStart(feat, "site_type", "lipid-binding", "lipid-binding site");
        } else if (clctype.equals(FeatureTypes.NP_BINDING)) {
            return checkFeatAnnStart(feat, "site_type", "np-binding", "np-binding site");
        } else if (clctype.equals(FeatureTypes.DNA_BINDING_SITE)) {
            return checkFeatAnnStart(feat, "site_type", "dna-binding", "dna-binding site");
        } else if (clctype.equals(FeatureTypes.TRANSMEMBRANE)) {
            return checkFeatAnnStart(feat, "site_type", "transmembrane-region", "transmembrane-region");
        } else if (clctype.equals(FeatureTypes.OTHER_SITE)) {
            return checkFeatAnnStart(feat, "site_type", "other", "other site");
        } else if (!clctype.equals(FeatureTypes.REGION)
                && FeatureTools.getClcToGbType(feat).equals("Region")) {
            return checkFeatAnn(feat, "region_type", clctype);
        } else if (!clctype.equals(FeatureTypes.MISC_FEATURE)
                && FeatureTools.getClcToGbType(feat).equals("misc_feature")) {
            return checkFeatAnn(feat, "feature_type", clctype);
        } else if (!clctype.equals(FeatureTypes.MISC_DIFFERENCE)
                && FeatureTools.getClcToGbType(feat).equals("misc_difference")) {
            return checkFeatAnn(feat, "difference_type", clctype);
        } else if (!clctype.equals(FeatureTypes.MISC_BINDING)
                && FeatureTools.getClcToGbType(feat).equals("misc_binding")) {
            return checkFeatAnn(feat, "binding_type", clctype);
        }

        return null;
    }

    /**
     * Returns the pair (annotationType, annotationMatch), or null when the feature's first
     * annotation of that type, quotes removed, already equals the match ignoring case. For
     * example, an existing cds_type of "\"orf\"" becomes "orf", matches "ORF", and gives null.
     * When the existing value differs, the new pair is written first and the existing annotation
     * is still written later in the loop.
     */
    private static ClcKeyValue checkFeatAnn(Feature feat, String annotationType,
            String annotationMatch) {

        if (feat.getFirstAnnotation(annotationType) == null) {
            return new ClcKeyValue(annotationType, annotationMatch);
        }
        String anno = StringTools.removeQuotes(feat.getFirstAnnotation(
                annotationType).toString());
        if (anno.equalsIgnoreCase(annotationMatch)) {
            return null;
        }
        return new ClcKeyValue(annotationType, annotationMatch);
    }

    /*
     * Returns null if the first annotation of the type starts with the match; otherwise returns
     * the first annotation that does, or the default value
     */
    private static ClcKeyValue checkFeatAnnStart(Feature feat, String annotationType,
            String annotationMatch, String defaultValue) {
        // A feature with no annotation of this type gets the default value, such as "active site".
        if (feat.getFirstAnnotation(annotationType) == null) {
            return new ClcKeyValue(annotationType, defaultValue);
        }
        // The first value is compared as a lowercase prefix after quote removal, so "Active site,
        // by similarity" matches "active" and nothing extra is written.
        String anno = StringTools.removeQuotes(feat.getFirstAnnotation(
                annotationType).toString()).toLowerCase();
        if (anno.startsWith(annotationMatch)) {
            return null;
        }
        // Otherwise every value of the type is scanned, and the first one with the prefix is
        // returned in its original, possibly quoted, text. If none has it, the default is
        // returned.
        for (Object o : feat.getAnnotation(annotationType)) {
            String annotation = StringTools.removeQuotes(o.toString()).toLowerCase();
            if (annotation.startsWith(annotationMatch)) {
                return new ClcKeyValue(annotationType, o.toString());
            }
        }
        return new ClcKeyValue(annotationType, defaultValue);
    }

    /**
     * Writes one qualifier as /key=value. Spaces in the key become underscores, then hyphens for
     * curated keys. The value is trimmed and cleaned of lone quotes. It is then written as /key=""
     * if nothing is left, wrapped in quotes if it is unquoted and its key is not curated, or else
     * as it is. For example, note value ' a "b" c ' becomes /note="a b c". A null or empty value
     * gives a bare /key flag.
     */
    private static void writeGBFeatureAnnotation(Writer osw, String key,
            String valueStr, String indent) throws IOException {
        if (key.contains(" ")) {
            key = key.replace(" ", "_");
            if (isCuratedKey(key)) {
                key = key.replace("_", "-");
            }
        }
        String tmpStr;
        if (valueStr != null && valueStr.length() > 0) {
            valueStr = valueStr.trim();
            valueStr = eliminateIllegalQuotes(valueStr);
            if (valueStr.length() == 0) {
                tmpStr = "/" + key + "=\"\"";
            } else if (!isQuoted(valueStr) && !isCuratedKey(key)) {
                tmpStr = "/" + key + "=\"" + valueStr + "\"";
            } else {
                tmpStr = "/" + key + "=" + valueStr;
            }
            // After the qualifier text is built, FeatureTools adjusts its line breaks for the key
            // and StringTools removes backslash-n sequences. The text is then broken so that the
            // indent plus text fits in 79 columns, and wrapped under the indent.
            tmpStr = FeatureTools.resolveLineBreaksForAnnotationValue(key,
                    tmpStr);
            tmpStr = StringTools.removeBackSlashNs(tmpStr);
            tmpStr = StringTools.insertLineBreaks(tmpStr, 79 - indent.length());
            tmpStr = StringTools.formatWrapped(tmpStr, indent);
            osw.write(tmpStr);
        } else {
            osw.write(StringTools.formatWrapped("/" + key, indent));
        }
        osw.write(LINE_SEPARATOR);
    }

    /** Removes single quotes inside the value, keeping doubled quotes and the enclosing ones. */
    private static String eliminateIllegalQuotes(String valueString) {
        // Values of length 0 or 1 are returned unchanged. A leading quote and a trailing quote are
        // stripped separately, and either one marks the value as quoted, so '"abc' comes back as
        // '"abc"'.
        if (valueString.length() <= 1)
            return valueString;
        String res = valueString;
        boolean quotedValue = false;
        if (res.charAt(0) == '"') {
            quotedValue = true;
            res = res.substring(1);
        }
        if (res.charAt(res.length() - 1) == '"') {
            quotedValue = true;
            res = res.substring(0, res.length() - 1);
        }
        // Keep "" pairs, drop lone quotes.
        res = res.replaceAll("\"\"", "##clc##");
        res = res.replaceAll("\"", "");
        res = res.replaceAll("##clc##", "\"\"");
        if (quotedValue)
            res = "\"" + res + "\"";
        return res;
    }

    private static boolean isQuoted(String string) {
        // True when the first and last characters are both quotes, so a single '"' counts as
        // quoted. The string must not be empty; writeGBFeatureAnnotation checks the length before
        // calling.
        return ((string.charAt(0) == '"') && (string.charAt(string.length() - 1) == '"'));
    }

    private static boolean isCuratedKey(String key) {
        // Exact, case-sensitive lookup, so hyphenated forms such as "codon-start" do not match.
        return CURATED_KEYS.contains(key);
    }

    private static String getIdString(String string) {
        // Turns a feature name into label text. All quotes are removed and the result is trimmed.
        // A name with no whitespace is returned bare, and any other name is wrapped in quotes, so
        // "lac Z" becomes "\"lac Z\"". An empty result matches \S* and comes back as "", which
        // suppresses the label.
        if (string == null) {
            return "";
        }
        String tmp = string.replaceAll("\"", "");
        tmp = tmp.trim();
        if (tmp.matches("\\S*")) {
            return tmp;
        } else {
            return "\"" + tmp + "\"";
        }
    }

    private static List<Feature> getSortedFeatureList(Sequence seq) {
        // Copies every feature from the iterator into a new list sorted by start position. The
        // result is never null, even when there are no features.
        ArrayList<Feature> features = new ArrayList<Feature>();
        Iterator<Feature> it = seq.getFeatureIterator();
        while (it.hasNext()) {
            features.add((Feature) it.next());
        }
        features.sort(COMPARE_FEATURE_BY_START_POSITION);
        return features;
    }

    /* Swissprot writing */
    public static void writeSwissProt(List<Sequence> seqList, OutputStream out) throws IOException {
        // Entries are written back to back to the same stream, each ending with its own "//" line.
        for (Sequence sequence : seqList) {
            writeSwissProt(sequence, out);
        }
    }

    public static void writeSwissProt(Sequence seq, OutputStream out) throws IOException {
        writeSP(seq, out);
    }

    private static String getToday() {
        // Today's date as dd-MMM-yyyy in upper case. Month abbreviations follow the default
        // locale.
        SimpleDateFormat df = new SimpleDateFormat();
        df.applyPattern("dd-MMM-yyyy");
        return df.format(new Date()).toUpperCase();
    }

    private static void writeSP(Sequence seq, OutputStream out)
            throws IOException {
        // Writes one SwissProt entry. The ID line holds the trimmed name cut to 12 characters and
        // padded to 15, then "Unreviewed", "PRT;", and the length right-adjusted to 6 followed by
        // " AA.". The writer is not buffered and is flushed but not closed at the end.
        OutputStreamWriter osw = new OutputStreamWriter(out);
        osw.write(StringTools.formatToWidth("ID", 5));
        osw.write(StringTools.formatToWidth(StringTools.subString(StringTools
                .trim(seq.getName()), 0, 12), 15));
        osw.write(StringTools.formatToWidth("Unreviewed", 15));
        osw.write("PRT;");
        osw.write(StringTools.formatToWidthRightAdjust("" + seq.getLength(), 6));
        osw.write(" AA.");
        osw.write(LINE_SEPARATOR);
        if (seq.getAccession() != null) {
            osw.write(StringTools
                    .formatWrapped(seq.getAccession(), "AC   "));
            osw.write(";");
            osw.write(LINE_SEPARATOR);
        }

        // The modification date is taken from the SP_MODIFICATION_DATE annotation, then from the
        // sequence, then from today's date. The create and annotation dates fall back to it, so
        // all three DT lines are always written.
        String modDate = (String) seq
                .getAnnotation("SP_MODIFICATION_DATE");
        if (modDate == null) {
            modDate = seq.getModificationDate();
            if (modDate == null) {
                modDate = getToday();
            }
        }
        String createDate = (String) seq
                .getAnnotation("SP_CREATE_DATE");
        if (createDate == null) {
            createDate = modDate;
        }
        String annoDate = (String) seq.getAnnotation("SP_ANNO_DATE");
        if (annoDate == null) {
            annoDate = modDate;
        }
        osw.write("DT   " + createDate);
        osw.write(LINE_SEPARATOR);

        osw.write("DT   " + modDate);
        osw.write(LINE_SEPARATOR);
        osw.write("DT   " + annoDate);
        osw.write(LINE_SEPARATOR);

        String description = seq.getDescription();
        // A null or empty description is written as "Empty description", and a period always
        // follows it.
        if (StringTools.isEmptyOrNull(description))
            description = "Empty description";
        osw.write(StringTools.formatWrapped(description, "DE   "));
        osw.write(".");
        osw.write(LINE_SEPARATOR);

        // GN lines stored during import are written back as they are, one per list entry.
        List<String> gnLines = (List<String>) seq
                .getAnnotation("SP_GN_LINES");
        if (gnLines != null) {
            Iterator<String> iter = gnLines.iterator();
            while (iter.hasNext()) {
                String l = iter.next();
                osw.write("GN   " + l);
                osw.write(LINE_SEPARATOR);
            }
        }

        // The OS line is written whatever the names hold, with the common name in brackets.
        osw
                .write("OS   " + seq.getLatinName() + " (" + seq.getCommonName()
                        + ")");
        osw.write(".");
        osw.write(LINE_SEPARATOR);

        String organelle = (String) seq
                .getAnnotation("SP_ORGANELLE");
        if (organelle != null) {
            osw.write(StringTools.formatWrapped(organelle, "OG   "));
            osw.write(".");
            osw.write(LINE_SEPARATOR);
        }

        if (seq.getTaxonomy() != null) {
            osw.write(StringTools.formatWrapped(seq.getTaxonomy(),
                    "OC   "));
            osw.write(LINE_SEPARATOR);
        }

        // Stored OX lines take priority. Without them, a taxon id line is written only when
        // getTaxonId() is not -1.
        List<String> oxLines = (List<String>) seq
                .getAnnotation("SP_OX_LINES");
        if (oxLines != null) {
            Iterator<String> iter = oxLines.iterator();
            while (iter.hasNext()) {
                String l = iter.next();
                osw.write("OX   " + l);
                osw.write(LINE_SEPARATOR);
            }
        } else {
            int taxonId = seq.getTaxonId();
            if (taxonId != -1) {
                osw.write("OX   NCBI_TaxID=" + taxonId + ";");
                osw.write(LINE_SEPARATOR);
            }
        }

        List<Reference> refs = seq.getReferences();
        if (refs != null) {
            // RN numbers start at 1. RP is always written, and is empty when the reference has no
            // region.
            int i = 1;
            Iterator<Reference> iter = refs.iterator();
            while (iter.hasNext()) {
                Reference ref = iter.next();
                osw.write("RN   [" + (i++) + "]");
                osw.write(LINE_SEPARATOR);
                String region = ref.getRegion() == null ? "" : ref.getRegion();
                osw.write(StringTools.formatWrapped(region, "RP   "));
                osw.write(LINE_SEPARATOR);
                String remark = ref.getRemark();
                if (remark != null) {
                    osw.write(StringTools.formatWrapped(remark, "RC   "));
                    osw.write(LINE_SEPARATOR);
                }
                // MEDLINE, PubMed and DOI identifiers share one RX line, each ending with ";". For
                // example, MEDLINE "123" and PubMed "456" give "RX   MEDLINE=123; PubMed=456;".
                // With none present, no RX line is written.
                String line = "";
                String tmp = ref.getMedline();
                if (tmp != null) {
                    line += " MEDLINE=" + tmp;
                    if (!line.endsWith(";"))
                        line += ";";
                }
                tmp = ref.getPubmed();
                if (tmp != null) {
                    line += " PubMed=" + tmp + ";";
                    if (!line.endsWith(";"))
                        line += ";";
                }
                tmp = ref.getDoi();
                if (tmp != null) {
                    line += " DOI=" + tmp + ";";
                    if (!line.endsWith(";"))
                        line += ";";
                }
                if (line.length() > 0) {
                    osw.write("RX  " + line);
                    osw.write(LINE_SEPARATOR);
                }
                String rg = ref.getConsrtm();
                if (rg != null) {
                    osw.write(StringTools.formatWrapped(rg, "RG   "));
                    osw.write(LINE_SEPARATOR);
                }
                String authors = ref.getAuthors();
                if (authors != null) {
                    osw.write(StringTools.formatWrapped(authors, "RA   "));
                    osw.write(LINE_SEPARATOR);
                }
                String title = ref.getTitle();
                if (title != null) {
                    osw.write(StringTools.formatWrapped(title, "RT   "));
                    osw.write(";");
                    osw.write(LINE_SEPARATOR);
                }
                // RL is always written, and is empty when there is no journal.
                String journal = ref.getJournal() == null ? "" : ref
                        .getJournal();
                osw.write(StringTools.formatWrapped(journal, "RL   "));
                osw.write(LINE_SEPARATOR);
            }
        }

        String comments = seq.getComments();
        if (comments != null) {
            osw.write(StringTools.formatWrapped(comments, "CC   "));
            osw.write(LINE_SEPARATOR);
        }

        List<String> drLines = (List<String>) seq
                .getAnnotation("SP_DR_LINES");
        if (drLines != null) {
            Iterator<String> iter = drLines.iterator();
            while (iter.hasNext()) {
                String l = iter.next();
                osw.write("DR   " + l);
                osw.write(LINE_SEPARATOR);
            }
        }

        Keywords keywords = seq.getKeywords();
        if (keywords != null) {
            osw.write(StringTools.formatWrapped(keywords
                    .getKeywords(), "KW   "));
            osw.write(LINE_SEPARATOR);
        }

        // Features are sorted by start. Source features are skipped, and each remaining type is
        // mapped by getClcToSpType, cut to 8 characters and padded to 8.
        List<Feature> features = getSortedFeatureList(seq);
        if (features != null) {
            Iterator<Feature> iter = features.iterator();
            while (iter.hasNext()) {
                Feature feature = iter.next();
                String type = feature.getType();
                if (type.equals("source")) {
                    continue;
                }
                type = FeatureTools.getClcToSpType(feature);
                osw.write("FT   "
                        + StringTools.formatToWidth(StringTools.subString(
                                type, 0, 8), 8));

                // The start is printed as the first position's minimum plus one, and the end as
                // the last position's minimum unchanged. Each is right-adjusted to 7 with a
                // getPrefix marker. For example, minima 9 and 20 give "     10     20".
                Position firstPos = feature.getRegion().getFirstPos();
                osw
                        .write(StringTools.formatToWidthRightAdjust(
                                getPrefix(firstPos, true)
                                        + (firstPos.getMin() + 1), 7));

                Position lastPos = feature.getRegion().getLastPos();
                osw
                        .write(StringTools.formatToWidthRightAdjust(
                                getPrefix(lastPos, false)
                                        + (lastPos.getMin()), 7));
                // The first "note" annotation, with quotes removed, is appended as the feature
                // description, but only when removeQuotes returns non-null.
                String des = StringTools.removeQuotes((String) feature
                        .getFirstAnnotation("note"));
                if (des != null) {
                    osw.write("       "
                            + StringTools.formatWrapped(des,
                                    StringTools.formatToWidth("FT", 34), true));
                }

                osw.write(LINE_SEPARATOR);

                // Only FTId annotations are written as qualifier lines under the feature; all
                // others are left out.
                Iterator<ClcKeyValue> iterator = feature.getAnnotationIterator();
                while (iterator.hasNext()) {
                    ClcKeyValue elm = iterator.next();
                    if ("FTId".equals(elm.getKey())) {
                        osw.write(StringTools.formatToWidth("FT", 34));
                        osw.write("/" + elm.getKey() + "=");
                        osw.write(StringTools.formatWrapped((String) elm
                                .getValue(), StringTools.formatToWidth(
                                "FT", 34), true));
                        osw.write(LINE_SEPARATOR);
                    }
                }
            }
        }
        // A stored SQ line is written as it is. Otherwise the length, right-adjusted to 6, is
        // followed by " AA;" and the rounded single-stranded mass, right-adjusted to 8, by " MW;".
        String seqLine = (String) seq.getAnnotation("SP_SQ_LINES");
        if (seqLine != null) {
            osw.write("SQ   " + seqLine);
        } else {
            osw.write("SQ   SEQUENCE"
                    + StringTools.formatToWidthRightAdjust("" + seq.getLength(),
                            6) + " AA;");
            osw
                    .write(StringTools.formatToWidthRightAdjust(""
                            + Math.round(SequenceTools
                                    .getSingleStrandedMass(seq)), 8)
                            + " MW;");
        }

        osw.write(LINE_SEPARATOR);

        // All symbols are fetched into one array, then written in lines of 60 indented by five
        // spaces, with a space between groups of 10 and no position numbers.
        byte[] nucs = seq.getSymbols(0, seq.getLength());
        for (int block = 0; block * 60 < nucs.length; block++) {
            osw.write("     ");
            int end = Math.min((block + 1) * 60, nucs.length);
            for (int i = block * 60; i < end; i++) {
                osw.write(seq.getAlphabet().getSymbol(nucs[i]).getCharName());

                if ((i + 1) % 10 == 0) {
                    if (i != end - 1) {
                        osw.write(" ");
                    }
                }
            }
            osw.write(LINE_SEPARATOR);
        }
        osw.write("//");
        osw.write(LINE_SEPARATOR);
        osw.flush();
    }

    public static void writeEmbl(Sequence seq, OutputStream out)
            throws IOException {
        // Writes one EMBL entry through writeEm.
        writeEm(seq, out);
    }

    public static void writeEmbl(List<Sequence> seqList, OutputStream out)
            throws IOException {
        // Entries are written back to back to the same stream, each ending with its own "//" line.
        for (Sequence sequence : seqList) {
            writeEmbl(sequence, out);
        }
    }

    private static String getString(String in, String alternative) {
        // Returns the alternative for null or empty input, so an empty annotation is treated as
        // missing.
        if (in != null && in.length() > 0)
            return in;
        else
            return alternative;
    }

    private static String getStringIfKnown(String in) {
        // The same rule as getString, with "unknown" as the fixed fallback.
        if (in != null && in.length() > 0)
            return in;
        else
            return "unknown";
    }

    private static String appendSemiIfNeeded(String string) {
        // Used for the AC line, so "ABC1" becomes "ABC1;" while "ABC1;" stays as it is.
        return appendSuffixIfNeeded(string, ";");
    }

    private static String appendSuffixIfNeeded(String string, String suffix) {
        if (string.endsWith(suffix))
            return string;
        else
            return string + suffix;
    }

    private static void writeEm(Sequence seq, OutputStream out)
            throws IOException {

        // Writes one EMBL entry. For example, name "my seq", linear, 500 symbols and no
        // annotations give "ID   my_seq; SV 1; linear; unknown; STD; UNC; 500 BP.". A null name is
        // written as "NoAcc". The writer is flushed but not closed.
        OutputStreamWriter osw = new OutputStreamWriter(out);

        osw.write(StringTools.formatToWidth("ID", 5));
        osw.write(seq.getName() == null ? "NoAcc" : StringTools
                .replaceSpacesWithAnUnderscore(seq.getName()));

        osw.write("; SV 1; ");
        osw.write(seq.isLinear() ? "linear; " : "circular; ");

        final String genLoc = getStringIfKnown((String) seq
                .getAnnotation("EM_GENE_LOCATION"));
        osw.write(genLoc);

        osw.write("; ");
        final String dataClass = getString((String) seq
                .getAnnotation("SP_DATA_CLASS"), "STD");
        osw.write(dataClass);

        osw.write("; ");
        final String div = getString((String) seq
                .getAnnotation("EM_DIVISION"), "UNC");
        osw.write(div);

        osw.write("; ");
        osw.write(seq.getLength() + " ");
        osw.write("BP.");
        osw.write(LINE_SEPARATOR);

        // The AC line is always present, and reads "unknown;" when the sequence has no accession.
        osw.write(StringTools.formatWrapped(appendSemiIfNeeded(getStringIfKnown(seq
                .getAccession())), "AC   "));
        osw.write(LINE_SEPARATOR);

        // An SP_MODIFICATION_DATE annotation is used as it is. Otherwise the sequence's date is
        // parsed and reformatted as uppercase dd-MMM-yyyy, and a missing or unparseable date
        // becomes today. The create date falls back to it, and only two DT lines are written.
        String modDate = (String) seq
                .getAnnotation("SP_MODIFICATION_DATE");
        if (modDate == null) {
            modDate = seq.getModificationDate();
            final SimpleDateFormat sd = new SimpleDateFormat("dd-MMM-yyyy");
            if (modDate == null) {
                modDate = sd.format(new Date()).toUpperCase();
            } else {
                try {
                    Date d = sd.parse(modDate);
                    modDate = sd.format(d).toUpperCase();
                } catch (ParseException e) {
                    modDate = sd.format(new Date()).toUpperCase();
                }
            }
        }
        String createDate = (String) seq
                .getAnnotation("SP_CREATE_DATE");
        if (createDate == null) {
            createDate = modDate;
        }

        osw.write("DT   " + createDate);
        osw.write(LINE_SEPARATOR);
        osw.write("DT   " + modDate);
        osw.write(LINE_SEPARATOR);

        // DE is always written, even with an empty description, followed by a period.
        String desc = "";
        if (seq.getDescription() != null) {
            desc = seq.getDescription();
        }

        osw.write(StringTools.formatWrapped(desc, "DE   "));
        osw.write(".");
        osw.write(LINE_SEPARATOR);

        Keywords keywords = seq.getKeywords();
        if (keywords != null) {
            osw.write(StringTools.formatWrapped(keywords
                    .getKeywords(), "KW   "));
            osw.write(LINE_SEPARATOR);
        }

        // OS holds only the Latin name, or "unknown"; unlike SwissProt, no common name is added.
        final String src = getString(seq.getLatinName(), "unknown");

        osw.write("OS   " + src);
        osw.write(LINE_SEPARATOR);

        String organelle = (String) seq
                .getAnnotation("SP_ORGANELLE");
        if (organelle != null) {
            osw.write(StringTools.formatWrapped(organelle, "OG   "));
            osw.write(".");
            osw.write(LINE_SEPARATOR);
        }
        if (seq.getTaxonomy() != null) {
            osw.write(StringTools.formatWrapped(seq.getTaxonomy(),
                    "OC   "));
            osw.write(LINE_SEPARATOR);
        }

        // In EMBL references, RP is written only when a region exists. MEDLINE, PubMed and DOI
        // each get their own RX line ending with a period instead of a semicolon. For example,
        // PubMed "456;" gives "RX   PubMed; 456.".
        List<Reference> refs = seq.getReferences();
        if (refs != null) {
            int i = 1;
            Iterator<Reference> iter = refs.iterator();
            while (iter.hasNext()) {
                Reference ref = iter.next();
                osw.write("RN   [" + (i++) + "]");
                osw.write(LINE_SEPARATOR);
                final String region = ref.getRegion();
                if (region != null) {
                    osw.write(StringTools.formatWrapped(region, "RP   "));
                    osw.write(LINE_SEPARATOR);
                }
                String remark = ref.getRemark();
                if (remark != null) {
                    osw.write(StringTools.formatWrapped(remark, "RC   "));
                    osw.write(LINE_SEPARATOR);
                }
                String tmp = ref.getMedline();
                if (tmp != null) {
                    String line = "";
                    line += " MEDLINE; " + tmp;
                    if (line.endsWith(";"))
                        line = line.substring(0, line.length() - 1);
                    line += ".";
                    osw.write("RX  " + line);
                    osw.write(LINE_SEPARATOR);
                }
                tmp = ref.getPubmed();
                if (tmp != null) {
                    String line = "";
                    line += " PubMed; " + tmp;
                    if (line.endsWith(";"))
                        line = line.substring(0, line.length() - 1);
                    line += ".";
                    osw.write("RX  " + line);
                    osw.write(LINE_SEPARATOR);
                }
                tmp = ref.getDoi();
                if (tmp != null) {
                    String line = "";
                    line += " DOI; " + tmp;
                    if (line.endsWith(";"))
                        line = line.substring(0, line.length() - 1);
                    line += ".";
                    osw.write("RX  " + line);
                    osw.write(LINE_SEPARATOR);
                }
                String rg = ref.getConsrtm();
                if (rg != null) {
                    osw.write(StringTools.formatWrapped(rg, "RG   "));
                    osw.write(LINE_SEPARATOR);
                }
                String authors = ref.getAuthors();
                if (authors != null) {
                    osw.write(StringTools.formatWrapped(authors, "RA   "));
                    osw.write(LINE_SEPARATOR);
                }
                String title = ref.getTitle();
                if (title != null) {
                    osw.write(StringTools.formatWrapped(title, "RT   "));
                    osw.write(";");
                    osw.write(LINE_SEPARATOR);
                }
                // RL is written only when a journal is set.
                String journal = ref.getJournal();
                if (journal != null) {
                    osw.write(StringTools.formatWrapped(journal, "RL   "));
                    osw.write(LINE_SEPARATOR);
                }
            }
        }

        String comments = seq.getComments();
        if (comments != null) {
            osw.write(StringTools.formatWrapped(comments, "CC   "));
            osw.write(LINE_SEPARATOR);
        }

        List<String> drLines = (List<String>) seq
                .getAnnotation("SP_DR_LINES");
        if (drLines != null) {
            Iterator<String> iter = drLines.iterator();
            while (iter.hasNext()) {
                String l = iter.next();
                osw.write("DR   " + l);
                osw.write(LINE_SEPARATOR);
            }
        }

        // Feature header lines, then every feature sorted by start (source features included)
        // through the shared GenBank/EMBL writer with EMBL indents.
        osw.write("FH   Key             Location/Qualifiers");
        osw.write(LINE_SEPARATOR);
        osw.write("FH");
        osw.write(LINE_SEPARATOR);
        List<Feature> features = getSortedFeatureList(seq);
        Iterator<Feature> iter = features.iterator();

        while (iter.hasNext()) {
            Feature feat = iter.next();
            writeGBEMFeature(osw, feat, EMBL_FIRST_INDENT, EMBL_INDENT);
        }


        // The SQ line follows the same rule as in writeSP: the stored line, or else length and
        // rounded mass.
        String seqLine = (String) seq.getAnnotation("SP_SQ_LINES");
        if (seqLine != null) {
            osw.write("SQ   " + seqLine);
        } else {
            osw.write("SQ   SEQUENCE"
                    + StringTools.formatToWidthRightAdjust("" + seq.getLength(),
                            6) + " AA;");
            osw
                    .write(StringTools.formatToWidthRightAdjust(""
                            + Math.round(SequenceTools
                                    .getSingleStrandedMass(seq)), 8)
                            + " MW;");
        }
        osw.write(LINE_SEPARATOR);
        MovableByteIterator it = seq.getSymbolIterator();

        // Each line is built in a buffer, and then its end position is right-adjusted in a field
        // of 80 minus the line length, so the numbers line up at column 80. For example, a full
        // line is 5 + 60 + 5 = 70 characters, so the field is 10 wide. A last line of 25 symbols
        // is 32 characters, so its field is 48 wide.
        for (int block = 0; block * 60 < seq.getLength(); block++) {
            StringBuffer seqLn = new StringBuffer();
            seqLn.append("     ");
            int end = Math.min((block + 1) * 60, seq.getLength());
            Alphabet alphabet = seq.getAlphabet();
            for (int i = (block * 60); i < end; i++) {
                seqLn.append(alphabet.getSymbol(it.next())
                        .getCharName());
                if ((i + 1) % 10 == 0) {
                    if (i != end - 1) {
                        seqLn.append(" ");
                    }
                }
            }
            osw.write(seqLn.toString());
            osw
                    .write(StringTools.formatToWidthRightAdjust(""
                            + end, 80 - seqLn.length()));
            osw.write(LINE_SEPARATOR);
        }
        osw.write("//");
        osw.write(LINE_SEPARATOR);
        osw.flush();
    }

    private static String getPrefix(Position pos, boolean isLeftBoundary) {
        // Boundary marker for SwissProt positions: "?" for an uncertain position, "<" for an open
        // left boundary, ">" for an open right boundary, and nothing otherwise. The uncertain
        // check runs first, so it wins when both apply.
        if ((Object) pos instanceof UncertainPosition)
            return "?";
        if (pos instanceof OpenPosition) {
            if (!isLeftBoundary)
                return ">";
            else
                return "<";
        }
        return "";
    }

}
