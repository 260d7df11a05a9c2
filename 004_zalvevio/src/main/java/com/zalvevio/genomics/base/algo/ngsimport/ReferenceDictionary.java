/*
 * Holds the reference sequences a SAM import aligns reads to and maps each record's reference name
 * to an index. Header sequence records supply names and lengths; sources added afterwards get
 * consecutive indexes, are checked against those lengths and are removed from the set of header
 * names. sources, gaps and sequenceNames are parallel lists indexed by that reference index.
 */
package com.zalvevio.genomics.base.algo.ngsimport;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.samtools.SAMFormatException;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMSequenceRecord;

final class ReferenceDictionary
{
    private final Map<String, Integer> indexByName;
    private final Map<String, Integer> refLengths;
    /**
     * Header names in insertion order, minus those a source has since matched.
     */
    private final Set<String> names;
    private int nextIndex;
    private List<SymbolSource> sources;
    private List<int[]> gaps;
    private List<String> sequenceNames;
    /**
     * Counts records dropped because they end past their padded reference.
     */
    int filteredCount;
    
    ReferenceDictionary() {
        this.indexByName = new HashMap<String, Integer>();
        this.refLengths = new HashMap<String, Integer>();
        this.names = new LinkedHashSet<String>();
        this.nextIndex = 0;
        this.sources = CreateList.of();
        this.gaps = CreateList.of();
        this.sequenceNames = CreateList.of();
        this.filteredCount = 0;
    }
    
    public int getPaddedLength(final int forReferenceIndex) {
        // Padded length is the source length plus one per gap entry, e.g. 1000 bases with 4 gaps
        // gives 1004.
        return this.sources.get(forReferenceIndex).getLength() + this.gaps.get(forReferenceIndex).length;
    }
    
    public Set<String> getNames() {
        return Collections.unmodifiableSet(this.names);
    }
    
    public int[] getGaps(final int forReferenceIndex) {
        return this.gaps.get(forReferenceIndex);
    }
    
    public List<? extends SymbolSource> getSources() {
        return Collections.unmodifiableList(this.sources);
    }
    
    public List<String> getSequenceNames() {
        return Collections.unmodifiableList(this.sequenceNames);
    }
    
    public SymbolSource getSource(final int referenceId) {
        return this.sources.get(referenceId);
    }
    
    public void addSource(final SymbolSource source, final String name) {
        this.addSourceWithGaps(source, name, ArrayTools.NO_INTS);
    }
    
    public void addSequence(final BasicSequence sequence, final int[] sequenceGaps) {
        this.addSourceWithGaps(sequence, sequence.getName(), sequenceGaps);
    }
    
    private void addSourceWithGaps(final SymbolSource source, final String name, final int[] sequenceGaps) {
        // Header records must come first: with no header lengths the name is only normalized and
        // no length is checked.
        final String canonicalName = this.resolveName(source, name, sequenceGaps.length);
        this.names.remove(canonicalName);
        this.sources.add(source);
        this.sequenceNames.add(name);
        this.gaps.add(sequenceGaps);
        // Indexes follow the order sources are added, matching the parallel lists.
        this.indexByName.put(canonicalName, this.nextIndex++);
    }
    
    private String resolveName(final SymbolSource source, final String name, final int sequenceGaps) {
        if (this.refLengths.isEmpty()) {
            return SamImportTools.normalizeReferenceName(name);
        }
        // The alternate-name match is tried before the direct one, and both compare against this
        // padded length.
        final int paddedLength = source.getLength() + sequenceGaps;
        final String canonicalName = this.resolveAlternateName(name, paddedLength);
        return (canonicalName != null) ? canonicalName : this.resolveNameForLength(name, paddedLength);
    }
    
    private String resolveNameForLength(final String name, final int expectedLength) {
        return this.checkReferenceLength(SamImportTools.findReference(name, this.refLengths), name, expectedLength);
    }
    
    private String resolveAlternateName(final String name, final int expectedLength) {
        return this.checkReferenceLength(SamImportTools.findAlternateReference(name, this.refLengths), name, expectedLength);
    }
    
    private String checkReferenceLength(final Pair<String, Integer> result, final String name, final int expectedLength) {
        if (result != null) {
            final int length = result.right();
            // A name match with a different length throws SAMFormatException giving the header
            // length.
            if (length != expectedLength) {
                throw new SAMFormatException("Length of reference (" + name + ") should be " + length + " bp.");
            }
            return result.left();
        }
        else {
            return null;
        }
    }
    
    public void addSequenceRecord(final SAMSequenceRecord sequenceRecord) {
        final String name = sequenceRecord.getSequenceName();
        // A repeated header name overwrites the earlier length.
        this.refLengths.put(name, sequenceRecord.getSequenceLength());
        this.names.add(name);
    }
    
    int getReferenceIndex(final SAMRecord record) {
        // Start 0 or the unmapped flag means no placement, returned as -1; -2 marks a name with no
        // added source.
        if (record.getAlignmentStart() == 0) {
            return -1;
        }
        if (record.getReadUnmappedFlag()) {
            return -1;
        }
        final Integer index = this.indexByName.get(record.getReferenceName());
        if (index == null) {
            return -2;
        }
        // Reads ending past the padded length are filtered: with length 1004, an alignment end of
        // 1005 returns -1 and bumps filteredCount.
        if (record.getAlignmentEnd() > this.getPaddedLength(index)) {
            ++this.filteredCount;
            return -1;
        }
        return index;
    }
}
