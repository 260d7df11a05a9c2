/*
 * Writes an alignment, a sequence list, a single sequence, a phylogenetic tree, or several
 * sequences of one kind in Nexus format. canExport decides from the element types which inputs are
 * accepted, doExport dispatches on the element count, and exportObj picks the NexusWriter call
 * from the runtime type of what it receives. Each successful branch closes the writer and with it
 * the output stream.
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
import com.zalvevio.baseimplementation.importplugins.parsers.nexus.NexusWriter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Map;

public class NexusExportPlugin extends ExportPlugin {

    @Override
    public boolean canExport(Class<?>[] objectTypes) {
        if (objectTypes != null) {
            if (objectTypes.length == 1) {
                // One element of any of the four supported kinds is accepted on its own.
                return Alignment.class.isAssignableFrom(objectTypes[0]) || SequenceList.class.isAssignableFrom(objectTypes[0])
                        || Sequence.class.isAssignableFrom(objectTypes[0]) || PhyloTree.class.isAssignableFrom(objectTypes[0]);
            } else if (objectTypes.length > 1) {
                Class<?> type;
                // With several elements the first type fixes the family. For example, if
                // objectTypes[0] is a nucleotide sequence type, every type in the array, the first
                // included, must be a Sequence and assignable to NucleotideSequence, or false is
                // returned. A first type of any other kind rejects the whole array.
                if (NucleotideSequence.class.isAssignableFrom(objectTypes[0])) {
                    type = NucleotideSequence.class;
                } else if (ProteinSequence.class.isAssignableFrom(objectTypes[0])) {
                    type = ProteinSequence.class;
                } else {
                    return false;
                }

                for (int i = 0; i < objectTypes.length; i++) {
                    Class<?> objectType = objectTypes[i];
                    if (Sequence.class.isAssignableFrom(objectType) && type.isAssignableFrom(objectType)) {
                        continue;
                    } else {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public ExportAlgoParameters getParameters(AlgoParameters parameters) {
        return new ExportAlgoParameters(parameters, true);
    }

    public ClcFileFilter createFileFilter() {
        return new ClcFileFilter(new String[] {"nxs", "nexus"}, "Nexus data (.nxs/.nexus)");
    }

    @Override
    public boolean doExport(ClcObject[] objects, BufferedOutputStream stream, Map<String, Object> properties, Activity act)
            throws IOException, PersistenceException {

        if (objects != null) {
            if (objects.length == 1) {
                // A single object goes to exportObj unchanged, so an alignment, list, sequence or
                // tree is matched there by its own type.
                return exportObj(objects[0], stream);
            } else if (objects.length > 1) {
                // Several objects are first downcast to a Sequence array so that exportObj's
                // Sequence[] branch writes them together as one sequence list; if the result is
                // not a Sequence array, exportObj returns false.
                return exportObj(ArrayTools.downCast(objects, Sequence.class), stream);
            }
        }
        // Null or empty input writes nothing and returns false.
        return false;
    }

    private boolean exportObj(Object obj, BufferedOutputStream stream) throws IOException {
        // The checks run in a fixed order, so an object that matches more than one type is written
        // by the first matching branch; Alignment is tried before SequenceList and Sequence.
        if (obj instanceof Alignment) {
            Writer writer = new OutputStreamWriter(stream);
            NexusWriter.writeAlignment((Alignment) obj, writer);
            // Closing the OutputStreamWriter flushes the Nexus text and also closes the underlying
            // stream.
            writer.close();
            return true;
        }
        if (obj instanceof Sequence[]) {
            Writer writer = new OutputStreamWriter(stream);
            NexusWriter.writeSequenceList(Arrays.asList((Sequence[]) obj), writer);
            writer.close();
            return true;
        }
        if (obj instanceof SequenceList) {
            Writer writer = new OutputStreamWriter(stream);
            NexusWriter.writeSequenceList(((SequenceList) obj).asListOfSequences(), writer);
            writer.close();
            return true;
        }
        if (obj instanceof Sequence) {
            Writer writer = new OutputStreamWriter(stream);
            NexusWriter.writeSequence((Sequence) obj, writer);
            writer.close();
            return true;
        } else if (obj instanceof PhyloTree) {
            Writer writer = new OutputStreamWriter(stream);
            NexusWriter.writeTree((PhyloTree) obj, writer);
            writer.close();
            return true;
        }
        // Any other type writes nothing, leaves the stream open and returns false.
        return false;
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    public String getName() {
        return "Nexus";
    }

    public String getDescription() {
        return "Export phylogenetic trees in Nexus format";
    }

    @Override
    public String getClassKey() {
        return "nexus";
    }

}
