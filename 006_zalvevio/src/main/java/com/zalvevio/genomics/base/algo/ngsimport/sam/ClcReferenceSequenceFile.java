/*
 * Presents CLC SymbolSource references as an htsjdk ReferenceSequenceFile. The constructor drains
 * the given iterator once. It keys each reference by its checked name together with its zero-based
 * position and builds the sequence dictionary in the same order. nextSequence walks the map in
 * insertion order through refIt, which reset restarts, while getSequence and getSubsequenceAt look
 * references up by name. Every path ends in createSequence, which reads symbol codes and turns
 * them into characters.
 */
package com.zalvevio.genomics.base.algo.ngsimport.sam;

import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.genomics.base.algo.ngsimport.sam.builders.SamTools;

import htsjdk.samtools.SAMException;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.reference.ReferenceSequence;
import htsjdk.samtools.reference.ReferenceSequenceFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Exposes CLC reference sequences as an htsjdk reference sequence file.
 */
public class ClcReferenceSequenceFile implements ReferenceSequenceFile {

    /**
     * Maps a reference name to its zero-based index and its source. LinkedHashMap keeps the input
     * order, which nextSequence relies on.
     */
    private final Map<String, Pair<Integer, SymbolSource>> refMap;
    private final SAMSequenceDictionary dictionary;

    /**
     * This is the cursor that nextSequence uses. It is replaced by each call to reset.
     */
    private Iterator<Map.Entry<String, Pair<Integer, SymbolSource>>> refIt;

    public ClcReferenceSequenceFile(Iterator<SymbolSource> refIterator) {
        List<SAMSequenceRecord> samRecords = new ArrayList<>();
        refMap = new LinkedHashMap<>();
        int refCounter = 0;

        while (refIterator.hasNext()) {
            SymbolSource ref = refIterator.next();
            String name = SamTools.checkReferenceName(ref.getName());
            // If two references share a checked name, the map keeps the later one, but samRecords
            // still receives both and refCounter still advances for each.
            refMap.put(name, Pair.of(refCounter++, ref));

            samRecords.add(new SAMSequenceRecord(name, ref.getLength()));
        }

        dictionary = new SAMSequenceDictionary(samRecords);
        // Sets up refIt. Without this call, the first nextSequence would dereference null.
        reset();
    }

    @Override
    public SAMSequenceDictionary getSequenceDictionary() {
        return dictionary;
    }

    @Override
    public ReferenceSequence nextSequence() {
        if (!refIt.hasNext()) {
            // A null return marks the end of the sequence stream, which is the htsjdk convention.
            // Call reset to iterate again.
            return null;
        }
        Map.Entry<String, Pair<Integer, SymbolSource>> ref = refIt.next();
        String name = ref.getKey();
        SymbolSource source = ref.getValue().getRight();
        int index = ref.getValue().getLeft();
        return createSequence(name, index, source);
    }

    @Override
    public void reset() {
        refIt = refMap.entrySet().iterator();
    }

    @Override
    public boolean isIndexed() {
        // Returns true because any contig can be fetched directly by name through refMap.
        return true;
    }

    @Override
    public ReferenceSequence getSequence(String contig) {
        Pair<Integer, SymbolSource> ref = refMap.get(contig);
        if (ref == null) {
            // An unknown name throws instead of returning null.
            throw new SAMException("Unable to find entry for contig: " + contig);
        }
        SymbolSource source = ref.getRight();
        int index = ref.getLeft();
        return createSequence(contig, index, source, 0, source.getLength());
    }

    @Override
    public ReferenceSequence getSubsequenceAt(String contig, long start, long stop) {
        Pair<Integer, SymbolSource> ref = refMap.get(contig);
        if (ref == null) {
            throw new SAMException("Unable to find entry for contig: " + contig);
        }
        SymbolSource source = ref.getRight();
        int index = ref.getLeft();
        // htsjdk coordinates are 1-based and inclusive. For example, start 11 and stop 20 give
        // offset 10 and length 10. The long values are narrowed to int.
        return createSequence(contig, index, source, (int) (start - 1), (int) (stop - start + 1));
    }

    @Override
    public void close() throws IOException {
        // Nothing to do
    }

    private static ReferenceSequence createSequence(String name, int index, SymbolSource source) {
        return createSequence(name, index, source, 0, source.getLength());
    }

    private static ReferenceSequence createSequence(String name, int index, SymbolSource source, int offset, int length) {
        Alphabet alphabet = source.getAlphabet();
        BulkByteIterator bbi = source.getSymbolIterator();
        // The buffer holds exactly length symbols, read from the source's symbol iterator starting
        // at offset.
        byte[] buffer = new byte[length];
        bbi.fill(buffer, offset, length);
        // Convert symbol codes to their character names
        for (int i = 0; i < buffer.length; ++i) {
            // Each byte starts as an alphabet symbol code and is overwritten with that symbol's
            // character, narrowed to a byte.
            buffer[i] = (byte) alphabet.getCharName(buffer[i]);
        }
        return new ReferenceSequence(name, index, buffer);
    }
}
