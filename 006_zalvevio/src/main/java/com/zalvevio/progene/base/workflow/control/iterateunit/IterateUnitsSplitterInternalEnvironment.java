package com.zalvevio.progene.base.workflow.control.iterateunit;

import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.PredeterminedIterateUnitDefinition;
import com.zalvevio.progene.base.workflow.metadata.MetadataValueException;
import com.zalvevio.progene.base.workflow.metadata.MetadataValueSource;

import java.util.Collection;
import java.util.List;

/**
 * Responsible for exposing an internal interface to {@link IterateUnitsSplitter}.
 * <p/>
 * This interface lets the {@link IterateUnitsSplitterFacadeImpl} expose an other interface (
 * <code>IterateUnitsSplitterFacade.SplitInIterateUnitsEnvironment</code>) while letting
 * {@link IterateUnitsSplitter} use an "internal facade".
 *
 * @param <I> the type of split that is processed
 */
public interface IterateUnitsSplitterInternalEnvironment<I> {
    /**
     * Gives the splitter access to element parameters. In the facade, every method except
     * sortByPriorities and getIterateUnitName passes straight through to the environment given to
     * splitInIterateUnits. Those two have fixed answers there: inputs keep their given order, and
     * no iterate unit name is ever set.
     */
    public AlgoParametersAccessor getAlgoParametersAccessor();

    /**
     * Sorts the provided inputs by decreasing priority such that the highest priority input is first in
     * the returned list.
     *
     * @param inputs the inputs to sort
     * @return the sorted list of inputs
     */
    public List<I> sortByPriorities(Collection<I> inputs);

    /**
     * Gets the iterate unit name.
     *
     * @param input the input to get the iterate unit name of
     * @return the iterate unit name, or <code>null</code> if no name set
     */
    public String getIterateUnitName(I input);

    /**
     * Gets the object name of an input.
     *
     * @param input the input to to get the object name of
     * @return the object name of the input
     * @throws ObjectNameException thrown if failed to get the object name of the input
     */
    public String getObjectName(I input) throws ObjectNameException;

    /**
     * Gets the metadata value of the given <code>input</code>, given the <code>metadataValueSource</code> and the
     * <code>column</code> name.
     *
     * @param metadataValueSource the source of metadata values
     * @param input               the input to get the metadata value of
     * @param column              the column to get the metadata value of
     * @return the metadata value
     * @throws MetadataValueException thrown from implementations if it was impossible for them to get the metadata value
     */
    public String getMetadataValue(MetadataValueSource metadataValueSource, I input, String column)
            throws
            MetadataValueException;

    /**
     * Creates a new input from <code>input</code> with the given <code>newPredeterminedIterateUnitDefinition</code>.
     *
     * @param input                              the input on which the given <code>newPredeterminedIterateUnitDefinition</code> should be
     *                                           used
     * @param newPredeterminedIterateUnitDefinition the predetermined iterate unit definition to use
     * @return an input which has <code>newPredeterminedIterateUnitDefinition</code>
     */
    public I withPredeterminedIterateUnitDefinition(I input,
                                                    PredeterminedIterateUnitDefinition
                                                            newPredeterminedIterateUnitDefinition);
}
