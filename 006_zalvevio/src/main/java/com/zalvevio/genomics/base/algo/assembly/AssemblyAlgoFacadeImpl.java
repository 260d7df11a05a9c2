/*
 * Runs de novo assembly on one read list and collects its outputs, and also builds assembly
 * algorithm objects for callers that drive them directly. deNovoAssemble configures a
 * DeNovoAlgorithm and feeds it the reads through a single-item iterator provider. It then runs the
 * algorithm synchronously against a private output handler. The handler keeps the last posted
 * cluster and merges every posted sequence list into the first one, and its pair of results is
 * returned once calculate finishes.
 */
package com.zalvevio.genomics.base.algo.assembly;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.KnownEndIteratorProvider;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputPostingInfo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.DeNovoWithMappingParameters;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListAppender;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterSource;
import com.zalvevio.api.genomics.base.algo.assembly.AssemblyAlgoFacade;
import com.zalvevio.api.genomics.base.algo.assembly.DeNovoAlgorithm;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class AssemblyAlgoFacadeImpl extends AssemblyAlgoFacade {
  /**
   * Shared factories the output handler uses to copy sequences when it merges further output lists
   * into the first one.
   */
  private static final SequenceListFactory SLFACTORY = FactoryManager.getInstance().getSequenceListFactory();
  private static final SequenceFactory SEQFACTORY = FactoryManager.getInstance().getSequenceFactory();

  public AssemblyAlgoFacadeImpl(){
  }
  
  @Override
  public Pair<AssemblySequenceCluster, SequenceList> deNovoAssemble(
      ApplicationContext applicationContext,
      AlgoParameters parameters, 
      final SequenceList reads,
      Activity activity) throws AlgoException, InterruptedException {

    // A new algorithm instance is built for each call and bound to the caller's activity.
    DeNovoAlgorithm assembleAlgo = new DeNovoAlgorithm(applicationContext);
    assembleAlgo.setActivity(activity);

    DeNovoWithMappingParameters parms = new DeNovoWithMappingParameters(parameters);
    
    // Turns the report off and asks for a sequence list output, so a list is among the objects the
    // handler collects; both values are set through the interpreter before the parameters are
    // handed to the algorithm on the next step.
    parms.createReport.put(false);
    parms.createSequenceList.put(true);

    assembleAlgo.setParameters(parameters);

    final AssemblerOutputHandler assemblerOutputHandler = new AssemblerOutputHandler();
    // The provider declares exactly one input, and each new iterator yields only the caller's read
    // list, so the algorithm sees a single input object.
    assembleAlgo.setInputObjectsIteratorProvider(new KnownEndIteratorProvider<SequenceList>(1) {
      
      @Override
      protected Iterator<SequenceList> getNewIterator() {
        return Collections.singletonList(reads).iterator();
      }
    });
    // Runs to completion before returning, so every output has reached the handler by the time its
    // results are read below.
    assembleAlgo.calculate(assemblerOutputHandler, null);

    // Either element of the pair can be null if the algorithm posted no cluster or no sequence
    // list.
    return assemblerOutputHandler.getContigResults();
  }

  @Override
  public Algo createDeNovoAssemblyAlgo(ApplicationContext applicationContext) {
    return new DeNovoAlgorithm(applicationContext);
  }
  
  @Override
  public Algo createDeNovoAssemblyAlgo(ApplicationContext applicationContext,
		  AssemblyExecutables execs) {
	  return new DeNovoAlgorithm(applicationContext, execs);
  }

  /**
   * Gathers results across possibly several postOutputObjects calls; both fields stay null until a
   * matching object arrives.
   */
  private class AssemblerOutputHandler implements OutputHandler {

    private AssemblySequenceCluster cluster = null;
    private SequenceList sequenceList = null;

    public Pair<AssemblySequenceCluster, SequenceList> getContigResults() {
      return Pair.of(cluster, sequenceList);
    }
    
    @Override
    public void postOutputObjects(List<? extends ClcObject> objects, Algo producer, OutputPostingInfo outputPostingInfo) {
      for(ClcObject o : objects) {
        // An object must implement both cluster interfaces to be kept, and a later such object
        // replaces an earlier one.
        if(o instanceof AssemblySequenceClusterSource && o instanceof AssemblySequenceCluster) {
          //We try to add contigs       
          cluster = (AssemblySequenceCluster) o;
        }
        if(o instanceof SequenceList) {
          // Every posted list goes through removePairedSequenceList before it is kept or merged.
          PairedSequenceListTools.removePairedSequenceList((SequenceList)o);
          if(sequenceList == null) {
            sequenceList = (SequenceList) o;
          } else {
            // Append the sequences of further lists to the first one
            sequenceList.startNoUndoBlock();
            SequenceListAppender appender = SLFACTORY.createAppender(sequenceList);
            for(BasicSequence bs : ((SequenceList)o).asIoListofBasicSequences()) {
              appender.addSequence(SEQFACTORY.createBasicSequence(bs));
            }
            appender.flush();
            sequenceList.endNoUndoBlock();
          }
        }
      }

    }

    /**
     * Messages and status updates are ignored.
     */
    @Override
    public void postMessage(String message, Algo producer) {
    }

    @Override
    public void postStatus(String status, Algo producer) {
    }
    
  }
  
}
