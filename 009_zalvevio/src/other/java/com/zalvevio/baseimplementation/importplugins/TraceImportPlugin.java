/*
 * Builds one DNA Sequence from a trace file, using a File that must be given in the options map.
 * The file's absolute path goes with the stream to TraceDataReaderTools.loadFile, which returns a
 * pair of trace data and quality scores. The sequence is made through the factory from the trace's
 * bases. It gets the trace data, the quality scores if there are confidence values, and a history
 * entry. Its description is then extended with the length, a count of ambiguous residues and the
 * number of bases in each confidence bin. The three-argument doImport always throws, so imports go
 * through the variant that takes options.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.iterator.ByteIterator;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcPair;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.QualityScores;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceData;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataReaderTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.baseimplementation.Resolver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Map;

public class TraceImportPlugin extends ImportPlugin {

    /**
     * Ascending cut-offs that split confidence values into three bins: below 20, 20 to 39, and 40
     * or more. There is one more bin than there are thresholds, which is why confStats is sized by
     * baseNames.
     */
    private static final int[] confidenceThresholds = { 20, 40 };

    /**
     * Labels for the confidence bins, in the same order as the confStats slots they are printed
     * with.
     */
    private static final String[] baseNames;
    private static final String[] strings;

    static {
        String[] values = new String[12];
        values[0] = decode("");
        values[1] = decode("");
        values[2] = decode("");
        values[3] = decode("");
        values[4] = decode("");
        values[5] = decode("");
        values[6] = decode("");
        values[7] = decode("");
        values[8] = decode("");
        values[9] = decode("");
        values[10] = decode("");
        values[11] = decode("");
        strings = values;
        String[] names = new String[3];
        names[0] = decode("");
        names[1] = decode("");
        names[2] = decode("");
        baseNames = names;
    }

    // XORs each character of an encoded literal with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int position = 0;
        do {
            int key;
            switch (position % 5) {
                case 0:
                    key = 21;
                    break;
                case 1:
                    key = 84;
                    break;
                case 2:
                    key = 113;
                    break;
                case 3:
                    key = 92;
                    break;
                default:
                    key = 16;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
            position++;
        } while (position < chars.length);
        return new String(chars).intern();
    }

    @Override
    public String getClassKey() {

        return strings[11];

    }

    @Override
    public String getName() {

        return strings[10];

    }

    public ClcFileFilter createFileFilter() {

        return new TraceFileFilter();

    }

    @Override
    public ClcObject[] doImport(BufferedInputStream in, String descr, Activity activity)
            throws IOException, ParseException, PersistenceException {

        // This overload has no options map and so no file; it always throws.
        throw new PersistenceException(strings[0]);

    }

    @Override
    public ClcObject[] doImport(BufferedInputStream in, String descr, Map opts,
            Activity activity) throws IOException,
            ParseException, PersistenceException {

        boolean flag = RuntimeFlags.flag;
        // The File is looked up by a decoded key. If it is missing, the method ends in the
        // PersistenceException at the bottom.
        File f = (File) opts.get(strings[1]);
        if (flag || f != null) {
            // The same absolute path goes to the loader and later into the sequence description.
            String fn = f.getAbsolutePath();
            ClcPair p = TraceDataReaderTools.loadFile(in, fn);
            if (flag || p != null) {
                Object first = flag ? p : p.first;
                TraceData td = (TraceData) first;
                QualityScores qs = (QualityScores) p.second;

                // replaceAll treats the decoded text as a regular expression, and every match is
                // removed from the bases before the sequence is built.
                String dna = td.getSequence().replaceAll(strings[3], "");
                Sequence s = FactoryManager
                        .getInstance()
                        .getSequenceFactory()
                        .createSequence(descr,
                                dna,
                                AlphabetTools.DNATYPE);
                s.setDescription(strings[9] + fn);
                // The Latin name, common name and taxonomy are all set to empty strings.
                s.setLatinName("");
                s.setCommonName("");
                s.setTaxonomy("");

                TraceDataTools.addTraceData(s, td);
                if (!flag) {
                    // Quality scores are attached only when they hold a confidence array, while
                    // the history entry is added either way.
                    if (qs.getConfidence() != null) {
                        TraceDataTools.addQualityScores(s, qs);
                    }
                    HistoryEntry he = new HistoryEntry(strings[2]);
                    s.addHistory(he);
                }

                // Collects the description suffix, which starts with a label and the sequence
                // length.
                StringBuffer ambStr = new StringBuffer();
                ambStr.append(strings[8] + s.getLength());
                int amb = 0;
                Alphabet alpha = s.getAlphabet();
                ByteIterator bi = s.getResidueIterator();
                while (true) {
                    if (bi.hasNext()) {
                        int residue = bi.next();
                        // Residue codes below the alphabet size count as plain bases; any code at
                        // or above it counts as ambiguous. With an alphabet of size 4, for
                        // example, code 4 adds one to amb.
                        if (residue < alpha.size()) {
                            continue;
                        }
                        amb++;
                        if (flag) {
                            break;
                        }
                        if (!flag) {
                            continue;
                        }
                        int counter = Resolver.counter;
                        counter++;
                        Resolver.counter = counter;
                    }
                    // The ambiguity part is appended only when at least one ambiguous residue was
                    // found.
                    if (amb > 0) {
                        ambStr.append(strings[5] + amb);
                    }
                    break;
                }

                stats: {
                    // confidence stats
                    if (qs.getConfidence() != null) {
                        int[] confStats = new int[baseNames.length];
                        int firstStat = 0;
                        // Loops over the trace's base count and reads one confidence byte per
                        // base.
                        for (int cbi = 0, limiti = td.getNrOfBases(); cbi < limiti; cbi++) {
                            byte confidence = qs.getConfidence(cbi);
                            if (flag) {
                                firstStat = confidenceThresholds.length - 1;
                                break;
                            }
                            // Scans the thresholds from highest down until it finds one the
                            // confidence reaches, or ci falls to -1. A confidence of 25 fails 40,
                            // passes 20, stops at ci 0 and goes to slot 1; a 5 ends at -1 and goes
                            // to slot 0; a 45 goes to slot 2.
                            int ci = confidenceThresholds.length - 1;
                            while (true) {
                                if (ci >= 0) {
                                    if (confidence < confidenceThresholds[ci]) {
                                        ci--;
                                        continue;
                                    }
                                }
                                break;
                            }
                            confStats[ci + 1]++;
                        }

                        // Appends one label and count pair for each bin, lowest bin first.
                        for (int j = firstStat; j < baseNames.length; j++) {
                            ambStr.append(strings[7] + baseNames[j]
                                    + strings[4] + confStats[j]);
                            if (flag) {
                                break stats;
                            }
                        }

                    }

                    // The suffix is added after the path-based description. This happens even
                    // without confidence values, in which case it holds only the length and
                    // ambiguity parts.
                    s.setDescription(s.getDescription() + ambStr.toString());
                }

                return new ClcObject[] { s };
            } else {
                // Reached when the loader returns null for the file.
                throw new IllegalArgumentException(strings[6]);
            }
        } else {
            throw new PersistenceException(strings[0]);
        }

    }

    public double getVersion() {

        return 1.0;

    }

}
