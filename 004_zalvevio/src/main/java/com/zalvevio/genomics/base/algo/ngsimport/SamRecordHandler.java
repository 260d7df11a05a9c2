/*
 * Callback interface for a SAM import: header parts (programs, read groups, sequence records),
 * reference sources and gapped sequences, then per-record calls for handling, processing, adding
 * and finishing each record; processRecord may throw ParseException.
 */
package com.zalvevio.genomics.base.algo.ngsimport;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

import java.text.ParseException;
import java.util.List;

import net.sf.samtools.SAMProgramRecord;
import net.sf.samtools.SAMReadGroupRecord;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMSequenceRecord;

public interface SamRecordHandler
{
    void handleProgram(final SAMProgramRecord p0);
    
    void handleReadGroup(final SAMReadGroupRecord p0);
    
    void handleSequence(final SAMSequenceRecord p0);
    
    void handleSource(final SymbolSource p0, final String p1);
    
    void handleSequenceGaps(final BasicSequence p0, final int[] p1);
    
    Object handleRecord(final SAMRecord p0);
    
    void processRecord(final SAMRecord p0) throws ParseException;
    
    void addRecord(final SAMRecord p0);
    
    void finishRecord(final SAMRecord p0);
    
    List<String> getNames();
}
