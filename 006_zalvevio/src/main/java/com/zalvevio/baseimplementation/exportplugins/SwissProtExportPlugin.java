/*
 * Exports protein sequences in SwissProt format through SeqInputOutputTools.writeSwissProt.
 * canExport accepts one protein sequence or protein sequence list, or several classes that are all
 * protein sequences. doExport sends either the single element or the whole array to exportObj.
 * exportObj collects sequences with SequenceTools.getSequences, writes them, and then closes the
 * stream.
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
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.ProteinSequenceList;
import com.zalvevio.baseimplementation.importplugins.filters.SwissProtFilter;
import com.zalvevio.baseimplementation.importplugins.parsers.SeqInputOutputTools;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class SwissProtExportPlugin extends ExportPlugin {
    @Override
    public boolean canExport(Class<?>[] classes) {
        if (classes != null) {
            if (classes.length == 1) {
                // A list is allowed only as the sole selection; the multi-class loop below accepts
                // protein sequences alone.
                return ProteinSequenceList.class.isAssignableFrom(classes[0]) || ProteinSequence.class.isAssignableFrom(classes[0]);
            } else if (classes.length > 1) {
                // Example: {ProteinSequence, ProteinSequence} passes, while {ProteinSequence,
                // ProteinSequenceList} fails on the second class.
                for (int i = 0; i < classes.length; i++) {
                    final Class<?> objectType = classes[i];
                    if (!ProteinSequence.class.isAssignableFrom(objectType)) {
                        return false;
                    }
                }
                return true;
            }
        }
        // Null or empty class arrays are refused.
        return false;
    }

    @Override
    public ChannelDescription<ProteinSequenceSource> canExport() {
        return new ChannelDescription<>("Protein Sequences", "Protein Sequences", ProteinSequenceSource.class, "input-elements");
    }

    @Override
    public ExportAlgoParameters getParameters(AlgoParameters parameters) {
        return new ExportAlgoParameters(parameters, true);
    }

    public ClcFileFilter createFileFilter() {
        return new SwissProtFilter();
    }

    @Override
    public boolean doExport(final ClcObject[] objects, final BufferedOutputStream stream, Map<String, Object> params, Activity progress) throws IOException, PersistenceException {
        if (objects != null) {
            if (objects.length == 1) {
                return exportObj(objects[0], stream);
            } else if (objects.length > 1) {
                return exportObj(objects, stream);
            }
        }
        return false;
    }

    private boolean exportObj(final Object obj, BufferedOutputStream stream) throws IOException {
        // Both the single-object and array cases are wrapped in a one-element Object array, so one
        // collection call serves both paths.
        final List<Sequence> sequences = SequenceTools.getSequences(SequenceType.ALL, new Object[] {obj});
        if (sequences.isEmpty()) {
            // When nothing is collected, no bytes are written, the stream is left open, and the
            // caller gets false.
            return false;
        }

        SeqInputOutputTools.writeSwissProt(sequences, stream);
        // The stream is closed here after writing, so callers must not write to it afterwards.
        stream.close();
        return true;
    }

    @Override
    public double getVersion() {
        return 1;
    }

    @Override
    public String getName() {
        return "SwissProt";
    }

    @Override
    public String getDescription() {
        return "Export protein sequences and sequence lists in SwissProt format";
    }

    @Override
    public String getClassKey() {
        return "swissprot";
    }
}
