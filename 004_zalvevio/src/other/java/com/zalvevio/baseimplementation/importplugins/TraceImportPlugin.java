/*
 * Imports a sequencing trace file as one DNA sequence carrying its trace data and, where they fit,
 * quality scores. doImport requires the source File in the properties map. The trace data factory
 * loads the stream and returns the trace and its quality scores as a pair. Gap-like base calls are
 * turned into N to build the sequence, and the trace is attached. A description is then built with
 * the length, a count of residues outside the alphabet and, when confidences exist, counts of low,
 * medium and high quality bases.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.iterator.ByteIterator;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.QualityScores;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceData;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Map;

/**
 * ImportPlugin for loading trace data.
 */
public class TraceImportPlugin extends ImportPlugin {
    //~ Static fields/initializers ---------------------------------------------

    /** Confidence thresholds for low-, medium- and high-quality bases */
    private static final int[] confidenceThresholds = { 20, 40 };

    /** Names of low-, medium- and high-quality bases */
    private static final String[] qualityLevelNames = {
            "low", "medium", "high"
        };

    //~ Methods ----------------------------------------------------------------

    /*
     * (non-Javadoc)
     * @see com.zalvevio.api.base.io.ImportPlugin#createFileFilter()
     */
    public ClcFileFilter createFileFilter() {
        return new TraceFileFilter();
    }

    /*
     * (non-Javadoc)
     * @see com.zalvevio.api.base.io.ImportPlugin#doImport(java.io.BufferedInputStream, java.lang.String, java.util.Map, com.zalvevio.api.base.process.Activity)
     */
    @Override
    public ClcObject[] doImport(BufferedInputStream stream, String name,
        Map<String,? extends Object> properties, Activity activity) throws IOException, ParseException, PersistenceException {
        // The "file" entry must be a java.io.File, or this cast throws a ClassCastException.
        File inputFile = (File) properties.get("file");

        // A missing file entry is reported as a PersistenceException. The stream alone is not
        // enough, because the loader also needs the path.
        if (inputFile == null) {
            throw new PersistenceException(
                "File name must be supplied for project import");
        } else {
            String path = inputFile.getAbsolutePath();
            // The absolute path is used both for loading and in the description that starts with
            // "Trace of".
            Pair info = FactoryManager.getInstance().getTraceDataFactory().loadFile(stream,
                path);
            // A null pair means the loader did not recognise the data as a trace, and that case
            // ends in the IllegalArgumentException below.
            if (info != null){
                TraceData traceData = (TraceData) info.left();
                QualityScores qualityScores = (QualityScores) info.right();
                // Replace '-' and ':' by 'N'
                String basecalls = traceData.getSequence().replaceAll("-|:", "N");
                // The regex "-|:" replaces every '-' and every ':' with 'N'. For example "AC-G:T"
                // becomes "ACNGNT". The sequence is created with the DNA type.
                Sequence seq = FactoryManager.getInstance().getSequenceFactory().createSequence(name, basecalls, AlphabetTools.DNATYPE);
                
                seq.setDescription("Trace of " + path);
                seq.setLatinName("");
                seq.setCommonName("");
                seq.setTaxonomy("");
                // Trace data is always attached. Quality scores are attached only when isValidFor
                // accepts them for this sequence.
                TraceDataTools.addTraceData(seq, traceData);
                if (qualityScores.isValidFor(seq)){
                    TraceDataTools.addQualityScores(seq, qualityScores);
                }
                seq.addHistory(new HistoryEntry("Imported trace file", getApplicationContext()));
                // The buffer collects text that is appended to the description at the end. Each
                // part starts with "; ".
                StringBuffer desc = new StringBuffer();
                desc.append("; length: "+ seq.getLength());
                int ambiguous = 0;
                Alphabet alphy = seq.getAlphabet(); 
                // Any residue code at or above the alphabet size is counted. The count is added to
                // the description only when it is above zero.
                for(ByteIterator it = seq.getResidueIterator();it.hasNext();){
                    if (it.next()>=alphy.size())
                        ambiguous++;
                }
                if (ambiguous>0)
                    desc.append("; ambiguous " + ambiguous);
    
                // The quality summary depends only on confidences being present, not on whether
                // the scores were attached above.
                if (qualityScores.getConfidence() != null) {
                    int[] qualityLevelCounts = new int[qualityLevelNames.length];
                    // The loop runs over the trace's base count, not over the sequence length.
                    int nrOfBases = traceData.getNrOfBases();
                    for (int i = 0; i < nrOfBases; i++) {
                        byte confidence = qualityScores.getConfidence(i);
                        int qualityLevel = 0;
                        // The thresholds are checked from the highest down, and the first match
                        // sets the level. Confidence 45 gives level 2 (high), 35 gives 1 (medium)
                        // and 12 gives 0 (low). A value of exactly 40 counts as high, and a value
                        // of exactly 20 counts as medium.
                        for (int q = confidenceThresholds.length - 1; q >= 0;
                                q--) {
                            if (confidence >= confidenceThresholds[q]) {
                                qualityLevel = q + 1;
                                break;
                            }
                        }
                        // Levels run from 0 to 2, one more than the number of thresholds, so they
                        // index qualityLevelCounts directly.
                        qualityLevelCounts[qualityLevel]++;
                    }
    
                    // All three levels are always written, even those with a count of zero. For
                    // example "; low quality 10; medium quality 200; high quality 290".
                    for (int i = 0; i < qualityLevelNames.length; i++) {
                        desc.append("; " + qualityLevelNames[i] + " quality " +
                            qualityLevelCounts[i]);
                    }
                }
                // The collected parts follow the "Trace of <path>" text already set. An example is
                // "Trace of /data/x.ab1; length: 500; ambiguous 3".
                seq.setDescription(seq.getDescription()+desc.toString());
                return new ClcObject[] { seq};
            } else {
                // This branch is reached only when the loader returned no pair.
                throw new IllegalArgumentException("No data was import. File not a trace file. ");
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.zalvevio.api.base.io.ImportPlugin#getClassKey()
     */
    @Override
    public String getClassKey() {
        return "trace";
    }

    /*
     * (non-Javadoc)
     * @see com.zalvevio.api.base.io.ImportPlugin#getVersion()
     */
    public double getVersion() {
        return 1;
    }

    /*
     * (non-Javadoc)
     * @see com.zalvevio.api.base.io.ImportPlugin#getName()
     */
    public String getName() {
        return "Trace Importer";
    }

}
