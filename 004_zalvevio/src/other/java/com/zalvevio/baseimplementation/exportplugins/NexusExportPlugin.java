/*
 * Exports alignments, sequence lists, single sequences, phylogenetic trees, or several sequences
 * of one kind as Nexus text through NexusWriter. canExport accepts one object of the four kinds,
 * or two or more sequences that are all nucleotide or all protein. doExport passes a single object
 * through as it is and turns a selection of several objects into a Sequence array. writeObject
 * then picks the NexusWriter call by runtime type.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.baseimplementation.importplugins.NexusWriter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Map;

public class NexusExportPlugin extends ExportPlugin {

    @SuppressWarnings("unchecked")
    public boolean canExport(Class<?>[] types) {
        // Null input returns false, and an empty array falls through to the final else and returns
        // false.
        if (types == null)
            return false;
        else if (types.length == 1)
            return Alignment.class.isAssignableFrom(types[0])
                    || SequenceList.class.isAssignableFrom(types[0])
                    || Sequence.class.isAssignableFrom(types[0])
                    || PhyloTree.class.isAssignableFrom(types[0]);
        else if (types.length > 1) {
            Class<? extends Sequence> seqClass;
            // The first element fixes the sequence kind that every element must share.
            if (NucleotideSequence.class.isAssignableFrom(types[0]))
                seqClass = NucleotideSequence.class;
            else if (ProteinSequence.class.isAssignableFrom(types[0]))
                seqClass = ProteinSequence.class;
            else
                return false;

            // Every element, including the first, must be a Sequence of the chosen kind; for
            // example a nucleotide sequence followed by a protein sequence fails at index 1.
            for (int i = 0; i < types.length; ++i) {
                if (!Sequence.class.isAssignableFrom(types[i])
                        || !seqClass.isAssignableFrom(types[i]))
                    return false;
            }

            return true;
        } else
            return false;
    }

    @Override
    public ExportAlgoParameters getParameters(AlgoParameters p) {
        return new ExportAlgoParameters(p, true);
    }

    public ClcFileFilter createFileFilter() {
        return new ClcFileFilter(new String[]{"nxs", "nexus"},
                "Nexus data (.nxs/.nexus)");
    }

    @Override
    public boolean doExport(ClcObject[] outputObjects,
                            BufferedOutputStream bos, Map<String, Object> properties,
                            Activity activity) throws IOException, PersistenceException {
        // A lone object is passed as it is. Two or more become a Sequence array so writeObject
        // takes the Sequence[] branch, and an empty array returns false.
        if (outputObjects == null)
            return false;
        else if (outputObjects.length == 1)
            return writeObject(outputObjects[0], bos);
        else if (outputObjects.length > 1)
            return writeObject(ArrayTools.downCast(outputObjects, Sequence.class), bos);
        return false;
    }

    private boolean writeObject(Object outputObject, BufferedOutputStream bos) throws IOException {
        // Branch order decides the writer: an object that is both an Alignment and a SequenceList
        // is written as an alignment, and SequenceList is tested before the plain Sequence check.
        if (outputObject instanceof Alignment) {
            // Each branch wraps bos in a default-charset writer and closes it, which also closes
            // bos, so one call writes one object.
            Writer out = new OutputStreamWriter(bos);
            NexusWriter.writeAlignment((Alignment) outputObject, out);
            out.close();
            return true;
        } else if (outputObject instanceof Sequence[]) {
            Writer out = new OutputStreamWriter(bos);
            NexusWriter.writeSequences(
                    Arrays.asList(
                            (Sequence[]) outputObject), out);
            out.close();
            return true;
        } else if (outputObject instanceof SequenceList) {
            Writer out = new OutputStreamWriter(bos);
            NexusWriter.writeSequences(
                    (((SequenceList) outputObject)
                            .asListOfSequences()),
                    out);
            out.close();
            return true;
        } else if (outputObject instanceof Sequence) {
            Writer out = new OutputStreamWriter(bos);
            NexusWriter.writeSequence((Sequence) outputObject, out);
            out.close();
            return true;
        } else if (outputObject instanceof PhyloTree) {
            Writer out = new OutputStreamWriter(bos);
            NexusWriter.writeTree((PhyloTree) outputObject, out);
            out.close();
            return true;
        } else
            return false;
    }

    public double getVersion() {
        return 1;
    }

    public String getName() {
        return "Nexus";
    }

    public String getDescription() {
        return "Export phylogenetic trees in Nexus format";
    }

    public String getClassKey() {
        return "nexus";
    }
}
