/*
 * Narrows the FASTA importer to nucleotide data. getSequences calls a FastaReader.parse variant
 * that is given the DNA alphabet, instead of the parent's limit-taking call. The file filter
 * matches only the .fa, .fsa and .fasta extensions. parseSequences and the test come from the
 * parent unchanged, while the name, the class key and the hiding condition are replaced.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.framework.ProgramInfo;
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
    // The filter is built on the first request, and the same instance is returned after that.
    if (fileFilter == null) {
      fileFilter = new ClcFileFilter(new String[]{"fa", "fsa", "fasta"}, "Nucleotide FASTA");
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
  public boolean isHidden() {
    return ProgramInfo.isDrugDiscoveryProduct();
  }

  @Override
  public void getSequences(final BufferedInputStream is, final String name,
                           final SequenceConsumer consumer,
                           final Activity listener) throws IOException, ParseException,
          PersistenceException, InterruptedException {
    FastaReader.parse(new BufferedReader(new InputStreamReader(is)),
            AlphabetTools.getDnaAlphabet(),
            consumer, listener);
  }
}
