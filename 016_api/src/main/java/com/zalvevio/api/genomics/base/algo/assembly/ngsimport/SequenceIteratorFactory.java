/*
 * Chooses a sequence iterator for a file by sniffing its first non-empty lines as text.
 * guessFileType classifies the content, then getIterator reopens the file from the start and
 * builds the iterator for that type, a byte stream for SFF and a reader for the text formats.
 * Overloads taking a factory pass it on to the iterators that accept one, and the two-file
 * overloads pair a sequence file with a second file for FASTA only. Content that matches no known
 * type yields an empty iterator rather than an exception.
 */
package com.zalvevio.api.genomics.base.algo.assembly.ngsimport;

import com.zalvevio.api.base.io.BoundedReader;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;

/**
 * Factory class for iterating sequences.
 */
public class SequenceIteratorFactory {

    public static Iterator<BasicSequence> getIterator(File file) throws IOException {
        // The sniffing reader is closed and the file opened again, so the chosen iterator reads
        // from the first byte.
        BoundedReader reader = new BoundedReader(FileUtil.getBufferedReader(file), 1000);
        FileType type = guessFileType(reader);
        reader.close();
        switch(type) {
            case FASTA: return new FastaSequenceIterator(FileUtil.getBufferedReader(file)); 
            case FASTQ: return new FastqSequenceIterator(FileUtil.getBufferedReader(file),FastQTools.QualityScoreType.SANGER);
            case GENBANK: return new GenbankSequenceIterator(FileUtil.getBufferedReader(file));
            case SFF: return new SFFSequenceIterator(FileUtil.getInputStream(file));
            default: return Collections.<BasicSequence>emptyList().iterator();
        }
    }
    
    public static Iterator<BasicSequence> getIterator(NGSSequenceFactory factory, File file) throws IOException {
        BoundedReader reader = new BoundedReader(FileUtil.getBufferedReader(file), 1000);
        FileType type = guessFileType(reader);
        reader.close();
        // The file size is passed only to the FASTA iterator; this FASTQ branch does not name a
        // quality score type.
        long fileSize = file.length();
        switch(type) {
            case FASTA: return new FastaSequenceIterator(factory,FileUtil.getBufferedReader(file), fileSize);
            case FASTQ: return new FastqSequenceIterator(factory,FileUtil.getBufferedReader(file));
            case GENBANK: return new GenbankSequenceIterator(FileUtil.getBufferedReader(file));
            case SFF: return new SFFSequenceIterator(factory, FileUtil.getInputStream(file));
            default: return Collections.<BasicSequence>emptyList().iterator();
        }
    }  

    public static Iterator<BasicSequence> getIterator(File file1,File file2) throws IOException {
        BoundedReader readerseq = new BoundedReader(FileUtil.getBufferedReader(file1), 1000);
        FileType type = guessFileType(readerseq);
        readerseq.close();
        // Only the first file is sniffed; anything but FASTA yields an empty iterator.
        if(type == FileType.FASTA) {
            return new FastaSequenceIterator(FileUtil.getBufferedReader(file1), FileUtil.getBufferedReader(file2));
        } 
        return Collections.<BasicSequence>emptyList().iterator();
    }    
    
    public static Iterator<BasicSequence> getIterator(NGSSequenceFactory factory, File file1,File file2) throws IOException {
        BoundedReader readerseq = new BoundedReader(FileUtil.getBufferedReader(file1), 1000);
        FileType type = guessFileType(readerseq);
        readerseq.close();
        if(type == FileType.FASTA) {
            return new FastaSequenceIterator(factory, FileUtil.getBufferedReader(file1), FileUtil.getBufferedReader(file2));
        } 
        return Collections.<BasicSequence>emptyList().iterator();
    }       
    
    static FileType guessFileType(BoundedReader reader) {
        try {
            String firstLine = readFirstNonEmptyLine(reader);
            String secondLine = readFirstNonEmptyLine(reader);
            
            reader.close();
            if(firstLine != null) {
                // Tests run in a fixed order and the first match wins: GENBANK, FASTA, SFF, FASTQ.
                // "locus" and ".sff" are matched ignoring case.
                if(firstLine.toLowerCase().startsWith("locus")) {
                    return FileType.GENBANK;
                }            
                // A '>' header counts as FASTA only if the next line holds none of the digits 0 to
                // 3, so a '>' file whose second line is numeric is not taken as FASTA.
                if(firstLine.startsWith(">") && secondLine != null &&
                    secondLine.indexOf('0') == -1 &&
                    secondLine.indexOf('1') == -1 &&
                    secondLine.indexOf('2') == -1 &&
                    secondLine.indexOf('3') == -1) {
                        return FileType.FASTA;
                }
                // A binary SFF file read as text begins with the characters ".sff", so the first
                // line is enough to detect it.
                if(firstLine.toLowerCase().startsWith(".sff")) {
                    return FileType.SFF;
                }
                if(firstLine.startsWith("@")) {
                    return FileType.FASTQ;
                }
            }
            // Reached when the file is empty, when only skipped lines are present, or when no test
            // matches.
            return FileType.UNKOWN;
        } catch(IOException ex) {
            return FileType.UNKOWN;
        }
    }
    
    private static String readFirstNonEmptyLine(BoundedReader reader) throws IOException {
        String line = reader.readBoundedLine();
        // Empty lines, whitespace-only lines and lines starting with '#' are skipped, so a file of
        // only such lines returns null.
        while (line != null && (line.length() == 0 || line.matches("\\s+") || line.startsWith("#"))) {
            line = reader.readBoundedLine();
        }
        return line;        
    }    
    
    enum FileType {GENBANK, FASTQ, FASTA, SFF, UNKOWN}
}
