/*
 * Specializes the FASTA importer for nucleotide data. getSequences calls an overload of
 * FastaReader.parse that receives a buffered reader and the DNA alphabet instead of the long
 * argument. The file filter, name and key are overridden, while parseSequences and the version are
 * inherited unchanged. The filter matches by extension only.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.io.parser.FastaReader;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;

public class FastaNucleotideImportPlugin extends FastaImportPlugin {

    private ClcFileFilter fileFilter;

    @Override
    public ClcFileFilter createFileFilter() {
        // Built on the first call and then reused by the same instance, so every later call
        // returns the same filter object.
        if(fileFilter == null) {
            fileFilter = new ClcFileFilter(new String[] {"fa", "fsa", "fasta"}, "Nucleotide FASTA");
        }
        return fileFilter;
    }

    @Override
    public String getName() {
        return "Fasta Nucleotide Importer";
    }

    @Override
    public String getClassKey() {
        return "fasta_nuc";
    }

    @Override
    public void getSequences(BufferedInputStream bis, String fileName, SequenceConsumer sequences,Activity activity)
    throws IOException, ParseException, PersistenceException, InterruptedException {
        FastaReader.parse(new BufferedReader(new InputStreamReader(bis)), AlphabetTools.getDnaAlphabet(), sequences, activity);
    }
}
