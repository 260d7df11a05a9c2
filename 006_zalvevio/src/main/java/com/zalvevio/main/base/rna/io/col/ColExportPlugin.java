/*
 * Writes nucleotide sequences, with their RNA secondary structures, to Col format.
 * canExport(Class[]) admits either one sequence list or sequence type, or several types that are
 * all nucleotide sequences. doExport hands the object array to exportObj. exportObj collects the
 * sequences from a leading sequence list or from the whole array, passes them to ColWriter and
 * closes the stream.
 */
package com.zalvevio.main.base.rna.io.col;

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
import com.zalvevio.baseimplementation.importplugins.rna.ColFileFilter;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ColExportPlugin extends ExportPlugin {

    public static final String PLUGIN_GROUP = "rna";

    /**
     * A null or empty array gives false. With several types, each one must be a
     * NucleotideSequence, so a mix of sequences and lists is refused.
     */
    public boolean canExport(final Class<?>[] objectTypes) {
        if (objectTypes != null) {
            if (objectTypes.length == 1) {
                return NucleotideSequenceList.class.isAssignableFrom(objectTypes[0])
                       || NucleotideSequence.class.isAssignableFrom(objectTypes[0]);

            } else if (objectTypes.length > 1) {
                if (NucleotideSequence.class.isAssignableFrom(objectTypes[0])) {
                    Class<?> type = NucleotideSequence.class;
                    for (Class<?> objectType : objectTypes) {
                        if (!Sequence.class.isAssignableFrom(objectType) || !type.isAssignableFrom(objectType)) {
                            return false;
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public ChannelDescription<NucleotideSequenceSource> canExport() {
        return new ChannelDescription("Nucleotide Sequences", "Nucleotide Sequences", NucleotideSequenceSource.class,
                                      "input-elements");
    }

    @Override
    public ExportAlgoParameters getParameters(final AlgoParameters exObj) {
        return new ExportAlgoParameters(exObj, true);
    }

    public ClcFileFilter createFileFilter() {
        return new ColFileFilter();
    }

    public boolean doExport(final ClcObject[] objects,
                            final BufferedOutputStream stream,
                            final Map<String, Object> exportLogMap,
                            final Activity act)
            throws IOException, PersistenceException {
        // A null array writes nothing and returns false; otherwise the whole array goes to
        // exportObj and takes its array branch.
        if (objects != null) {
            return exportObj(objects, stream);
        }
        return false;
    }

    private boolean exportObj(final Object obj,
                              final BufferedOutputStream stream) throws IOException, PersistenceException {
        // Single-sequence branch: the structures attached to the sequence are looked up and
        // written through a writer wrapped around the stream.
        if (obj instanceof NucleotideSequence) {
            Sequence sequence = (Sequence) obj;
            RnaStructures rnaStructures = RnaStructures.getStructures(sequence);
            ColWriter.writeCol(sequence, rnaStructures, new BufferedWriter(new OutputStreamWriter(stream)));
            stream.close();
            return true;
        } else if (obj instanceof ClcObject[]) {
            List<Sequence> seqList = new ArrayList<Sequence>();
            // Element 0 alone decides the branch; an empty array throws
            // ArrayIndexOutOfBoundsException here.
            ClcObject firstObject = ((ClcObject[]) obj)[0];
            // Only the first array element is read as a list, and its sequences are copied in
            // index order; any further elements are ignored.
            if (firstObject instanceof SequenceList) {
                SequenceList seqListTmp = (SequenceList) ((ClcObject[]) obj)[0];
                for (int i = 0; i < seqListTmp.size(); i++) {
                    Sequence sequence = seqListTmp.getSequence(i);
                    seqList.add(sequence);
                }
                ColWriter.writeCol(seqList, stream);
            } else if (firstObject instanceof NucleotideSequence) {
                // Each element is cast to Sequence. For example, three selected sequences give a
                // three-entry list written in selection order.
                for (int i = 0; i < ((ClcObject[]) obj).length; i++) {
                    ClcObject clcObject = ((ClcObject[]) obj)[i];
                    seqList.add((Sequence) clcObject);
                }
                ColWriter.writeCol(seqList, stream);
            }
            // If element 0 is neither a list nor a nucleotide sequence, nothing is written, but
            // the stream is still closed and true is returned.
            stream.close();
            return true;
        }
        return false;
    }

    public double getVersion() {
        return 1.0;
    }

    public String getName() {
        return "Col";
    }

    public String getDescription() {
        return "Export RNA secondary structure information in Col format";
    }

    public String getClassKey() {
        return "col";
    }
}
