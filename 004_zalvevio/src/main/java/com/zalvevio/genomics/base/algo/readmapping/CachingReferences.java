/*
 * Base for reference sets whose index building, cleanup, reference file listing and command-line
 * arguments are all handed to a FilteredReferencesCachingManager built from the subclass's
 * filtered reference groups. A subclass must call createCachingManager before any delegating
 * method runs, and setGenome to supply the genome that getGenome reports.
 */
package com.zalvevio.genomics.base.algo.readmapping;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputHandlerAsMessageHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.MessageHandler;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.genomics.base.algo.assembly.cell.ReadMapperCommandLine;
import com.zalvevio.api.genomics.base.algo.readmapping.FilteredReferences;
import com.zalvevio.api.genomics.base.algo.readmapping.References;
import com.zalvevio.api.genomics.base.algo.readmapping.indexcache.FilteredReferencesCachingManager;

import java.util.List;

public abstract class CachingReferences implements References {

  /**
   * Stays null until createCachingManager runs; prepareIndexes, cleanup, getReferenceFiles and
   * appendTo all dereference it, so calling them earlier throws.
   */
  private FilteredReferencesCachingManager cachingManager = null;
  private Genome genome = null;

  /**
   * The manager is built once from the given sub-references and parameters; a second call replaces
   * the earlier manager.
   */
  protected final void createCachingManager(List<FilteredReferences> filteredReferences, final AlgoParametersInterpreter parameters) {
    cachingManager = new FilteredReferencesCachingManager(filteredReferences, parameters);
  }
  
  /**
   * Wraps the output handler together with the algo as a MessageHandler and then takes the same
   * index-building path as the overload below.
   */
  public void prepareIndexes(final ApplicationContext context, final Activity activity, final OutputHandler handler, final Algo algo) throws InterruptedException, AlgoException {
    prepareIndexes(context, activity, new OutputHandlerAsMessageHandler(handler, algo));
  }

  @Override
  public void prepareIndexes(final ApplicationContext context, final Activity activity, final MessageHandler handler) throws InterruptedException, AlgoException {
    cachingManager.createIndex(context, activity, handler);
  }

  @Override
  public void cleanup() {
    cachingManager.cleanup();
  }

  @Override
  public List<FileUtil.TemporaryFileManager> getReferenceFiles() {
    return cachingManager.getReferenceFiles();
  }

  @Override
  public void appendTo(ReadMapperCommandLine command) {
    cachingManager.appendTo(command);
  }

  @Override
  public Genome getGenome() {
    // Null until a subclass calls setGenome.
    return genome;
  }

  protected final void setGenome(Genome genome) {
    this.genome = genome;
  }

}
