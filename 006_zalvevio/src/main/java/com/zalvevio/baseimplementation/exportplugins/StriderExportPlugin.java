/*
 * Exports sequences in DNA Strider format by delegating the writing to DnaStriderParser. canExport
 * allows one sequence or sequence list, or several sequences that all share the first one's kind,
 * nucleotide or protein. doExport mirrors that split: a single object goes to exportObj as itself,
 * and several go as the whole array. exportObj then picks the write call by runtime type and
 * closes the stream after a successful write.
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
import com.zalvevio.baseimplementation.importplugins.parsers.DnaStriderParser;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Map;

public class StriderExportPlugin extends ExportPlugin {
    @Override
    public boolean canExport(Class<?>[] classes) {
        if (classes != null) {
            if (classes.length == 1) {
                // With one class, either a sequence or a sequence list is accepted.
                return SequenceList.class.isAssignableFrom(classes[0]) || Sequence.class.isAssignableFrom(classes[0]);
            } else if (classes.length > 1) {
                final Class<?> expected;

                // For several classes, the first one decides the required kind. A first class that
                // is neither nucleotide nor protein ends the check, so lists are refused in a
                // multi-element selection.
                if (NucleotideSequence.class.isAssignableFrom(classes[0])) {
                    expected = NucleotideSequence.class;
                } else if (ProteinSequence.class.isAssignableFrom(classes[0])) {
                    expected = ProteinSequence.class;
                } else {
                    return false;
                }

                // The loop starts at 0 and re-checks the first class too. Example: {Nucleotide,
                // Nucleotide} passes, while {Nucleotide, Protein} fails on the second element.
                for (int i = 0; i < classes.length; i++) {
                    final Class<?> xClass = classes[i];

                    if (!Sequence.class.isAssignableFrom(xClass) || !expected.isAssignableFrom(xClass)) {
                        return false;
                    }
                }

                return true;
            }
        }
        // Null or empty input falls through to false.
        return false;
    }

    @Override
    public ChannelDescription<?> canExport() {
        return new ChannelDescription<>("Sequences", "Sequences", SequenceSource.class, "input-elements");
    }

    @Override
    public ExportAlgoParameters getParameters(AlgoParameters parameters) {
        return new ExportAlgoParameters(parameters, true);
    }

    public ClcFileFilter createFileFilter() {
        return new ClcFileFilter(new String[] {"strider", "str"}, "DNA Strider files (.str/.strider)");
    }

    @Override
    public boolean doExport(final ClcObject[] objects, final BufferedOutputStream stream, Map<String, Object> params, Activity progress) throws IOException, PersistenceException {
        if (objects != null) {
            if (objects.length == 1) {
                return exportObj(objects[0], stream);
            } else if (objects.length > 1) {
                // The array itself is passed, which is what makes the ClcObject[] branch of
                // exportObj match.
                return exportObj(objects, stream);
            }
        }
        return false;
    }

    private boolean exportObj(final Object obj, BufferedOutputStream stream) throws IOException, PersistenceException {
        // The array check comes first because an array never matches the Sequence or SequenceList
        // tests.
        if (obj instanceof ClcObject[]) {
            // SequenceType.ALL is passed when collecting sequences from the array elements.
            DnaStriderParser.writeSequenceList(SequenceTools.getSequences(SequenceType.ALL, (Object[]) obj), stream);
            stream.close();
            return true;
        } else if (obj instanceof Sequence) {
            DnaStriderParser.writeSequence((Sequence) obj, stream);
            stream.close();
            return true;
        } else if (obj instanceof SequenceList) {
            DnaStriderParser.writeSequenceList(((SequenceList) obj).asListOfSequences(), stream);
            stream.close();
            return true;
        } else {
            // Unsupported objects return false and leave the stream open.
            return false;
        }
    }

    @Override
    public double getVersion() {
        return 1;
    }

    @Override
    public String getName() {
        return "DNA Strider";
    }

    @Override
    public String getDescription() {
        return "Export sequences and sequence lists in DNA Strider format";
    }

    @Override
    public String getClassKey() {
        return "strider";
    }

}
