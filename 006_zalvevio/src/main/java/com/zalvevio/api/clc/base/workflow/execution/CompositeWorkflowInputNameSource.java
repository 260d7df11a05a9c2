package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.workflow.WorkflowElement;

import java.util.ArrayList;
import java.util.List;

/**
 * An input again composed of several input sources.
 * <p/>
 * The first source found to have a name set for a given element is used as the name.
 *
 *
 * @param <T> an element in the underlying input sources
 */
public class CompositeWorkflowInputNameSource<T> implements WorkflowInputNameSource<T> {
    private final List<? extends WorkflowInputNameSource<T>> delegated;

    /**
     * Creates a new input source, based on the specified list of sources recorded from.
     *
     * @param delegated non-empty list of underlying sources
     */
    public CompositeWorkflowInputNameSource(List<? extends WorkflowInputNameSource<T>> delegated) {
        // At least one delegate is required because getIntermediateFolderName reads the first
        // delegate unconditionally.
        if (delegated.isEmpty()) {
            throw new IllegalArgumentException("There must be at least one " + "underlying input-name-source");
        }
        this.delegated = delegated;
    }

    @Override
    public boolean hasInputNameFor(WorkflowElement outputElement) {
        for (WorkflowInputNameSource<T> delegate : delegated) {
            if (delegate.hasInputNameFor(outputElement)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getInputNameFor(WorkflowElement outputElement) {
        for (WorkflowInputNameSource<T> delegate : delegated) {
            if (delegate.hasInputNameFor(outputElement)) {
                return delegate.getInputNameFor(outputElement);
            }
        }

        // Reached only when no delegate reports a name, so callers should check hasInputNameFor
        // first.
        throw new IllegalArgumentException("Failed to determine input name for " + outputElement);
    }

    @Override
    public String getIntermediateFolderName() {
        // The folder name always comes from the first delegate; later delegates are never
        // consulted.
        WorkflowInputNameSource<T> first = delegated.iterator().next();
        return first.getIntermediateFolderName();
    }

    @Override
    public List<String> getAllInputNames() {
        List<String> result = new ArrayList<String>();

        for (WorkflowInputNameSource<T> delegate : delegated) {
            List<String> forDelegate = delegate.getAllInputNames();

            for (int i = 0; i < forDelegate.size(); i++) {
                String inputName = forDelegate.get(i);

                if (result.size() < i + 1) { // More elements in forDelegate, add in right spot.
                    result.add(inputName);
                } else {
                    String existingInputName = result.get(i);
                    if (existingInputName == null) {
                        // Override if no value.
                        result.set(i, inputName);
                    }
                }
            }
        }

        return result;
    }
}
