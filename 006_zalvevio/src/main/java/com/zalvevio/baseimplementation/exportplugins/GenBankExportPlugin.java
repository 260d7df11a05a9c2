/*
 * Exports sequences as GenBank text. The first requested type decides whether the whole export is
 * protein or nucleotide. doExport flattens the given objects into a DeepObjectList and writes each
 * Sequence it yields through SeqInputOutputTools.writeGenbank. Progress is split evenly across the
 * flattened elements, each written under its own child activity, and the output stream is closed
 * once every element has been handled.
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
import com.zalvevio.baseimplementation.importplugins.filters.GenbankFilter;
import com.zalvevio.baseimplementation.importplugins.parsers.SeqInputOutputTools;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Exports a list of sequences to genbank file format.
 * 
 */
public class GenBankExportPlugin extends ExportPlugin {

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvevio.api.base.io.ExportPlugin#canExport(java.lang.Class[])
     */
    public boolean canExport(Class<?>[] objectTypes) {
        // A null or empty type array cannot be exported; otherwise the first type fixes whether
        // the batch is a protein or a nucleotide export.
        if (objectTypes != null && objectTypes.length >= 1) {
            Class<?> elm = objectTypes[0];
            // Single sequences and sequence lists count as the same family, so protein lists may
            // be mixed with protein sequences.
            final boolean isProteins = ProteinSequence.class.isAssignableFrom(elm)
                    || ProteinSequenceList.class.isAssignableFrom(elm);
            if (isProteins || NucleotideSequence.class.isAssignableFrom(elm)
                    || NucleotideSequenceList.class.isAssignableFrom(elm)) {
                // Every following type must belong to the first type's family. For example,
                // [ProteinSequenceList, NucleotideSequence] fails on the second entry and returns
                // false, while [NucleotideSequence, NucleotideSequenceList] returns true.
                for (int i = 1; i < objectTypes.length; i++) {
                    Class<?> c = objectTypes[i];
                    if (isProteins) {
                        if (!ProteinSequence.class.isAssignableFrom(c) && !ProteinSequenceList.class.isAssignableFrom(c))
                            return false;
                    } else {
                        if (!NucleotideSequence.class.isAssignableFrom(c) && !NucleotideSequenceList.class.isAssignableFrom(c))
                            return false;
                    }
                }
                return true;
            } else
                return false;
        } else
            return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvevio.api.base.io.ExportPlugin#canExport()
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public ChannelDescription<?> canExport() {
        // Declares the input channel as SequenceSource elements labelled Sequences.
        return new ChannelDescription("Sequences", "Sequences", SequenceSource.class, "input-elements");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvevio.api.base.io.ExportPlugin#getParameters(com.zalvevio.api.base.algorithm.parameter.AlgoParameters)
     */
    public ExportAlgoParameters getParameters(AlgoParameters parameters) {
        return new ExportAlgoParameters(parameters, true);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvevio.api.base.io.ExportPlugin#createFileFilter()
     */
    public ClcFileFilter createFileFilter() {
        return new GenbankFilter();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvevio.api.base.io.ExportPlugin#doExport(com.zalvevio.api.free.datatypes.ClcObject[],
     * java.io.BufferedOutputStream, java.util.Map, com.zalvevio.api.base.process.Activity)
     */
    public boolean doExport(ClcObject[] objects, BufferedOutputStream stream, Map<String, Object> properties, Activity act)
            throws IOException, PersistenceException {
        // A null array returns false before any progress is reported or the stream is touched.
        if (objects == null)
            return false;
        // The flattened list, not the raw array, is what gets iterated, and its size rather than
        // objects.length sets each element's share of progress.
        DeepObjectList dol = new DeepObjectList(false);
        for (int i = 0; i < objects.length; i++) {
            ClcObject clcObject = objects[i];
            dol.addObject(clcObject);
        }
        Iterator<Object> iter = dol.iterator();
        int size = dol.size();
        while (iter.hasNext()) {
            // Each element takes an equal share of the parent progress, so 4 elements give each
            // child 0.25. The child is requested even for elements that are not sequences. An
            // empty list skips the loop, so the division by a zero size is never used.
            Activity sequenceActivity = act.getChildActivity(1.0 / size);
            Object o = iter.next();
            if (o instanceof Sequence) {
                // Each sequence is written through its own BufferedOutputStream layered on the
                // shared stream, so records appear in iteration order.
                SeqInputOutputTools.writeGenbank((Sequence) o, new BufferedOutputStream(stream), sequenceActivity);
            }
        }
        // Progress is marked complete after the loop, and the stream is closed here, so the caller
        // cannot write more to it after the export returns true.
        act.setProgress(1.0);
        stream.close();
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvevio.api.base.plugin.Plugin#getVersion()
     */
    public double getVersion() {
        return 1.20;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvevio.api.base.plugin.Plugin#getName()
     */
    public String getName() {
        return "GenBank";
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvevio.api.base.plugin.Plugin#getDescription()
     */
    public String getDescription() {
        return "Export sequences and sequence lists in GenBank format";
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvevio.api.base.plugin.Plugin#getClassKey()
     */
    public String getClassKey() {
        // Short key identifying this plugin, separate from the display name returned by getName.
        return "genbank";
    }

}
