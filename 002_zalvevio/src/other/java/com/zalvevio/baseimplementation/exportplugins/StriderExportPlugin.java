/*
 * Exports nucleotide or protein sequences, sequence lists, or several sequences of the same kind
 * as DNA Strider files. canExport decides from the classes of the selection whether this export is
 * offered. doExport passes either the single object or the whole array to writeSequences, which
 * picks a StriderReader writer by runtime type and closes the stream after writing. The parameters
 * from getParameters, the file filter and the name, description, version and class key describe
 * the plugin to the export framework.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.baseimplementation.importplugins.StriderReader;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Map;

public class StriderExportPlugin extends ExportPlugin {

    public boolean canExport(Class<?>[] objects) {
        if (objects == null) {
            return false;
        }
        
        // A single selected object may be a whole sequence list or one sequence of any kind. An
        // empty array falls through to the final false.
        if (objects.length == 1) {
            return SequenceList.class.isAssignableFrom(objects[0]) ||
                    Sequence.class.isAssignableFrom(objects[0]);
        } else if (objects.length > 1) {
            // we are creating a sequence list from multiple sequences
            Class chosen;
            // With several objects the first one fixes the kind. For [NucleotideSequence,
            // ProteinSequence] this picks NucleotideSequence and then fails on the second element.
            // A mix of kinds, or a first element that is neither kind, is refused.
            if (NucleotideSequence.class.isAssignableFrom(objects[0])) {
                chosen = NucleotideSequence.class;
            } else if (ProteinSequence.class.isAssignableFrom(objects[0])) {
                chosen = ProteinSequence.class;
            } else {
                return false;
            }
            for (int i = 0; i < objects.length; i++) {
                Class cls = objects[i];
                if (!Sequence.class.isAssignableFrom(cls) || !chosen.isAssignableFrom(cls)) {
                    return false;
                }
            }
            return true;
        }
    
        return false;
    }

    public ChannelDescription<?> canExport() {
        return new ChannelDescription("Sequences", "Sequences", SequenceSource.class, "input-elements");
    }
    
    public ExportAlgoParameters getParameters(AlgoParameters parameters) {
        return new ExportAlgoParameters(parameters, true);
    }
    
    public ClcFileFilter createFileFilter() {
        return new ClcFileFilter(new String[] {"strider", "str"}, "DNA Strider files (.str/.strider)");
    }

    public boolean doExport(ClcObject[] objects, BufferedOutputStream bufferedOutputStream, Map<String, Object> parameters, Activity activity) throws IOException, PersistenceException {
        if (objects == null) {
            return false;
        }
        
        // One object is handed over as itself so writeSequences can tell a list from a sequence,
        // while several objects are handed over as the array.
        if (objects.length == 1) {
            return writeSequences(objects[0], bufferedOutputStream);
        } else if (objects.length > 1) {
            return writeSequences(objects, bufferedOutputStream);
        }
        return false;
    }

    /**
     * The array check comes first because an array is neither a Sequence nor a SequenceList. On
     * every true path the stream is closed here, while an object of no matching type returns false
     * and leaves the stream open.
     */
    private boolean writeSequences(Object source, BufferedOutputStream bufferedOutputStream) throws IOException, PersistenceException {
        if (source instanceof ClcObject[]) {
            // The array is turned into sequences through SequenceTools with SequenceType.ALL, and
            // they are written together as one Strider output.
            StriderReader.writeSequences(SequenceTools.getSequences(SequenceType.ALL, (Object[])source), bufferedOutputStream);
            bufferedOutputStream.close();
            return true;
        }
        if (source instanceof Sequence) {
            StriderReader.writeSequence((Sequence)source, bufferedOutputStream);
            bufferedOutputStream.close();
            return true;
        }
        if (source instanceof SequenceList) {
            StriderReader.writeSequences(((SequenceList)source).asListOfSequences(), bufferedOutputStream);
            bufferedOutputStream.close();
            return true;
        }
        return false;
    }

    public double getVersion() {
        return 1;
    }

    public String getName() {
        return "DNA Strider";
    }

    public String getDescription() {
        return "Export sequences and sequence lists in DNA Strider format";
    }

    public String getClassKey() {
        return "strider";
    }
}
