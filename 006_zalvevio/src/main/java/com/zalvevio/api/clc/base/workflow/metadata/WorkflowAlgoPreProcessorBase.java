/*
 * Injects per-invocation collaborators into an algo according to the capability interfaces it
 * implements. For each interface, preProcess fetches the matching object from a subclass hook,
 * wraps it in its Source type where one exists, and sets it on the algo. Subclasses supply the
 * lookups, receivers, input name source and per-element destination accessor. preProcess must run
 * before the algo executes, and clearPreprocessing afterwards replaces each injected value with a
 * TOO_LATE marker, an empty contributor set or a failing sample name source. clearMetadataHandling
 * is a narrower reset that covers only the metadata lookup, the value receiver and the current
 * lookup.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.algo.destination.DestinationAccessor;
import com.zalvevio.api.clc.base.algo.destination.DestinationAccessorSource;
import com.zalvevio.api.clc.base.algo.destination.DestinationAwareAlgo;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitContributorAlgo;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitReceiver;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitReceiverSource;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowInputNameSource;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookup;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookupSettableAlgo;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookupSource;
import com.zalvevio.api.clc.workflow.outputname.OutputNameFormatContributor;
import com.zalvevio.api.clc.workflow.outputname.OutputNameFormatContributorsSettableAlgo;
import com.zalvevio.api.clc.workflow.sample.SampleNameSource;
import com.zalvevio.api.clc.workflow.sample.SampleNameSourceSettableAlgo;
import com.zalvevio.api.clc.workflow.util.MetadataOutputNameFormatContributor;
import com.zalvevio.api.clc.workflow.util.WorkflowInputNameSourceAsOutputNameFormatContributor;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/*
  Hands metadata related sources to an algo according to the interfaces it implements.
  clearPreprocessing(..) replaces them again with TOO_LATE sources after the invocation.
 */
public abstract class WorkflowAlgoPreProcessorBase {
  /**
   * Wrapped with MetadataLookupSource.of before it is set; it is requested only when the algo
   * accepts a metadata lookup.
   */
  protected abstract MetadataLookup getMetadataLookup();

  protected abstract MetadataValueReceiver getMetadataValueReceiver();

  /**
   * Declared with the per-object receiver type, which the null per-object receiver also
   * implements.
   */
  protected abstract MetadataValuePerObjectReceiver getMetadataValuePerObjectReceiver();

  protected abstract IterateUnitReceiver getIterateUnitReceiver();

  /**
   * One preProcess call may invoke this up to three times, for the current lookup, the output name
   * contributors and the sample name source, so repeated calls for the same algo must be
   * acceptable.
   */
  protected abstract CurrentMetadataLookup getCurrentMetadataLookup();

  /**
   * Shared by the output name contributors and the sample name source built in preProcess.
   */
  protected abstract WorkflowInputNameSource<?> getInputNameSource();

  /**
   * The only hook that receives the element, so the destination can differ for each workflow
   * element.
   */
  protected abstract DestinationAccessor getDestinationAccessor(WorkflowElement element);

  public WorkflowAlgoPreProcessorBase() {}

  /**
   * Each branch is independent: an algo implementing several interfaces receives each matching
   * value, and an algo implementing none is left untouched. Hooks are called only for the
   * interfaces present.
   */
  public void preProcess(WorkflowElement element, Algo algo) {
    if(algo instanceof MetadataLookupSettableAlgo) {
      MetadataLookup metadataLookup = getMetadataLookup();
      MetadataLookupSource source = MetadataLookupSource.of(metadataLookup);
      ((MetadataLookupSettableAlgo)algo).setMetadataLookupSource(source);
    }
    if(algo instanceof MetadataContributorAlgo) {
      // Contributor algos receive a source wrapping the receiver, not the receiver itself.
      MetadataValueReceiver metadataValueReceiver = getMetadataValueReceiver();
      MetadataValueReceiverSource source = MetadataValueReceiverSource.of(metadataValueReceiver);
      ((MetadataContributorAlgo)algo).setMetadataValueReceiverSource(source);
    }

    if(algo instanceof MetadataPerObjectContributorAlgo) {
      MetadataValuePerObjectReceiver metadataValuePerObjectReceiver = getMetadataValuePerObjectReceiver();
      MetadataValuePerObjectReceiverSource source = MetadataValuePerObjectReceiverSource.of(metadataValuePerObjectReceiver);
      ((MetadataPerObjectContributorAlgo)algo).setMetadataValuePerObjectReceiverSource(source);
    }

    // The iterate unit receiver is set through setIterateMetadataValueReceiverSource, a name that
    // differs from the receiver type.
    if(algo instanceof IterateUnitContributorAlgo) {
      IterateUnitReceiver iterateUnitReceiver = getIterateUnitReceiver();
      IterateUnitReceiverSource source = IterateUnitReceiverSource.of(iterateUnitReceiver);
      ((IterateUnitContributorAlgo)algo).setIterateMetadataValueReceiverSource(source);
    }

    if(algo instanceof CurrentMetadataLookupSettableAlgo) {
      CurrentMetadataLookup currentMetadataLookup = getCurrentMetadataLookup();
      CurrentMetadataLookupSource source = CurrentMetadataLookupSource.of(currentMetadataLookup);
      ((CurrentMetadataLookupSettableAlgo)algo).setCurrentMetadataLookupSource(source);
    }

    // Two contributors are built for this element, one from the workflow input name and one from
    // metadata, so output names can draw on either source.
    if(algo instanceof OutputNameFormatContributorsSettableAlgo) {
      WorkflowInputNameSource<?> inputNameSource = getInputNameSource();
      CurrentMetadataLookup currentMetadataLookup = getCurrentMetadataLookup();
      // Arrays.asList yields a fixed-size list, so the algo cannot add contributors to it.
      Collection<OutputNameFormatContributor>  outputNameFormatContributors = Arrays.asList(
        new WorkflowInputNameSourceAsOutputNameFormatContributor(inputNameSource, element),
        new MetadataOutputNameFormatContributor(currentMetadataLookup, inputNameSource, element)
      );
      ((OutputNameFormatContributorsSettableAlgo)algo).setOutputNameFormatContributors(outputNameFormatContributors);
    }

    // A new SampleNameSourceImpl is created each call, built from the same lookup and input name
    // source used for the output name contributors.
    if(algo instanceof SampleNameSourceSettableAlgo) {
      WorkflowInputNameSource<?> inputNameSource = getInputNameSource();
      CurrentMetadataLookup currentMetadataLookup = getCurrentMetadataLookup();
      SampleNameSource sampleNameSource = new SampleNameSourceImpl(currentMetadataLookup,
                                                                   inputNameSource,
                                                                   element);
      ((SampleNameSourceSettableAlgo) algo).setSampleNameSource(sampleNameSource);
    }

    // The accessor is requested for this element only when the algo is destination aware.
    if(algo instanceof DestinationAwareAlgo) {
      DestinationAccessor destinationAccessor = getDestinationAccessor(element);
      ((DestinationAwareAlgo)algo).setDestinationAccessorSource(DestinationAccessorSource.of(destinationAccessor));
    }
  }

  /**
   * Sets each metadata source the algo accepts to TOO_LATE. It is static and needs no lookups, so
   * any algo can be cleared without a preprocessor.
   */
  public static void clearMetadataHandling(Algo algo) {
    if (algo instanceof MetadataLookupSettableAlgo) {
      MetadataLookupSettableAlgo algoAware = (MetadataLookupSettableAlgo)algo;
      algoAware.setMetadataLookupSource(MetadataLookupSource.TOO_LATE);
    }
    
    if (algo instanceof MetadataContributorAlgo) {
      MetadataContributorAlgo algoAware = (MetadataContributorAlgo)algo;
      algoAware.setMetadataValueReceiverSource(MetadataValueReceiverSource.TOO_LATE);
    }
    
    if (algo instanceof CurrentMetadataLookupSettableAlgo) {
      CurrentMetadataLookupSettableAlgo algoAware = (CurrentMetadataLookupSettableAlgo)algo;
      algoAware.setCurrentMetadataLookupSource(CurrentMetadataLookupSource.TOO_LATE);
    }
  }

  /**
   * Reverses every branch of preProcess, including the per-object receiver, iterate unit receiver,
   * output name contributors, sample name source and destination accessor, which
   * clearMetadataHandling leaves in place. Afterwards an algo that still reads one of these gets
   * the TOO_LATE value instead of the objects of the finished invocation.
   */
  public static void clearPreprocessing(Algo algo) {
    if(algo instanceof MetadataLookupSettableAlgo) {
      ((MetadataLookupSettableAlgo)algo).setMetadataLookupSource(MetadataLookupSource.TOO_LATE);
    }
    if(algo instanceof MetadataContributorAlgo) {
      ((MetadataContributorAlgo)algo).setMetadataValueReceiverSource(MetadataValueReceiverSource.TOO_LATE);
    }
    if(algo instanceof MetadataPerObjectContributorAlgo) {
      ((MetadataPerObjectContributorAlgo)algo).setMetadataValuePerObjectReceiverSource(MetadataValuePerObjectReceiverSource.TOO_LATE);
    }
    if(algo instanceof IterateUnitContributorAlgo) {
      ((IterateUnitContributorAlgo)algo).setIterateMetadataValueReceiverSource(IterateUnitReceiverSource.TOO_LATE);
    }
    if(algo instanceof CurrentMetadataLookupSettableAlgo) {
      ((CurrentMetadataLookupSettableAlgo)algo).setCurrentMetadataLookupSource(CurrentMetadataLookupSource.TOO_LATE);
    }
    // Unlike the other branches, the contributors are cleared with an empty set rather than a
    // TOO_LATE marker, so later output naming simply has no contributors.
    if(algo instanceof OutputNameFormatContributorsSettableAlgo) {
      ((OutputNameFormatContributorsSettableAlgo)algo).setOutputNameFormatContributors(Collections.emptySet());
    }
    if(algo instanceof SampleNameSourceSettableAlgo) {
      ((SampleNameSourceSettableAlgo)algo).setSampleNameSource(FailingSampleNameSource.TOO_LATE);
    }
    if(algo instanceof DestinationAwareAlgo) {
      ((DestinationAwareAlgo)algo).setDestinationAccessorSource(DestinationAccessorSource.TOO_LATE);
    }
  }

}
