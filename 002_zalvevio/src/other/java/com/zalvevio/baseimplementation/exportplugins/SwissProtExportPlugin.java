/*
 * Exports protein sequences and protein sequence lists in SwissProt format. canExport accepts one
 * protein sequence or list, or several protein sequences. doExport passes the single object or the
 * whole array to writeProteinSequences, which collects sequences through SequenceTools and writes
 * them with EmblReader.writeSwissProt. The file filter comes from SwissProtFileFilter, and the
 * other getters describe the plugin to the export framework.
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
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.ProteinSequenceList;
import com.zalvevio.baseimplementation.importplugins.SwissProtFileFilter;
import com.zalvevio.baseimplementation.importplugins.EmblReader;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class SwissProtExportPlugin extends ExportPlugin{

    public boolean canExport(Class<?>[] objects) {
        if (objects == null) {
            return false;
        }
        
        // A single object may be a protein list or a protein sequence. With several objects each
        // one must be a protein sequence, so a list among several objects is refused. An empty
        // array returns false.
        if (objects.length == 1) {
            return ProteinSequenceList.class.isAssignableFrom(objects[0]) ||
                    ProteinSequence.class.isAssignableFrom(objects[0]);
        } else if (objects.length > 1) {
            for (int i = 0; i < objects.length; i++) {
                Class clz = objects[i];
                if (!ProteinSequence.class.isAssignableFrom(clz))
                    return false;
            }
            return true;
        }        
        return false;
    }

    public ChannelDescription<ProteinSequenceSource> canExport() {
        return new ChannelDescription<ProteinSequenceSource>("Protein Sequences", "Protein Sequences", ProteinSequenceSource.class, "input-elements");
    }
    
    public ExportAlgoParameters getParameters(AlgoParameters parameters) {
        return new ExportAlgoParameters(parameters, true);
    }
    
    public ClcFileFilter createFileFilter() {
        return new SwissProtFileFilter();
    }

    public boolean doExport(ClcObject[] objects, BufferedOutputStream bufferedOutputStream, Map<String, Object> parameters, Activity activity) throws IOException, PersistenceException {
        if (objects == null) {
            return false;
        }
        
        // Several objects are passed as the array itself, which writeProteinSequences then wraps
        // like any single source.
        if (objects.length == 1) {
            return writeProteinSequences(objects[0], bufferedOutputStream);
        } else if (objects.length > 1) {
            return writeProteinSequences(objects, bufferedOutputStream);
        }    
        return false;
    }

    private boolean writeProteinSequences(Object source, BufferedOutputStream bufferedOutputStream) throws IOException {
        // The source, whether one object or the array, is wrapped in a one-element Object array
        // for SequenceTools.getSequences with SequenceType.ALL.
        List seqs = SequenceTools.getSequences(SequenceType.ALL, new Object[] {source});
        // If no sequences come back, nothing is written and the stream stays open. Otherwise the
        // stream is closed after the SwissProt text is written.
        if (seqs.isEmpty()) {
            return false;
        }
        EmblReader.writeSwissProt(seqs, bufferedOutputStream);
        bufferedOutputStream.close();
        return true;
    }

    public double getVersion() {
       return 1;
    }

    public String getName() {
        return "SwissProt";
    }

    public String getDescription() {
        return "Export protein sequences and sequence lists in SwissProt format";
    }

    public String getClassKey() {
        return "swissprot";
    }
}
