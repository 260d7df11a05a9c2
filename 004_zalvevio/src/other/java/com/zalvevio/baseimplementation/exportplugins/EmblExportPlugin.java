/*
 * Writes nucleotide sequences in EMBL flat-file format. Input may be a single sequence or sequence
 * list, or several single sequences, and it is turned by SequenceTools into a list of
 * NucleotideSequence for FlatFileFormats.writeAllEmbl. The export returns false when there is
 * nothing to write and closes the output stream after a successful write.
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
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.baseimplementation.importplugins.EmblFileFilter;
import com.zalvevio.baseimplementation.importplugins.FlatFileFormats;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class EmblExportPlugin extends ExportPlugin {

    @Override
    public boolean canExport(Class<?>[] inputClasses) {
        // Null or empty input is refused. One class may be a sequence list or a single sequence,
        // but two or more must all be single sequences, so lists cannot be mixed in.
        if (inputClasses != null) {
            if (inputClasses.length == 1) {
                return NucleotideSequenceList.class.isAssignableFrom(inputClasses[0]) || NucleotideSequence.class.isAssignableFrom(inputClasses[0]);
            } else if (inputClasses.length > 1) {
                for (int i = 0; i < inputClasses.length; i++) {
                    Class<?> inputClass = inputClasses[i];
                    if (!NucleotideSequence.class.isAssignableFrom(inputClass)) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public ChannelDescription<?> canExport() {
        // The workflow channel is typed to NucleotideSequenceSource, a different type from the
        // classes canExport checks.
        return new ChannelDescription<NucleotideSequenceSource>("Nucleotide Sequences", "Nucleotide Sequences", NucleotideSequenceSource.class, "input-elements");
    }

    @Override public ExportAlgoParameters getParameters(AlgoParameters similarParameters) {
        return new ExportAlgoParameters(similarParameters, true);
    }

    public ClcFileFilter createFileFilter() {
        return new EmblFileFilter();
    }


    @Override
    public boolean doExport(ClcObject[] clcSourceObjects, BufferedOutputStream out, Map<String, Object> extraParams,
                            Activity activity) throws IOException, PersistenceException {
        try {
            // Null and empty arrays both return false without writing anything.
            if (clcSourceObjects == null) {
                return false;
            } else if (clcSourceObjects.length == 1) {
                // One object is passed as itself and several as the whole array; both reach
                // exportSequences typed as Object, leaving SequenceTools.getSequences to take
                // either form.
                return exportSequences(clcSourceObjects[0], out);
            } else if (clcSourceObjects.length > 1) {
                return exportSequences(clcSourceObjects, out);
            } else {
                return false;
            }
        } catch (IOException e){
            // wrapIoException returns its argument, so the same exception is thrown again.
            throw wrapIoException(e);
        }
    }

    private boolean exportSequences(Object obj, BufferedOutputStream out) throws IOException {
        List<NucleotideSequence> sequences = SequenceTools.getSequences(SequenceType.ALL, obj);
        // An input that yields no sequences returns false before anything is written.
        if (sequences.isEmpty()) {
            return false;
        }
        FlatFileFormats.writeAllEmbl(sequences, out);
        // The stream is closed only after writeAllEmbl returns normally.
        out.close();
        return true;
    }


    @Override
    public double getVersion() {
        return 1.0;
    }


    @Override
    public String getName() {
        return "EMBL";
    }

    public String getDescription() {
        return "Export sequences in EMBL format";
    }


    @Override
    public String getClassKey() {
        return "embl";
    }

    /**
     * Returns the given exception as it is.
     */
    private static IOException wrapIoException(final IOException sneakyIo) {
  return sneakyIo;
}
}
