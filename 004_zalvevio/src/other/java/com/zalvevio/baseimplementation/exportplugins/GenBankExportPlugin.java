/*
 * Writes one or more protein or nucleotide sequences and sequence lists as consecutive GenBank
 * records into a single stream. canExport requires every input class to be the same kind as the
 * first. doExport gathers the inputs into a DeepObjectList and iterates over its items. It writes
 * each Sequence item through FlatFileFormats with its own child activity, so overall progress is
 * split evenly across the items. getParameters returns ExportAlgoParameters built from the given
 * algorithm parameters.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.algorithms.DeepObjectList;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.ProteinSequenceList;
import com.zalvevio.baseimplementation.importplugins.GenBankFileFilter;
import com.zalvevio.baseimplementation.importplugins.FlatFileFormats;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public class GenBankExportPlugin extends ExportPlugin {

    /**
     * Understands one or more sequences or sequence lists,
     * which must be either all protein or all nucleotide
     */
    @Override
    public boolean canExport(Class<?>[] classToBeExported) {
        // A null or empty array returns false.
        if (classToBeExported != null && classToBeExported.length >= 1) {
            Class<?> cl = classToBeExported[0];
            // The first class fixes the kind: it is protein if it is a protein sequence or list;
            // otherwise it must be a nucleotide sequence or list, or the whole set is rejected.
            boolean protein = ProteinSequence.class.isAssignableFrom(cl) || ProteinSequenceList.class.isAssignableFrom(cl);
            if (!protein) {
                if (!(NucleotideSequence.class.isAssignableFrom(cl) || NucleotideSequenceList.class.isAssignableFrom(cl))) {
                    return false;
                }
            }
            // Every later class must match that kind; for example, [NucleotideSequence,
            // NucleotideSequenceList] passes, while [NucleotideSequence, ProteinSequence] fails at
            // index 1.
            for (int i = 1; i < classToBeExported.length; i++) {
                Class<?> cl2 = classToBeExported[i];
                if (protein) {
                    if (!(ProteinSequence.class.isAssignableFrom(cl2) || ProteinSequenceList.class.isAssignableFrom(cl2))) {
                        return false;
                    }
                } else {
                    if (!(NucleotideSequence.class.isAssignableFrom(cl2) || NucleotideSequenceList.class.isAssignableFrom(cl2))) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public ChannelDescription<?> canExport() {
        return new ChannelDescription<SequenceSource>("Sequences", "Sequences", SequenceSource.class, "input-elements");
    }

    @Override
    public ExportAlgoParameters getParameters(AlgoParameters algoParameters) {
        return new ExportAlgoParameters(algoParameters, true);
    }

    @Override
    public ClcFileFilter createFileFilter() {
        return new GenBankFileFilter();
    }

    @Override
    public boolean doExport(ClcObject[] objectToBeExported, BufferedOutputStream target, Map<String, Object> exportSettings, Activity activity) throws IOException, PersistenceException {
        if (objectToBeExported != null) {
            // Every input object is added as it stands, and the list's iterator and size then
            // drive the per-item loop below.
            DeepObjectList allSequences = new DeepObjectList(false);
            for (int i = 0; i < objectToBeExported.length; i++) {
                allSequences.addObject(objectToBeExported[i]);
            }
            Iterator it = allSequences.iterator();
            int size = allSequences.size();

            while (it.hasNext()) {
                // Each item gets an equal share of progress whether or not it is written: with 4
                // items, each child covers 0.25. With no items the loop body never runs, so this
                // division is never evaluated.
                Activity child = activity.getChildActivity(1.0 / size);
                Object next = it.next();
                try {
                    // Items that are not a Sequence are skipped, even though their share of
                    // progress was already allotted.
                    if (next instanceof Sequence) {
                        Sequence sequence = (Sequence) next;
                        // A fresh buffer wraps the shared target for each record, so records are
                        // appended one after another in iteration order.
                        FlatFileFormats.writeGenBankWithActivity(sequence, new BufferedOutputStream(target), child);
                    }
                } catch (IOException e) {
                    // passThroughException returns the same object, so the IOException is rethrown
                    // unchanged.
                    throw passThroughException(e);
                }
            }
            // Progress is set to complete even when some items were skipped, and the target is
            // then closed after the last record.
            activity.setProgress(1);
            target.close();
            return true;
        }
        // A null array writes nothing and returns false.
        return false;
    }

    /**
     * getVersion
     * @return Returns the version of the plugin
     */
    @Override
    public double getVersion() {
        return 1.2;
    }

    /**
     * getName
     * @return Returns the name should be used in graphical interfaces
     */
    @Override
    public String getName() {
        return "GenBank";
    }

    @Override
    public String getDescription() {
        return "Export sequences and sequence lists in GenBank format";
    }
    
    @Override
    public String getClassKey(){
        return "genbank";
    }

    /**
     * Returns the given exception unchanged so it can be rethrown.
     */
    private static IOException passThroughException(IOException e) {
        return e;
    }
}
