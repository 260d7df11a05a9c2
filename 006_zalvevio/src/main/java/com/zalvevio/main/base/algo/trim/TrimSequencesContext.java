/*
 * Holds the per-run trimming setup built from the parameters: an optional quality trimmer, an
 * optional ambiguous-residue trimmer, and an optional database trimmer over the bundled UniVec
 * sequences plus any user-supplied sequences. The range getters return null for a disabled
 * trimmer, which the caller treats as no trimming. UniVec sequences parsed from disk are
 * registered with the shared TemporaryObjectManager as they are read and kept in cleanupSequences,
 * so either cleanup or the manager's final disposal frees them.
 */
package com.zalvevio.main.base.algo.trim;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.io.ListSequenceConsumer;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.base.util.ZstdNativeLibrariesEnforcer;
import com.zalvevio.api.clc.io.parser.FastaReader;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class TrimSequencesContext
{
    private final TemporaryObjectManager tom;
    private final boolean removeOldTrim;
    private final QualityTrimmer qualityTrimmer;
    private final AmbiguousResidueTrimmer ambiguousResidueTrimmer;
    private final DatabaseTrimmer databaseTrimmer;
    /**
     * Holds only the UniVec sequences read from file; user-supplied sequences are never added
     * here, so cleanup does not dispose them.
     */
    private final Collection<Sequence> cleanupSequences = new ArrayList<Sequence>();


    public TrimSequencesContext(TrimSequencesParameters p,
                ApplicationContext applicationContext, TemporaryObjectManager tom)
                    throws AlgoException {
        this.tom = tom;
        removeOldTrim = p.removeOldTrim.get();
        if (p.doQualityTrim.get()) {
            Double qualityLimit = p.qualityLimit.get();
            // A missing limit stops setup with a warning instead of falling back to a default.
            if (qualityLimit == null) {
                throw new AlgoWarningException("No quality limit set");
            }
            qualityTrimmer = new QualityTrimmer(qualityLimit);
        } else {
            qualityTrimmer = null;
        }
        if (p.doAmbiguousTrim.get()) {
            Integer ambiguousLimit = p.ambiguousLimit.get();
            if (ambiguousLimit == null) {
                throw new AlgoWarningException("No ambiguous limit set");
            }
            ambiguousResidueTrimmer = new AmbiguousResidueTrimmer(ambiguousLimit);
        } else {
            ambiguousResidueTrimmer = null;
        }
        List<Sequence> databaseSequences = new ArrayList<Sequence>();
        if (p.doVectorTrim.get()) {
            addVectorTrimSequences(databaseSequences);
        }
        if (p.doUserVectorTrim.get()) {
            Collection<ClcObject> userVectorTrimSequenceObjects =
                    p.userVectorTrimSequences.getClcObjects(applicationContext);
            addUserVectorTrimSequences(userVectorTrimSequenceObjects, 
                    databaseSequences);
        }
        // The database trimmer exists only when at least one vector sequence was collected from
        // either source; its limit is the chosen category's score.
        if (databaseSequences.size() > 0) {
            DatabaseTrimCategory databaseTrimCategory = 
                    p.vectorTrimLimit.get();
            int categoryLimit = databaseTrimCategory.getScore();
            databaseTrimmer = new DatabaseTrimmer(databaseSequences, categoryLimit,
                    NullActivity.INSTANCE);
        } else {
            databaseTrimmer = null;
        }
    }

   
    public boolean isRemoveOldTrim() {
       return removeOldTrim;
    }

    public DoubleInt getQualityTrimRange(Sequence sequence) {
        if (qualityTrimmer != null) {
            return qualityTrimmer.trim(sequence);
        } 
        return null;
    }

    public DoubleInt getAmbiguousTrimRange(Sequence sequence) {
        if (ambiguousResidueTrimmer != null) {
            return ambiguousResidueTrimmer.trim( sequence );
        }
        return null;
    }

    /**
     * Passes on the range already narrowed by the quality and ambiguity trimmers.
     */
    public DoubleInt getDatabaseTrimRange(Sequence sequence, DoubleInt precedingRange) {
        if (databaseTrimmer != null) {
            return databaseTrimmer.trim(sequence, precedingRange);
        }
        return null;
    }

    /**
     * Disposes the parsed UniVec sequences through the manager; when vector trimming was off, the
     * collection is empty and nothing happens.
     */
    public void cleanup() {
        if (cleanupSequences.size() > 0) {
            tom.disposeClcObjects(cleanupSequences);
        }
    }

    private void addVectorTrimSequences(Collection<Sequence> databaseSequences)
            throws AlgoException
    {
        File file = getVectorTrimFile();
        VectorTrimConsumer consumer = new VectorTrimConsumer();
        // The file is zstd-compressed FASTA, read with the platform's default charset. Both
        // streams are closed by try-with-resources, and IO or parse failures become AlgoExceptions
        // naming the file.
        try (InputStream inputStream = new FileInputStream(file);
        	Reader reader = new InputStreamReader(ZstdNativeLibrariesEnforcer.createInputStreamNoFinalizer(inputStream))) {
          FastaReader.parse(reader, consumer);
          List<Sequence> incomingSequences = consumer.getList();
          cleanupSequences.addAll( incomingSequences );
          databaseSequences.addAll( incomingSequences );
        } catch ( IOException e ) {
          throw new AlgoException( "IO exception opening/reading from " + file.getName(), e );
        } catch (ParseException e) {
          throw new AlgoException( "Failed to parse " + file.getName(), e );
        }
    }

    /**
     * Registers each parsed sequence with the manager before storing it, so sequences already read
     * are disposed even if parsing fails partway.
     */
    private class VectorTrimConsumer extends ListSequenceConsumer {
        @Override
        protected void consumeSequence(Sequence s) {
            tom.registerClcObject(s);
            super.consumeSequence(s);
        }
    }

    /**
     * Looks first under the product home directory, then at a path relative to the working
     * directory; if neither exists, the error lists both absolute paths.
     */
    private File getVectorTrimFile() throws AlgoException {
        String productHomeDir = ProgramInfo.getProductHomeDir();
        String vectorFile = "data/databases/univec/UniVec.fasta.zst";
        File forInstalled = new File(productHomeDir, vectorFile);
        if (forInstalled.exists()) {
            return forInstalled;
        }

        File forDev = new File("../main-base/" + vectorFile);
        if (forDev.exists()) {
            return forDev;
        }

        String msg = "Failed to find vector files; looked at " +
                forInstalled.getAbsolutePath() + " and " + forDev.getAbsolutePath();
        throw new AlgoException(msg);
    }
    
    /**
     * A Sequence is added as is and a SequenceList is expanded into its sequences; any other
     * object stops setup with a warning naming its type and name.
     */
    private void addUserVectorTrimSequences(
    		Collection<ClcObject> userVectorTrimSequenceObjects,
    		Collection<Sequence> databaseSequences)
    				throws AlgoWarningException {
        for (ClcObject each : userVectorTrimSequenceObjects) {
            if (each instanceof Sequence) {
                databaseSequences.add((Sequence)each);
            } else if (each instanceof SequenceList) {
                Collection<Sequence> listOfSequences = ((SequenceList)each).asListOfSequences();
                databaseSequences.addAll(listOfSequences);
            } else {
                throw new AlgoWarningException("Expected sequence or sequence list, got " +
                        each.getTypeName() + " in " + each.getName());
            }
        }
    }
}
