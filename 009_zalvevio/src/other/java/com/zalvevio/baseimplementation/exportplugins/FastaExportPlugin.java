/*
 * Writes nucleotide or protein sequences from a selection of objects to a FASTA stream. canExport
 * accepts a non-empty class array only when every class fits the nucleotide group, or every class
 * fits the protein group. doExport reads an optional Boolean option and uses
 * toSymbolSourceIterator to turn the objects into one iterator of symbol sources. That iterator
 * expands sequence lists, single sequences, assembly cluster sources and symbol tracks. doExport
 * then hands it to FastaWriter with name headers and closes the output. The option key, the plugin
 * name and the class key come from a string table that the static initializer fills.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.Comprehension;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.clc.io.parser.FastaWriter;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.ProteinSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterSource;
import com.zalvevio.baseimplementation.importplugins.FastaFileFilter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public class FastaExportPlugin extends ExportPlugin {

    /**
     * This is assigned in the static block, so it is not a compile-time constant. Other classes
     * read it at run time, which triggers this class's initialization.
     */
    public static final String PLUGIN_GROUP;

    /**
     * Index 0 is the option key for the label flag, index 1 is the plugin name and index 2 is the
     * class key.
     */
    private static final String[] decodedStrings;

    static {
        PLUGIN_GROUP = decode("");
        decodedStrings = new String[]{decode(""), decode(""), decode("")};
    }

    // XOR-decodes an obfuscated string constant with a repeating five-value key
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Each character is XORed with the value that i % 5 selects. For example, index 6
            // gives 6 % 5 = 1 and uses 59.
            switch (i % 5) {
                case 0:
                    key = 57;
                    break;
                case 1:
                    key = 59;
                    break;
                case 2:
                    key = 98;
                    break;
                case 3:
                    key = 85;
                    break;
                default:
                    key = 60;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public boolean canExport(Class<?>[] aClasses) {
        if (aClasses == null) {
            return false;
        }
        int num = aClasses.length;
        // An empty array falls through to false.
        if (num > 0) {
            int proteinCount = 0;
            int nucCount = 0;
            // One class can count for both groups, because SymbolTrack raises both counters.
            // {NucleotideSequence, SymbolTrack} gives nucCount 2 and proteinCount 1 with num 2, so
            // it is accepted. {NucleotideSequence, ProteinSequence} gives 1 and 1, so it is
            // rejected.
            for (Class<?> cls : aClasses) {
                if (isProteinCompatible(cls)) {
                    proteinCount++;
                }
                if (isNucleotideCompatible(cls)) {
                    nucCount++;
                }
            }
            // all classes must be exportable as the same kind of sequence
            return nucCount == num || proteinCount == num;
        }
        return false;
    }

    /**
     * Matches ProteinSequence, ProteinSequenceList or SymbolTrack subtypes, trying each in turn
     * until one fits.
     */
    private static boolean isProteinCompatible(Class<?> cls) {
        boolean return_val = ProteinSequence.class.isAssignableFrom(cls);
        if (!return_val) {
            return_val = ProteinSequenceList.class.isAssignableFrom(cls);
        }
        if (!return_val) {
            return_val = SymbolTrack.class.isAssignableFrom(cls);
        }
        return return_val;
    }

    /**
     * The nucleotide group also admits AssemblySequenceClusterSource. SymbolTrack is the only type
     * shared with the protein group.
     */
    private static boolean isNucleotideCompatible(Class<?> cls) {
        boolean return_val = NucleotideSequence.class.isAssignableFrom(cls);
        if (!return_val) {
            return_val = NucleotideSequenceList.class.isAssignableFrom(cls);
        }
        if (!return_val) {
            return_val = AssemblySequenceClusterSource.class.isAssignableFrom(cls);
        }
        if (!return_val) {
            return_val = SymbolTrack.class.isAssignableFrom(cls);
        }
        return return_val;
    }

    public ClcFileFilter createFileFilter() {
        return new FastaFileFilter();
    }

    @Override
    public boolean doExport(ClcObject[] clcObjects, BufferedOutputStream outStream, Map<String, Object> options, Activity activity) throws IOException, PersistenceException {
        if (clcObjects == null) {
            return false;
        }
        // The label flag defaults to true. Only a non-null Boolean stored under key index 0
        // overrides it, and a non-Boolean value there throws ClassCastException.
        boolean save_as_label = true;
        if (options != null) {
            Boolean btemp = (Boolean) options.get(decodedStrings[0]);
            if (btemp != null) {
                save_as_label = btemp;
            }
        }
        // Each record's header uses the source's name. The stream is closed afterwards, so the
        // caller must not write to it again.
        FastaWriter.writeFasta(toSymbolSourceIterator(clcObjects), outStream, FastaWriter.HeaderType.NAME, save_as_label, activity);
        outStream.close();
        return true;
    }

    /**
     * This deprecated entry point takes a plain sequence iterator. It handles options the same way
     * as doExport but calls the writeFasta overload that takes no activity.
     */
    @Deprecated
    public boolean exportSequences(Iterator<BasicSequence> clcobject_iter, BufferedOutputStream outStream, Map<String, Object> options) throws IOException {
        if (clcobject_iter == null) {
            return false;
        }
        boolean save_as_label = true;
        if (options != null) {
            Boolean btemp = (Boolean) options.get(decodedStrings[0]);
            if (btemp != null) {
                save_as_label = btemp;
            }
        }
        // upcast widens the element type so that the BasicSequence iterator matches writeFasta's
        // parameter.
        FastaWriter.writeFasta(IteratorTools.upcast(clcobject_iter), outStream, FastaWriter.HeaderType.NAME, save_as_label);
        outStream.close();
        return true;
    }

    /**
     * Maps each object to an iterator of its sources and flattens the results in array order. For
     * example, a three-sequence list followed by one sequence yields four records. Objects of
     * unmatched types contribute nothing.
     */
    private Iterator<? extends SymbolSource> toSymbolSourceIterator(final ClcObject[] objects) {
        return Comprehension.flattenIteratorOfIterators(IteratorTools.getMappedIterator(IteratorTools.getArrayIterator(objects), new Mapper<ClcObject, Iterator<? extends SymbolSource>>() {

            @Override
            public Iterator<? extends SymbolSource> getMappingOf(ClcObject sequenceObject) {
                // The checks run in this order, so an object that is both a SequenceList and
                // another matched type is exported as a list.
                if (sequenceObject instanceof SequenceList) {
                    return ((SequenceList) sequenceObject).asIoListofBasicSequences().iterator();
                }
                if (sequenceObject instanceof BasicSequence) {
                    return IteratorTools.getSingletonIterator((BasicSequence) sequenceObject);
                }
                if (sequenceObject instanceof AssemblySequenceClusterSource) {
                    return getClusterSequences((AssemblySequenceClusterSource) sequenceObject);
                }
                if (sequenceObject instanceof SymbolTrack) {
                    return getTrackSymbolSources((SymbolTrack) sequenceObject);
                }
                return IteratorTools.getEmptyIterator();
            }
        }));
    }

    /**
     * Yields the main sequence of every cluster first, then the elements of getEmptyClusters
     * widened to BasicSequence.
     */
    private Iterator<BasicSequence> getClusterSequences(AssemblySequenceClusterSource cs) {
        return Comprehension.flattenIterators(IteratorTools.getMappedIterator(cs.getClusters().iterator(), new Mapper<AssemblySequenceCluster, BasicSequence>() {

            @Override
            public BasicSequence getMappingOf(AssemblySequenceCluster x) {
                return x.getMainSequence();
            }
        }), IteratorTools.upcast(cs.getEmptyClusters().iterator()));
    }

    private Iterator<SymbolSource> getTrackSymbolSources(final SymbolTrack track) {
        // Produces one symbol source per chromosome, in the genome's iteration order, each taken
        // from the track's tracklet for that chromosome.
        return IteratorTools.getMappedIterator(track.getGenome().iterator(), new Mapper<Chromosome, SymbolSource>() {

            @Override
            public SymbolSource getMappingOf(Chromosome ch) {
                return track.getTracklet(ch).asSymbolSource();
            }
        });
    }

    public double getVersion() {
        return 1.0;
    }

    public String getName() {
        return decodedStrings[1];
    }

    @Override
    public String getClassKey() {
        return decodedStrings[2];
    }
}
