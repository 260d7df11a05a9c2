/*
 * Exports nucleotide sequences, or one nucleotide sequence list, to CT text by handing them to
 * CtWriter, which writes one block per stored RNA secondary structure. canExport(Class[]) decides
 * from the object classes alone which selections are offered. doExport then receives the chosen
 * objects as an array, and exportObj gathers them into a plain list of sequences before writing.
 * The output stream is closed here after writing, because CtWriter only flushes it.
 */
package com.zalvevio.main.base.rna.io.ct;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructures;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.baseimplementation.importplugins.rna.CtFileFilter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CtExportPlugin extends ExportPlugin {

    public static final String PLUGIN_GROUP = "rna";

    @Override
    public boolean canExport(Class<?>[] objectTypes) {

        if (objectTypes != null) {
            // A single selected type passes if it is a nucleotide sequence list or a nucleotide
            // sequence, so one list of five sequences is exported as the CT blocks of those five
            // sequences.
            if (objectTypes.length == 1) {
                return NucleotideSequenceList.class.isAssignableFrom(objectTypes[0]) || NucleotideSequence.class.isAssignableFrom(objectTypes[0]);
            } else if (objectTypes.length > 1) {
                // With several types, the first must be a nucleotide sequence, and the loop below
                // requires every entry, the first included, to be one as well. A selection that
                // mixes in a list therefore returns false, and so do an empty array and null.
                if (NucleotideSequence.class.isAssignableFrom(objectTypes[0])) {
                    Class<?> type = NucleotideSequence.class;
                    for (int i = 0; i < objectTypes.length; i++) {
                        Class<?> objectType = objectTypes[i];
                        if (!(Sequence.class.isAssignableFrom(objectType) && type.isAssignableFrom(objectType))) {
                            return false;
                        }
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public ChannelDescription<?> canExport() {
        // Names the input channel under the key input-elements and types it as
        // NucleotideSequenceSource, separately from the class checks in canExport(Class[]).
        return new ChannelDescription("Nucleotide Sequences", "Nucleotide Sequences", NucleotideSequenceSource.class, "input-elements");
    }

    @Override
    public ExportAlgoParameters getParameters(AlgoParameters parameters) {
        return new ExportAlgoParameters(parameters, true);
    }

    public ClcFileFilter createFileFilter() {
        return new CtFileFilter();
    }

    @Override
    public boolean doExport(ClcObject[] objects, BufferedOutputStream out, Map<String, Object> extra, Activity act) throws IOException, PersistenceException {
        if (objects != null) {
            // Passes the whole array, not one element, so exportObj takes its ClcObject[] branch.
            return exportObj(objects, out);
        } else {
            return false;
        }
    }

    /**
     * Returns true after writing and closing the stream. A lone NucleotideSequence is written only
     * when it carries stored structures; otherwise false is returned and the stream stays open.
     */
    private boolean exportObj(Object obj, BufferedOutputStream out) throws IOException, PersistenceException {
        if (obj instanceof NucleotideSequence) {
            Sequence sequence = (Sequence) obj;
            RnaStructures structures = RnaStructures.getStructures(sequence);
            if (structures != null) {
                CtWriter.writeCt(sequence, structures, out);
                out.close();
                return true;
            }
        } else if (obj instanceof ClcObject[]) {
            List<Sequence> seqList = new ArrayList<Sequence>();
            // Only the first element decides the kind of selection. A SequenceList there
            // contributes its own sequences in index order, while a leading NucleotideSequence
            // makes every element of the array be cast to Sequence.
            ClcObject object = ((ClcObject[]) obj)[0];
            if (object instanceof SequenceList) {
                SequenceList seqList2 = (SequenceList) ((ClcObject[]) obj)[0];
                for(int i = 0; i < seqList2.size(); i++) {
                    Sequence sequence = seqList2.getSequence(i);
                    seqList.add(sequence);
                }
                // CtWriter looks up each sequence's structures itself, so only the sequences are
                // collected here.
                CtWriter.writeCt(seqList, out);
            } else if (object instanceof NucleotideSequence) {
                for (int i = 0; i < ((ClcObject[]) obj).length; i++) {
                    ClcObject o = ((ClcObject[]) obj)[i];
                    seqList.add((Sequence) o);
                }
                CtWriter.writeCt(seqList, out);
            }
            // Closed here because CtWriter flushes its writer but leaves the stream open.
            out.close();
            return true;
        }
        return false;
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getName() {
        return "CT";
    }

    @Override
    public String getDescription() {
        return "Export RNA secondary structure information in CT format";
    }

    @Override
    public String getClassKey() {
        return "ct";
    }

}
