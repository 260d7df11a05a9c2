/*
 * Declares, for an input type I, what iterate-unit handling needs from its inputs: access to
 * algorithm parameters, splitting an input collection into a list, and producing a name and
 * metadata values for an input, both of which may throw checked exceptions. It also derives an
 * input bound to a predetermined unit definition.
 */
package com.zalvevio.progene.base.workflow.control.iterateunit;

import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.PredeterminedIterateUnitDefinition;
import com.zalvevio.progene.base.workflow.metadata.MetadataBuildException;
import com.zalvevio.progene.base.workflow.metadata.MetadataSource;

import java.util.Collection;
import java.util.List;

/**
 * Operations that are relevant for creating and handling iterate units.
 */
public interface IterateUnitOperations<I> {

  public AlgoParametersAccessor getParameters();

  public List<I> splitInputs(Collection<I> original) ;

  public String describe(I input) throws IterateUnitNameException;

  public String resolveMetadata(MetadataSource source, I reference, String key) throws MetadataBuildException;

  public I withDefinition(I original, PredeterminedIterateUnitDefinition def) ;

}
