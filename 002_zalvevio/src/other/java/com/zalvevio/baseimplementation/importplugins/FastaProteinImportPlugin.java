/*
 * Specializes the FASTA importer to parse input with the protein alphabet and to present its own
 * Protein FASTA filter and plugin identity. The reading path wraps the byte stream in a character
 * reader and hands it to FastaReader along with the consumer and the activity.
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

public class FastaProteinImportPlugin extends FastaImportPlugin {

  /**
   * Created lazily by createFileFilter and reused after that.
   */
  private ClcFileFilter proteinFileFilter;

  @Override
  public ClcFileFilter createFileFilter() {
    if (proteinFileFilter == null) {
      proteinFileFilter = new ClcFileFilter(new String[]{"fa", "fsa", "fasta"}, "Protein FASTA");
    }
    return proteinFileFilter;
  }

  public String getName() {
    return "Fasta Protein Importer";
  }

  public String getClassKey() {
    return "fasta_prot";
  }

  public void getSequences(BufferedInputStream inputStream, String name, SequenceConsumer consumer, Activity activity) throws IOException, ParseException, PersistenceException, InterruptedException {
    // An InputStreamReader built without a charset decodes with the platform default.
    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
    FastaReader.parse(reader, AlphabetTools.getProteinAlphabet(), consumer, activity);
  }
}
