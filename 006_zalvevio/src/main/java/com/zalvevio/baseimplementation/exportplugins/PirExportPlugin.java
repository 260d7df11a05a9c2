/*
 * Writes one sequence, one sequence list, or several sequences of one kind in PIR format.
 * canExport decides from the element types which selections are accepted, and doExport dispatches
 * on the element count. exportObj hands sequences to PirWriter, which writes straight to the
 * output stream, and each successful branch then closes that stream.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.baseimplementation.importplugins.filters.PirFilter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class PirExportPlugin extends ExportPlugin {

    @Override
    public boolean canExport(Class<?>[] objectTypes) {
        if (objectTypes != null) {
            if (objectTypes.length == 1) {
                // A single element must be a sequence list or a sequence.
                return SequenceList.class.isAssignableFrom(objectTypes[0]) || Sequence.class.isAssignableFrom(objectTypes[0]);
            } else if (objectTypes.length > 1) {
                Class<?> type;
                // With several elements the first type decides the family, and each type in the
                // array must be a Sequence assignable to it. For example, a nucleotide type first
                // followed by a type not assignable to NucleotideSequence returns false.
                if (NucleotideSequence.class.isAssignableFrom(objectTypes[0])) {
                    type = NucleotideSequence.class;
                } else if (ProteinSequence.class.isAssignableFrom(objectTypes[0])) {
                    type = ProteinSequence.class;
                } else {
                    return false;
                }

                for (Class<?> objectType : objectTypes) {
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
    public ChannelDescription<SequenceSource> canExport() {
        return new ChannelDescription<>("Sequences", "Sequences", SequenceSource.class, "input-elements");
    }

    @Override
    public ExportAlgoParameters getParameters(AlgoParameters parameters) {
        return new ExportAlgoParameters(parameters, true);
    }

    public ClcFileFilter createFileFilter() {
        return new PirFilter();
    }

    @Override
    public boolean doExport(ClcObject[] objects, BufferedOutputStream stream, Map<String, Object> properties, Activity act)
            throws IOException, PersistenceException {

        if (objects != null) {
            if (objects.length == 1) {
                return exportObj(objects[0], stream);
            } else if (objects.length > 1) {
                // Several objects are passed as the whole ClcObject array, which exportObj matches
                // by its array branch rather than as a single element.
                return exportObj(objects, stream);
            }
        }
        return false;// nothing was exported
    }

    private boolean exportObj(Object obj, BufferedOutputStream stream) throws IOException, PersistenceException {
        if (obj instanceof ClcObject[]) {
            List<Sequence> list = CreateList.of();
            // Elements that are not sequences are skipped without error; if none are sequences, an
            // empty list is still written and true is returned.
            for (ClcObject o : (ClcObject[]) obj) {
                if (o instanceof Sequence) {
                    list.add((Sequence) o);
                }
            }
            PirWriter.writeSequenceList(list, stream);
            // Closing the buffered stream flushes what PirWriter wrote and ends the export;
            // nothing further can be written to it.
            stream.close();
            return true;
        } else if (obj instanceof Sequence) {
            PirWriter.writeSequence((Sequence) obj, stream);
            stream.close();
            return true;
        } else if (obj instanceof SequenceList) {
            // A sequence list is converted to a plain list so it shares the list-writing path with
            // the multi-object case.
            PirWriter.writeSequenceList(((SequenceList) obj).asListOfSequences(), stream);
            stream.close();
            return true;
        }
        // Other types write nothing, leave the stream open and return false.
        return false;
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    public String getName() {
        return "PIR";
    }

    public String getDescription() {
        return "Export sequences and sequence lists in PIR format";
    }

    @Override
    public String getClassKey() {
        return "pir";
    }

}
