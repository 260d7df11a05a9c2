/*
 * Imports EMBL text as sequences by handing the stream to EmblReader, which passes what it parses
 * to the given SequenceConsumer. Files are offered through EmblFileFilter, so .emb/.embl names and
 * content sniffed as EMBL are both accepted. isHidden hides the importer when either of the two
 * ProgramInfo product checks is true.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.io.SequenceImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.text.ParseException;

/**
 * Import EMBL file into a sequence or a sequence list.
 */
public class EmblImportPlugin extends SequenceImportPlugin {

  /**
   * {@inheritDoc}
   */
  @Override
  public ClcFileFilter createFileFilter() {
    return new EmblFileFilter();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void getSequences(final BufferedInputStream is, final String name,
      final SequenceConsumer consumer,
      final Activity activity) throws IOException, ParseException, PersistenceException {
    // The stream is decoded with the platform default charset and wrapped in a LineNumberReader,
    // which counts lines as they are read.
    EmblReader.parse(new LineNumberReader(new InputStreamReader(is)), consumer,
        getApplicationContext());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getClassKey() {
    return "embl";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getName() {
    return "Embl Importer";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public double getVersion() {
    return 1.0;
  }

  @Override
  public boolean isHidden() {
    return ProgramInfo.isDrugDiscoveryProduct() || ProgramInfo.isCancerProduct();
  }
}
