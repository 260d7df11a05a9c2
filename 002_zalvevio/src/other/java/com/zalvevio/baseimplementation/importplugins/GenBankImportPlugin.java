/*
 * Import plugin for GenBank records: it reads the stream line by line through GenbankReader, which
 * pushes sequences into the consumer and reports progress to the activity. It then keeps the
 * parser's warnings for later retrieval through WarningAble. It also exposes a test list and hides
 * itself in two product configurations.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.io.SequenceImportPlugin;
import com.zalvevio.api.base.io.WarningAble;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.test.Testable;
import com.zalvevio.api.base.test.TestableComponent;
import com.zalvevio.api.base.test.TestableList;
import com.zalvevio.api.clc.io.parser.GenbankReader;
import com.zalvevio.baseimplementation.importplugins.integrationtest.GenbankImportTests;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.text.ParseException;
import java.util.List;

/**
 * <p>Import plugin for genbank format</p>
 *
 */
public class GenBankImportPlugin extends SequenceImportPlugin implements WarningAble, TestableComponent {

  /**
   * Holds the warnings from the most recent getSequences call that returned normally; it is null
   * until such a call completes.
   */
  private List<String> warnings;

  public ClcFileFilter createFileFilter() {
    return new GenBankFileFilter();
  }

  public TestableList createTest() {
    return TestableList.create(new Testable[] { new GenbankImportTests.GenbankImportTest()});
  }

  public void getSequences(BufferedInputStream inputStream, String name, SequenceConsumer consumer, Activity activity) throws IOException, ParseException, PersistenceException, InterruptedException {
    LineNumberReader reader = new LineNumberReader(new InputStreamReader(inputStream));
    GenbankReader parser = new GenbankReader(reader, getApplicationContext());
    // Progress is wired before parse so that the activity sees updates during parsing.
    parser.setProgressMeasurer(activity);
    parser.parse(consumer);
    // The warnings are read only after parse returns; if parse throws, the previous list stays.
    warnings = parser.getWarnings();
  }

  @Override
  public String getClassKey() {
    return "genbank";
  }

  public double getVersion() {
    return 1.0;
  }

  public String getName() {
    return "Genbank Importer";
  }


  @Override
  public boolean isHidden() {
    // Hidden when either product check in ProgramInfo is true.
    return ProgramInfo.isDrugDiscoveryProduct() || ProgramInfo.isCancerProduct();
  }


  @Override
  public List<String> getWarnings() {
    return warnings;
  }
}
