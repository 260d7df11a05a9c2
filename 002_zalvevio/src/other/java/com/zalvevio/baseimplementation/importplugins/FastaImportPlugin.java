/*
 * Imports FASTA text as sequences by passing the stream to FastaReader.parse, which hands them to
 * a SequenceConsumer and reports to the Activity. parseSequences lets a caller cap how many
 * sequences are read, while getSequences passes -1L in that place. The plugin also supplies a
 * FastaImportTest to the test framework and is hidden according to a ProgramInfo product check.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.io.SequenceImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.test.Testable;
import com.zalvevio.api.base.test.TestableComponent;
import com.zalvevio.api.base.test.TestableList;
import com.zalvevio.api.clc.io.parser.FastaReader;
import com.zalvevio.baseimplementation.importplugins.integrationtest.FastaImportPluginIT;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;

/**
 * Import fasta file into a SequenceList
 */
public class FastaImportPlugin extends SequenceImportPlugin implements TestableComponent {

  /** free */
  public static final String PLUGIN_GROUP = "free";
  /** Unobfuscated key for plugin */
  public static final int UNOBFUSCATED = 0;

  /**
   * {@inheritDoc}
   */
  @Override
  public ClcFileFilter createFileFilter() {
    return new FastaFileFilter();
  }

  @Override
  public TestableList createTest() {
    // The returned list holds one test, the FastaImportTest from FastaImportPluginIT.
    return TestableList.create(new Testable[]{new FastaImportPluginIT.FastaImportTest()});
  }

  public void parseSequences(final BufferedInputStream is, final String fileName,
      final SequenceConsumer consumer, final Activity listener, final long maxNumSequences)
      throws IOException, ParseException, PersistenceException, InterruptedException {

    // The stream is decoded with the platform default charset; fileName is not used.
    FastaReader.parse(new InputStreamReader(is), consumer, listener, maxNumSequences);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void getSequences(final BufferedInputStream is, final String name,
      final SequenceConsumer consumer,
      final Activity listener) throws IOException, ParseException, PersistenceException,
      InterruptedException {
    // Same call as in parseSequences, with -1L given for maxNumSequences and the name argument not
    // used.
    FastaReader.parse(new InputStreamReader(is), consumer, listener, -1L);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getClassKey() {
    return "fasta";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public double getVersion() {
    return 1.0;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getName() {
    return "Fasta Importer";
  }

  @Override
  public boolean isHidden() {
    return ProgramInfo.isCancerProduct();
  }
}
